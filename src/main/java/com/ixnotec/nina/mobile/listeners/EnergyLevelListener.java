package com.ixnotec.nina.mobile.listeners;

/**
 * Receives the audio energy level while listening, recording or playing.
 */
public interface EnergyLevelListener {
    void onEnergyLevel(EnergyLevel energyLevel);
}
