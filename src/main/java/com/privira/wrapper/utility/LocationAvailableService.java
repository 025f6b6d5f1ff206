/*
 * Checks, on request, whether the device's location settings satisfy a balanced-power location
 * request, using the Play services settings API through a GoogleApiClient. onStartCommand starts a
 * check; when OTCCheckLocationJavascriptInterfaceAsync.usingAsync is set, the answer is pushed to
 * that class as "Enabled" or "Disabled", otherwise it lands in two volatile fields that
 * isLocationServicesEnabled polls. fetchLocationServicesEnabled is a callback-based alternative
 * that reports through LocationServicesAvailableHandler and never shows a dialog. When the
 * settings can be fixed, checkLocationSettings has the bound HomeScreen activity show the system
 * dialog, and the answer comes back through setOnActivityResult. A bound caller must call
 * LocalBinder.getService first so mContext holds the activity that the dialogs and casts need.
 */
package com.privira.wrapper.utility;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.privira.wrapper.activity.HomeScreen;

public class LocationAvailableService extends Service
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = LocationAvailableService.class.getSimpleName();
    /**
     * Request code handed to startResolutionForResult; the activity gets it back together with the
     * settings dialog's result.
     */
    public static final int REQUEST_CHECK_SETTINGS = 0x11;

    private GoogleApiClient mGoogleApiClient;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set only by LocalBinder.getService; cast to Activity in checkPlayServices and to HomeScreen
     * in the resolution path, so those paths need it to be such an activity.
     */
    private Context mContext;
    /**
     * Handshake flag written by the settings callback or setOnActivityResult and polled by
     * isLocationServicesEnabled on another thread; volatile so the polling loop sees the write.
     */
    private volatile boolean locationSettingsCallbackReturned = false;
    /**
     * The answer isLocationServicesEnabled returns; only meaningful in non-async mode once the
     * handshake flag is true.
     */
    private volatile boolean locationSettingsEnabled;

    /*
     * Define a request code to send to Google Play services This code is
     * returned in Activity.onActivityResult
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Rebuilt by createLocationRequest before each check and wrapped into mLocationSettingsRequest
     * by buildLocationSettingsRequest.
     */
    private LocationRequest mLocationRequest;
    private static final int LOCATION_REQUEST_FASTEST_INTERVAL = 1000; // milliseconds
    private static final int LOCATION_REQUEST_SMALLEST_DISPLACEMENT = 150; // meters
    private LocationSettingsRequest mLocationSettingsRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        
    }

    private Notification createNotification() {
        Context context = getApplicationContext();
        String contentTitle = getString(au.com.bralenor.PizzaChef.R.string.app_name);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                au.com.bralenor.olo.android.app.R.drawable.ic_launcher);

        String channelId = "LocationAvailableService";

        // Notification channels are only available in OREO and higher.
        // So, add a check on SDK version.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(contentTitle)
                        .setContentText("Checking Location Availability")
                        .setTicker(contentTitle + " - Checking Location Availability")
                        .setSmallIcon(au.com.bralenor.olo.android.app.R.drawable.ic_stat_notification_icon)
                        .setLargeIcon(largeIcon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setLocalOnly(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(au.com.bralenor.PizzaChef.R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription("Checking Location Availability");
            notificationManager.createNotificationChannel(channel);
        }
        return mBuilder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared so a result from an earlier start cannot be read as the answer to this one.
        locationSettingsEnabled = false;

        // Play services are pre-checked only in async mode, where a failure can be reported as
        // "Disabled"; checkPlayServices may also show an error dialog or finish the bound
        // activity.
        if (OTCCheckLocationJavascriptInterfaceAsync.usingAsync) {
            if (checkPlayServices() == false) {
                Log.d(TAG, "Unable to install Google Play Services");
                OTCCheckLocationJavascriptInterfaceAsync.SetLocationServiceEnabled("Disabled");
                return START_NOT_STICKY;
            }
        }

        // START_NOT_STICKY: the check is one-shot and is not re-run if the process is killed.
        checkLocationAvailable();
        return START_NOT_STICKY;
    }

    /**
     * Builds a GoogleApiClient. Uses {@code #addApi} to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // The service itself receives the connection callbacks; a failed connection stops the
        // service through onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * If Play services are unavailable it only logs, and neither the async class nor the polled
     * fields are updated.
     */
    private void checkLocationAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        // Order matters here. buildLocationSettingsRequest reads mLocationRequest, so
        // createLocationRequest must run first. The client is rebuilt on every start, once the
        // old one is disconnected.
        if (resultCode == ConnectionResult.SUCCESS) {
            stopLocationUpdates();
            buildGoogleApiClient();
            createLocationRequest();
            buildLocationSettingsRequest();
            checkLocationSettings();
        } else {
            Log.e(TAG, "Google Play Services not found.");
        }
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy");
        // Disconnects a still-connected client so it does not outlive the service.
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.w(TAG, "onBind");
        return mBinder;
    }

    /**
     * Returns the service object directly, so binding works only within the same process; the
     * context passed in becomes mContext.
     */
    public class LocalBinder extends Binder {
        LocationAvailableService getService(Context context) {
            Log.d(TAG, "Setting up Local Binder");
            mContext = context;
            return LocationAvailableService.this;
        }
    }

    /**
     * Only disconnects the client when it exists and is connected; a null or already disconnected
     * client is left alone.
     */
    private void stopLocationUpdates() {
        Log.d(TAG, "Stopping location updates");
        if (mGoogleApiClient != null){
            if (mGoogleApiClient.isConnected()){
                mGoogleApiClient.disconnect();
            }
        }
    }

    public void setDistanceFilterMetres(int meters) {

    }

    /**
     * Blocks the calling thread until a check started elsewhere (onStartCommand) posts its result;
     * it starts no check itself.
     */
    public boolean isLocationServicesEnabled() {

        // Clearing both flags means only a result posted after this point ends the wait.
        locationSettingsEnabled = false;
        locationSettingsCallbackReturned = false;

        if (!checkPlayServices()){
            return false;
        }

        // Polls every 500 ms: a result posted 1.2 s after the call is seen at the third check,
        // about 1.5 s in.
        while (locationSettingsCallbackReturned == false){
            SystemClock.sleep(500);
        }

        Log.d(TAG, "isLocationServicesEnabled returns " + String.valueOf(locationSettingsEnabled));
        return locationSettingsEnabled;
    }

    /**
     * Receives the single boolean answer produced by fetchLocationServicesEnabled.
     */
    public interface LocationServicesAvailableHandler{
        void handle(boolean available);
    }

    /**
     * Reuses the existing client or builds one; every outcome disconnects and calls the handler
     * once, and only SUCCESS yields true.
     */
    public void fetchLocationServicesEnabled(final LocationServicesAvailableHandler handler){
        if (!checkPlayServices()){
            handler.handle(false);
            return;
        }

        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
        }

        // Order matters: buildLocationSettingsRequest reads the mLocationRequest just created.
        createLocationRequest();
        buildLocationSettingsRequest();

        PendingResult<LocationSettingsResult> locationSettingsResultPendingResult =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);

        locationSettingsResultPendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way
                        // to fix the settings so we won't show the dialog.
                        Log.d(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        mGoogleApiClient.disconnect();
                        handler.handle(false);
                        break;
                    // Unlike checkLocationSettings, a fixable state is reported as false here and
                    // no dialog is shown.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.d(TAG, "Ask user to enable Location tracking");
                        mGoogleApiClient.disconnect();
                        handler.handle(false);
                        break;
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.d(TAG, "Location settings are adequate");
                        mGoogleApiClient.disconnect();
                        handler.handle(true);
                        break;
                    default:
                        Log.d(TAG, "Default getStatusCode: " + String.valueOf(status.getStatusCode()));
                        mGoogleApiClient.disconnect();
                        handler.handle(false);
                        break;
                }
            }
        });

        // Connecting only after the callback is registered means no result can arrive without a
        // handler in place.
        mGoogleApiClient.connect();
    }

    /**
     * On failure, a user-resolvable error shows the Play services dialog on mContext with request
     * code 9000; any other error finishes that activity; both return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog((Activity) mContext, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.d(TAG, "This device does not support Play Services.");
                ((Activity) mContext).finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed");
        stopLocationUpdates();
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "onConnectionSuspended");
    }

    private void createLocationRequest() {
        // A fresh request every time, with fixed values: fastest interval 1000 ms, smallest
        // displacement 150 m, balanced power accuracy.
        mLocationRequest = new LocationRequest();

        mLocationRequest.setFastestInterval(LOCATION_REQUEST_FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setSmallestDisplacement(LOCATION_REQUEST_SMALLEST_DISPLACEMENT);
    }

    /**
     * Precondition: createLocationRequest has run, since the builder reads mLocationRequest.
     */
    public void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * The outcome goes to the async class or to the polled fields depending on usingAsync; a
     * fixable state instead waits for setOnActivityResult.
     */
    public void checkLocationSettings() {
        Log.d(TAG, "CheckLocationSettings");

        PendingResult<LocationSettingsResult> locationSettingsResultPendingResult =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);

        locationSettingsResultPendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way
                        // to fix the settings so we won't show the dialog.
                        Log.d(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        // Async mode pushes the string; otherwise the fields are set so a waiting
                        // poller returns false.
                        if (OTCCheckLocationJavascriptInterfaceAsync.usingAsync){
                            OTCCheckLocationJavascriptInterfaceAsync.SetLocationServiceEnabled("Disabled");
                        }
                        else {
                            locationSettingsEnabled = false;
                            locationSettingsCallbackReturned = true;
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.d(TAG, "Ask user to enable Location tracking");
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            ((HomeScreen)mContext).setLocationAvailableService(LocationAvailableService.this);
                            status.startResolutionForResult((Activity) mContext, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // No dialog, so no answer will come: the settings stay off.
                            Log.e(TAG, "SendIntentException: PendingIntent unable to execute request.");
                            setOnActivityResult(Activity.RESULT_CANCELED);
                            break;
                        }
                        // The dialog is open and its answer unknown, so both flags stay cleared
                        // and a poller keeps waiting until setOnActivityResult runs; the client
                        // stays connected until then.
                        locationSettingsEnabled = false;
                        locationSettingsCallbackReturned = false;
                        break;
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.d(TAG, "Location settings are adequate");
                        mGoogleApiClient.disconnect();
                        if (OTCCheckLocationJavascriptInterfaceAsync.usingAsync){
                            OTCCheckLocationJavascriptInterfaceAsync.SetLocationServiceEnabled("Enabled");
                        }
                        else {
                            // In async mode the field is left as is, but the handshake flag is set
                            // in both modes.
                            locationSettingsEnabled = true;
                        }
                        locationSettingsCallbackReturned = true;
                        break;
                    // Other codes count as settings that are off.
                    default:
                        Log.d(TAG, "Default getStatusCode: " + String.valueOf(status.getStatusCode()));
                        // Handled like a cancelled dialog: "Disabled" in async mode, false
                        // otherwise.
                        setOnActivityResult(Activity.RESULT_CANCELED);
                        break;
                }
            }
        });
        mGoogleApiClient.connect();
    }

    /**
     * Disconnects, then maps the code: RESULT_OK (-1) gives "Enabled" or true, RESULT_CANCELED (0)
     * gives "Disabled" or false. In non-async mode any code other than RESULT_CANCELED counts as
     * enabled and releases the poller.
     */
    public void setOnActivityResult(Integer resultCode) {
        Log.d(TAG, "setOnActivityResult2 called with resultCode " + resultCode);
        mGoogleApiClient.disconnect();
        String status = "Disabled";
        if (resultCode == Activity.RESULT_OK)
            status = "Enabled";

        if (OTCCheckLocationJavascriptInterfaceAsync.usingAsync){
            Log.d(TAG, "OTC2 " + resultCode );
            OTCCheckLocationJavascriptInterfaceAsync.SetLocationServiceEnabled(status);
        }
        else {
            locationSettingsEnabled = resultCode != Activity.RESULT_CANCELED;
            locationSettingsCallbackReturned = true;
        }
    }
}
