package com.ixnotec.dragon.toolkit.elvis;

/**
 * What initialize loads: a sample rate ({@link ElvisRecognizer.Frequencies}) and, optionally, a
 * model (bin) file, whose own language and rate are used when no language is given.
 */
public class ElvisConfig {
    private final int sampleRate;
    private final String binFileName;

    public ElvisConfig(int sampleRate) {
        this(sampleRate, null);
    }

    public ElvisConfig(int sampleRate, String binFileName) {
        this.sampleRate = sampleRate;
        this.binFileName = binFileName;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public String getBinFileName() {
        return binFileName;
    }
}
