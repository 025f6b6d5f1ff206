// Stand-in for the absent speech SDK core (NinaCore): checks that the parts a feature needs are
// installed, written from its callers.
package NinaCore;

import android.os.Bundle;

public final class IntegrityChecker {
    /**
     * Each key set to true names a part that must be present: "elvis" is the on-device recognizer's
     * native library; "speex" needs nothing here, as this core sends audio uncompressed.
     */
    public static boolean check(Bundle parts) {
        for (String part : parts.keySet()) {
            if (!parts.getBoolean(part)) {
                continue;
            }
            if ("elvis".equals(part)) {
                if (!loads("dmt_elvis")) {
                    return false;
                }
            } else if (!"speex".equals(part)) {
                Logger.error("IntegrityChecker", "unknown part " + part);
                return false;
            }
        }
        return true;
    }

    private static boolean loads(String library) {
        try {
            System.loadLibrary(library);
            return true;
        } catch (UnsatisfiedLinkError e) {
            Logger.error("IntegrityChecker", "missing native library " + library + ": " + e.getMessage());
            return false;
        }
    }
}
