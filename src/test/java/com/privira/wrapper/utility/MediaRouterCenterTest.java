/*
 * Checks casting from HomeScreen. The top bar's route button opens a dialog of routes, and picking
 * a device starts the cast app on a LocalCastReceiver and sends it the tracker image. Tracker URLs
 * the WebView then opens are forwarded to the device, and picking route 0 ends the session.
 */
package com.privira.wrapper.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import backend.OrderingBackend;

import com.google.android.gms.cast.LocalCastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaRouterCenterTest {
    private final AndroidHost host = new AndroidHost();

    @Before
    public void setUp() throws Exception {
        host.startHome();
    }

    @After
    public void tearDown() {
        OrderingBackend.stop();
    }

    /** The top bar's cast button lists the routes; the user picks one. */
    private void pickRoute(int index) {
        host.home.findViewById(R.id.media_route_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    @Test
    public void theTrackerIsCastToTheSelectedDeviceUntilTeardown() throws Exception {
        LocalCastReceiver tv = LocalCastReceiver.all().get(0);
        String image = host.home.getString(R.string.chromecast_image_url);
        // The home URL must be stored before casting, since the tracker URL below is built from
        // it.
        host.runUntil(() -> SharedPrefUtil.getOLOHomeUrlFromSharedPref(host.home) != null);
        // Route 0 is the entry that later ends the session, so index 1 selects the device.
        pickRoute(1);
        host.runUntil(() -> tv.getMessages().contains(image));
        assertEquals(host.home.getString(R.string.cast_app_id), tv.getRunningAppId());

        String tracker = SharedPrefUtil.getOLOHomeUrlFromSharedPref(host.home) + "/en/Tracker?order=42&source=eStore";
        shadowOf(host.home.getWebView()).getWebViewClient().shouldOverrideUrlLoading(host.home.getWebView(), tracker);
        // The forwarded URL has "eStore" replaced by "Android" and follows the image sent on
        // connect, so the receiver holds exactly these two messages in order.
        assertEquals(Arrays.asList(image, tracker.replace("eStore", "Android")), tv.getMessages());

        pickRoute(0);
        host.runUntil(() -> tv.getSessionId() == null);
        assertNull(tv.getRunningAppId());
    }
}
