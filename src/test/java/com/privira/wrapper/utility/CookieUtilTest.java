/*
 * Checks that cookies the WebView holds when a page finishes loading reach the app's persistent
 * cookie store. It also checks that a fresh store instance reads them back, and that expiry and
 * logout remove them. Before each test the service URL points at a newly started ordering server;
 * after it the configured URL is restored and the server stopped. pageFinishedAfterLogin is the
 * step both tests share: it builds HomeScreen, sets two cookies for the site and fires
 * onPageFinished.
 */
package com.privira.wrapper.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import au.com.bralenor.olo.android.app.Configuration;

import backend.OrderingBackend;

import com.privira.wrapper.DominosApplication;
import com.privira.wrapper.activity.HomeScreen;
import com.privira.wrapper.networking.PersistentCookieStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CookieUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction, before setUp overwrites the static field, so tearDown can put back
     * the URL other tests expect instead of this class's server address.
     */
    private final String configured = Configuration.WEB_SERVICE_URL;
    private String site;

    @Before
    public void setUp() throws Exception {
        // The site URI is the started server's base plus "/olo"; cookies are set and read back
        // under it, so both tests must use this same value.
        site = OrderingBackend.start() + "/olo";
        Configuration.WEB_SERVICE_URL = OrderingBackend.serviceLocationsUrl();
    }

    @After
    public void tearDown() {
        Configuration.WEB_SERVICE_URL = configured;
        OrderingBackend.stop();
    }

    /** The site sets its login cookie in the WebView and a page finishes loading. */
    private void pageFinishedAfterLogin() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        WebView webView = home.getWebView();
        // The token's value itself contains "=": the test later expects name "AuthenticationToken"
        // and value "abc=1", so only the first "=" may split name from value.
        android.webkit.CookieManager.getInstance().setCookie(site, "AuthenticationToken=abc=1");
        android.webkit.CookieManager.getInstance().setCookie(site, "lang=en");
        // Firing onPageFinished on HomeScreen's own client is the step that must copy the
        // WebView's cookies into the store and set the logged-in flag.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, site + "/en/Menu");
    }

    @Test
    public void cookiesOfAFinishedPageSurviveARestart() throws Exception {
        pageFinishedAfterLogin();
        assertTrue(DominosApplication.getInstance().isLoggedIn());

        // a new process reads the store back from its file
        List<HttpCookie> cookies = new PersistentCookieStore(context).get(new URI(site));
        // Two cookies were set, the token and lang, so exactly two come back.
        assertEquals(2, cookies.size());
        assertTrue(cookies.stream().anyMatch(c -> c.getName().equals("AuthenticationToken") && c.getValue().equals("abc=1")));
    }

    @Test
    public void logoutAndExpiryRemoveCookiesForGood() throws Exception {
        PersistentCookieStore store = new PersistentCookieStore(context);
        HttpCookie shortLived = new HttpCookie("promo", "1");
        // One second of max age: after the 1100 ms sleep it has expired, so a freshly loaded store
        // keeps only "lang" and the count is 1.
        shortLived.setMaxAge(1);
        store.add(new URI(site), shortLived);
        store.add(new URI(site), new HttpCookie("lang", "en"));
        Thread.sleep(1100);
        assertEquals(1, new PersistentCookieStore(context).getCookies().size());

        pageFinishedAfterLogin();
        // Logging out must clear the stored cookies too: a new instance read afterwards finds
        // none, including the two the page set.
        DominosApplication.getInstance().setLoggedIn(false);
        assertFalse(DominosApplication.getInstance().isLoggedIn());
        assertTrue(new PersistentCookieStore(context).getCookies().isEmpty());
    }
}
