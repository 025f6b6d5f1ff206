package com.ixnotec.nina.mobile.listeners;

/**
 * The current audio energy level, from 0 (silence) to 1 (loudest).
 */
public class EnergyLevel {
    public final long requestId;
    public final float value;

    public EnergyLevel(long requestId, float value) {
        this.requestId = requestId;
        this.value = value;
    }
}
