/*
 * Callbacks for prompt playback: start, stop, failure, and the point when the prompt queue runs
 * empty.
 */
package com.ixnotec.nina.mobile.listeners;

/**
 * Receives prompt playback events.
 */
public interface PlaybackListener {
    void onPlaybackStarted(PlaybackStarted started);

    void onPlaybackStopped(PlaybackStopped stopped);

    void onPlaybackError(PlaybackError error);

    void onPlaybackQueueEmptied(PlaybackQueueEmptied emptied);
}
