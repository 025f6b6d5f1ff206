package com.privira.wrapper.utility;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.privira.wrapper.activity.HomeScreen;

/**
 * Answers the page's geolocation requests, asking the user for location permission on API 23 and
 * above.
 */
public class MyWebChromeClient extends WebChromeClient {

    private Context mContext;

    public MyWebChromeClient(Context context){
        super();
        mContext = context;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Below API 23 permissions are granted at install time. invoke(origin, true, false) allows
        // this origin without remembering the choice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED){
            callback.invoke(origin, true, false);
        } else {
            // The page is refused for now and the system permission dialog is requested; once it
            // is granted, HomeScreen reloads the page, which asks again.
            callback.invoke(origin, false, false);
            checkPermission();
        }
    }
    /*
    This method works only for Version >= 6.0 for version less than that we can't revert the location
    permission which is already granted.
    */
    public void checkPermission() {
        if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            // mContext must be a HomeScreen. The result comes back to its
            // onRequestPermissionsResult with request code 123.
            ActivityCompat.requestPermissions((HomeScreen)mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 123);
        }
    }
}
