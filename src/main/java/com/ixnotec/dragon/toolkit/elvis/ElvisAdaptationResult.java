package com.ixnotec.dragon.toolkit.elvis;

/** Outcome of an adaptation step, with the engine's log of it. */
public final class ElvisAdaptationResult {
    private final boolean success;
    private final String log;

    ElvisAdaptationResult(boolean success, String log) {
        this.success = success;
        this.log = log;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getLog() {
        return log;
    }
}
