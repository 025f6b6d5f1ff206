package com.ixnotec.nina.mobile.listeners;

import com.ixnotec.nina.mobile.RecognitionResult;

/**
 * Receives partial and final recognition results while listening.
 */
public interface RecognitionUpdateListener {
    void onRecognitionUpdate(RecognitionResult result);
}
