/*
 * Stand-in for Google Play services' PendingResult: a call made on a GoogleApiClient (queued until
 * the client is connected) whose result goes to the callback on the main thread
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.common.api;

import java.util.concurrent.Callable;

public class PendingResult<R extends Result> {
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    /** On a connected client the call is made at once; otherwise it waits for the connection. */
    public PendingResult(GoogleApiClient client, final Callable<R> work) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                try {
                    result = work.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                deliver();
            }
        };
        if (client.isConnected()) {
            call.run();
        } else {
            client.whenConnected(call);
        }
    }

    /** The callback hears the result on the main thread's next turn after it is there. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    private void deliver() {
        if (result == null || callback == null) {
            return;
        }
        final ResultCallback<? super R> to = callback;
        final R r = result;
        callback = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                to.onResult(r);
            }
        });
    }
}
