/*
 * Reports a failed disconnect request by id, with one of two state reasons and a message, and a
 * bracketed text form for logs.
 */
package com.ixnotec.nina.mobile.listeners;

/**
 * A disconnect request failed.
 */
public class DisconnectError {
    public static enum Reason {
        ILLEGAL_STATE_DISCONNECTED, ILLEGAL_STATE_DISCONNECTING_ATTEMPT
    }

    public final long requestId;
    public final Reason reason;
    public final String message;

    public DisconnectError(long requestId, Reason reason, Throwable exception, String message) {
        this.requestId = requestId;
        this.reason = reason;
        this.message = message;
    }

    @Override
    public String toString() {
        // Request 5 with message "x" gives "DisconnectError[5, ILLEGAL_STATE_DISCONNECTED, x]".
        return "DisconnectError[" + requestId + ", " + reason + ", " + message + "]";
    }
}
