package com.privira.wrapper.utility;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.privira.wrapper.DominosApplication;

/**
 * Instantiate this class and add it as a bridge to a webview.
 * When watch login web page wants to send login/logout messages to the UI,
 * it will call methods exposed by this class; WatchLoginJavascriptInterface
 * makes the methods available to the login UI.
 */

public class WatchLoginJavascriptInterface {

    private static final String TAG = "WatchLoginJSInterface";

    @JavascriptInterface
    public void storeCredentials(String input) {
        Log.d(TAG, "User logged in");
        DominosApplication.getInstance().setLoggedIn(true);
    }

    @JavascriptInterface
    public void logout() {
        Log.d(TAG, "User logged out");
        DominosApplication.getInstance().setLoggedIn(false);
    }
}
