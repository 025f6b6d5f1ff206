/*
 * Reports a failed or cancelled interpretation request by id, with a reason such as cancellation,
 * a busy controller, denied record-audio permission, connection state or session expiry, and a
 * message.
 */
package com.ixnotec.nina.mobile.listeners;

/**
 * A speech or text interpretation request failed or was cancelled.
 */
public class InterpretationError {
    public static enum Reason {
        CANCELLED, CONTROLLER_IS_BUSY, RECORD_AUDIO_PERMISSION_DENIED, ILLEGAL_STATE_CONNECTING_ATTEMPT,
        ILLEGAL_STATE_DISCONNECTING_ATTEMPT, ILLEGAL_STATE_DISCONNECTED, SESSION_EXPIRED, EXCEPTION, OTHER
    }

    public final long requestId;
    public final Reason reason;
    public final String message;

    public InterpretationError(long requestId, Reason reason, Throwable exception, String message) {
        this.requestId = requestId;
        this.reason = reason;
        this.message = message;
    }

    @Override
    public String toString() {
        // A null message gives e.g. "InterpretationError[4, CANCELLED, null]".
        return "InterpretationError[" + requestId + ", " + reason + ", " + message + "]";
    }
}
