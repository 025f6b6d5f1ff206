package com.ixnotec.nina.mobile.listeners;

/**
 * The wakeup word detector failed.
 */
public class WakeupWordError {
    /** The cause, or null. */
    public final Throwable exception;
    public final String message;

    public WakeupWordError(Throwable exception, String message) {
        this.exception = exception;
        this.message = message;
    }

    @Override
    public String toString() {
        return "WakeupWordError[" + message + (exception == null ? "" : ", " + exception) + "]";
    }
}
