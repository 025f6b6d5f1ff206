/*
 * Asynchronous variant of the location check for a web page. The page passes the name of a
 * JavaScript function, the check runs later on the activity's UI thread, and the status string is
 * delivered by calling that function through the WebView. SetLocationServiceEnabled is the only
 * route back to the page: it records whether the status was "Enabled" and invokes the stored
 * callback. LaunchLocationService and RegisterForNotifications behave as in the synchronous class
 * and depend on the same cached flag. The static context must be an Activity whose layout contains
 * webView1.
 */
package com.privira.wrapper.utility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.privira.wrapper.service.OrderServiceRegistrationIntentService;

public class OTCCheckLocationJavascriptInterfaceAsync {
    private static final String TAG = OTCCheckLocationJavascriptInterfaceAsync.class.getSimpleName();

    /**
     * Static and replaced by every constructor call; the Activity casts in
     * ExecuteOTCLocationAvailable and SetLocationServiceEnabled require it to be an Activity.
     */
    private static Context mContext;

    private static LocationService mLocationService;
    /**
     * Volatile so that the polling loop in LaunchLocationService sees the write made in
     * onServiceConnected.
     */
    private static volatile boolean mLocationServiceBound;
    private static ServiceConnection mLocationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            Log.w(TAG, "ServiceConnection::OnServiceConnected");
            mLocationService = ((LocationService.LocalBinder) binder).getService(mContext);
            mLocationServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            mLocationServiceBound = false;
            mLocationService = null;
        }
    };

    /**
     * Unlike the synchronous class, there is no bound flag here, because nothing waits for this
     * connection.
     */
    private LocationAvailableService mLocationAvailableService;

    private ServiceConnection mLocationAvailableServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.w(TAG, "On Service Connected");
            LocationAvailableService.LocalBinder mLocalBinder =
                    (LocationAvailableService.LocalBinder) binder;
            mLocationAvailableService = mLocalBinder.getService(mContext);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mLocationAvailableService = null;
        }
    };


    public OTCCheckLocationJavascriptInterfaceAsync(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Set only in SetLocationServiceEnabled: exactly "Enabled" gives true, and "Disabled" or
     * "displayTooLarge" give false.
     */
    private static boolean locationServicesEnabled;

    /**
     * Same sequence as the synchronous class: gated on the cached flag, then stop any earlier
     * service, bind, poll every 500 ms until bound, set the order id and start.
     */
    public static void LaunchLocationService(String orderId){
        Log.d(TAG, "OTC: Start monitoring location service");

        if(locationServicesEnabled) {
            if (mLocationService != null) {
                mLocationService.stopSelf();
            }

            Intent mLocationServiceIntent = new Intent(mContext, LocationService.class);
            mContext.bindService(mLocationServiceIntent, mLocationServiceConnection,
                    Context.BIND_AUTO_CREATE);

            while (mLocationServiceBound == false) {
                SystemClock.sleep(500);
                Log.w(TAG, "Sleep");
            }

            LocationService.OrderId = orderId;
            mContext.startService(mLocationServiceIntent);
        }
    }

    /**
     * Skips silently when the stored order service URL is null or empty; otherwise it starts the
     * registration service with the URL and the order id.
     */
    public static void RegisterForNotifications(String orderId){
        Intent mNotificationServiceIntent = new Intent(mContext, OrderServiceRegistrationIntentService.class);
        String url = SharedPrefUtil.getStringFromSharedPref(mContext, SharedPrefUtil.ORDER_SERVICE_URL);

        if((url == null) || (url.isEmpty())) return;

        mNotificationServiceIntent.putExtra("url", SharedPrefUtil.getStringFromSharedPref(mContext, SharedPrefUtil.ORDER_SERVICE_URL));
        mNotificationServiceIntent.putExtra("order_id", orderId);
        mContext.startService(mNotificationServiceIntent);
    }

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Name of the page's JavaScript function that receives the status; it is written under mLock
     * in ExecuteOTCLocationAvailable.
     */
    private static String callbackFunction = "";
    /**
     * Becomes true on the first asynchronous call; nothing in this class sets it back to false.
     */
    public static boolean usingAsync = false;
    private static final Object mLock = new Object();

    /**
     * Returns nothing to the page directly. The status arrives later through the named callback,
     * but only when SetLocationServiceEnabled is called; on the bind path this method never calls
     * it itself.
     */
    @JavascriptInterface
    public void ExecuteOTCLocationAvailable(String inCallbackFunction) {
        Log.d(TAG, "ExecuteOTCLocationAvailable2");
        synchronized (OTCCheckLocationJavascriptInterfaceAsync.mLock) {
            callbackFunction = inCallbackFunction;
        }
        usingAsync = true;
        //Post the work so that the JavaScript call returns before the check runs.
        Handler handler = new Handler();
        // The handler runs this runnable after 100 ms on the looper of the thread that created it,
        // and the runnable then moves the work onto the activity's UI thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "Execute OTC Location Available ");

                        int screenSize = mContext.getResources().getConfiguration().screenLayout &
                                Configuration.SCREENLAYOUT_SIZE_MASK;

                        // Same screen classification as the synchronous check. Here XLARGE and
                        // unlisted sizes report "displayTooLarge" to the page immediately, while
                        // the other sizes fall through to the service binding.
                        switch (screenSize) {
                            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                                Log.w(TAG, "Screen size too large for OTC tracking");
                                SetLocationServiceEnabled("displayTooLarge");
                                return;
                            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                                Log.w(TAG, "Screen size small enough for OTC tracking");
                                break;
                            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                                Log.w(TAG, "Screen size small enough for OTC tracking");
                                break;
                            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                                Log.w(TAG, "Screen size small enough for OTC tracking");
                                break;
                            default:
                                Log.w(TAG, "Screen size too large for OTC tracking");
                                SetLocationServiceEnabled("displayTooLarge");
                                return;
                        }

                        // Stops an earlier availability service instance before binding a new one.
                        if (mLocationAvailableService != null) {
                            mLocationAvailableService.stopSelf();
                        }

                        Intent mLocationAvailableServiceIntent = new Intent(mContext, LocationAvailableService.class);
                        mContext.bindService(mLocationAvailableServiceIntent, mLocationAvailableServiceConnection,
                                Context.BIND_AUTO_CREATE);

                        // Starts the service right after bindService without waiting for the
                        // connection, since this path returns no value.
                        mContext.startService(mLocationAvailableServiceIntent);
                    }
                });
            }
        }, 100);
    }

    /**
     * Maps the status to the cached flag and passes it to the page. For example, callbackFunction
     * "onLoc" and status "Enabled" produce "javascript:onLoc('Enabled');void(0);". The trailing
     * void(0) makes the javascript: URL evaluate to undefined, so the WebView does not replace the
     * page with a result.
     */
    public static void SetLocationServiceEnabled(String status) {
        locationServicesEnabled = "Enabled".equals(status);

        // Looks up the WebView in the activity's layout, so it needs an Activity context whose
        // layout contains webView1.
        WebView mWebView = (WebView) ((Activity) mContext).findViewById(R.id.webView1);
        Log.d(TAG, "calling JS with " + status);
        mWebView.loadUrl("javascript:" + callbackFunction + "('" + status + "');void(0);");
    }



    /**
     * Returns the cached flag from the last reported status, not a live query.
     */
    public static boolean LocationServicesEnabled() {
        return locationServicesEnabled;
    }

    private static void Logging(String inMethodName, String inMessage){
    }




}
