/*
 * Exercises HomeScreen's own WebViewClient and WebChromeClient directly, without loading real
 * pages. shouldOverrideUrlLoading decides which URLs stay in the WebView and which become intents,
 * onReceivedError sends lookup failures to the failure screen, and the geolocation prompt follows
 * the location permission. Each test starts HomeScreen with the back end, then stores a fixed home
 * URL that own-site links are matched against. routed pairs the handled flag with the intent the
 * activity started, if any.
 */
package com.privira.wrapper.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import backend.OrderingBackend;

import com.privira.wrapper.activity.HomeScreen;
import com.privira.wrapper.activity.NetworkFailureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** URL routing and the page's prompts, on HomeScreen's own WebView clients. */
@RunWith(RobolectricTestRunner.class)
public class MyWebViewClientTest {
    private HomeScreen screen;
    private WebView webView;
    private WebViewClient client;
    private ShadowActivity shadow;

    @Before
    public void startHomeScreen() throws Exception {
        screen = new AndroidHost().startHome().home;
        // Saved after HomeScreen has started so it replaces whatever home URL the start stored;
        // links on this host count as the app's own site.
        SharedPrefUtil.saveOLOHomeUrlInToSharedPref(RuntimeEnvironment.getApplication(), "https://order.example.test");
        webView = screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
        shadow = shadowOf(screen);
        // Drains the startup intent so each routed call sees only the intent its own URL caused.
        shadow.getNextStartedActivity(); // whatever the start itself opened
    }

    private Intent routed(String url, boolean expectHandled) {
        // The URL is the assertion message, so a failure names the URL that routed wrong.
        assertEquals(url, expectHandled, client.shouldOverrideUrlLoading(webView, url));
        // Null means no activity was started, which is expected whenever the WebView loads the URL
        // itself.
        return shadow.getNextStartedActivity();
    }

    @After
    public void stopBackEnd() {
        OrderingBackend.stop();
    }

    @Test
    public void ownSiteAndPaymentPagesStayInTheWebView() {
        assertNull(routed("https://order.example.test/eStore/en/Menu", false));
        assertNull(routed("https://www.paypal.com/checkoutnow?token=1", false));
        assertNull(routed("https://test.adyen.com/hpp/3d-redirect-checkout.shtml?x=1", false));
    }

    @Test
    public void outsideLinksGoToTheBrowserDialerAndMail() {
        Intent browser = routed("https://www.example.org/terms", true);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/terms", browser.getDataString());

        Intent pdf = routed("https://order.example.test/menu.pdf", true);
        // A PDF link, even on the own site, opens through an online document viewer with the
        // original URL percent-encoded as its url parameter, e.g. ":" becomes "%3A" and "/"
        // becomes "%2F".
        assertEquals("http://docs.google.com/gview?embedded=true&url=https%3A%2F%2Forder.example.test%2Fmenu.pdf", pdf.getDataString());

        Intent popup = routed("https://www.paypal.com/au/webapps/mpp/paypal-popup", true);
        assertEquals(Intent.ACTION_VIEW, popup.getAction());

        Intent mail = routed("mailto:help@example.test", true);
        // A mailto link becomes a chooser whose inner intent carries the address in EXTRA_EMAIL.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@example.test", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // no telephony: the tel: link is swallowed; with it, the dialer opens
        assertNull(routed("tel:0255501234", true));
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertEquals(Intent.ACTION_DIAL, routed("tel:0255501234", true).getAction());
    }

    @Test
    public void aLoadErrorWithoutNetworkOpensTheFailureScreen() {
        // A host lookup failure must start NetworkFailureActivity and finish HomeScreen.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://order.example.test");
        Intent next = shadow.getNextStartedActivity();
        assertEquals(NetworkFailureActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void geolocationPromptAsksForPermissionThenAllowsThePage() {
        // A one-element array lets the lambda record the answer; null means the callback has not
        // been called yet.
        final Boolean[] allowed = {null};
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://order.example.test", callback);
        // Without the permission the page is refused at once and the runtime permission is
        // requested with code 123.
        assertEquals(Boolean.FALSE, allowed[0]);
        assertEquals(123, shadow.getLastRequestedPermission().requestCode);

        // Once the permission is granted, the same prompt is allowed straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://order.example.test", callback);
        assertTrue(allowed[0]);
    }
}
