package com.privira.wrapper.utility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import au.com.bralenor.olo.android.app.Configuration;

import backend.OrderingBackend;

import com.privira.wrapper.activity.HomeScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test aid: what Android does between the app's parts. It starts HomeScreen against the back-end
 * stand-in, binds and starts the app's services (one instance per service) and runs the main
 * thread's queue until a condition holds.
 */
public final class AndroidHost {
    final Map<String, Service> services = new HashMap<>();
    HomeScreen home;

    AndroidHost startHome() throws Exception {
        Configuration.WEB_SERVICE_URL = OrderingBackend.start() + "/json/GetServiceLocations";
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        return this;
    }

    /** The service the app binds to: created once, its binder handed to every bindService. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T bindable(Class<T> c) {
        T service = Robolectric.buildService(c).create().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), c);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), c), service.onBind(intent));
        services.put(c.getName(), service);
        return service;
    }

    /** Runs the main thread's queue and delivers started services, until done (10 s at most). */
    public void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private int bindsSeen;
    private int bindRecordsToSkip;

    /** Robolectric records each bindService among the started services too: those are no start. */
    void deliverStartedServices() throws Exception {
        int binds = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        bindRecordsToSkip += binds - bindsSeen;
        bindsSeen = binds;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null
                && services.containsKey(intent.getComponent().getClassName())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (bindRecordsToSkip > 0) {
                bindRecordsToSkip--;
            } else {
                services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
            }
        }
    }

    /** A page call that blocks (the WebView's bridge thread), run while the test serves the main thread. */
    static Thread bridgeCall(Runnable call) {
        Thread thread = new Thread(call, "JavaBridge");
        thread.start();
        return thread;
    }

    static boolean inMethod(Thread thread, String method) {
        for (StackTraceElement e : thread.getStackTrace()) {
            if (e.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }
}
