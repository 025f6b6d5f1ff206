/*
 * Lets a web page ask, through a synchronous JavaScript bridge call, whether location tracking can
 * run on this device, and then start location tracking and order notifications.
 * ExecuteOTCLocationAvailable first rejects extra-large screens. It then binds
 * LocationAvailableService, blocks until the binding completes, and caches that service's answer
 * in the static locationServicesEnabled flag. LaunchLocationService reads that flag, so it only
 * starts LocationService after a check has returned "Enabled". The static context is shared by
 * every instance and by the static methods, so it must be set before any of them runs.
 */
package com.privira.wrapper.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.privira.wrapper.service.OrderServiceRegistrationIntentService;

/**
 * @Description - To check whether location services enabled or disabled
 * .
 */
public class OTCCheckLocationJavascriptInterface {
    private static final String TAG = OTCCheckLocationJavascriptInterface.class.getSimpleName();

    /**
     * Static, so the static launch and registration methods can use it; each constructor call
     * replaces it, while setContextIfUnset only fills it when it is still null.
     */
    private static Context mContext;

    private static LocationService mLocationService;
    /**
     * Volatile because onServiceConnected writes it while the polling loop in
     * LaunchLocationService reads it, and the loop must see that write to end.
     */
    private static volatile boolean mLocationServiceBound;
    private static ServiceConnection mLocationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            Log.w(TAG, "ServiceConnection::OnServiceConnected");
            // The cast requires the binder to be LocationService's own LocalBinder, so the binding
            // must be to LocationService in this process.
            mLocationService = ((LocationService.LocalBinder) binder).getService(mContext);
            mLocationServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Clearing both fields makes a later LaunchLocationService wait again for a fresh
            // connection instead of using a stale service.
            mLocationServiceBound = false;
            mLocationService = null;
        }
    };

    /**
     * Instance-level counterpart of the fields above, used only by ExecuteOTCLocationAvailable.
     */
    private LocationAvailableService mLocationAvailableService;
    private volatile boolean mLocationAvailableServiceBound;
    private ServiceConnection mLocationAvailableServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.w(TAG, "On Service Connected");
            LocationAvailableService.LocalBinder mLocalBinder =
                    (LocationAvailableService.LocalBinder) binder;
            mLocationAvailableService = mLocalBinder.getService(mContext);
            mLocationAvailableServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mLocationAvailableServiceBound = false;
            mLocationAvailableService = null;
        }
    };


    public OTCCheckLocationJavascriptInterface(Context mContext) {
        this.mContext = mContext;
     }

    /**
     * Holds the last answer from ExecuteOTCLocationAvailable and stays false until a check returns
     * "Enabled"; LaunchLocationService is gated on it.
     */
    private static boolean locationServicesEnabled;

    /** Tracking can start with no page open (from the watch): the caller's context then serves. */
    public static void setContextIfUnset(Context context) {
        // A context that is already set, for example by the constructor when a page is open, is
        // kept.
        if (mContext == null) {
            mContext = context;
        }
    }

    /**
     * Does nothing unless the last availability check reported "Enabled". Otherwise it stops any
     * earlier LocationService instance, binds, waits for the connection, hands over the order id
     * and starts the service. The startService call makes the service a started service, not one
     * that lives only while bound.
     */
    public static void LaunchLocationService(String orderId){
        Log.i(TAG, "OTC: Start monitoring location service");

        if(locationServicesEnabled) {
            if (mLocationService != null) {
                Log.d(TAG, "calling mLocationService STOPSERVICE");
                mLocationService.stopSelf();
            }

            Intent mLocationServiceIntent = new Intent(mContext, LocationService.class);
            mContext.bindService(mLocationServiceIntent, mLocationServiceConnection,
                    Context.BIND_AUTO_CREATE);

            // Polls every 500 ms on the calling thread until onServiceConnected sets the flag; the
            // order id is only assigned after that.
            while (mLocationServiceBound == false) {
                SystemClock.sleep(500);
                Log.w(TAG, "Sleep");
            }

            // The order id reaches LocationService through this static field rather than an intent
            // extra, and it is set before startService.
            LocationService.OrderId = orderId;
            mContext.startService(mLocationServiceIntent);
        }
    }

    /**
     * Returns without starting anything when the stored order service URL is null or empty.
     * Otherwise it starts the registration service with "url" and "order_id" extras.
     */
    public static void RegisterForNotifications(String orderId){
        Intent mNotificationServiceIntent = new Intent(mContext, OrderServiceRegistrationIntentService.class);
        String url = SharedPrefUtil.getStringFromSharedPref(mContext, SharedPrefUtil.ORDER_SERVICE_URL);

        if((url == null) || (url.isEmpty())) return;

        mNotificationServiceIntent.putExtra("url", SharedPrefUtil.getStringFromSharedPref(mContext, SharedPrefUtil.ORDER_SERVICE_URL));
        mNotificationServiceIntent.putExtra("order_id", orderId);
        mContext.startService(mNotificationServiceIntent);
    }

    /**
     * Returns exactly one of three strings to the page: "displayTooLarge", "Enabled" or
     * "Disabled". It also caches the result in the static flag for LaunchLocationService.
     */
    @JavascriptInterface
    public String ExecuteOTCLocationAvailable() {
        Log.d(TAG, "Execute OTC Location Available ");

        //First determine the screen size
        boolean OTCEnabled = false;

        //Screen layout sizes below xlarge are small enough for location tracking
        int screenSize = mContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        // For example, a size of NORMAL or LARGE continues to the service check, while XLARGE or
        // any unlisted masked value returns "displayTooLarge" before any service is touched.
        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                Log.w(TAG, "Screen size too large for OTC tracking");
                return "displayTooLarge";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                Log.w(TAG, "Screen size small enough for OTC tracking");
                OTCEnabled = true;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Log.w(TAG, "Screen size small enough for OTC tracking");
                OTCEnabled = true;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                Log.w(TAG, "Screen size small enough for OTC tracking");
                OTCEnabled = true;
                break;
            default:
                Log.w(TAG, "Screen size too large for OTC tracking");
                return "displayTooLarge";
        }

        //enable location tracking
        if(OTCEnabled) {
            if (mLocationAvailableService != null) {
                Log.d(TAG, "calling STOPSERVICE");
                mLocationAvailableService.stopSelf();
            }

            Intent mLocationAvailableServiceIntent = new Intent(mContext, LocationAvailableService.class);
            mContext.bindService(mLocationAvailableServiceIntent, mLocationAvailableServiceConnection,
                    Context.BIND_AUTO_CREATE);

            // Same 500 ms polling as LaunchLocationService; it ends only after onServiceConnected
            // has run for this instance.
            while (mLocationAvailableServiceBound == false) {
                SystemClock.sleep(500);
                Log.w(TAG, "Sleep");
            }

            mContext.startService(mLocationAvailableServiceIntent);

            //Get the location status from the bound service
            locationServicesEnabled = mLocationAvailableService.isLocationServicesEnabled();

            Log.d(TAG, (locationServicesEnabled ? "Enabled":"Disabled"));

            return (locationServicesEnabled ? "Enabled":"Disabled");
        }

        return "displayTooLarge";
    }

    /**
     * Returns the cached result of the last check, not a live query.
     */
    public static boolean LocationServicesEnabled() {
        return locationServicesEnabled;
    }

    private static void Logging(String inMethodName, String inMessage){
    }




}
