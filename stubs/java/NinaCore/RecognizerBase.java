// Stand-in for the absent SDK core (NinaCore): the common base of the SDK's recognizers.
package NinaCore;

public abstract class RecognizerBase {
}
