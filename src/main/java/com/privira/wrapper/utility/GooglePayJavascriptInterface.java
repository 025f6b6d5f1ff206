/*
 * Connects a WebView page to Google Pay. The constructor creates one PaymentsClient. The page
 * calls isReadyToPay, and when card payment is available the page's showGooglePayButton() function
 * is run. The page then calls processFullWallet with order JSON and gateway details. That builds a
 * payment request, and AutoResolveHelper opens the payment sheet on the activity under request
 * code 900. The activity's result must be passed to onActivityResult here. On success the token is
 * Base64-encoded and handed to the page's googlePaySubmit function.
 */
package com.privira.wrapper.utility;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import au.com.bralenor.olo.android.app.util.DefaultGsonBuilder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardRequirements;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privira.wrapper.activity.HomeScreen;
import com.privira.wrapper.androidpay.OrderInfo;

import java.util.Arrays;
import java.util.Locale;

public class GooglePayJavascriptInterface {

    /**
     * Request code used to track a request for payment data activity.
     */
    public static final int LOAD_PAYMENT_DATA_REQUEST_CODE  = 900;

    private static final String TAG = GooglePayJavascriptInterface.class.getCanonicalName();
    /**
     * Used only to call back into the page through javascript: URLs.
     */
    private WebView webView;
    private HomeScreen    homeActivity;
    /**
     * Created once in the constructor and shared by both JavaScript entry points.
     */
    private PaymentsClient mGooglePayClient;

    /**
     * Checks card readiness only. A false result or a failed task leaves the page unchanged, apart
     * from a call to the logging method.
     */
    @JavascriptInterface
    public void isReadyToPay() {
        IsReadyToPayRequest readyToPayRequest =
                IsReadyToPayRequest.newBuilder()
                        .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
                        .build();

        Task<Boolean> task = mGooglePayClient.isReadyToPay(readyToPayRequest);
        // Passing the activity ties the listener to its lifecycle, so the listener is removed when
        // the activity stops.
        task.addOnCompleteListener(homeActivity, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull final Task<Boolean> task) {
                if (task.isSuccessful()) {
                    if (task.getResult()) {
                        showGooglePayButton();
                    }
                } else {
                    Logging("isReadyToPay failed", task.getException().getMessage());
                }
            }
        });
    }

    /**
     * gateway and gatewayMerchantId go unchanged into the tokenization parameters of the request.
     */
    @JavascriptInterface
    public void processFullWallet(String orderInfoJson, String gateway, String gatewayMerchantId) {

        try {
            OrderInfo orderInfo = processJsonOrderInfo(orderInfoJson);
            // The price is formatted with two decimals and a decimal point, for example 12.5
            // becomes "12.50". Any parse or request failure is only printed, and the page gets no
            // callback.
            PaymentDataRequest req = createPaymentDataRequest(String.format(Locale.US, "%.2f", orderInfo.getBasketPrice()), gateway, gatewayMerchantId);
            // Unlike the request price, this string uses the default locale, so it may show a
            // comma as the decimal mark.
            Logging("processFullWallet", String.format("%.2f", orderInfo.getBasketPrice()));
            if (req != null) {
                // Opens the payment sheet. The result reaches the activity's onActivityResult with
                // request code 900.
                AutoResolveHelper.resolveTask(mGooglePayClient.loadPaymentData(req), homeActivity, LOAD_PAYMENT_DATA_REQUEST_CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsing to a JsonObject first means input that is not a JSON object throws before Gson maps
     * the fields to OrderInfo. processFullWallet catches any such exception.
     */
    public static OrderInfo processJsonOrderInfo(String orderInfo) throws Exception {
        JsonParser parser = new JsonParser();
        JsonObject orderInfoJson = parser.parse(orderInfo).getAsJsonObject();
        return DefaultGsonBuilder.getGson().fromJson(orderInfoJson, OrderInfo.class);
    }

    /**
     * A null PaymentData returns quietly. Otherwise the gateway token string is passed to the
     * page.
     */
    private void handlePaymentSuccess(PaymentData paymentData) {

        if (paymentData == null) {
            return;
        }

        PaymentMethodToken paymentMethodToken = paymentData.getPaymentMethodToken();
        Logging("handlePaymentSuccess GooglePaymentToken tokenizationData type",  Integer.toString(paymentMethodToken.getPaymentMethodTokenizationType()));
        String tokenizationData = paymentMethodToken.getToken();
        Logging("handlePaymentSuccess tokenizationData token", tokenizationData);
        GooglePaySubmit(tokenizationData);
    }

    /**
     * Only logs the status code. The page receives no callback on error.
     */
    private void handleError(int statusCode) {
        Logging("handleError loadPaymentData failed Error code", Integer.toString(statusCode));
    }

    // Handle the result of the loadPaymentData() request i.e. the user now authorizing payment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // retrieve the error code, if available
        // check request code is unique to loadPaymentData() via AutoResolveHelper
        int errorCode = -1;

        // Without an intent, errorCode stays -1. That value is what the default branch below
        // reports.
        if (data != null) {
            errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
        }

        switch (requestCode) {
            case LOAD_PAYMENT_DATA_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        PaymentData paymentData = PaymentData.getFromIntent(data);
                        handlePaymentSuccess(paymentData);
                        break;
                    // Nothing is sent to the page on cancel, so the page must handle a user who
                    // never completes payment.
                    case Activity.RESULT_CANCELED:
                        /** The user cancelled without selecting a payment method. */
                        break;
                    // The failure status is read from the intent. For this result code, that is
                    // where AutoResolveHelper places it.
                    case AutoResolveHelper.RESULT_ERROR:
                        handleError(AutoResolveHelper.getStatusFromIntent(data).getStatusCode());
                        break;
                    default:
                        handleError(errorCode);
                        break;
                }
            // Other request codes are ignored. The 900 case also reaches this empty branch after
            // its inner switch.
            default:
                //do nothing.
        }
    }

    /**
     * Builds a final-price AUD request that accepts cards only, on the Amex, Visa and Mastercard
     * networks. Gateway tokenization means the returned token is issued for the named gateway and
     * merchant id.
     */
    private PaymentDataRequest createPaymentDataRequest(@NonNull String totalPrice, @NonNull String gateway, @NonNull String gatewayMerchantId) {

        PaymentDataRequest.Builder request = PaymentDataRequest.newBuilder()
                .setTransactionInfo(
                        TransactionInfo.newBuilder()
                                .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                                .setTotalPrice(totalPrice)
                                .setCurrencyCode(Constant.CURRENCY_CODE_AUD)
                                .build())
                .addAllowedPaymentMethods(
                        Arrays.asList(WalletConstants.PAYMENT_METHOD_CARD))
                .setCardRequirements(
                        CardRequirements.newBuilder()
                                .addAllowedCardNetworks(Arrays.asList(
                                        WalletConstants.CARD_NETWORK_AMEX,
                                        WalletConstants.CARD_NETWORK_VISA,
                                        WalletConstants.CARD_NETWORK_MASTERCARD
                                ))
                                .build())
        ;

        request.setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                .addParameter("gateway", gateway)
                .addParameter("gatewayMerchantId", gatewayMerchantId)
                .build());

        return request.build();
    }


    /**
     * The activity must be a HomeScreen, or the cast throws. The client uses the environment from
     * Constant.WALLET_ENVIRONMENT.
     */
    public GooglePayJavascriptInterface(Activity activity, WebView wv) {
        webView = wv;
        homeActivity = (HomeScreen) activity;

        mGooglePayClient = Wallet.getPaymentsClient(
                activity,
                new Wallet.WalletOptions.Builder()
                        .setEnvironment(Constant.WALLET_ENVIRONMENT)
                        .build());
    }


    /**
     * Runs a global function that the loaded page must define.
     */
    public void showGooglePayButton() {
        webView.loadUrl("javascript:  showGooglePayButton();");
    }


    /**
     * Base64 with NO_WRAP contains no quote characters or line breaks, so the token can be placed
     * inside the single-quoted JavaScript literal as it is.
     */
    protected void GooglePaySubmit(String token) {
        String strToken = base64EncodeToken(token);
        webView.loadUrl("javascript:googlePaySubmit('"+strToken +"');");
    }

    protected String base64EncodeToken(String token){
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
    }

    private void Logging(String tag, String msg) {
        // logging is disabled
    }
}
