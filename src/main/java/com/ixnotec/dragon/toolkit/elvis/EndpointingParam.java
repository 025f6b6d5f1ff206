/*
 * Carries the endpointing settings for speech detection: the silence duration, the ignore duration
 * and whether to reset the channel. Values are set on a Builder that starts from the public
 * defaults, checked to be non-negative in build, and copied into final fields of an immutable
 * instance. The getters are package-private, so only code in this package reads the settings back.
 */
package com.ixnotec.dragon.toolkit.elvis;

import NinaCore.ArgumentChecker;

public class EndpointingParam {

    /**
     * Defaults the Builder uses for any setter left uncalled: 900 ms of silence, 0 ms ignored, and
     * a channel reset.
     */
    public static final int DEFAULT_SILENCE_DURATION_MS = 900;
    public static final int DEFAULT_IGNORE_DURATION_MS = 0;
    public static final boolean DEFAULT_RESET_CHANNEL = true;

    final int getSilenceDurationMs() {
        return _silenceDurationMs;
    }

    final int getIgnoreDurationMs() {
        return _ignoreDurationMs;
    }

    final boolean getResetChannel() {
        return _resetChannel;
    }

    private final int _silenceDurationMs;
    private final int _ignoreDurationMs;
    private final boolean _resetChannel;

    /**
     * Copies the builder's current values, so later setter calls on the same builder leave an
     * already built instance unchanged, and one builder can produce several instances.
     */
    private EndpointingParam(Builder builder) {
        this._silenceDurationMs = builder.silenceDuration;
        this._ignoreDurationMs = builder.ignoreDuration;
        this._resetChannel = builder.resetChannel;
    }

    public static class Builder {

        private int silenceDuration = DEFAULT_SILENCE_DURATION_MS;
        private int ignoreDuration = DEFAULT_IGNORE_DURATION_MS;
        private boolean resetChannel = DEFAULT_RESET_CHANNEL;

        /**
         * Setters accept any int; negative durations are rejected only when build runs.
         */
        public Builder setSilenceDuration(int silenceDuration) {
            this.silenceDuration = silenceDuration;
            return this;
        }

        public Builder setIgnoreDuration(int ignoreDuration) {
            this.ignoreDuration = ignoreDuration;
            return this;
        }

        public Builder setResetChannel(boolean resetChannel) {
            this.resetChannel = resetChannel;
            return this;
        }

        public EndpointingParam build() {
            // Both durations must be at least 0, and zero is accepted, which keeps the default
            // ignore duration of 0 valid; the checks go through ArgumentChecker before the
            // instance is created.
            ArgumentChecker.checkArg("silenceDurationMs", ">= 0", silenceDuration >= 0);
            ArgumentChecker.checkArg("ignoreDurationMs", ">= 0", ignoreDuration >= 0);
            return new EndpointingParam(this);
        }

    }

    @Override
    public final String toString() {
        return "EndpointingParam [_silenceDurationMs=" + _silenceDurationMs + ", _ignoreDurationMs="
                + _ignoreDurationMs + ", _resetChannel=" + _resetChannel + "]";
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields that equals compares, so equal settings hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + _ignoreDurationMs;
        result = prime * result + (_resetChannel ? 1231 : 1237);
        result = prime * result + _silenceDurationMs;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        EndpointingParam other = (EndpointingParam) obj;
        if (_ignoreDurationMs != other._ignoreDurationMs) {
            return false;
        }
        if (_resetChannel != other._resetChannel) {
            return false;
        }
        if (_silenceDurationMs != other._silenceDurationMs) {
            return false;
        }
        return true;
    }

}
