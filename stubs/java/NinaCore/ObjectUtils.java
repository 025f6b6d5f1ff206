// Stand-in for the absent SDK core (NinaCore): null-safe equality.
package NinaCore;

public final class ObjectUtils {
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
