package com.ixnotec.nina.mobile.listeners;

/**
 * The wakeup word detector has started listening.
 */
public class WakeupWordStartedListening {
}
