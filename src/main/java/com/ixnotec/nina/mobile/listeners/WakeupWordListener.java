package com.ixnotec.nina.mobile.listeners;

/**
 * Receives wakeup word detections and the detector's state changes.
 */
public interface WakeupWordListener {
    void onWakeupWord(WakeupWord wakeupWord);

    void onWakeupWordError(WakeupWordError wakeupWordError);

    void onWakeupWordStartedListening(WakeupWordStartedListening wakeupWordStartedListening);

    void onWakeupWordStoppedListening(WakeupWordStoppedListening wakeupWordStoppedListening);
}
