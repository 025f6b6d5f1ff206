package com.ixnotec.nina.mobile.listeners;

/**
 * A prompt has started playing.
 */
public class PlaybackStarted {
    public final long requestId;

    public PlaybackStarted(long requestId) {
        this.requestId = requestId;
    }
}
