/*
 * Stand-in for Google Play services' SettingsApi: checks the device's location settings through
 * Android's LocationManager
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client,
                                                                       final LocationSettingsRequest request) {
        return new PendingResult<>(client,
                () -> new LocationSettingsResult(check(FusedLocationProviderApi.locationManager(client.getContext()), request)));
    }

    /**
     * SUCCESS when location is on and each request has an enabled provider; RESOLUTION_REQUIRED
     * (with the location settings screen) when the device has such a provider turned off;
     * SETTINGS_CHANGE_UNAVAILABLE when it has none.
     */
    private static Status check(LocationManager manager, LocationSettingsRequest request) {
        List<String> all = manager.getAllProviders();
        boolean satisfied = true;
        boolean fixable = true;
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            boolean enabled = false;
            boolean present = false;
            for (String provider : FusedLocationProviderApi.providersFor(locationRequest.getPriority())) {
                present |= all.contains(provider);
                enabled |= manager.isLocationEnabled() && manager.isProviderEnabled(provider);
            }
            satisfied &= enabled;
            fixable &= present;
        }
        if (satisfied) {
            return new Status(LocationSettingsStatusCodes.SUCCESS);
        }
        if (fixable) {
            return new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        return new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
    }
}
