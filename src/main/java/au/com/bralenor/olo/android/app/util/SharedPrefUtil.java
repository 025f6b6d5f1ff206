/*
 * Keeps app settings in one private SharedPreferences file named by SP_PREFS_NAME: service URLs, a
 * background time, the notification-dialog flag, a JSON session cookie, the last tracker update
 * message and a logged-in flag. Every method opens that same file, so values written by one method
 * can be read back by the others. Writes use apply, which updates the in-memory copy at once and
 * saves to disk in the background. Getters fall back to null for strings, false for booleans and 0
 * for the background time when a key was never saved.
 */
package au.com.bralenor.olo.android.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtil {
    private static String BACKGROUND_TIME = "background_time";
    public static String CUSTOMER_SERVICE_URL = "customer_service_url";
    private static final String LAST_TRACKER_UPDATE = "last_tracker_update";
    public static String NAVIGATION_GRAPH_URL = "navigation_graph_url";
    public static String NOTIFICATION_PERMISSION_DIALOG_SHOWN = "notification_permission_dialog_shown";
    private static String OLO_URL = "olo_url";
    public static String ON_TIME_COOKING_URL = "on_time_cooking_url";
    public static String ORDER_SERVICE_URL = "order_service_url";
    public static String SERVICE_LOCATIONS = "service_locations";
    private static String SP_PREFS_NAME = "Shared_preferences";
    public static String STORE_NO = "store_no";
    public static String VOUCHER_VIEW_URL = "voucher_view_url";

    /**
     * The parameter is a boxed Boolean but putBoolean takes a primitive, so passing null throws a
     * NullPointerException when it is unboxed.
     */
    public static void saveNotifcationShownToSharedPref(Context context, Boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(NOTIFICATION_PERMISSION_DIALOG_SHOWN, value);
        editor.apply();
    }

    /**
     * Returns false until a value has been saved by saveNotifcationShownToSharedPref.
     */
    public static Boolean getNotificationShownFromSharedPref(Context context) {
        return context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_PERMISSION_DIALOG_SHOWN, false);
    }

    /**
     * A generic string store under a caller-chosen key, paired with getStringFromSharedPref. The
     * public key constants above can be used as keys. A null value removes the entry rather than
     * storing null.
     */
    public static void saveStringToSharedPref(Context context, String url_name, String url) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(url_name, url);
        editor.apply();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getStringFromSharedPref(Context context, String url_name) {
        return context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).getString(url_name, null);
    }

    public static void saveBackgroundTimeInToSharedPref(Context context, long backgroundTimeInMillis) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(BACKGROUND_TIME, backgroundTimeInMillis);
        editor.apply();
    }

    /**
     * Returns 0 when no time was saved, so a missing value cannot be told apart from a saved 0.
     */
    public static long getBackgroundTimeFromSharedPref(Context context) {
        return context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).getLong(BACKGROUND_TIME, 0L);
    }

    /**
     * The home URL uses a private key, OLO_URL, so it is only reachable through this method and
     * getOLOHomeUrlFromSharedPref.
     */
    public static void saveOLOHomeUrlInToSharedPref(Context context, String oloUrl) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(OLO_URL, oloUrl);
        editor.apply();
    }

    public static String getOLOHomeUrlFromSharedPref(Context context) {
        return context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).getString(OLO_URL, null);
    }

    /**
     * The literal key "DP_AUTH_COOKIES" must match the one used by saveJsonSessionCookie and
     * removeJsonSessionCookie. Returns null when no cookie is saved.
     */
    public static String getJsonSessionCookie(Context context) {
        return context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).getString("DP_AUTH_COOKIES", null);
    }

    public static void saveJsonSessionCookie(String authCookie, Context context) {
        context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).edit().putString("DP_AUTH_COOKIES", authCookie).apply();
    }

    /**
     * After removal, getJsonSessionCookie returns null again.
     */
    public static void removeJsonSessionCookie(Context context) {
        context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).edit().remove("DP_AUTH_COOKIES").apply();
    }

    public static void saveTrackerUpdateToPreferences(String message, Context context) {
        context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).edit().putString(LAST_TRACKER_UPDATE, message).apply();
    }

    public static String getLastTrackerUpdate(Context context) {
        return context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).getString(LAST_TRACKER_UPDATE, null);
    }

    /**
     * After removal, getLastTrackerUpdate returns null until the next save.
     */
    public static void removeTrackerUpdateFromPreferences(Context context) {
        context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE).edit().remove(LAST_TRACKER_UPDATE).apply();
    }

    /**
     * The flag goes into the same file as every other value here, through getPrefs.
     */
    public static void setLoggedIn(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("DP_USER_LOGGED_IN", value).apply();
    }

    public static boolean isLoggedIn(Context context) {
        return getPrefs(context).getBoolean("DP_USER_LOGGED_IN", false);
    }

    /**
     * Every method in this class reads or writes this file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(SP_PREFS_NAME, Context.MODE_PRIVATE);
    }
}
