package com.ixnotec.nina.mobile.listeners;

/**
 * The controller is connected to the dialog engine.
 */
public class Connect {
    public final long requestId;

    public Connect(long requestId) {
        this.requestId = requestId;
    }
}
