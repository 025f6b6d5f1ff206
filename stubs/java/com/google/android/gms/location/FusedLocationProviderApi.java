/*
 * Stand-in for Google Play services' FusedLocationProviderApi: fixes come from Android's
 * LocationManager, from the provider that fits the request's priority
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    /** Needs location permission, like LocationManager (SecurityException otherwise). */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        LocationManager manager = locationManager(client.getContext());
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = listener::onLocationChanged;
        manager.requestLocationUpdates(providerFor(manager, request.getPriority()), request.getFastestInterval(),
                request.getSmallestDisplacement(), forwarder, Looper.getMainLooper());
        forwarders.put(listener, forwarder);
        return new PendingResult<>(client, () -> new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager(client.getContext()).removeUpdates(forwarder);
        }
        return new PendingResult<>(client, () -> new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Providers that serve a priority, best first: GPS for high accuracy, else network first. */
    static List<String> providersFor(int priority) {
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            return Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
        }
        return Arrays.asList(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);
    }

    /** The first enabled provider for the priority, or the first the device has (it may be turned on later). */
    private static String providerFor(LocationManager manager, int priority) {
        List<String> all = manager.getAllProviders();
        String fallback = null;
        for (String provider : providersFor(priority)) {
            if (manager.isProviderEnabled(provider)) {
                return provider;
            }
            if (fallback == null && all.contains(provider)) {
                fallback = provider;
            }
        }
        return fallback != null ? fallback : LocationManager.PASSIVE_PROVIDER;
    }
}
