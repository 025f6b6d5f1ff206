/*
 * Tracks the device's location for an order and posts each fix to a server endpoint until the
 * server answers Stop. onCreate builds a GoogleApiClient when Play services are available,
 * onStartCommand connects it, and onConnected requests fused location updates every 60 s. Each fix
 * reaching onLocationChanged is turned into JSON and sent by the UpdateCustomerLocation AsyncTask,
 * but only while the static OrderId is non-empty. When a response contains Stop, the task sets
 * makelineStarted, and the next fix removes updates, disconnects and stops the service. A bound
 * caller must call LocalBinder.getService so mContext is set for the network helpers.
 */
package com.privira.wrapper.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import au.com.bralenor.PizzaChef.R;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.privira.wrapper.activity.NetworkFailureActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = LocationService.class.getSimpleName();

    private GoogleApiClient mGoogleApiClient;
    private final IBinder mBinder = new LocalBinder();
    private Context mContext;
    /**
     * Written on the AsyncTask's background thread and read in onLocationChanged; reset on each
     * start.
     */
    private boolean makelineStarted = false;

    /**
     * Shared across instances; while it is the empty string no location is posted.
     */
    public static String OrderId = "";
    public static int StartId = 0;
    private static boolean isRunning = false;

    /**
     * One minute, used as the interval, the fastest interval and the maximum batching wait.
     */
    private static final int LOCATION_UPDATE_INTERVAL = 60000;

    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        this.isRunning = true;
        // The client is built only when Play services are available; otherwise mGoogleApiClient
        // stays null.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            buildGoogleApiClient();
        }
    }

    private Notification createNotification() {
        Context context = getApplicationContext();
        String contentTitle = getString(R.string.app_name);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                au.com.bralenor.olo.android.app.R.drawable.ic_launcher);

        String channelId = "LocationService";

        // Notification channels are only available in OREO and higher.
        // So, add a check on SDK version.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(contentTitle)
                        .setContentText("Checking Location")
                        .setTicker(contentTitle + " - Checking Location")
                        .setSmallIcon(au.com.bralenor.olo.android.app.R.drawable.ic_stat_notification_icon)
                        .setLargeIcon(largeIcon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setLocalOnly(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription("");
            notificationManager.createNotificationChannel(channel);
        }
        return mBuilder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset so a Stop received for an earlier order does not end this run on its first fix.
        makelineStarted = false;
        this.StartId = startId;
        startTracking();
        return START_NOT_STICKY;
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private void startTracking() {
        Log.d(TAG, "startTracking");
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Same availability check as onCreate, which is what built the client used in the else
        // branch.
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.e(TAG, "unable to connect to google play services.");
        } else {
            buildLocationSettingsRequest();
            if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Removes this listener before disconnecting so no fix is delivered to a destroyed
            // service.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the service object directly, so binding works only within the same process; the
         * context passed in becomes mContext.
         */
        LocationService getService(Context context) {
            mContext = context;
            return LocationService.this;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored entirely.
        if (location != null) {
            Log.d(TAG, "position: " + location.getLatitude() + ", " + location.getLongitude() + " accuracy: " + location.getAccuracy());

            // Once the order has reached the makeline, tracking is no longer needed.
            if (makelineStarted == true){
                stopLocationUpdates();
                return;
            }

            if (!"".equals(OrderId)) {
                String jsonLocation = LocationAsJSONString(location);
                Log.d(TAG, "jsonLocation: " + jsonLocation);
                // Each fix starts a new AsyncTask with the JSON string as its only parameter.
                new UpdateCustomerLocation().execute(jsonLocation);
            }
        }
    }

    /**
     * Builds the request body, e.g. OrderId "42" at 1.5, 2.25 gives
     * {"OrderId":"42","Latitude":1.5,"Longitude":2.25}; put throws JSONException on NaN or
     * infinite coordinates, and then null is returned.
     */
    private String LocationAsJSONString(Location location) {
        String jsonLocation = null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("OrderId", this.OrderId);
            jsonObject.put("Latitude", location.getLatitude());
            jsonObject.put("Longitude", location.getLongitude());

            Log.d(TAG, jsonObject.toString());

            jsonLocation = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return (jsonLocation);
    }

    private void stopLocationUpdates() {
        Log.d(TAG, "Stopping Location Updates");
        // Updates can only be removed through a connected client.
        if (LocationServices.FusedLocationApi != null && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }

        // The service ends here too, so every caller, including onConnectionFailed, stops the
        // service.
        this.stopSelf();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected");
        try {
            // The request is rebuilt on every connect and registered only once the client is
            // connected.
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setFastestInterval(LOCATION_UPDATE_INTERVAL);
            mLocationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
            mLocationRequest.setMaxWaitTime(LOCATION_UPDATE_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // requestLocationUpdates throws SecurityException without location permission; it is
            // only logged, so no updates arrive.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (SecurityException e) {
            Log.e(TAG, "LocationServices : onConnected - SecurityException:" + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "LocationServices : onConnected - Exception:" + e.getMessage());
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed");
        // A failed connection ends tracking and the service.
        stopLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "GoogleApiClient connection has been suspend");
    }

    public void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    private class UpdateCustomerLocation extends AsyncTask<String, Void, Void> {
        /**
         * Posts one JSON fix to the stored base URL plus "/updatecustomerlocation"; a base of
         * .../api becomes .../api/updatecustomerlocation.
         */
        HttpURLConnection connection = null;

        @Override
        protected Void doInBackground(String... params) {
            try {
                if (InternetUtil.isInternetOn(mContext)) {
                    String url = SharedPrefUtil.getStringFromSharedPref(mContext, SharedPrefUtil.ON_TIME_COOKING_URL);

                    // Without a stored URL nothing is sent and the fix is dropped.
                    if (!TextUtils.isEmpty(url)) {

                        url += "/updatecustomerlocation";

                        String result = InternetUtil.sendHttpPostRequest(url, params[0]);

                        Log.d(TAG, result);

                        // Exact substring match, spacing included: a body with
                        // "ResponseCode":"Stop" but no space after the colon does not set the
                        // flag.
                        if (result.contains("\"ResponseCode\": \"Stop\",")) {
                            makelineStarted = true;
                        }
                    }
                } else {
                    // When offline the fix is not sent and the network failure screen is shown
                    // instead.
                    Intent intent = new Intent(mContext, NetworkFailureActivity.class);
                    // A service is no activity: the screen needs a task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "IOException");
                e.printStackTrace();
            } catch (Exception e) {
                // Any other failure is only printed; the task still returns null.
                e.printStackTrace();
            } finally {
                if (null != connection) {
                    connection.disconnect();
                }
            }

            return null;
        }
    }
}
