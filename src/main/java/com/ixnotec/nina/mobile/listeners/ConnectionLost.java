/*
 * Describes a connection that ended without a disconnect request, by request id, with a reason and
 * a message that toString renders.
 */
package com.ixnotec.nina.mobile.listeners;

/**
 * The connection ended without a disconnect request.
 */
public class ConnectionLost {
    public static enum Reason {
        SESSION_EXPIRED, OTHER
    }

    public final long requestId;
    public final Reason reason;
    public final String message;

    public ConnectionLost(long requestId, Reason reason, Throwable exception, String message) {
        this.requestId = requestId;
        this.reason = reason;
        this.message = message;
    }

    @Override
    public String toString() {
        // Request 3, SESSION_EXPIRED and no message give "ConnectionLost[3, SESSION_EXPIRED,
        // null]".
        return "ConnectionLost[" + requestId + ", " + reason + ", " + message + "]";
    }
}
