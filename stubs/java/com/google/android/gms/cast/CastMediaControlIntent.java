/*
 * Stand-in for Google Cast's CastMediaControlIntent: the route category for a receiver app id
 * (the Play services app and Cast devices are not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    /** Refuses an id that is not a receiver app id (hexadecimal digits only). */
    public static String categoryForCast(String applicationId) {
        if (!LocalCastReceiver.isValidAppId(applicationId)) {
            throw new IllegalArgumentException("Invalid application ID: " + applicationId);
        }
        return LocalCastReceiver.CATEGORY_CAST + "/" + applicationId.toUpperCase(java.util.Locale.ROOT);
    }
}
