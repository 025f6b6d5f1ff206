package com.ixnotec.nina.mobile.listeners;

/**
 * A prompt could not be played.
 */
public class PlaybackError {
    public static enum Reason {
        NULL_PROMPT, ILLEGAL_STATE_CONNECTING_ATTEMPT, ILLEGAL_STATE_DISCONNECTING_ATTEMPT, ILLEGAL_STATE_DISCONNECTED,
        EXCEPTION
    }

    public final long requestId;
    public final Reason reason;
    public final String message;
    private final boolean queueEmpty;

    /**
     * @param queueEmpty true when no other prompt is playing or waiting to play
     */
    public PlaybackError(long requestId, Reason reason, Throwable exception, String message, boolean queueEmpty) {
        this.requestId = requestId;
        this.reason = reason;
        this.message = message;
        this.queueEmpty = queueEmpty;
    }

    public boolean isQueueEmpty() {
        return queueEmpty;
    }

    @Override
    public String toString() {
        return "PlaybackError[" + requestId + ", " + reason + ", " + message + "]";
    }
}
