package com.ixnotec.nina.mobile.listeners;

/**
 * Receives the start, end and errors of audio recording.
 */
public interface RecordingListener {
    void onRecordingStarted(RecordingStarted started);

    void onRecordingStopped(RecordingStopped stopped);

    void onRecordingError(RecordingError error);
}
