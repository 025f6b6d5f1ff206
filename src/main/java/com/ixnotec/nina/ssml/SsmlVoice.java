/*
 * Holds one text to speech voice name, checked once in the constructor so no instance ever has a
 * null or empty name.
 */
package com.ixnotec.nina.ssml;

/**
 * A text to speech voice, by name.
 */
public class SsmlVoice {
    private final String name;

    public SsmlVoice(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("voice name must not be null or empty");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
