/*
 * An immutable event naming the request id of a completed disconnect.
 */
package com.ixnotec.nina.mobile.listeners;

/**
 * The controller has disconnected.
 */
public class Disconnect {
    public final long requestId;

    public Disconnect(long requestId) {
        this.requestId = requestId;
    }
}
