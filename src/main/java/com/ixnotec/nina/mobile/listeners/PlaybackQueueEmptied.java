package com.ixnotec.nina.mobile.listeners;

/**
 * The last queued prompt has finished; nothing is left to play.
 */
public class PlaybackQueueEmptied {
    public final long requestId;

    public PlaybackQueueEmptied(long requestId) {
        this.requestId = requestId;
    }
}
