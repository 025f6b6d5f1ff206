package com.ixnotec.nina.mobile.listeners;

/**
 * A recordAudio request was cancelled before its audio was complete.
 */
public class AudioCollectionCancelled {
    public final long requestId;

    public AudioCollectionCancelled(long requestId) {
        this.requestId = requestId;
    }
}
