package com.ixnotec.nina.mobile.listeners;

/**
 * One of the configured wakeup phrases was heard.
 */
public class WakeupWord {
    public final String phrase;

    public WakeupWord(String phrase) {
        this.phrase = phrase;
    }
}
