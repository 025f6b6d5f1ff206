// Stand-in for the absent speech SDK core (NinaCore): logging to android.util.Log, written from its callers.
package NinaCore;

import android.util.Log;

public final class Logger {
    /** The tag is a string, a class or an object whose class names the tag. */
    static String tagOf(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        if (tag instanceof Class) {
            return ((Class<?>) tag).getSimpleName();
        }
        return tag == null ? "NinaCore" : tag.getClass().getSimpleName();
    }

    public static void log(Object tag, String message) {
        Log.i(tagOf(tag), String.valueOf(message));
    }

    public static void debug(Object tag, String message) {
        if (DebugMode.isEnabled()) {
            Log.d(tagOf(tag), String.valueOf(message));
        }
    }

    public static void warn(Object tag, String message) {
        Log.w(tagOf(tag), String.valueOf(message));
    }

    public static void error(Object tag, String message) {
        Log.e(tagOf(tag), String.valueOf(message));
    }

    public static void logException(Object tag, String message, Throwable e) {
        Log.e(tagOf(tag), String.valueOf(message), e);
    }
}
