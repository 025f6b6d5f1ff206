/*
 * Stand-in for Google Play services' LocationServices: the fused location and settings services,
 * handing on to Android's LocationManager
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<Void> API = new Api<>();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();
}
