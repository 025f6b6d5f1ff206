package com.ixnotec.nina.mobile.listeners;

/**
 * The wakeup word detector has stopped listening.
 */
public class WakeupWordStoppedListening {
}
