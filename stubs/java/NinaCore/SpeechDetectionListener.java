// Stand-in for the absent SDK core (NinaCore): told when speech starts and ends in the audio.
package NinaCore;

public interface SpeechDetectionListener {
    void onStartOfSpeech();

    void onEndOfSpeech();
}
