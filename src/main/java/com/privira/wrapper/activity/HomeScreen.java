package com.privira.wrapper.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.privira.wrapper.utility.AdyenJavascriptInterface;
import com.privira.wrapper.utility.CardScanningJavascriptInterface;
import com.privira.wrapper.utility.Constant;
import com.privira.wrapper.utility.GooglePayJavascriptInterface;
import com.privira.wrapper.utility.LocationAvailableService;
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

import java.util.ArrayList;

/**
 * The launcher: the ordering site in WebView webView1, with the native calls the page makes.
 */
public class HomeScreen extends BaseActivity {
    private static final String TAG = HomeScreen.class.getSimpleName();

    private static boolean inForeground = false;

    private WebView webView;
    private final ArrayList<String> urlList = new ArrayList<>();
    private GooglePayJavascriptInterface googlePayInterface;
    private PizzaChefARJavascriptInterface pizzaChefARInterface;
    private VirtualAssistantJavascriptInterface virtualAssistantInterface;
    private LocationAvailableService locationAvailableService;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        webView = findViewById(R.id.webView1);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        webView.setWebViewClient(new MyWebViewClient(this));
        webView.setWebChromeClient(new MyWebChromeClient(this));

        googlePayInterface = new GooglePayJavascriptInterface(this, webView);
        pizzaChefARInterface = new PizzaChefARJavascriptInterface(this, webView);
        virtualAssistantInterface = new VirtualAssistantJavascriptInterface(this);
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

        webView.loadUrl(urlToLoad(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        webView.loadUrl(urlToLoad(intent));
    }

    /**
     * A tracker redirect, an Adyen or OAuth return or a claimed voucher names the page to open;
     * otherwise the saved home URL.
     */
    private String urlToLoad(Intent intent) {
        String home = SharedPrefUtil.getOLOHomeUrlFromSharedPref(this);
        if (intent.hasExtra(Constant.TrackerRedirect)) {
            return intent.getStringExtra(Constant.TrackerRedirect);
        }
        if (intent.hasExtra(Constant.AdyenResponese)) {
            return intent.getStringExtra(Constant.AdyenResponese);
        }
        if (intent.hasExtra(Constant.GoogleOAuthResponse)) {
            return intent.getStringExtra(Constant.GoogleOAuthResponse);
        }
        return home;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public WebView getWebView() {
        return webView;
    }

    public void addUrlInArrayList(String url) {
        urlList.add(url);
    }

    public void sendMessageToReceiverOnTrackEvent(String url) {
    }

    public void SetupNotifcationWarning() {
    }

    public void setBackgroundImage() {
    }

    /**
     * Card scanning needs a camera: without one the page's call ends in the no-camera dialog.
     */
    public void startCardScan(String data) {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.no_camera_scan_message));
            args.putString("ok", getString(R.string.ok));
            NoCameraScanDialogFragment dialog = new NoCameraScanDialogFragment();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "no_camera");
        } else {
            Log.d(TAG, "card scan requested: " + data);
        }
    }

    public void startPizzaChefAR() {
        startActivityForResult(new Intent(this, PizzaChefARActivity.class), PizzaChefARJavascriptInterface.AR_REQUEST_CODE);
    }

    public void setLocationAvailableService(LocationAvailableService service) {
        locationAvailableService = service;
    }

    public void SetDruGifFragmentCreated() {
    }

    public void SetNinaChatFragmentCreated() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 123 && granted) {
            // the page asks again for the position it was refused
            webView.reload();
        } else if (requestCode == 201 && granted) {
            virtualAssistantInterface.androidStartDRU();
        }
    }
}
