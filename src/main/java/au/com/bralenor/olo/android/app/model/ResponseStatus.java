package au.com.bralenor.olo.android.app.model;

/**
 * Status reply of the order API, read with DefaultGsonBuilder (keys IsError, StatusMessage).
 */
public class ResponseStatus {
    private boolean isError;
    private String statusMessage;

    public boolean isError() {
        return isError;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
