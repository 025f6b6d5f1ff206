/*
 * Exposes one static send call taking a context, category and action.
 */
package com.privira.wrapper.analytics;

import android.content.Context;

public class AnalyticsHelper {
    public static void send(final Context context, String category, String action) {
    }
}
