/*
 * Sets up the process at start-up: it configures the voice dialog controller, installs a
 * persistent cookie store as the default cookie handler, and relays login changes to a paired
 * watch. setLoggedIn saves the flag, clears cookies on logout and posts an event on EventBus. The
 * onEventAsync handlers receive that event off the main thread and push a time-stamped data item
 * through WatchDataSenderService. isLoggedIn depends on the cookie store and getInstance depends
 * on instance, and both are set in onCreate, so neither works before onCreate has run.
 */
package com.privira.wrapper;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.event.UserLoggedInEvent;
import au.com.bralenor.olo.android.app.event.UserLoggedOutEvent;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.privira.wrapper.networking.PersistentCookieStore;
import com.privira.wrapper.service.WatchDataSenderService;
import com.ixnotec.nina.mobile.DialogEngineConfiguration;
import com.ixnotec.nina.mobile.NinaLogLevel;
import com.ixnotec.nina.mobile.NinaMobileController;
import com.ixnotec.nina.mobile.NinaSettings;

import de.greenrobot.event.EventBus;

import dom.nuance.com.au.dru.DruServerConfiguration;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;

public class DominosApplication extends Application {
    private static final String TAG = "DominosApplication";
    /**
     * Stays null until onCreate assigns it, so getInstance and pushDataItemForPath rely on
     * onCreate having run.
     */
    private static DominosApplication instance = null;
    private static final DialogEngineConfiguration dialogEngineConfig = new DialogEngineConfiguration();
    public static DruServerConfiguration ninaConfiguration;
    private PersistentCookieStore cookieStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // With readAgain set to false, the XML defaults are written only the first time, so values
        // the user has changed are kept. The preference read below can then find a default.
        PreferenceManager.setDefaultValues(this, R.xml.nuance_preferences, false);
        Resources resources = getResources();
        ninaConfiguration = new DruServerConfiguration(resources);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        DruServerConfiguration.setEnvironment(Configuration.NUANCE_ENVIRONMENT);
        // The saved value is upper-cased to match the enum constant names, with "NR" as the
        // fallback. A value that names no constant makes valueOf throw an
        // IllegalArgumentException.
        DruServerConfiguration.setRecognitionEngine(DruServerConfiguration.RECOGNITION_ENGINE.valueOf(preferences.getString("list_preference_reco", "NR").toUpperCase()));
        DialogEngineConfiguration dialogEngineConfig = DialogEngineConfiguration.createMultiColoConfiguration(ninaConfiguration.getMultiColoLookupUrlString(), ninaConfiguration.getMultiColoAgentMap());
        // The controller is initialised before its settings are fetched and changed on the next
        // lines.
        NinaMobileController.getInstance().initialize(this, ninaConfiguration, dialogEngineConfig);
        NinaSettings ninaSettings = NinaMobileController.getInstance().getNinaSettings();
        ninaSettings.setInputCodec(NinaSettings.AudioCodec.SPEEX_WB);
        ninaSettings.setNinaLogLevel(NinaLogLevel.DEBUG);
        instance = this;
        this.cookieStore = new PersistentCookieStore(this);
        // ACCEPT_ALL sends every cookie from the default cookie handling into the persistent
        // store. isLoggedIn scans that store for the authentication token.
        CookieHandler.setDefault(new CookieManager(this.cookieStore, CookiePolicy.ACCEPT_ALL));
        // EventBus finds the onEventAsync methods by name and runs them on a background thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "Terminated");
        // Android calls onTerminate only in emulated environments, so on devices this
        // unregistration does not run.
        EventBus.getDefault().unregister(this);
        super.onTerminate();
    }

    public void onEventAsync(UserLoggedOutEvent event) {
        pushDataItemForPath("/user_log_out");
    }

    public void onEventAsync(UserLoggedInEvent event) {
        pushDataItemForPath("/user_log_in");
    }

    private void pushDataItemForPath(String path) {
        PutDataMapRequest dataMap = PutDataMapRequest.create(path);
        // The current time makes each data item different from the last one. Without it, a
        // repeated login or logout could leave the item unchanged and not be delivered.
        dataMap.getDataMap().putLong("count", System.currentTimeMillis());
        PutDataRequest request = dataMap.asPutDataRequest();
        WatchDataSenderService.startDataSenderService(instance, request);
    }

    /**
     * The flag is saved before the event is posted. On logout, all cookies are cleared first, so
     * isLoggedIn cannot still find a token.
     */
    public void setLoggedIn(boolean loggedIn) {
        SharedPrefUtil.setLoggedIn(this, loggedIn);
        if (!loggedIn) {
            this.cookieStore.removeAll();
            EventBus.getDefault().post(new UserLoggedOutEvent());
            return;
        }
        EventBus.getDefault().post(new UserLoggedInEvent());
    }

    /**
     * Returns true if any stored cookie is named "AuthenticationToken" or the saved flag is true.
     * For example, after setLoggedIn(false) both checks are false, so the result is false.
     */
    public boolean isLoggedIn() {
        boolean foundToken = false;
        for (HttpCookie cookie : this.cookieStore.getCookies()) {
            if (cookie.getName().equals("AuthenticationToken")) {
                foundToken = true;
            }
        }
        return foundToken || SharedPrefUtil.isLoggedIn(this);
    }

    public static DominosApplication getInstance() {
        return instance;
    }
}
