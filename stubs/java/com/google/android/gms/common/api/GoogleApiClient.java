/*
 * Stand-in for Google Play services' GoogleApiClient: the services it is built with run in this
 * process (the stand-ins beside it), so connecting always succeeds and tells the callbacks
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final java.util.Map<Api<?>, Object> apiOptions;
    private final List<Runnable> whenConnected = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.apis = builder.apis;
        this.connectionCallbacks = builder.connectionCallbacks;
        this.failedListeners = builder.failedListeners;
        this.apiOptions = builder.apiOptions;
    }

    /** The options an api was added with (null when added without). */
    public Object getApiOptions(Api<?> api) {
        return apiOptions.get(api);
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Connects on the main thread's next turn, like the service connection it stands in for:
     * each api may refuse (Api.Connector), which ends in onConnectionFailed; otherwise the
     * callbacks hear onConnected and the calls queued on this client run.
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                for (Api<?> api : apis) {
                    int code = api.connect(GoogleApiClient.this);
                    if (code != ConnectionResult.SUCCESS) {
                        whenConnected.clear();
                        for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                            listener.onConnectionFailed(new ConnectionResult(code));
                        }
                        return;
                    }
                }
                connected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
                runQueued();
            }
        });
    }

    public void disconnect() {
        connected = false;
        connecting = false;
        whenConnected.clear();
    }

    /** Runs work on the main thread once this client is connected (queued until then). */
    public void whenConnected(Runnable work) {
        whenConnected.add(work);
        if (connected) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runQueued();
                }
            });
        }
    }

    private void runQueued() {
        while (connected && !whenConnected.isEmpty()) {
            whenConnected.remove(0).run();
        }
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public ConnectionResult blockingConnect() {
        if (!connected) {
            connected = true;
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final java.util.Map<Api<?>, Object> apiOptions = new java.util.HashMap<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            apiOptions.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
