/*
 * Tests how the home screen gets its service URLs at start. A successful back-end answer saves
 * each URL, and the raw answer, to shared preferences before the home page loads. A failed call
 * falls back to the home URL saved earlier. With no network, the failure screen starts and the
 * home screen finishes. Each test points Configuration.WEB_SERVICE_URL at the back end and
 * restores it afterwards. The static runUntil here is shared with the other activity tests in this
 * package.
 */
package com.privira.wrapper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import backend.OrderingBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenServiceLocationsTest {
    private final String configured = Configuration.WEB_SERVICE_URL;
    private String base;

    @Before
    public void setUp() throws Exception {
        // start() returns the back end's base URL, and every expected URL is built from it.
        base = OrderingBackend.start();
        Configuration.WEB_SERVICE_URL = OrderingBackend.serviceLocationsUrl();
    }

    @After
    public void tearDown() {
        Configuration.WEB_SERVICE_URL = configured;
        OrderingBackend.stop();
    }

    /**
     * Idles the main looper and sleeps 20 ms between checks for up to 10 seconds. It does not fail
     * on timeout; the caller's next assertion reports the failure instead.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void savesTheServiceUrlsAndOpensTheHomePage() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        runUntil(() -> shadowOf(home.getWebView()).getLastLoadedUrl() != null);

        assertEquals(base + "/olo", shadowOf(home.getWebView()).getLastLoadedUrl());
        // The home page URL is saved both as the home URL and as the navigation graph URL.
        assertEquals(base + "/olo", SharedPrefUtil.getOLOHomeUrlFromSharedPref(home));
        assertEquals(base + "/olo", SharedPrefUtil.getStringFromSharedPref(home, SharedPrefUtil.NAVIGATION_GRAPH_URL));
        assertEquals(base + "/orderservice", SharedPrefUtil.getStringFromSharedPref(home, SharedPrefUtil.ORDER_SERVICE_URL));
        assertEquals(base + "/customerservice", SharedPrefUtil.getStringFromSharedPref(home, SharedPrefUtil.CUSTOMER_SERVICE_URL));
        assertEquals(base + "/ontimecooking", SharedPrefUtil.getStringFromSharedPref(home, SharedPrefUtil.ON_TIME_COOKING_URL));
        assertEquals(base + "/voucherview/", SharedPrefUtil.getStringFromSharedPref(home, SharedPrefUtil.VOUCHER_VIEW_URL));
        // the raw answer is kept too
        assertTrue(SharedPrefUtil.getStringFromSharedPref(home, SharedPrefUtil.SERVICE_LOCATIONS).contains(base + "/voucherview/"));
    }

    @Test
    public void whenTheBackEndFailsTheSavedHomePageStillOpens() throws Exception {
        // Saves a home URL in advance, as an earlier successful start would have, then points the
        // service call at a path the back end does not serve.
        SharedPrefUtil.saveOLOHomeUrlInToSharedPref(RuntimeEnvironment.getApplication(), base + "/olo");
        Configuration.WEB_SERVICE_URL = base + "/json/NoSuchService";

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        runUntil(() -> shadowOf(home.getWebView()).getLastLoadedUrl() != null);

        assertEquals(base + "/olo", shadowOf(home.getWebView()).getLastLoadedUrl());
        // A failed call saves no raw answer.
        assertNull(SharedPrefUtil.getStringFromSharedPref(home, SharedPrefUtil.SERVICE_LOCATIONS));
    }

    @Test
    public void withoutNetworkTheFailureScreenOpens() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // The home screen finishes itself after starting the failure screen, so the test waits on
        // isFinishing.
        runUntil(home::isFinishing);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NetworkFailureActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
