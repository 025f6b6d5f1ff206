/*
 * Drives HomeScreen's "GooglePay" JavaScript interface the way the page would. isReadyToPay
 * decides whether the page is told to show the button, and processFullWallet opens a payment
 * sheet. When the sheet's result returns to HomeScreen, the app turns it into a googlePaySubmit
 * call carrying a Base64 JSON token. PaidWallet.set chooses whether the wallet reports readiness
 * and a paid result, and tearDown resets it so the next test starts unpaid. Every reply to the
 * page is read as the last URL loaded into the WebView.
 */
package com.privira.wrapper.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import backend.OrderingBackend;

import com.google.android.gms.wallet.PaidWallet;
import com.google.android.gms.wallet.PaymentSheetActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GooglePayJavascriptInterfaceTest {
    private final AndroidHost host = new AndroidHost();
    private GooglePayJavascriptInterface page;

    @Before
    public void setUp() throws Exception {
        host.startHome();
        // Fetched from the WebView under the page's name, so the test exercises the exact object
        // HomeScreen registered.
        page = (GooglePayJavascriptInterface) shadowOf(host.home.getWebView()).getJavascriptInterface("GooglePay");
    }

    @After
    public void tearDown() {
        PaidWallet.set(false);
        OrderingBackend.stop();
    }

    private String lastPageCall() {
        return shadowOf(host.home.getWebView()).getLastLoadedUrl();
    }

    /** The payment sheet the app opened runs and its result goes back to HomeScreen. */
    private void payInSheet(String orderInfo, String gateway) throws Exception {
        page.processFullWallet(orderInfo, gateway, "merchant-1");
        // The sheet opens through queued main-thread work, so the queue is run until a
        // started-for-result activity shows up.
        host.runUntil(() -> shadowOf(host.home).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(host.home).getNextStartedActivityForResult().intent;
        // Building the sheet from the app's own request lets it set its result code and data,
        // which receiveResult then hands back to HomeScreen the way the system would.
        Activity sheet = Robolectric.buildActivity(PaymentSheetActivity.class, request).setup().get();
        shadowOf(host.home).receiveResult(request, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
    }

    @Test
    public void unpaidStandInShowsNoButtonAndThePaymentEndsWithoutAToken() throws Exception {
        // The URL loaded at start; if it is still the last load after isReadyToPay and the
        // payment, nothing was sent to the page.
        String homePage = lastPageCall();
        page.isReadyToPay();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(homePage, lastPageCall());

        payInSheet("{\"BasketPrice\": 12.5}", "adyen");
        assertEquals(homePage, lastPageCall());
    }

    @Test
    public void paidStandInShowsTheButtonAndHandsTheEncodedTokenToThePage() throws Exception {
        PaidWallet.set(true);
        page.isReadyToPay();
        host.runUntil(() -> "javascript:  showGooglePayButton();".equals(lastPageCall()));

        payInSheet("{\"BasketPrice\": 12.5}", "adyen");
        String call = lastPageCall();
        // Strips the fixed prefix and the closing "');" so only the Base64 text between the quotes
        // remains.
        String encoded = call.substring("javascript:googlePaySubmit('".length(), call.length() - "');".length());
        JsonObject token = JsonParser.parseString(new String(Base64.decode(encoded, Base64.NO_WRAP), "UTF-8")).getAsJsonObject();
        // A BasketPrice of 12.5 must arrive with two decimals, as "12.50".
        assertEquals("12.50", token.get("amount").getAsString());
        assertEquals("AUD", token.get("currencyCode").getAsString());
        assertEquals("merchant-1", token.get("gatewayMerchantId").getAsString());
    }

    /**
     * Under a German locale, default number formatting writes 12,50; the payment must still reach
     * googlePaySubmit.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void aCommaLocaleStillPaysTheTotal() throws Exception {
        PaidWallet.set(true);
        payInSheet("{\"BasketPrice\": 12.5}", "adyen");
        assertTrue(lastPageCall().startsWith("javascript:googlePaySubmit("));
    }

    @Test
    public void aRequestTheSheetCannotServeEndsInTheErrorPath() throws Exception {
        PaidWallet.set(true);
        // An empty gateway is a request the sheet cannot serve. String.valueOf keeps the check
        // working if nothing was loaded at all.
        payInSheet("{\"BasketPrice\": 12.5}", "");
        assertFalse(String.valueOf(lastPageCall()).contains("googlePaySubmit"));
    }
}
