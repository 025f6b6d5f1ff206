/*
 * Tests the check-in flow that the page reaches through its JavaScript interfaces. It covers the
 * blocking and the async location checks, the LocationService that posts fixes to the back end
 * until the back end answers stop, and the assistant's location service. setUp grants both
 * location permissions, starts HomeScreen, registers LocationAvailableService for binding and
 * clears the async flag. blockingCheck runs the page's blocking call on a bridge thread while
 * runUntil serves the main thread, and it answers the settings screen with a cancel if one opens.
 * Fixes go in through ShadowLocationManager, and the test reads their effects from the back end,
 * from started activities and from pending location requests.
 */
package com.privira.wrapper.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import backend.OrderingBackend;

import com.privira.wrapper.activity.NetworkFailureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OTCCheckLocationJavascriptInterfaceTest {
    private final AndroidHost host = new AndroidHost();
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        host.startHome();
        // Registered before any check, so every bindService for LocationAvailableService receives
        // this instance's binder.
        host.bindable(LocationAvailableService.class);
        // The field is static, so it is set here rather than left with whatever an earlier test
        // stored.
        OTCCheckLocationJavascriptInterfaceAsync.usingAsync = false;
    }

    @After
    public void tearDown() {
        OrderingBackend.stop();
    }

    private String blockingCheck() throws Exception {
        final OTCCheckLocationJavascriptInterface page = new OTCCheckLocationJavascriptInterface(host.home);
        final AtomicReference<String> answer = new AtomicReference<>();
        // The call blocks until answered, so it runs on its own thread while the test thread keeps
        // serving the main queue that the answer depends on.
        Thread bridge = AndroidHost.bridgeCall(() -> answer.set(page.ExecuteOTCLocationAvailable()));
        // the check starts once the page's call waits for its answer
        host.runUntil(() -> answer.get() != null || AndroidHost.inMethod(bridge, "isLocationServicesEnabled"));
        // Gives the bridge thread time to get past the enabled check before the main queue is
        // served again.
        Thread.sleep(50);
        host.runUntil(() -> answer.get() != null || shadowOf(host.home).peekNextStartedActivityForResult() != null);
        // No answer yet means the check opened the location settings screen instead of answering
        // directly.
        if (answer.get() == null) {
            // the location settings screen: the user comes back without turning location on
            Intent settings = shadowOf(host.home).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
            shadowOf(host.home).receiveResult(settings, Activity.RESULT_CANCELED, null);
            host.runUntil(() -> answer.get() != null);
        }
        // Joining makes sure the bridge thread has returned before its answer is used.
        bridge.join();
        return answer.get();
    }

    private static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        // Elapsed realtime in nanoseconds is the millisecond time times 1,000,000, e.g. t =
        // 1,000,000 ms gives 1,000,000,000,000 ns, so both clocks of a fix agree.
        location.setElapsedRealtimeNanos(time * 1000000L);
        return location;
    }

    @Test
    public void checkInPostsFixesUntilTheBackEndSaysStop() throws Exception {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("Enabled", blockingCheck());

        OrderingBackend.addStore("77", "Store", -33.86, 151.20);
        // The returned order id is passed to LaunchLocationService and is the key for
        // customerLocations below.
        String order = OrderingBackend.addOrder("c1", "77", "Pickup", System.currentTimeMillis() - 60000, true, 20f, "[]");
        // Tracking starts only after the app has stored ON_TIME_COOKING_URL.
        host.runUntil(() -> SharedPrefUtil.getStringFromSharedPref(host.home, SharedPrefUtil.ON_TIME_COOKING_URL) != null);
        host.bindable(LocationService.class);
        Thread bridge = AndroidHost.bridgeCall(() -> OTCCheckLocationJavascriptInterface.LaunchLocationService(order));
        // Tracking counts as running once the bridge call has returned and a network-provider
        // request is registered.
        host.runUntil(() -> !bridge.isAlive() && !locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        long t = 1000000;
        // Fixes are 61 s apart: the first is away from the store's -33.86, 151.20, the second
        // exactly at it, so the back end's answer turns from continue to stop.
        locations.simulateLocation(fix(-33.80, 151.10, t));            // far from the store: Continue
        host.runUntil(() -> OrderingBackend.customerLocations(order).size() == 1);
        locations.simulateLocation(fix(-33.86, 151.20, t + 61000));    // at the store: Stop
        host.runUntil(() -> OrderingBackend.customerLocations(order).size() == 2);
        // The pause lets the stop answer be handled before the third fix arrives; that fix must
        // not be posted, so the count stays at 2 and the location requests are removed.
        Thread.sleep(300);
        locations.simulateLocation(fix(-33.86, 151.20, t + 122000));
        host.runUntil(() -> locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertEquals(2, OrderingBackend.customerLocations(order).size());
    }

    @Test
    public void offlineAFixOpensTheNetworkFailureScreenAndAStoppedServiceEndsTracking() throws Exception {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("Enabled", blockingCheck());
        LocationService tracking = host.bindable(LocationService.class);
        Thread bridge = AndroidHost.bridgeCall(() -> OTCCheckLocationJavascriptInterface.LaunchLocationService("A1"));
        host.runUntil(() -> !bridge.isAlive() && !locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        // A null active network makes the device look offline when the next fix comes in.
        shadowOf((ConnectivityManager) host.home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        locations.simulateLocation(fix(-33.80, 151.10, 1000000));
        host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(NetworkFailureActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Calling onDestroy directly stands for the system stopping the service; it must remove
        // the pending location request.
        tracking.onDestroy();
        assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void withLocationOffBothChecksAnswerDisabledThroughTheSettingsResult() throws Exception {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("Disabled", blockingCheck());

        // The async check names a page callback, and its answer is loaded as
        // "javascript:onLocation('...');void(0);".
        new OTCCheckLocationJavascriptInterfaceAsync(host.home).ExecuteOTCLocationAvailable("onLocation");
        host.runUntil(() -> shadowOf(host.home).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(host.home).getNextStartedActivityForResult().intent;
        shadowOf(host.home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.runUntil(() -> String.valueOf(shadowOf(host.home.getWebView()).getLastLoadedUrl()).contains("onLocation"));
        assertEquals("javascript:onLocation('Disabled');void(0);", shadowOf(host.home.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void asyncCheckAnswersEnabledWithAProviderOn() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new OTCCheckLocationJavascriptInterfaceAsync(host.home).ExecuteOTCLocationAvailable("onLocation");
        host.runUntil(() -> String.valueOf(shadowOf(host.home.getWebView()).getLastLoadedUrl()).contains("onLocation"));
        assertEquals("javascript:onLocation('Enabled');void(0);", shadowOf(host.home.getWebView()).getLastLoadedUrl());
        // The static check must agree with the async answer when the GPS provider is on.
        assertTrue(OTCCheckLocationJavascriptInterfaceAsync.LocationServicesEnabled());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void aTabletIsTooLargeForCheckIn() throws Exception {
        // On an xlarge screen the blocking check answers displayTooLarge even before any provider
        // is on.
        assertEquals("displayTooLarge", new OTCCheckLocationJavascriptInterface(host.home).ExecuteOTCLocationAvailable());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new OTCCheckLocationJavascriptInterfaceAsync(host.home).ExecuteOTCLocationAvailable("onLocation");
        host.runUntil(() -> String.valueOf(shadowOf(host.home.getWebView()).getLastLoadedUrl()).contains("onLocation"));
        // Delivering started services and running the queue one more second shows the async answer
        // stays displayTooLarge rather than being replaced by a later one.
        host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:onLocation('displayTooLarge');void(0);", shadowOf(host.home.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void theAssistantsGeocodeServiceGetsTheFix() throws Exception {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Registered before RunLocationAvailableService so the assistant's bind reaches this
        // instance.
        host.bindable(VirtualAssistantLocationService.class);
        new VirtualAssistantJavascriptInterface(host.home).RunLocationAvailableService();
        host.runUntil(() -> !locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        locations.simulateLocation(fix(-36.85, 174.76, 5000));
        // The geocode service is not registered with the host, so deliverStartedServices leaves
        // its intent queued and the test can read it here.
        host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent geocode = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VirtualAssistantGeocodeAddressIntentService.class.getName(), geocode.getComponent().getClassName());
        // The fix's coordinates are handed on unchanged as the latitude and longitude extras.
        assertEquals(-36.85, geocode.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(174.76, geocode.getDoubleExtra("longitude", 0), 1e-9);
    }
}
