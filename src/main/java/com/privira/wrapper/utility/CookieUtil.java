/*
 * Copies the cookies that the WebView's cookie manager holds for a URL into the java.net default
 * cookie store. The store is cleared first, then each name=value pair is added under the URL's
 * host with path "/".
 */
package com.privira.wrapper.utility;

import android.text.TextUtils;
import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;

public class CookieUtil {

    private static final String TAG = CookieUtil.class.getSimpleName();

    /**
     * Copies the WebView cookies for the given URL into the default cookie store.
     */
    public static void extractAuthCookiesForUrl(String redirectUrl) {
        URI uri = null;
        Log.i(TAG, "URL " + redirectUrl);
        // The default CookieHandler must already be set to a java.net.CookieManager, or this cast
        // or the next call fails.
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
        // The store is cleared before the empty check, so a URL with no WebView cookies still
        // leaves the store empty.
        cookieManager.getCookieStore().removeAll();

        String cookieString = android.webkit.CookieManager.getInstance().getCookie(redirectUrl);
        if (TextUtils.isEmpty(cookieString)) {
            return;
        }

        // A header such as "a=1; b=2" splits into "a=1" and " b=2", and trim removes the space.
        String[] cookies = cookieString.split(";");
        for (int i = 0; i < cookies.length; i++) {
            String cookie = cookies[i].trim();
            String cookieName = "";
            String cookieValue = "";
            String cookieDomain = "";
            try {
                // A piece with no '=' gives indexOf -1, so substring throws and the piece is
                // skipped. The value keeps any later '=', so "t=a=b" gives name "t" and value
                // "a=b".
                cookieName = cookie.substring(0, cookie.indexOf("="));
                cookieValue = cookie.substring(cookie.indexOf("=") + 1);
            } catch (Exception ex) {
                Log.d(TAG, String.format("Error extracting cookie (%s): %s", cookie, ex.getMessage()));
                continue;
            }
            try {
                cookieDomain = redirectUrl;
                uri = new URI(cookieDomain);
                HttpCookie c = new HttpCookie(cookieName, cookieValue);
                c.setDomain(uri.getHost());
                c.setPath("/");
                c.setVersion(0);
                cookieManager.getCookieStore().add(uri, c);
            } catch (URISyntaxException e) {
                Log.d(TAG, String.format("Error saving cookie (%s): %s", cookieName, e.getMessage()));
            }
        }
    }
}
