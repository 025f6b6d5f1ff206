/*
 * An immutable model description that ElvisRecognizerImpl builds from each BinFileInfo. toString
 * joins language, group and rate with underscores, so enus, cmd and 16000 give "enus_cmd_16000".
 */
package com.ixnotec.dragon.toolkit.elvis;

/** A model available to the recognizer: language, model group and sample rate. */
public final class ElvisModelInfo {
    private final ElvisLanguage language;
    private final String group;
    private final int frequency;

    ElvisModelInfo(ElvisLanguage language, String group, int frequency) {
        this.language = language;
        this.group = group;
        this.frequency = frequency;
    }

    public ElvisLanguage getLanguage() {
        return language;
    }

    public int getFrequency() {
        return frequency;
    }

    @Override
    public String toString() {
        return language + "_" + group + "_" + frequency;
    }
}
