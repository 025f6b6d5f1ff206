// Stand-in for the absent speech SDK core (NinaCore): the wakeup word detector, written from its
// callers. It keeps the configuration, phrases and listening state; it is enabled only when the
// on-device recognizer's native library is installed. While listening, microphone audio (Android's
// AudioRecord) goes to ElvisRecognizer's wakeup mode, and a detected phrase goes to the observer.
package NinaCore;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.ixnotec.dragon.toolkit.elvis.ElvisConfig;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.elvis.ElvisResult;
import com.ixnotec.dragon.toolkit.elvis.WakeupParam;
import com.ixnotec.dragon.toolkit.file.FileManager;

import com.ixnotec.nina.mobile.Observer;
import com.ixnotec.nina.mobile.WakeupWordConfig;
import com.ixnotec.nina.mobile.listeners.WakeupWord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WakeupWordDetector {

    /** Builds what the detector needs from the application context. */
    public static class Factory {
        final Context context;

        public Factory(Context context) {
            this.context = context;
        }
    }

    private final Observer observer;
    private final Factory factory;
    private final WakeupWordConfig config;
    private final List<String> phrases = new ArrayList<String>();
    private boolean enabled;
    private boolean listening;
    private ElvisRecognizer recognizer;
    private AudioSource<AudioChunk> audio;

    public WakeupWordDetector(Observer observer, Factory factory, WakeupWordConfig config) {
        this.observer = observer;
        this.factory = factory;
        this.config = config;
    }

    public synchronized boolean isConfigChanged(WakeupWordConfig other) {
        return config == null ? other != null : !config.equals(other);
    }

    public synchronized void setPhrases(String... phrases) {
        this.phrases.clear();
        this.phrases.addAll(Arrays.asList(phrases));
    }

    public synchronized void initialize() {
        Bundle parts = new Bundle();
        parts.putBoolean("elvis", true);
        enabled = !phrases.isEmpty() && IntegrityChecker.check(parts);
        if (enabled && recognizer == null) {
            // The on-device recognizer keeps its files under the app's files/elvis directory.
            recognizer = ElvisRecognizer.createElvisRecognizer(new FileManager(factory.context, "elvis"));
            recognizer.initialize(new ElvisConfig(ElvisRecognizer.Frequencies.FREQ_16KHZ), elvisLanguage());
        }
    }

    /** The config's language ("en-US") as the recognizer names it ("enus"). */
    private String elvisLanguage() {
        String language = config.getLanguage() == null ? "en-US" : config.getLanguage();
        return language.replace("-", "").replace("_", "").toLowerCase(Locale.US);
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void startListening() {
        listening = enabled;
        if (listening && audio == null) {
            audio = new AudioSource<AudioChunk>(new AudioType(AudioType.Encoding.PCM_16, ElvisRecognizer.Frequencies.FREQ_16KHZ));
            new Thread(new MicrophoneReader(audio), "WakeupWordRecorder").start();
            recognizer.startWakeupMode(audio, new WakeupParam.Builder(new ArrayList<String>(phrases)).build(), null,
                    new ElvisRecognizer.ResultListener() {
                        @Override
                        public void onResult(ElvisResult elvisResult) {
                            onPhraseDetected(elvisResult.toString());
                        }

                        @Override
                        public void onError(ElvisError error) {
                            Logger.error(WakeupWordDetector.this, "Wakeup word detection failed: " + error);
                        }
                    });
        }
    }

    public synchronized void stopListening() {
        listening = false;
        if (audio != null) {
            recognizer.stopListening();
            audio.finish();
            audio = null;
        }
    }

    /** A detected phrase goes to the wakeup word listeners while listening. */
    synchronized void onPhraseDetected(String phrase) {
        if (listening && phrases.contains(phrase)) {
            stopListening();
            observer.dispatchWakeupWord(new WakeupWord(phrase));
        }
    }

    public synchronized void release() {
        stopListening();
        enabled = false;
        if (recognizer != null) {
            recognizer.release();
            recognizer = null;
        }
    }

    /** Reads the microphone in 100 ms chunks into the audio source until the source is finished. */
    private static final class MicrophoneReader implements Runnable {
        private final AudioSource<AudioChunk> audio;

        MicrophoneReader(AudioSource<AudioChunk> audio) {
            this.audio = audio;
        }

        @Override
        public void run() {
            int rate = audio.getAudioType().frequency;
            AudioRecord record = null;
            try {
                int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, rate / 5));
                record.startRecording();
                long samples = 0;
                long start = System.currentTimeMillis();
                while (!audio.isFinished()) {
                    short[] chunk = new short[rate / 10];
                    int n = record.read(chunk, 0, chunk.length);
                    if (n < 0) {
                        Logger.error(this, "AudioRecord read error " + n);
                        break;
                    }
                    if (n == 0) {
                        continue;
                    }
                    if (n < chunk.length) {
                        chunk = Arrays.copyOf(chunk, n);
                    }
                    samples += n;
                    audio.addChunk(new AudioChunk(audio.getAudioType(), chunk, start + samples * 1000 / rate));
                }
            } catch (RuntimeException e) {
                Logger.logException(this, "Unable to record for the wakeup word", e);
            } finally {
                if (record != null) {
                    record.release();
                }
                audio.finish();
            }
        }
    }
}
