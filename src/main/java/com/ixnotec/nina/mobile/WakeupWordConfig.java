package com.ixnotec.nina.mobile;

/**
 * What the on-device wakeup word detector is set up with. Two configs with the same values are
 * equal, so configuring the same values again only changes the phrases.
 */
public class WakeupWordConfig {
    /** The language of the wakeup phrases, e.g. "en-US". */
    private final String language;

    public WakeupWordConfig(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WakeupWordConfig
                && String.valueOf(language).equals(String.valueOf(((WakeupWordConfig) other).language));
    }

    @Override
    public int hashCode() {
        return String.valueOf(language).hashCode();
    }
}
