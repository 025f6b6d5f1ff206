package com.ixnotec.nina.mobile.listeners;

/**
 * The microphone has stopped recording.
 */
public class RecordingStopped {
    public final long requestId;

    public RecordingStopped(long requestId) {
        this.requestId = requestId;
    }
}
