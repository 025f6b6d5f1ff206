/*
 * Hosts the ordering web page in a WebView and exposes native objects to its JavaScript under
 * fixed names. Their activity results and permission answers are routed back to those objects. On
 * create it first asks the back end for the service addresses and saves them, and only then loads
 * the start page that urlToLoad picks from the launching intent. Local broadcasts open or hide the
 * assistant, which is a chat fragment plus the DruGifFragment face, linked once both report
 * creation. While visible the activity listens for cast route changes and keeps a static
 * foreground flag.
 */
package com.privira.wrapper.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import au.com.bralenor.olo.android.app.BuildConfig;
import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.ResponseCallback;
import au.com.bralenor.olo.android.app.model.ServiceLocationWrapper;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.privira.wrapper.service.GetServiceDataClass;
import com.privira.wrapper.utility.AdyenJavascriptInterface;
import com.privira.wrapper.utility.CardScanningJavascriptInterface;
import com.privira.wrapper.utility.Constant;
import com.privira.wrapper.utility.GooglePayJavascriptInterface;
import com.privira.wrapper.utility.InternetUtil;
import com.privira.wrapper.utility.LocationAvailableService;
import com.privira.wrapper.utility.MediaRouterCenter;
import com.privira.wrapper.utility.MyWebChromeClient;
import com.privira.wrapper.utility.MyWebViewClient;
import com.privira.wrapper.utility.OAuthJavascriptInterface;
import com.privira.wrapper.utility.OTCCheckLocationJavascriptInterface;
import com.privira.wrapper.utility.OTCCheckLocationJavascriptInterfaceAsync;
import com.privira.wrapper.utility.PizzaChefARJavascriptInterface;
import com.privira.wrapper.utility.SelectedStoreJavascriptInterface;
import com.privira.wrapper.utility.TrackerJavascriptInterface;
import com.privira.wrapper.utility.VirtualAssistantJavascriptInterface;
import com.privira.wrapper.utility.WatchLoginJavascriptInterface;
import com.ixnotec.nina.persona.ReferenceNinaPersona;
import com.google.android.gms.cast.CastDevice;
import com.privira.wrapper.view.TopBarView;

import java.util.ArrayList;

/**
 * The launcher: the ordering site in WebView webView1, with the native calls the page makes.
 */
public class HomeScreen extends BaseActivity {
    private static final String TAG = HomeScreen.class.getSimpleName();

    /**
     * This flag is static, so it is shared across instances and readable without one. onResume
     * sets it, onPause clears it, and isInForeground reads it.
     */
    private static boolean inForeground = false;
    /** Extra set by VoucherActivity when a voucher is claimed. */
    public static final String VOUCHER_CODE = "voucher_code";

    private WebView webView;
    private final ArrayList<String> urlList = new ArrayList<>();
    private GooglePayJavascriptInterface googlePayInterface;
    private PizzaChefARJavascriptInterface pizzaChefARInterface;
    private VirtualAssistantJavascriptInterface virtualAssistantInterface;
    /**
     * Stays null until setLocationAvailableService is called, which is why onActivityResult checks
     * it before forwarding a settings result.
     */
    private LocationAvailableService locationAvailableService;
    private MediaRouterCenter mediaRouterCenter;
    /** The route picked with the top bar's cast button becomes the cast session's device. */
    private final MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // The selected route's extras carry the cast device bundle. Unselecting a route clears
            // the device again with null.
            mediaRouterCenter.setSelectedDevice(CastDevice.getFromBundle(route.getExtras()));
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            mediaRouterCenter.setSelectedDevice(null);
        }
    };
    /**
     * These two fragments are non-null only while the assistant is open. hideAssistant nulls them,
     * and startAssistant treats a non-null chat fragment as already open.
     */
    private NinaChatFragment ninaChatFragment;
    private DruGifFragment druGifFragment;
    /**
     * Each flag is set by its fragment's creation callback. Both must be true before the face is
     * linked to the persona, and both are reset on hide.
     */
    private boolean ninaChatFragmentCreated = false;
    private boolean druGifFragmentCreated = false;

    /**
     * The assistant's broadcasts: the page opens it (androidStartDRU, androidRestartQuickOrder) or
     * hides it (androidNativeHidePersona, a hand-off); the location lookup has ended.
     */
    private final BroadcastReceiver assistantReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_start_dru".equals(intent.getAction())) {
                // Quick order is on only when the QuickOrder extra is exactly "yes". A missing or
                // any other value starts a normal session.
                startAssistant("yes".equals(intent.getStringExtra("QuickOrder")));
            } else if ("action_hide_dru".equals(intent.getAction())) {
                hideAssistant();
            } else if ("action_location_processed".equals(intent.getAction()) && ninaChatFragment != null) {
                ninaChatFragment.getPersona().WakeUpAfterLocationProcessed();
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        webView = findViewById(R.id.webView1);
        WebSettings settings = webView.getSettings();
        // The page relies on JavaScript, DOM storage and geolocation. The clients take this
        // activity so their callbacks can reach it.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        webView.setWebViewClient(new MyWebViewClient(this));
        webView.setWebChromeClient(new MyWebChromeClient(this));
        // Must be created here, before onResume adds the route callback and before the top bar
        // needs the selector.
        mediaRouterCenter = new MediaRouterCenter(this);
        ((TopBarView) findViewById(R.id.top_bar)).setRouteButtonSeletor(mediaRouterCenter.getMediaRouteSelector());

        // These three interfaces are kept in fields because later code calls them again: activity
        // results, permission answers and the assistant wiring. The others are registered and not
        // touched again.
        googlePayInterface = new GooglePayJavascriptInterface(this, webView);
        pizzaChefARInterface = new PizzaChefARJavascriptInterface(this, webView);
        virtualAssistantInterface = new VirtualAssistantJavascriptInterface(this);
        // Each second argument is the name of the global object the page's JavaScript calls, so
        // renaming one breaks the page.
        webView.addJavascriptInterface(new CardScanningJavascriptInterface(this), "CardScanning");
        webView.addJavascriptInterface(googlePayInterface, "GooglePay");
        webView.addJavascriptInterface(new OAuthJavascriptInterface(this), "OAuth");
        webView.addJavascriptInterface(new AdyenJavascriptInterface(), "Adyen");
        webView.addJavascriptInterface(new OTCCheckLocationJavascriptInterface(this), "OTCCheckLocation");
        webView.addJavascriptInterface(new OTCCheckLocationJavascriptInterfaceAsync(this), "OTCCheckLocationAsync");
        webView.addJavascriptInterface(pizzaChefARInterface, "PizzaChefAR");
        webView.addJavascriptInterface(new SelectedStoreJavascriptInterface(this), "SelectedStore");
        webView.addJavascriptInterface(new TrackerJavascriptInterface(this), "Tracker");
        webView.addJavascriptInterface(virtualAssistantInterface, "VirtualAssistant");
        webView.addJavascriptInterface(new WatchLoginJavascriptInterface(), "WatchLogin");
        IntentFilter assistantFilter = new IntentFilter("action_start_dru");
        assistantFilter.addAction("action_hide_dru");
        assistantFilter.addAction("action_location_processed");
        // The receiver is registered with the local broadcast manager, so only broadcasts sent
        // inside this app reach it. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(assistantReceiver, assistantFilter);

        // Nothing is loaded into the WebView until the service lookup calls back, so the page
        // stays blank until then.
        fetchServiceLocations();
    }

    /**
     * Asks the back end where its services live, saves each URL under its key and then opens the
     * saved home page (the ordering site is the navigation graph's address). Without a network
     * the failure screen is shown.
     */
    private void fetchServiceLocations() {
        // The lookup is built from the configured web service address and the current country.
        GetServiceDataClass task = new GetServiceDataClass(this, Configuration.WEB_SERVICE_URL, Configuration.CURRENT_COUNTRY);
        task.setResponseCallback(new ResponseCallback<ServiceLocationWrapper>() {
            @Override
            public void onSuccess(ServiceLocationWrapper result) {
                // Each URL is looked up by its build-time service code. saveServiceUrl skips null
                // answers, so a code the back end omits keeps its last saved address.
                saveServiceUrl(SharedPrefUtil.ORDER_SERVICE_URL, result.getUrlByServiceCode(BuildConfig.ORDER_SERVICE_CODE));
                saveServiceUrl(SharedPrefUtil.CUSTOMER_SERVICE_URL, result.getUrlByServiceCode(BuildConfig.CUSTOMER_SERVICE_CODE));
                saveServiceUrl(SharedPrefUtil.ON_TIME_COOKING_URL, result.getUrlByServiceCode(BuildConfig.ON_TIME_COOKING_CODE));
                saveServiceUrl(SharedPrefUtil.NAVIGATION_GRAPH_URL, result.getUrlByServiceCode(BuildConfig.NAVIGATION_GRAPH_CODE));
                saveServiceUrl(SharedPrefUtil.VOUCHER_VIEW_URL, result.getUrlByServiceCode(BuildConfig.VOUCHER_VIEW_CODE));
                // The navigation graph address doubles as the home page. It is stored separately
                // only when present, so a missing code leaves the previous home URL in place.
                String home = result.getUrlByServiceCode(BuildConfig.NAVIGATION_GRAPH_CODE);
                if (home != null) {
                    SharedPrefUtil.saveOLOHomeUrlInToSharedPref(HomeScreen.this, home);
                }
                // Loading happens after saving because urlToLoad reads the home URL back from
                // shared preferences.
                loadStartPage();
            }

            @Override
            public void onFailure(String errorMessage) {
                // Only a failure with no network leads to the failure screen. With a network up, a
                // back end error falls through to the saved addresses.
                if (!InternetUtil.isInternetOn(HomeScreen.this)) {
                    startActivity(new Intent(HomeScreen.this, NetworkFailureActivity.class));
                    // Finishing the activity stops Back on the failure screen from returning to an
                    // empty WebView.
                    finish();
                    return;
                }
                // the back end did not answer: the addresses saved last time still serve
                loadStartPage();
            }
        });
        // Starts the lookup. Its outcome arrives only through the callback set above.
        task.execute();
    }

    /**
     * Leaves any previously stored value untouched when the URL is null.
     */
    private void saveServiceUrl(String key, String url) {
        if (url != null) {
            SharedPrefUtil.saveStringToSharedPref(this, key, url);
        }
    }

    private void loadStartPage() {
        // Reads the current intent, which onNewIntent may have replaced. A null result, when no
        // extra is present and no home was ever saved, loads nothing.
        String url = urlToLoad(getIntent());
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent calls see the newest extras and not the
        // launching ones.
        setIntent(intent);
        webView.loadUrl(urlToLoad(intent));
    }

    /**
     * A tracker redirect, an Adyen or OAuth return or a claimed voucher names the page to open;
     * otherwise the saved home URL.
     */
    private String urlToLoad(Intent intent) {
        // The home URL is read first because the voucher case builds on it.
        String home = SharedPrefUtil.getOLOHomeUrlFromSharedPref(this);
        // The checks run in a fixed priority: tracker redirect, then the payment return, then
        // OAuth, then the voucher, then plain home. The first extra present wins, even if others
        // are set too.
        if (intent.hasExtra(Constant.TrackerRedirect)) {
            return intent.getStringExtra(Constant.TrackerRedirect);
        }
        if (intent.hasExtra(Constant.AdyenResponese)) {
            return intent.getStringExtra(Constant.AdyenResponese);
        }
        if (intent.hasExtra(Constant.GoogleOAuthResponse)) {
            return intent.getStringExtra(Constant.GoogleOAuthResponse);
        }
        // a claimed voucher opens the site with the voucher to apply
        if (intent.hasExtra(VOUCHER_CODE) && home != null) {
            // The code is appended as an encoded voucherCode query parameter. For example, home H
            // with code ABC becomes H followed by ?voucherCode=ABC, or by &voucherCode=ABC if H
            // already has a query.
            return Uri.parse(home).buildUpon().appendQueryParameter("voucherCode", intent.getStringExtra(VOUCHER_CODE)).toString();
        }
        return home;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        // Route discovery is requested only while the activity is visible. onPause removes the
        // same callback so discovery does not run in the background.
        mediaRouterCenter.addCallback(mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    @Override
    protected void onPause() {
        // The flag and the callback are cleared before super.onPause.
        inForeground = false;
        mediaRouterCenter.removeCallback(mediaRouterCallback);
        super.onPause();
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Appends the URL to urlList. Duplicates are kept.
     */
    public void addUrlInArrayList(String url) {
        urlList.add(url);
    }

    public void sendMessageToReceiverOnTrackEvent(String url) {
        // Forwards a tracked URL to the cast helper, which sends it over the current cast session.
        mediaRouterCenter.sendMessage(url);
    }

    /**
     * With notifications turned off the user is told once that order updates can't reach them.
     */
    public void SetupNotifcationWarning() {
        // Returns early if notifications are on or the warning was already shown once.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()
                || SharedPrefUtil.getNotificationShownFromSharedPref(this)) {
            return;
        }
        // The shown flag is saved before the dialog appears, so the warning stays one-time even if
        // the dialog is dismissed without pressing OK.
        SharedPrefUtil.saveNotifcationShownToSharedPref(this, true);
        new AlertDialog.Builder(this).setMessage(R.string.notification_warning_message)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * The page is drawn over the window's background; a payment page may have painted it white.
     */
    public void setBackgroundImage() {
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Card scanning needs a camera: without one the page's call ends in the no-camera dialog.
     */
    public void startCardScan(String data) {
        // FEATURE_CAMERA_ANY counts any camera, front, back or external.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.no_camera_scan_message));
            args.putString("ok", getString(R.string.ok));
            NoCameraScanDialogFragment dialog = new NoCameraScanDialogFragment();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "no_camera");
        } else {
            // When a camera exists, this method only logs the request data.
            Log.d(TAG, "card scan requested: " + data);
        }
    }

    public void startPizzaChefAR() {
        // The result returns with AR_REQUEST_CODE, and onActivityResult hands it to
        // pizzaChefARInterface.
        startActivityForResult(new Intent(this, PizzaChefARActivity.class), PizzaChefARJavascriptInterface.AR_REQUEST_CODE);
    }

    public void setLocationAvailableService(LocationAvailableService service) {
        locationAvailableService = service;
    }

    /**
     * The chat fragment and the face go up together; the interface and the fragment get to know
     * each other, then the location lookup starts (its end wakes the persona).
     */
    private void startAssistant(boolean quickOrder) {
        // The quick-order status is set before the already-open check, so a second start request
        // updates it without recreating the fragments.
        NinaChatFragment.setQuickOrderStatus(quickOrder);
        if (ninaChatFragment != null) {
            return;
        }
        ninaChatFragment = new NinaChatFragment();
        // The interface and the fragment get references to each other before the transaction
        // commits, so each can call the other from its first callbacks.
        ninaChatFragment.SetVirtualAssistantJavascriptInterface(virtualAssistantInterface);
        virtualAssistantInterface.SetNinaChatFragment(ninaChatFragment);
        druGifFragment = new DruGifFragment();
        // Both fragments are added in one transaction, so they appear together. Their creation
        // callbacks later trigger setupDruObservable.
        getFragmentManager().beginTransaction()
                .add(R.id.nina_chat_container, ninaChatFragment)
                .add(R.id.dru_gif_container, druGifFragment)
                .commit();
        virtualAssistantInterface.RunLocationAvailableService();
    }

    /**
     * The persona outlives the fragments: it is paused so that reopening sends the page's NinaVars
     * again and plays the engine's answer instead of a fresh greeting.
     */
    private void hideAssistant() {
        if (ninaChatFragment == null) {
            return;
        }
        ReferenceNinaPersona persona = ninaChatFragment.getPersona();
        // The persona is dismissed and paused, its send-context flag is reset and its NinaVars are
        // cleared, all before its fragments are removed.
        persona.dismiss();
        persona.SetIsPaused(true);
        persona.SetSendContextCalled(false);
        persona.ClearNinaVars();
        // commitAllowingStateLoss lets this run even after the state is saved, for example when a
        // hide broadcast arrives while in the background, where commit would throw
        // IllegalStateException.
        getFragmentManager().beginTransaction().remove(ninaChatFragment).remove(druGifFragment).commitAllowingStateLoss();
        // Clearing the fields makes the next startAssistant build fresh fragments. Resetting the
        // flags makes setupDruObservable wait for both new fragments.
        ninaChatFragment = null;
        druGifFragment = null;
        ninaChatFragmentCreated = false;
        druGifFragmentCreated = false;
    }

    public void SetDruGifFragmentCreated() {
        // Whichever of the two fragments reports creation second triggers the link to the persona.
        druGifFragmentCreated = true;
        setupDruObservable();
    }

    public void SetNinaChatFragmentCreated() {
        ninaChatFragmentCreated = true;
        setupDruObservable();
    }

    /**
     * Once both fragments exist the face follows the persona's expressions.
     */
    private void setupDruObservable() {
        if (ninaChatFragmentCreated && druGifFragmentCreated) {
            // Runs only when both flags are true, so neither fragment is used before it exists.
            druGifFragment.SetupObservable(ninaChatFragment.getPersona());
        }
    }

    @Override
    public void onBackPressed() {
        // The open chat fragment gets the back press first. The activity only handles it when the
        // fragment declines or no chat is open.
        if (ninaChatFragment != null && ninaChatFragment.handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(assistantReceiver);
        // Stops the cast helper's work before the activity goes.
        mediaRouterCenter.teardown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result is routed by its request code to the object that started it. A location
        // settings result is dropped if no location service was registered.
        if (requestCode == GooglePayJavascriptInterface.LOAD_PAYMENT_DATA_REQUEST_CODE) {
            googlePayInterface.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == PizzaChefARJavascriptInterface.AR_REQUEST_CODE) {
            pizzaChefARInterface.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == LocationAvailableService.REQUEST_CHECK_SETTINGS && locationAvailableService != null) {
            locationAvailableService.setOnActivityResult(resultCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty results array, as from a cancelled request, counts as not granted. Only the
        // first entry is checked.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // When request 123 is granted, the page is reloaded.
        if (requestCode == 123 && granted) {
            // the page asks again for the position it was refused
            webView.reload();
        } else if (requestCode == 201 && granted) {
            // When request 201 is granted, the assistant start the page asked for is retried
            // through the interface.
            virtualAssistantInterface.androidStartDRU();
        }
    }
}
