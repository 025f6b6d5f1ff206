package com.ixnotec.nina.mobile.listeners;

/**
 * Receives the audio of recordAudio requests (Observer calls it on its executor thread).
 */
public interface AudioCollectionListener {
    void onAudioCollected(AudioCollected collected);

    void onAudioCollectionCancelled(AudioCollectionCancelled cancelled);
}
