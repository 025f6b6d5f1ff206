package com.ixnotec.nina.mobile.listeners;

/**
 * The microphone has started recording.
 */
public class RecordingStarted {
    public final long requestId;

    public RecordingStarted(long requestId) {
        this.requestId = requestId;
    }
}
