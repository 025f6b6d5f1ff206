package com.ixnotec.nina.mobile.listeners;

/**
 * The audio of a completed recordAudio request.
 */
public class AudioCollected {
    public final long requestId;
    /** The recorded audio, never null. */
    public final byte[] data;

    public AudioCollected(long requestId, byte[] data) {
        this.requestId = requestId;
        this.data = data;
    }
}
