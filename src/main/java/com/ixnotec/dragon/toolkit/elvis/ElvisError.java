/*
 * An immutable pair of reason code and message, passed to listeners' onError. toString joins the
 * two, so reason 7 with "Nothing recognized" prints "ElvisError 7: Nothing recognized". The
 * constructor is package-private, so only code in this package creates these.
 */
package com.ixnotec.dragon.toolkit.elvis;

/** Why an ELVIS operation failed: one of the reason constants and a message. */
public final class ElvisError {
    public static final int NOT_INITIALIZED = 1;
    public static final int REBUILD_FAILED = 3;
    public static final int REBUILD_CANCELLED = 4;
    public static final int NO_SAVED_STATE = 5;
    public static final int RECOGNITION_FAILED = 6;
    public static final int NO_RESULT = 7;
    public static final int CANCELLED = 8;

    private final int reason;
    private final String message;

    ElvisError(int reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public int getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "ElvisError " + reason + ": " + message;
    }
}
