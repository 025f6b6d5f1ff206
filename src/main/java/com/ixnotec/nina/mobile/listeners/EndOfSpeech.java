package com.ixnotec.nina.mobile.listeners;

/**
 * The end of speech was detected.
 */
public class EndOfSpeech {
    public final long requestId;

    public EndOfSpeech(long requestId) {
        this.requestId = requestId;
    }
}
