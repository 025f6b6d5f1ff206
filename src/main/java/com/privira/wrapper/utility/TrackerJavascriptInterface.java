/*
 * Hands a tracking payload from a web page to the tracking service. The payload JSON becomes a
 * TrackerInfo, which TrackerService.startTracker receives with the stored context.
 */
package com.privira.wrapper.utility;

import android.content.Context;
import android.webkit.JavascriptInterface;

import au.com.bralenor.olo.android.app.TrackerInfo;

import com.privira.wrapper.service.TrackerService;

/**
 * @Description - To share the payload with the service for tracking
 * .
 */
public class TrackerJavascriptInterface {
    private static final String TAG = TrackerJavascriptInterface.class.getSimpleName();

    private Context mContext;

    public TrackerJavascriptInterface(Context context) {
        mContext = context;
    }

    /**
     * The payload must be JSON that TrackerInfo.fromJson accepts; this method does not catch parse
     * errors.
     */
    @JavascriptInterface
    public void startTracker(String payload) {
        TrackerInfo trackerInfo = TrackerInfo.fromJson(payload);
        TrackerService.startTracker(mContext, trackerInfo);
    }

}
