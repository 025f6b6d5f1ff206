/*
 * Reports why one setDynamicVocabularies request failed: its id, a reason for bad text, connection
 * state, a running interpretation, an expired session or an exception, and a message.
 */
package com.ixnotec.nina.mobile.listeners;

/**
 * A setDynamicVocabularies request failed.
 */
public class DynamicVocabularyError {
    public static enum Reason {
        NULL_TEXT, EMPTY_TEXT, ILLEGAL_STATE_CONNECTING_ATTEMPT, ILLEGAL_STATE_DISCONNECTING_ATTEMPT, ILLEGAL_STATE_DISCONNECTED,
        INTERPRETATION_IN_PROGRESS, SESSION_EXPIRED, EXCEPTION
    }

    public final long requestId;
    public final Reason reason;
    public final String message;

    public DynamicVocabularyError(long requestId, Reason reason, Throwable exception, String message) {
        this.requestId = requestId;
        this.reason = reason;
        this.message = message;
    }

    @Override
    public String toString() {
        // A null message appears as the word null, e.g. "DynamicVocabularyError[2, EMPTY_TEXT,
        // null]".
        return "DynamicVocabularyError[" + requestId + ", " + reason + ", " + message + "]";
    }
}
