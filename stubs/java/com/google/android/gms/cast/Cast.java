/*
 * Stand-in for Google Cast's Cast API: a GoogleApiClient built with Cast.API and a device talks to
 * that device (a LocalCastReceiver): launch and stop its receiver app, send it messages
 * (the Play services app and Cast devices are not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";
    /** Status codes: no device to reach, no such receiver app, no app running for the message. */
    private static final int NETWORK_ERROR = 7;
    private static final int APPLICATION_NOT_FOUND = 2004;
    private static final int APPLICATION_NOT_RUNNING = 2005;

    public static final Api<CastOptions> API = new Api<>(new Api.Connector() {
        @Override
        public int connect(GoogleApiClient client) {
            CastOptions options = (CastOptions) client.getApiOptions(API);
            return options != null && LocalCastReceiver.byId(options.device.getDeviceId()) != null
                    ? ConnectionResult.SUCCESS : NETWORK_ERROR;
        }
    });

    public static final CastApi CastApi = new CastApi();

    private static CastOptions options(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (CastOptions) client.getApiOptions(API);
    }

    private static LocalCastReceiver receiver(GoogleApiClient client) {
        return LocalCastReceiver.byId(options(client).device.getDeviceId());
    }

    public static final class CastApi {

        public PendingResult<ApplicationConnectionResult> launchApplication(final GoogleApiClient client, final String applicationId) {
            final LocalCastReceiver receiver = receiver(client);
            final Listener listener = options(client).listener;
            return new PendingResult<>(client, () -> {
                String sessionId = receiver.launch(applicationId, listener);
                return new ApplicationConnectionResult(
                        new Status(sessionId == null ? APPLICATION_NOT_FOUND : 0), sessionId,
                        receiver.wasLaunchedBy(sessionId));
            });
        }

        public PendingResult<Status> stopApplication(final GoogleApiClient client, final String sessionId) {
            final LocalCastReceiver receiver = receiver(client);
            return new PendingResult<>(client, () -> {
                receiver.stop(sessionId);
                return new Status(0);
            });
        }

        /**
         * The callbacks argument is ignored in this stub, so no message from the receiver ever
         * reaches it, unlike the Cast API, which registers it and calls it for each message that
         * arrives in that namespace.
         */
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
            checkNamespace(namespace);
            receiver(client);
        }

        /**
         * Only the namespace is checked in this stub and nothing is unregistered, whereas the Cast
         * API removes the callbacks set for that namespace.
         */
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            checkNamespace(namespace);
        }

        public PendingResult<Status> sendMessage(final GoogleApiClient client, String namespace, final String message) {
            checkNamespace(namespace);
            final LocalCastReceiver receiver = receiver(client);
            return new PendingResult<>(client, () -> new Status(receiver.receive(message) ? 0 : APPLICATION_NOT_RUNNING));
        }

        private static void checkNamespace(String namespace) {
            if (namespace == null || !namespace.startsWith("urn:x-cast:")) {
                throw new IllegalArgumentException("Invalid namespace: " + namespace);
            }
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public static final class ApplicationConnectionResult implements Result {
        private final Status status;
        private final String sessionId;
        private final boolean wasLaunched;

        ApplicationConnectionResult(Status status, String sessionId, boolean wasLaunched) {
            this.status = status;
            this.sessionId = sessionId;
            this.wasLaunched = wasLaunched;
        }

        public Status getStatus() {
            return status;
        }

        /**
         * This stub gives an empty metadata object, while the Cast API's metadata carries the
         * receiver app's id, name and namespaces.
         */
        public ApplicationMetadata getApplicationMetadata() {
            return status.isSuccess() ? new ApplicationMetadata() : null;
        }

        public String getSessionId() {
            return sessionId;
        }

        /**
         * This stub gives a fixed text, where the Cast API gives the status text that the receiver
         * app reported.
         */
        public String getApplicationStatus() {
            return status.isSuccess() ? "running" : null;
        }

        public boolean getWasLaunched() {
            return wasLaunched;
        }
    }

    public static final class CastOptions {
        final CastDevice device;
        final Listener listener;

        private CastOptions(CastDevice device, Listener listener) {
            this.device = device;
            this.listener = listener;
        }

        public static Builder builder(CastDevice device, Listener listener) {
            return new Builder(device, listener);
        }

        public static final class Builder {
            private final CastDevice device;
            private final Listener listener;

            Builder(CastDevice device, Listener listener) {
                this.device = device;
                this.listener = listener;
            }

            public CastOptions build() {
                return new CastOptions(device, listener);
            }
        }
    }
}
