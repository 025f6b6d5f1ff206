// Stand-in for the absent speech SDK core (NinaCore): callback of a deferred, written from its callers.
package NinaCore;

public interface DeferredCallback<T> {
    void onResult(T value);
}
