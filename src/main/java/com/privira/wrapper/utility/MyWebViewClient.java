/*
 * Decides, for each link the WebView follows, whether it loads inside the WebView (return false)
 * or is handed to another app through an intent (return true). Every navigation is also
 * timestamped and recorded in HomeScreen, and order-tracking URLs are forwarded to HomeScreen's
 * tracking sender. The isPaymentProcessingInWebView flag persists between calls. It is set when a
 * listed payment method is opened in a supported country, keeps later web links inside the
 * WebView, and is cleared when the own ordering site reaches an order or payment result page. Load
 * errors switch to NetworkFailureActivity, and finished pages trigger cookie extraction and the
 * assistant's handoff step.
 */
package com.privira.wrapper.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.privira.wrapper.activity.HomeScreen;
import com.privira.wrapper.activity.NetworkFailureActivity;
import com.ixnotec.nina.mobile.InputSource;
import com.ixnotec.nina.persona.ReferenceNinaPersona;

import java.util.Arrays;
import java.util.Date;

public class MyWebViewClient extends WebViewClient {


    private static final String TAG = MyWebViewClient.class.getSimpleName();
    PackageManager packageManager;
    Activity activity;
    /**
     * Matches the provider's popup page with or without a two-letter locale segment and an
     * optional preview segment; such pages go to the external browser.
     */
    String regex_pattern_for_paypal = "https://www.paypal.com/(([a-z]|[A-Z]){2}/)?webapps/mpp/(preview/)?paypal-popup(.)*";
    /**
     * Matches other pages on the same provider domain, optionally with a seven-letter label after
     * the www part; these stay in the WebView.
     */
    String regex_pattern_for_paypal_payments = "https://www.([a-zA-Z]{7}.)?paypal.com(.)+";
    /**
     * Appended to the stored home URL and a two-letter path segment in shouldOverrideUrlLoading to
     * recognise order-tracking pages.
     */
    String trackOrder = "Tracker\\?order=.*";
    String prevKeyword = "eStore";
    /**
     * Replaces prevKeyword in tracking URLs before they are forwarded.
     */
    String newKeyword = "Android";
    String trackOrder_Url = "";

    //to handle the payment processing in webview/ not in browser
    boolean isPaymentProcessingInWebView = false;
    /**
     * Substrings that mark a payment method page; any URL containing one of them counts as a
     * match.
     */
    final String[] paymentMethods = {"rakuten", "docomo", "softbank","whitecloud","auone" ,"yahoo","wallet",".adyen.com/hpp/3d-redirect-checkout.shtml?"};

    private static String google_oauth = "accounts.google.com/o/oauth2/v2/auth";
    /**
     * A hosted payment page with an allowedMethods parameter goes to the external browser, while
     * other pages on the same domain stay inside.
     */
    private static String regex_pattern_for_adyen = "https://(.+)\\.adyen.com/hpp/pay.shtml\\?allowedMethods=(.+)";

    public MyWebViewClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Uses String.matches, so the regex must match the whole URL, not just part of it.
     */
    public static boolean doesUrlMatch(String regex, String url) {
        return url.matches(regex);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Runs before routing, so every followed link updates the stored background time and
            // the HomeScreen list, even if routing later throws.
            SharedPrefUtil.saveBackgroundTimeInToSharedPref(activity, new Date().getTime());
            ((HomeScreen) activity).addUrlInArrayList(url);
            // The home URL is read on every call and is inserted as regex text; a home URL H gives
            // H/([a-z]|[A-Z]){2}/Tracker\?order=.*, which matches H/au/Tracker?order=42.
            trackOrder_Url = SharedPrefUtil.getOLOHomeUrlFromSharedPref(activity) + "/([a-z]|[A-Z]){2}/" + trackOrder;
            if(url != null && url.matches(trackOrder_Url)){
                if(url.contains(prevKeyword)){
                    // Replaces every occurrence, so a URL containing eStore is forwarded with
                    // Android in its place.
                    url = url.replace(prevKeyword, newKeyword);
                }
                ((HomeScreen) activity).sendMessageToReceiverOnTrackEvent(url);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
        // The branches are checked in order and the first match wins; for example, the popup
        // pattern is tested before the broader same-domain pattern.
        if (doesUrlMatch(regex_pattern_for_paypal, url)) {
            return StartActivityBrowserIntent(Uri.parse(url), "An error occurred opening the browser window:");
        } else if (doesUrlMatch(regex_pattern_for_paypal_payments, url)) {
            return false;
        } else if (doesUrlMatch(regex_pattern_for_adyen, url)) {
            return StartActivityBrowserIntent(Uri.parse(url), "An error occurred opening adyen in the browser window with url:" + url);
        } else if (url.contains(google_oauth)) {
            return StartActivityBrowserIntent(Uri.parse(url), "An error occurred opening google social login in the browser window with url:" + url);
        } else if (url.startsWith("tel:")) {
            try {
                packageManager = activity.getPackageManager();
                // Without telephony the load is stopped, and true is still returned, so the number
                // neither dials nor loads.
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                } else {
                    view.stopLoading();
                }
                return true;

            } catch (Exception ex) {
                Log.e(TAG, "An error occurred using the dialer:", ex);
                // If the dialer cannot start, false lets the WebView try to load the tel link
                // itself.
                return false;
            }
        } else if (url.contains(".pdf")) {
            // PDFs open in the external browser through the Google Docs viewer, with the PDF's
            // address encoded as one parameter.
            return StartActivityBrowserIntent(Uri.parse("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url)), "An error occurred using opening a PDF:");

        } else if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            // The link's address, without its parameters, becomes the single recipient.
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{MailTo.parse(url).getTo()});
            // The subject and empty body are fixed; only the recipient comes from the link.
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "DOM Assist"); //email subject
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            Intent mailer = Intent.createChooser(intent, null);
            activity.startActivity(mailer);

            return true;
        } else if (url.startsWith("https://internetorder") ||
                url.startsWith("http://internetorder") ||
                url.startsWith("https://bestellen.") ||
                url.startsWith("http://bestellen.") ||
                url.startsWith("https://commande.") ||
                url.startsWith("http://commande.") ||
                url.startsWith("https://order.") ||
                url.startsWith("http://order.") ||
                url.startsWith("https://oloweb.") ||
                url.startsWith("http://oloweb.") ||
                url.startsWith("https://dominostest.") ||
                url.startsWith("http://dominostest.")) {
            // own ordering site: stays in the WebView, checked below for the end of payment
        } else if (url.contains("authenticationreturn")) {
            return false;
        } else if (url.contains("paypal.com")) {
            return false;
        } else if ((isCountryForPaymentProcessingInWebView(Configuration.CURRENT_COUNTRY) && isPaymentMethodAvailable(url))
                ) {
            // Entering payment mode makes later plain web links stay inside the WebView rather
            // than opening the browser.
            isPaymentProcessingInWebView = true;
            // For Japan the WebView background is set to white while the payment pages show.
            if (Configuration.CURRENT_COUNTRY.equalsIgnoreCase("Jp")) view.setBackgroundColor(Color.WHITE);
            return false;
        } else if ((url.contains("adyen.com") && (url.startsWith("https://") || url.startsWith("http://")))) {
            return false;
        } else if ((url.contains("sofort.com") && (url.startsWith("https://") || url.startsWith("http://")))) {
            return false;
        } else if (url.startsWith("https://") || url.startsWith("http://")) {

            // Outside payment mode, any other web link opens in the external browser.
            if (isCountryForPaymentProcessingInWebView(Configuration.CURRENT_COUNTRY) && isPaymentProcessingInWebView)
                return false;
            else
                return StartActivityBrowserIntent(Uri.parse(url), "An error occurred opening the browser window:");
        } else if (url.startsWith("https://") || url.startsWith("http://")) {
            return false;
        } else {
            // Non-web schemes that no earlier branch handled are offered to other apps.
            return StartActivityBrowserIntent(Uri.parse(url), "An error occurred opening the browser window:");
        }

        // payment finished or failed: leave the payment-in-WebView mode
        if ((isCountryForPaymentProcessingInWebView(Configuration.CURRENT_COUNTRY)
                && (url.contains("Processing/Order?orderId") || url.contains("Tracker?order=")))
                || url.contains("Payments?errorMessage=")
                || url.contains("Payments/OrderProcessing")) {
            // Only the own-ordering-site branch falls through to here, so payment mode is cleared
            // only when that site shows an order, tracker or payment-error page.
            isPaymentProcessingInWebView = false;
        }
        return false;
    }

    /**
     * Returns true when an app accepted the intent, so the WebView skips the load. If
     * startActivity throws, for example because nothing handles the URI, it returns false and the
     * WebView loads the URL itself.
     */
    private boolean StartActivityBrowserIntent(Uri uri, String errorMessage) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
            return true;
        } catch (Exception ex) {
            Log.e(TAG, errorMessage, ex);
            return false;
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            // Once finish has been called, later errors from the same page do not launch the
            // failure screen again.
            if (!activity.isFinishing()) {
                // A missing connection or one of the four connection-type error codes replaces
                // this activity with NetworkFailureActivity; other error codes leave the page as
                // it is.
                if (!haveNetworkConnection() || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                        || errorCode == WebViewClient.ERROR_IO || errorCode == WebViewClient.ERROR_UNKNOWN) {
                    Intent netWorkIntent = new Intent(activity, NetworkFailureActivity.class);
                    activity.startActivity(netWorkIntent);
                    activity.finish();
                }
            }

        } catch (Exception ex) {
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (url != null) {
            // Auth cookies are read after each completed page load.
            CookieUtil.extractAuthCookiesForUrl(url);
        }
        // Exact class comparison, so a subclass of HomeScreen does not get the notification
        // warning.
        if(activity.getClass() == HomeScreen.class )
            ((HomeScreen) activity).SetupNotifcationWarning();
        ReferenceNinaPersona persona = ReferenceNinaPersona.getReference(activity);
        // this is where you drop the handoff
        String OrderDetails = "OrderDetails";
        // The flag is cleared before the finalize text is sent, so reloading an order details page
        // triggers it once per completed handoff.
        if (url.contains(OrderDetails) && persona.GetHandoffComplete()) {
            persona.SetHandoffComplete(false);
            persona.sendTextToDialogEngine("##Finalize", InputSource.TYPED);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // the background image is set only when hosted in HomeScreen
        if (activity.getClass() == HomeScreen.class) {
            ((HomeScreen) activity).setBackgroundImage();
        }
    }

    public boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network counts as disconnected; otherwise its connected state decides.
        NetworkInfo active = cm.getActiveNetworkInfo();

        if (active == null)
            return false;

        if (active.isConnected())
            return true;
        else
            return false;
    }

    private boolean isPaymentMethodAvailable(String url) {
        for(String item : paymentMethods){
            if(url.contains(item)){
                return true;
            }
        }
        return false;
    }

    private boolean isEurope(String country) {

        // The country code is lower-cased first, so DE and de both count.
        if (Arrays.asList("fr", "de", "be", "nl", "lu").contains(country.toLowerCase()))
            return true;
        else
            return false;
    }

    private boolean isANZ(String country) {
        if (Arrays.asList("au", "nz").contains(country.toLowerCase()))
            return true;
        else
            return false;
    }

    private boolean isCountryForPaymentProcessingInWebView(String country) {
        // For example, NZ, BE and JP qualify for payment inside the WebView, while an unlisted
        // code such as US does not.
        return isANZ(country) || isEurope(country) || country.equalsIgnoreCase("Jp");
    }
}
