// Stand-in for the absent SDK core (NinaCore): argument and state checks that throw
// IllegalArgumentException / IllegalStateException naming the failing argument.
package NinaCore;

public final class Checker {
    /** The argument must not be null. */
    public static void checkArg(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /** The condition, described by requirement, must hold for the argument. */
    public static void checkArg(String name, String requirement, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(name + " must be " + requirement);
        }
    }

    /** At least one of the arguments must be set. */
    public static void checkArgs(String names, Object[] values) {
        for (Object value : values) {
            if (value != null) {
                return;
            }
        }
        throw new IllegalArgumentException("one of " + names + " must not be null");
    }

    public static void checkNotNull(String name, Object value) {
        checkArg(name, value);
    }

    /** The string must be neither null nor empty. */
    public static void checkStringArg(String name, String value) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException(name + " must not be null or empty");
        }
    }

    public static void checkStringNotEmpty(String name, String value) {
        checkStringArg(name, value);
    }

    public static void checkStringsNotEmpty(String name, String[] values) {
        checkArg(name, values);
        for (String value : values) {
            checkStringArg(name, value);
        }
    }

    public static void checkState(Object owner, boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
