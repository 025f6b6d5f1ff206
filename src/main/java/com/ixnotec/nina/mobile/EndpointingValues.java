package com.ixnotec.nina.mobile;

/**
 * Voice activity detection values that decide when speech starts and ends. Thresholds are in dB
 * above the background noise level; the end length is a count of 10 ms audio frames.
 */
public class EndpointingValues {
    /** Speech starts when the level rises this far above the noise level. */
    private int vadBeginThreshold;
    /** Speech ends after this many frames below the end threshold. */
    private int vadEndLength;
    /** A frame counts as silence when the level is less than this above the noise level. */
    private int vadEndThreshold;

    private EndpointingValues(int vadBeginThreshold, int vadEndLength, int vadEndThreshold) {
        this.vadBeginThreshold = vadBeginThreshold;
        this.vadEndLength = vadEndLength;
        this.vadEndThreshold = vadEndThreshold;
    }

    /**
     * Values for a speech turn: half a second of silence ends it.
     */
    public static EndpointingValues createWithDefaultRecognitionValues() {
        return new EndpointingValues(6, 50, 9);
    }

    /**
     * Values for recording audio only: a second and a half of silence ends it.
     */
    public static EndpointingValues createWithDefaultRecordAudioValues() {
        return new EndpointingValues(6, 150, 9);
    }

    public int getVadBeginThreshold() {
        return vadBeginThreshold;
    }

    public void setVadBeginThreshold(int vadBeginThreshold) {
        this.vadBeginThreshold = vadBeginThreshold;
    }

    public int getVadEndLength() {
        return vadEndLength;
    }

    public void setVadEndLength(int vadEndLength) {
        this.vadEndLength = vadEndLength;
    }

    public int getVadEndThreshold() {
        return vadEndThreshold;
    }

    public void setVadEndThreshold(int vadEndThreshold) {
        this.vadEndThreshold = vadEndThreshold;
    }
}
