package com.ixnotec.nina.mobile.listeners;

/**
 * A prompt has stopped playing, at its end or because it was stopped.
 */
public class PlaybackStopped {
    public final long requestId;
    private final boolean queueEmpty;

    /**
     * @param queueEmpty true when no other prompt is waiting to play
     */
    public PlaybackStopped(long requestId, boolean queueEmpty) {
        this.requestId = requestId;
        this.queueEmpty = queueEmpty;
    }

    public boolean isQueueEmpty() {
        return queueEmpty;
    }
}
