/*
 * Lets JavaScript in a WebView request a card scan: the data string from the page is handed
 * unchanged to the hosting HomeScreen activity.
 */
package com.privira.wrapper.utility;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.privira.wrapper.activity.HomeScreen;

public class CardScanningJavascriptInterface {

    private static final String TAG = TrackerJavascriptInterface.class.getSimpleName();

    private Context mContext;

    public CardScanningJavascriptInterface(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public void startCardScanner(String data) {
        // The context given to the constructor must be a HomeScreen, or this cast throws
        // ClassCastException.
        HomeScreen activity = (HomeScreen) mContext;
        activity.startCardScan(data);
    }

}
