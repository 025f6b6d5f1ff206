package com.privira.wrapper.networking;

// A generic response handler for all the requests made by the service
public interface ResponseHandler<T> {
	public void onSuccess(T responseObject);
	/**
	 * Receives either an ErrorEvent or a plain String, depending on the request that failed.
	 */
	public void onError(Object errorObject);

}
