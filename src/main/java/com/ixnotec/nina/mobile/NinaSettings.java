package com.ixnotec.nina.mobile;

/**
 * Adjustable controller settings: audio codec, log level and the values speech turns and
 * recordings use when the caller gives none.
 */
public class NinaSettings {

    public static enum AudioCodec {
        SPEEX_WB
    }

    private AudioCodec inputCodec = AudioCodec.SPEEX_WB;
    private NinaLogLevel ninaLogLevel = NinaLogLevel.WARNING;
    private final EndpointingValues recognitionEndpointingValues = EndpointingValues.createWithDefaultRecognitionValues();
    private final EndpointingValues recordAudioEndpointingValues = EndpointingValues.createWithDefaultRecordAudioValues();
    /** A recording stops after this long whatever is said. */
    private int recordAudioRecorderTimeoutMS = 30000;
    /** A recording with no speech by then stops. */
    private int recordAudioStartOfSpeechTimeoutMS = 5000;
    /** Whether a recording stops at the end of speech. */
    private boolean recordAudioEndpointingEnabled = true;

    public AudioCodec getInputCodec() {
        return inputCodec;
    }

    public void setInputCodec(AudioCodec inputCodec) {
        this.inputCodec = inputCodec;
    }

    public NinaLogLevel getNinaLogLevel() {
        return ninaLogLevel;
    }

    public void setNinaLogLevel(NinaLogLevel ninaLogLevel) {
        this.ninaLogLevel = ninaLogLevel;
    }

    public EndpointingValues getRecognitionEndpointingValues() {
        return recognitionEndpointingValues;
    }

    public EndpointingValues getRecordAudioEndpointingValues() {
        return recordAudioEndpointingValues;
    }

    public int getRecordAudioRecorderTimeoutMS() {
        return recordAudioRecorderTimeoutMS;
    }

    public int getRecordAudioStartOfSpeechTimeoutMS() {
        return recordAudioStartOfSpeechTimeoutMS;
    }

    public boolean isRecordAudioEndpointingEnabled() {
        return recordAudioEndpointingEnabled;
    }
}
