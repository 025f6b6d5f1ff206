/*
 * Stand-in for a Cast receiver device (a TV) on the local network: it runs one receiver app at a
 * time, in a session, and keeps the messages the sender sends to the running app
 * (the Play services app and Cast devices are not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class LocalCastReceiver {
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private static final List<LocalCastReceiver> RECEIVERS =
            Collections.singletonList(new LocalCastReceiver(new CastDevice("local-cast-receiver-1", "Living Room TV")));

    private final CastDevice device;
    private String runningAppId;
    private String sessionId;
    private final List<String> messages = new ArrayList<>();
    private final List<Cast.Listener> sessionListeners = new ArrayList<>();

    private LocalCastReceiver(CastDevice device) {
        this.device = device;
    }

    public static List<LocalCastReceiver> all() {
        return RECEIVERS;
    }

    static LocalCastReceiver byId(String deviceId) {
        for (LocalCastReceiver receiver : RECEIVERS) {
            if (receiver.device.getDeviceId().equals(deviceId)) {
                return receiver;
            }
        }
        return null;
    }

    static boolean isValidAppId(String appId) {
        return appId != null && appId.matches("[A-Fa-f0-9]+");
    }

    public CastDevice getDevice() {
        return device;
    }

    public synchronized String getRunningAppId() {
        return runningAppId;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    /** What the running receiver app has been sent since it was launched. */
    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    /**
     * Starts the app (a fresh receiver page, no messages) unless it already runs; an app that is
     * replaced tells its senders. Null for an id that is no receiver app.
     */
    synchronized String launch(String appId, Cast.Listener listener) {
        if (!isValidAppId(appId)) {
            return null;
        }
        if (!appId.equalsIgnoreCase(String.valueOf(runningAppId))) {
            stop(sessionId);
            runningAppId = appId;
            sessionId = UUID.randomUUID().toString();
            messages.clear();
        }
        if (listener != null && !sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
        return sessionId;
    }

    synchronized boolean wasLaunchedBy(String session) {
        return session != null && session.equals(sessionId) && sessionListeners.size() == 1;
    }

    synchronized void stop(String session) {
        if (session == null || !session.equals(sessionId)) {
            return;
        }
        List<Cast.Listener> listeners = new ArrayList<>(sessionListeners);
        sessionListeners.clear();
        runningAppId = null;
        sessionId = null;
        for (Cast.Listener listener : listeners) {
            listener.onApplicationDisconnected(0);
        }
    }

    /** False when no app runs to take the message. */
    synchronized boolean receive(String message) {
        if (sessionId == null) {
            return false;
        }
        messages.add(message);
        return true;
    }
}
