/*
 * Tests the voucher screen. It fetches a voucher by code from the back end at the saved voucher
 * view URL and shows a voucher fragment and a disclaimer fragment, each a web view loaded with
 * HTML. The voucher page's bridge messages flip between the two fragments or claim the voucher,
 * which opens the home screen with the code in the ordering URL. A fetch finishing while the
 * screen is away leaves exactly two fragments, and it still does after rotation. An unknown code
 * leads to the unavailable screen and its message dialog.
 */
package com.privira.wrapper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import backend.OrderingBackend;

import com.privira.wrapper.webInterface.JavaScriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class VoucherActivityTest {
    private final String configured = Configuration.WEB_SERVICE_URL;
    private final Context context = RuntimeEnvironment.getApplication();
    private String base;

    @Before
    public void setUp() throws Exception {
        base = OrderingBackend.start();
        Configuration.WEB_SERVICE_URL = OrderingBackend.serviceLocationsUrl();
        // saved from the service locations at the app's start
        SharedPrefUtil.saveStringToSharedPref(context, SharedPrefUtil.VOUCHER_VIEW_URL, base + "/voucherview/");
        // Registers PIZZA50 with the voucher and disclaimer HTML the fragments are expected to
        // show, for the same service method and store number that open() puts in the intent.
        OrderingBackend.addVoucher("PIZZA50", "Half price", "<p>Half price pizza</p>", "<p>Pick-up only</p>", "Pickup", "12");
    }

    @After
    public void tearDown() {
        Configuration.WEB_SERVICE_URL = configured;
        OrderingBackend.stop();
    }

    /**
     * Opens the screen for a code, with the store and service method that match the voucher added
     * in setUp; setup() runs it to resumed.
     */
    private ActivityController<VoucherActivity> open(String code) {
        Intent intent = new Intent(context, VoucherActivity.class)
                .putExtra("VoucherCode", code).putExtra("StoreNumber", "12").putExtra("ServiceMethod", "Pickup");
        return Robolectric.buildActivity(VoucherActivity.class, intent).setup();
    }

    /**
     * Each fragment's root view is its WebView.
     */
    private static ShadowWebView page(Fragment fragment) {
        return shadowOf((WebView) fragment.getView());
    }

    @Test
    public void heldVoucherShowsFlipsAndClaims() throws Exception {
        VoucherActivity activity = open("PIZZA50").get();
        HomeScreenServiceLocationsTest.runUntil(() ->
                activity.getSupportFragmentManager().findFragmentByTag(VoucherActivity.VOUCHER_FRAGMENT) != null);
        Fragment voucher = activity.getSupportFragmentManager().findFragmentByTag(VoucherActivity.VOUCHER_FRAGMENT);
        Fragment disclaimer = activity.getSupportFragmentManager().findFragmentByTag(VoucherActivity.DISCLAIMER_FRAGMENT);
        assertEquals("<p>Half price pizza</p>", page(voucher).getLastLoadDataWithBaseURL().data);
        // The HTML is loaded with the saved voucher view URL as its base, so any relative links in
        // it resolve against the back end.
        assertEquals(base + "/voucherview/", page(voucher).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>Pick-up only</p>", page(disclaimer).getLastLoadDataWithBaseURL().data);

        // the voucher page's own calls
        JavaScriptInterface bridge = (JavaScriptInterface) page(voucher).getJavascriptInterface("AndroidJavascriptBridge");
        // A flip hides the voucher and shows the disclaimer, and a second flip reverses this. The
        // waits are needed because the hide and show take effect later on the main looper.
        bridge.send("ui.voucher.flip", "");
        HomeScreenServiceLocationsTest.runUntil(voucher::isHidden);
        assertFalse(disclaimer.isHidden());
        assertTrue(voucher.isHidden());
        bridge.send("ui.voucher.flip", "");
        HomeScreenServiceLocationsTest.runUntil(disclaimer::isHidden);
        assertTrue(disclaimer.isHidden());
        assertFalse(voucher.isHidden());

        // Claiming starts the home screen and finishes the voucher screen.
        bridge.send("ui.voucher.claim", "");
        Intent claimed = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), claimed.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // the home screen opens the ordering site with the voucher
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, claimed).setup().get();
        HomeScreenServiceLocationsTest.runUntil(() -> shadowOf(home.getWebView()).getLastLoadedUrl() != null);
        // The home screen appends the claimed code as voucherCode to the ordering home URL.
        assertEquals(base + "/olo?voucherCode=PIZZA50", shadowOf(home.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void voucherArrivingWhileAwayShowsOnReturnAndOnceAfterRotation() {
        PausedExecutorService fetches = new PausedExecutorService();
        // The voucher fetch now runs only when runAll() is called, so the test can finish it while
        // the screen is stopped with its state saved.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        ActivityController<VoucherActivity> screen = open("PIZZA50");
        screen.pause().stop().saveInstanceState(new Bundle());
        fetches.runAll();
        // Delivers the fetch result on the main thread while the activity is still stopped.
        shadowOf(Looper.getMainLooper()).idle();
        screen.start().resume();
        // After returning, the screen holds exactly two fragments, the voucher and the disclaimer.
        assertEquals(2, screen.get().getSupportFragmentManager().getFragments().size());
        // Recreation restores fragments from saved state and may fetch again; the count staying at
        // 2 shows none was added twice.
        screen.recreate();
        fetches.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, screen.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void unknownCodeShowsTheUnavailableScreen() throws Exception {
        VoucherActivity activity = open("NOSUCHCODE").get();
        // An unknown code makes the screen start the unavailable activity and finish.
        HomeScreenServiceLocationsTest.runUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoucherUnavailableActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(VoucherUnavailableActivity.class, next).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must show the voucher_unavailable_message_eu text.
        assertEquals(context.getString(au.com.bralenor.olo.android.app.R.string.voucher_unavailable_message_eu),
                shadowOf(dialog).getMessage().toString());
    }
}
