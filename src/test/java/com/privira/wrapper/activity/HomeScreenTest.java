/*
 * Tests the home screen against the running ordering back end. A tracker extra chooses the first
 * page loaded, and a new intent with a payment response URL reloads the web view. The deep-link
 * activity rebuilds that URL and hands it to the home screen. The page's CardScanning,
 * SelectedStore and WatchLogin interfaces act on the app, and the notifications warning shows only
 * once. The back end and the configured service URL are set up and restored around each test.
 */
package com.privira.wrapper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import backend.OrderingBackend;

import com.privira.wrapper.DominosApplication;
import com.privira.wrapper.utility.CardScanningJavascriptInterface;
import com.privira.wrapper.utility.Constant;
import com.privira.wrapper.utility.MyWebViewClient;
import com.privira.wrapper.utility.SelectedStoreJavascriptInterface;
import com.privira.wrapper.utility.WatchLoginJavascriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final String configured = Configuration.WEB_SERVICE_URL;

    @Before
    public void startBackEnd() throws Exception {
        OrderingBackend.start();
        Configuration.WEB_SERVICE_URL = OrderingBackend.serviceLocationsUrl();
    }

    @After
    public void stopBackEnd() {
        Configuration.WEB_SERVICE_URL = configured;
        OrderingBackend.stop();
    }

    /**
     * A null intent is used when no extras are needed. The method waits until the web view has
     * been given a URL, meaning the service-locations call has finished.
     */
    private HomeScreen start(Intent intent) throws Exception {
        HomeScreen screen = Robolectric.buildActivity(HomeScreen.class, intent).setup().get();
        HomeScreenServiceLocationsTest.runUntil(() -> shadowOf(webView(screen)).getLastLoadedUrl() != null);
        return screen;
    }

    private static WebView webView(HomeScreen screen) {
        return screen.findViewById(R.id.webView1);
    }

    @Test
    public void returnExtrasNameThePageToLoad() throws Exception {
        // The tracker URL passed in the extra is loaded in place of the home page.
        String tracker = OrderingBackend.url() + "/olo/en/Tracker?order=42";
        HomeScreen screen = start(new Intent(RuntimeEnvironment.getApplication(), HomeScreen.class)
                .putExtra(Constant.TrackerRedirect, tracker));
        assertEquals(tracker, shadowOf(webView(screen)).getLastLoadedUrl());
        assertTrue(webView(screen).getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView(screen)).getWebViewClient() instanceof MyWebViewClient);

        String adyen = "https://order.example.test/Android/en/OrderProcessing/AdyenResponse?r=1";
        // A new intent to the running screen reloads the web view with the payment response URL.
        screen.onNewIntent(new Intent().putExtra(Constant.AdyenResponese, adyen));
        assertEquals(adyen, shadowOf(webView(screen)).getLastLoadedUrl());
    }

    @Test
    public void adyenDeepLinkReturnsToHomeScreenWithTheRebuiltUrl() {
        // The link's own scheme comes before a full https URL; the activity drops that prefix and
        // passes on the https URL.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("adyenpayment://https://order.example.test/Android/en/OrderProcessing/AdyenResponse?r=1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        AdyenResponse response = Robolectric.buildActivity(AdyenResponse.class, link).setup().get();
        Intent next = shadowOf(response).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("https://order.example.test/Android/en/OrderProcessing/AdyenResponse?r=1",
                next.getStringExtra(Constant.AdyenResponese));
        // The deep-link activity only forwards and then finishes itself.
        assertTrue(response.isFinishing());
    }

    @Test
    public void cardScanWithoutCameraShowsTheNoCameraDialog() throws Exception {
        HomeScreen screen = start(null);
        CardScanningJavascriptInterface card =
                (CardScanningJavascriptInterface) shadowOf(webView(screen)).getJavascriptInterface("CardScanning");
        // The test environment offers no camera, so the scan request shows the "no_camera" dialog
        // fragment once the looper runs the transaction.
        card.startCardScanner("{}");
        ShadowLooper.idleMainLooper();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("no_camera"));
    }

    @Test
    public void selectedStoreIsSavedAndLoginCallsReachTheApplication() throws Exception {
        HomeScreen screen = start(null);
        SelectedStoreJavascriptInterface store =
                (SelectedStoreJavascriptInterface) shadowOf(webView(screen)).getJavascriptInterface("SelectedStore");
        // The store number from the page is saved under STORE_NO.
        store.selectedStore("98765");
        assertEquals("98765", SharedPrefUtil.getStringFromSharedPref(screen, SharedPrefUtil.STORE_NO));

        WatchLoginJavascriptInterface login =
                (WatchLoginJavascriptInterface) shadowOf(webView(screen)).getJavascriptInterface("WatchLogin");
        // Storing credentials, even an empty JSON object, marks the process-wide application as
        // logged in; logout() clears it.
        login.storeCredentials("{}");
        assertTrue(DominosApplication.getInstance().isLoggedIn());
        login.logout();
        assertFalse(DominosApplication.getInstance().isLoggedIn());
    }

    @Test
    public void withNotificationsOffTheWarningShowsOnce() throws Exception {
        HomeScreen screen = start(null);
        NotificationManager notifications = screen.getSystemService(NotificationManager.class);
        // Notifications are switched off after start, so the warning depends on the page-finished
        // callback below.
        shadowOf(notifications).setNotificationsEnabled(false);
        WebView webView = webView(screen);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, OrderingBackend.url() + "/olo");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        warning.dismiss();
        // A second page finish shows no new dialog, so the latest dialog is still the dismissed
        // one.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, OrderingBackend.url() + "/olo");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
