/*
 * A started or bound service that connects to Google Play services, requests balanced-power fused
 * location updates once connected, and hands the first non-null fix to the geocode service. After
 * that first fix it stops updates, disconnects and stops itself. The flow is onStartCommand
 * connecting the client, onConnected requesting updates, and onLocationChanged finishing the work.
 */
package com.privira.wrapper.utility;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Gets a fused location fix for the virtual assistant and hands it to
 * VirtualAssistantGeocodeAddressIntentService, which turns it into the assistant's address.
 */
public class VirtualAssistantLocationService extends Service
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = VirtualAssistantLocationService.class.getSimpleName();

    /**
     * Stays null when Play services are unavailable. Then no connection or update is ever
     * requested.
     */
    private GoogleApiClient mGoogleApiClient;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set by LocalBinder.getService. It serves as the context for the geocode intent, with the
     * service itself used when nothing is bound.
     */
    private Context mContext;
    private LocationRequest mLocationRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Connects only when the client exists and is not yet connected, so repeated starts do not
        // reconnect. The connection result arrives in onConnected or onConnectionFailed.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
        // If the system kills the service, it is not restarted until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        VirtualAssistantLocationService getService(Context context) {
            mContext = context;
            return VirtualAssistantLocationService.this;
        }
    }

    public void requestLocationUpdates() {
        // Requesting before the client connects would fail, so this returns and waits for
        // onConnected to call it.
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            return;
        }
        try {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (SecurityException e) {
            Log.e(TAG, "requestLocationUpdates - SecurityException:" + e.getMessage());
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed");
        // A failed connection ends the service.
        stopSelf();
    }

    /**
     * One fix is enough for the assistant's address: it goes to the geocode service and updates
     * stop.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        // The fix is passed to the geocode service as latitude and longitude extras.
        Intent intent = new Intent(mContext != null ? mContext : this, VirtualAssistantGeocodeAddressIntentService.class);
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longitude", location.getLongitude());
        startService(intent);

        // Updates are removed before disconnecting, because removing them needs the client to be
        // connected.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        mGoogleApiClient.disconnect();
        stopSelf();
    }
}
