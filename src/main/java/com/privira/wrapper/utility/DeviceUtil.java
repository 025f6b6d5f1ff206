/*
 * Device and region helpers. They read the ANDROID_ID setting and check whether Google Play
 * services is available. When it is not, they either show the library's resolution dialog or show
 * a toast. The region checks compare Configuration.CURRENT_COUNTRY, ignoring case, against fixed
 * two-letter codes. That value must not be null.
 */
package com.privira.wrapper.utility;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Utility class for retrieve device information.
 */
public class DeviceUtil {

    private static final String TAG = DeviceUtil.class.getSimpleName();

    /**
     * Request code given to the resolution dialog. The dialog's outcome comes back to the
     * activity's onActivityResult under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST   = 9000;

    /**
     * Retrieve android device Id.
     *
     * @param context context.
     * @return device id.
     */
    public static String getDeviceId(Context context) {
        // Queries the secure settings through the context's content resolver on every call.
        // Nothing is cached.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Check Google Play Services is installed or not.
     *
     * @param context context.
     * @return true services available.
     */
    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result                      = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            // Showing the dialog needs an Activity, so a non-Activity context makes this cast
            // throw ClassCastException.
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog((Activity) context, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                Toast.makeText(context, R.string.google_play_not_support, Toast.LENGTH_SHORT).show();
            }
            // False is returned even when the user can resolve the problem, so the caller must
            // check again after the dialog.
            return false;
        }
        return true;
    }

    /**
     * Only these four codes count as EU. Because case is ignored, "nl" and "NL" both match.
     */
    public static boolean checkRegionIsEU() {
        return (Configuration.CURRENT_COUNTRY.equalsIgnoreCase("NL")
                || Configuration.CURRENT_COUNTRY.equalsIgnoreCase("FR")
                || Configuration.CURRENT_COUNTRY.equalsIgnoreCase("BE")
                || Configuration.CURRENT_COUNTRY.equalsIgnoreCase("DE"));
    }

    /**
     * Japanese Region check.
     *
     * @return true if in Japan, false otherwise
     */
    public static boolean checkRegionIsJP() { return Configuration.CURRENT_COUNTRY.equalsIgnoreCase("JP");
    }

    /**
     * True only for "AU" or "NZ", in any letter case.
     */
    public static boolean checkRegionIsANZ() {
        return (Configuration.CURRENT_COUNTRY.equalsIgnoreCase("AU")
                || Configuration.CURRENT_COUNTRY.equalsIgnoreCase("NZ"));
    }
}
