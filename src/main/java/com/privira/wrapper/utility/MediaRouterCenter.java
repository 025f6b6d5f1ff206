/*
 * Finds Cast routes for the receiver app id and, once a device is chosen, connects an API client
 * to it, launches the receiver application and opens a string message channel. Control runs
 * setSelectedDevice, then connectApiClient, then ConnectionCallbacks.onConnected, then
 * launchApplication, then ConnectionResultCallback, which stores the session id, registers the
 * channel and sends the configured image URL. A failed connection, a failed launch, a stopped
 * receiver app or a null device all lead to teardown. Teardown stops the app, drops the channel
 * and client, clears the session state and selects the default route. The public methods and the
 * inner callbacks share one instance's client, session and flag fields.
 */
package com.privira.wrapper.utility;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import au.com.bralenor.olo.android.app.R;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class MediaRouterCenter {
    private static final String TAG = MediaRouterCenter.class.getSimpleName();
    private MediaRouteSelector mediaRouteSelector;
    private MediaRouter mediaRouter;
    private final Context context;
    private CastDevice selectedDevice;
    private CastListener castListener;
    private GoogleApiClient apiClient;
    private ConnectionCallbacks connectionCallbacks;
    private ConnectionFailedListener connectionFailedListener;
    private String sessionId;
    private int routeCount;
    /**
     * True only from a successful launch until teardown; it decides whether teardown must stop the
     * receiver application.
     */
    private boolean mApplicationStarted;
    /**
     * Set by a suspension so that the next onConnected re-registers the channel instead of
     * launching the application again.
     */
    private boolean waitingForReconnect;
    /**
     * The initial value is replaced in the constructor by the string resource before anything
     * reads it.
     */
    private String APP_ID = "CAST_APP_ID";
    /**
     * Messages go out only on this namespace, so the receiver application must listen on the same
     * one.
     */
    private String NAMESPACE = "urn:x-cast:com.google.cast.sample.hellonew";
    /**
     * Non-null only after a successful launch; sendMessage does nothing while it is null.
     */
    private CustomMessageChannel customMessageChannel;
    private MediaRouter.Callback mediaRouterCallback;


    public MediaRouterCenter(Context context) {
        this.context = context;
        // Must happen before initMediaRouter, because the route selector is built from APP_ID.
        APP_ID = context.getString(R.string.cast_app_id);
        initMediaRouter();
    }

    private void initMediaRouter() {
        mediaRouter = MediaRouter.getInstance(context.getApplicationContext());
        // Only routes whose receiver supports this app id pass the selector, so callers see just
        // those devices.
        mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(APP_ID))
                .build();
        // The listeners are created once and reused by every API client built in connectApiClient.
        castListener = new CastListener();
        connectionCallbacks = new ConnectionCallbacks();
        connectionFailedListener = new ConnectionFailedListener();
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mediaRouteSelector;
    }

    /**
     * Callbacks are filtered by this class's selector; the flags are passed to MediaRouter
     * unchanged.
     */
    public void addCallback(MediaRouter.Callback callback, int flags) {
        mediaRouter.addCallback(mediaRouteSelector, callback, flags);
    }

    public void removeCallback(MediaRouter.Callback callback) {
        mediaRouter.removeCallback(callback);
    }

    public void setSelectedDevice(CastDevice device) {
        selectedDevice = device;
        if (selectedDevice != null) {
            try {
                // Any earlier client is dropped first, so picking a second device replaces the old
                // connection instead of keeping two.
                disconnectApiClient();
                connectApiClient();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Exception while connecting API client", e);
                // After a failed connect the half-built client is disconnected and cleared,
                // leaving no client set.
                disconnectApiClient();
            }
        } else {
            teardown();
        }
    }

    private void disconnectApiClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        // Cleared even when the client was not connected, so a pending connect is forgotten too.
        apiClient = null;
    }

    private void connectApiClient() {
        try {
            Cast.CastOptions apiOptions = Cast.CastOptions.builder(selectedDevice, castListener).build();
            apiClient = new GoogleApiClient.Builder(context).addApi(Cast.API, apiOptions).addConnectionCallbacks(connectionCallbacks).addOnConnectionFailedListener(connectionFailedListener).build();
            // Connecting is asynchronous; the outcome arrives in ConnectionCallbacks or in
            // ConnectionFailedListener.
            apiClient.connect();
        } catch (Exception e) {

        }
    }

    // Teardown the connection to chromecast device
    public void teardown() {
        selectedDevice = null;
        try {
            if (apiClient != null) {
                // stopApplication is attempted only when a launch succeeded and the client is
                // still connected.
                if (mApplicationStarted) {
                    if (apiClient.isConnected()) {
                        try {
                            Cast.CastApi.stopApplication(apiClient, sessionId);
                            if (customMessageChannel != null) {
                                Cast.CastApi.removeMessageReceivedCallbacks(apiClient, customMessageChannel.getNamespace());
                                customMessageChannel = null;
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "Exception while removing channel", e);
                        }
                        apiClient.disconnect();
                    }
                    mApplicationStarted = false;
                }
                // The client may already be disconnected here, in which case this call only clears
                // the reference.
                disconnectApiClient();
            }
            selectedDevice = null;
            waitingForReconnect = false;
            sessionId = null;
            // Selecting the default route takes the router off the Cast device, so route UI no
            // longer shows it as selected.
            mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
        } catch (Exception e) {

        }
    }

    public void sendMessage(String message) {
        // A message sent before the launch result arrives, or after teardown, is dropped without
        // notice.
        if (apiClient != null && customMessageChannel != null) {
            try {
                // Sending is asynchronous; a failure is only logged and the message is not
                // retried.
                Cast.CastApi.sendMessage(apiClient, customMessageChannel.getNamespace(), message).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status result) {
                        if (!result.isSuccess()) {
                            Log.e(TAG, "Sending message failed");
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception while sending message", e);
            }
        }
    }

    /**
     * Supplies the namespace for registration; incoming messages from the receiver are ignored.
     */
    class CustomMessageChannel implements Cast.MessageReceivedCallback {
        public String getNamespace() {
            return NAMESPACE;
        }

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        }
    }


    /**
     * Receives the result of launchApplication issued in onConnected.
     */
    private final class ConnectionResultCallback implements ResultCallback<Cast.ApplicationConnectionResult> {
        @Override
        public void onResult(Cast.ApplicationConnectionResult result) {
            try {
                Status status = result.getStatus();
                if (status.isSuccess()) {
                    ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
                    sessionId = result.getSessionId();
                    String applicationStatus = result.getApplicationStatus();
                    boolean wasLaunched = result.getWasLaunched();
                    // The flag is set before registering the channel, so teardown still stops the
                    // app even if registration throws.
                    mApplicationStarted = true;
                    customMessageChannel =new CustomMessageChannel();
                    try {
                        Cast.CastApi.setMessageReceivedCallbacks(apiClient,customMessageChannel.getNamespace(),customMessageChannel);
                    } catch (IOException e) {
                        Log.e(TAG, "Exception while creating channel", e);
                    }
                    // The first message after each successful launch is the image URL taken from
                    // resources.
                    sendMessage(context.getString(R.string.chromecast_image_url));
                } else {
                    // A failed launch tears everything down, including the connected client.
                    teardown();
                }
            } catch (Exception e) {

            }
        }

    }

    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Any connection failure leads to a full teardown and the default route.
            teardown();
        }
    }

    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnectionSuspended(int cause) {
            // The same client is expected to reconnect by itself; onConnected then takes the
            // reconnect branch.
            waitingForReconnect = true;
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            try {
                // After a suspension: if the receiver app stopped meanwhile, tear down; otherwise
                // the same client is back and the message channel is registered again.
                if (waitingForReconnect) {
                    waitingForReconnect = false;
                    if ((connectionHint != null) && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                        teardown();
                    } else if (customMessageChannel != null) {
                        Cast.CastApi.setMessageReceivedCallbacks(apiClient, customMessageChannel.getNamespace(), customMessageChannel);
                    }
                } else {
                    if (apiClient != null) {
                        // On a first connection the receiver application is launched; the result
                        // goes to ConnectionResultCallback.
                        Cast.CastApi.launchApplication(apiClient, APP_ID).setResultCallback(new ConnectionResultCallback());
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    private class CastListener extends Cast.Listener {
        @Override
        public void onApplicationDisconnected(int statusCode) {
            // When the receiver application disconnects, the local session state is cleared as
            // well.
            teardown();
        }
    }


}
