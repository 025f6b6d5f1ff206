// Stand-in for the absent speech SDK core (NinaCore): debug switch, written from its callers.
package NinaCore;

public final class DebugMode {
    /** On unless the system property nina.debug is "false". */
    public static boolean isEnabled() {
        return !"false".equals(System.getProperty("nina.debug"));
    }
}
