package com.ixnotec.nina.mobile.listeners;

/**
 * Receives the start and end of speech detected while listening or recording.
 */
public interface EndpointingListener {
    void onStartOfSpeech(StartOfSpeech startOfSpeech);

    void onEndOfSpeech(EndOfSpeech endOfSpeech);
}
