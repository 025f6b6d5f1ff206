/*
 * Carries the failure of one connect request: its id, a reason from a fixed set and a message,
 * with a one-line text form for logs.
 */
package com.ixnotec.nina.mobile.listeners;

/**
 * A connect request failed.
 */
public class ConnectError {
    public static enum Reason {
        ILLEGAL_STATE_CONNECTED, ILLEGAL_STATE_CONNECTING_ATTEMPT, ILLEGAL_STATE_DISCONNECTING_ATTEMPT, EXCEPTION, OTHER
    }

    public final long requestId;
    public final Reason reason;
    public final String message;

    public ConnectError(long requestId, Reason reason, Throwable exception, String message) {
        this.requestId = requestId;
        this.reason = reason;
        this.message = message;
    }

    @Override
    public String toString() {
        // A null message prints as the word null, e.g. "ConnectError[7, OTHER, null]".
        return "ConnectError[" + requestId + ", " + reason + ", " + message + "]";
    }
}
