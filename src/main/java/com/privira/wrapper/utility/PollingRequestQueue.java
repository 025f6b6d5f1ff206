/*
 * Lazily creates one shared Volley request queue and hands requests to it.
 */
package com.privira.wrapper.utility;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for the tracker polling, on the application context.
 */
public class PollingRequestQueue {

    private static PollingRequestQueue instance;
    private final RequestQueue requestQueue;

    private PollingRequestQueue(Context context) {
        // Uses the application context so the shared queue does not hold onto an activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so concurrent first calls create one instance. The context passed in any later
     * call is ignored.
     */
    public static synchronized PollingRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new PollingRequestQueue(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
