package com.privira.wrapper.networking;

/**
 * Error details reported by the networking layer
 */
public class ErrorEvent {

    /**
     * Both fields are public, mutable and unchecked, so either may be null.
     */
    public String code;
    public String message;

    public ErrorEvent(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
