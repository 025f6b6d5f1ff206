package com.ixnotec.nina.mobile.listeners;

/**
 * The wakeup word detector failed.
 */
public class WakeupWordError {
}
