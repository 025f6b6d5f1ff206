package com.ixnotec.nina.mobile.listeners;

/**
 * The start of speech was detected.
 */
public class StartOfSpeech {
    public final long requestId;

    public StartOfSpeech(long requestId) {
        this.requestId = requestId;
    }
}
