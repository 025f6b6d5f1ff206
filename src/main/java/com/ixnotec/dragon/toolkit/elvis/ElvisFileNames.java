package com.ixnotec.dragon.toolkit.elvis;

import java.util.regex.Matcher;

/**
 * Language labels used in model file names ("enus_cmd_x1_16k.bin"), and the readers of the groups
 * of the model file pattern.
 */
public class ElvisFileNames {
    public static final String ENGLISH_US = "enus";

    ElvisFileNames() {
    }

    static String getFirstGroup(Matcher m) {
        return m.group(1);
    }

    static String getSecondGroup(Matcher m) {
        return m.group(2);
    }

    /** The rate in hertz: the file names give it in kilohertz ("16k"). */
    static String getRateGroup(Matcher m) {
        String k = m.group(4);
        return k == null ? null : k + "000";
    }
}
