package com.ixnotec.nina.mobile.listeners;

/**
 * The dialog engine will end the idle dialog in secondsRemaining seconds.
 */
public class DialogEngineTimeout {
    public final long requestId;
    public final int secondsRemaining;

    public DialogEngineTimeout(long requestId, int secondsRemaining) {
        this.requestId = requestId;
        this.secondsRemaining = secondsRemaining;
    }
}
