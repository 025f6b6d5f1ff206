/*
 * Stand-in for Google Play services' LocationSettingsStatusCodes: the answers of a settings check
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    /** Settings are off but the user can turn them on (the status carries the settings screen). */
    public static final int RESOLUTION_REQUIRED = 6;
    /** The device has no location provider that could satisfy the request. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
