package au.com.bralenor.olo.android.app;

/**
 * Module to handle the response callback
 * @param <T> type of the successful result
 */
public interface ResponseCallback<T> {
    /**
     * Failure carries only a message string, with no exception or status code.
     */
    public void onSuccess(T result);
    public void onFailure(String errorMessage);
}
