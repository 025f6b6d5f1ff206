/*
 * Reports a failed recording request: its id, a reason such as a busy controller, denied
 * record-audio permission, connection state or an exception, and a message.
 */
package com.ixnotec.nina.mobile.listeners;

/**
 * A recording request failed.
 */
public class RecordingError {
    public static enum Reason {
        CONTROLLER_IS_BUSY, RECORD_AUDIO_PERMISSION_DENIED, ILLEGAL_STATE_CONNECTING_ATTEMPT,
        ILLEGAL_STATE_DISCONNECTING_ATTEMPT, ILLEGAL_STATE_DISCONNECTED, EXCEPTION
    }

    public final long requestId;
    public final Reason reason;
    public final String message;

    public RecordingError(long requestId, Reason reason, Throwable exception, String message) {
        this.requestId = requestId;
        this.reason = reason;
        this.message = message;
    }

    @Override
    public String toString() {
        // Request 9 with EXCEPTION and message "no mic" yields "RecordingError[9, EXCEPTION, no
        // mic]".
        return "RecordingError[" + requestId + ", " + reason + ", " + message + "]";
    }
}
