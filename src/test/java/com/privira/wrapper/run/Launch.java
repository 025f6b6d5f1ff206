package com.privira.wrapper.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import au.com.bralenor.olo.android.app.R;

import backend.OrderingBackend;

import com.privira.wrapper.activity.HomeScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.nina.DialogEngineServer;

/** Runs inside the Robolectric sandbox: opens the launcher and prints what the screen shows. */
public final class Launch implements Runnable {

    /** The back end and the dialog engine on this machine, and the settings that point the app at them. */
    public static void startStandIns() throws Exception {
        System.setProperty("olo.web_service_url", OrderingBackend.start() + "/json/GetServiceLocations");
        new DialogEngineServer().start();
        System.out.println("Stand-ins: ordering back end at " + OrderingBackend.url()
                + ", dialog engine at " + System.getProperty(DialogEngineServer.HOST_PROPERTY)
                + ":" + System.getProperty(DialogEngineServer.PORT_PROPERTY));
    }

    @Override
    public void run() {
        HomeScreen screen = Robolectric.buildActivity(HomeScreen.class).setup().get();
        WebView webView = screen.findViewById(R.id.webView1);
        // the service-location fetch answers on a worker thread, then the page loads
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity shown = screen;
        System.out.println("Activity shown: " + (screen.isFinishing() && next != null
                ? next.getComponent().getClassName() : shown.getClass().getName()));
        System.out.println("webView1 loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
