// Stand-in for the absent speech SDK core (NinaCore): log tag names, written from its callers.
package NinaCore;

public final class LogTags {
    /** Tags of the SDK share one prefix so they can be filtered together. */
    public static String create(String name) {
        return "Nina." + name;
    }
}
