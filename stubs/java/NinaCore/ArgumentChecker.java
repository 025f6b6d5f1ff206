// Stand-in for the absent SDK core (NinaCore): the argument check EndpointingParam uses.
package NinaCore;

public final class ArgumentChecker {
    public static void checkArg(String name, String requirement, boolean condition) {
        Checker.checkArg(name, requirement, condition);
    }
}
