/*
 * Robolectric tests for the JavaScript interface that the home screen's WebView registers as
 * "PizzaChefAR". Each test calls an interface method the way the page would, then drives the
 * activities it starts: PizzaChefARActivity, which in turn starts UnityPlayerExtendedActivity.
 * runBuilder plays the user's action in the Unity screen and hands the AR screen's result back to
 * home. Each test then checks the javascript: URL that home loads back into the page. setUp must
 * run first, because it starts home and fetches the interface that every test uses.
 */
package com.privira.wrapper.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import backend.OrderingBackend;

import com.privira.wrapper.activity.PizzaChefARActivity;
import com.privira.wrapper.activity.UnityPlayerExtendedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PizzaChefARJavascriptInterfaceTest {
    /**
     * Product detail JSON used as the first argument in every test; the expected page calls echo
     * its fields.
     */
    private static final String DETAIL = "{\"ProductCode\":\"P123\",\"Name\":\"Pepperoni\"}";
    /**
     * JUnit builds a new test instance per test, so each test starts from a fresh host and home
     * screen.
     */
    private final AndroidHost host = new AndroidHost();
    /**
     * Clicks the first child of the Unity screen's content view; runBuilder then expects both the
     * Unity and AR screens to be finishing.
     */
    private static final Consumer<ActivityController<UnityPlayerExtendedActivity>> CHECKOUT =
            unity -> ((ViewGroup) unity.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
    private PizzaChefARJavascriptInterface page;

    @Before
    public void setUp() throws Exception {
        host.startHome();
        // The cast fails if the object registered under "PizzaChefAR" is of another type.
        page = (PizzaChefARJavascriptInterface) shadowOf(host.home.getWebView()).getJavascriptInterface("PizzaChefAR");
    }

    @After
    public void tearDown() {
        OrderingBackend.stop();
    }

    private String lastPageCall() {
        // Only the most recent URL is kept, so each assertion relies on the expected page call
        // being the last one made.
        return shadowOf(host.home.getWebView()).getLastLoadedUrl();
    }

    /** The AR screens the page opened run; the game gets the user's action, the result goes home. */
    private void runBuilder(Consumer<ActivityController<UnityPlayerExtendedActivity>> user) {
        // Takes the start request the page call queued; it is null, and this line throws, if the
        // call started nothing.
        Intent arIntent = shadowOf(host.home).getNextStartedActivityForResult().intent;
        // setup() runs create, start and resume, during which the AR screen must start the Unity
        // screen for the next line to find it.
        Activity ar = Robolectric.buildActivity(PizzaChefARActivity.class, arIntent).setup().get();
        Intent unityIntent = shadowOf(ar).getNextStartedActivityForResult().intent;
        ActivityController<UnityPlayerExtendedActivity> unity =
                Robolectric.buildActivity(UnityPlayerExtendedActivity.class, unityIntent).setup();
        // The Unity screen must still be running here, so that the finishing checked below comes
        // from the user's action.
        assertFalse(unity.get().isFinishing());
        user.accept(unity);
        assertTrue(unity.get().isFinishing() && ar.isFinishing());
        // The original arIntent lets the shadow match the request that started the AR screen, so
        // home gets its onActivityResult.
        shadowOf(host.home).receiveResult(arIntent, shadowOf(ar).getResultCode(), shadowOf(ar).getResultIntent());
    }

    @Test
    public void aNewPizzaComesBackAsTheSubmittedList() {
        page.NewPizzaChef(DETAIL, "{\"Toppings\":[\"Cheese\"]}", "ga-1");
        runBuilder(CHECKOUT);
        // The result is DETAIL with the builder's JSON added under "Pizza", wrapped in
        // JSON.parse('...').
        assertEquals("javascript:SubmitPizzaChefList(JSON.parse('{\"ProductCode\":\"P123\",\"Name\":\"Pepperoni\","
                + "\"Pizza\":{\"Toppings\":[\"Cheese\"]}}'));", lastPageCall());
    }

    @Test
    public void anExistingPizzaKeepsItsOrderItem() {
        page.ExistingPizzaChef(DETAIL, "{\"Toppings\":[]}", "item-7", "ga-1");
        runBuilder(CHECKOUT);
        assertTrue(lastPageCall().startsWith("javascript:SubmitPizzaChefList("));
        // For an existing pizza, the given order item id "item-7" must also appear in the
        // submitted object.
        assertTrue(lastPageCall().contains("\"OrderItemId\":\"item-7\""));
    }

    @Test
    public void backInTheBuilderTakesThePageBack() {
        page.NewPizzaChef(DETAIL, "{}", "ga-1");
        runBuilder(unity -> {
            // Both DOWN and UP are sent, as a real back press delivers them.
            unity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            unity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });
        assertEquals("javascript:goBack();", lastPageCall());
    }

    @Test
    public void aBuilderLeftInTheBackgroundForHalfAnHourTakesThePageBack() {
        page.NewPizzaChef(DETAIL, "{}", "ga-1");
        runBuilder(unity -> {
            unity.pause().stop();
            // Backdates the saved background time by 31 × 60000 = 1,860,000 ms, just over half an
            // hour, so that the restart sees the builder as stale.
            SharedPrefUtil.saveBackgroundTimeInToSharedPref(unity.get(), System.currentTimeMillis() - 31 * 60000L);
            unity.restart();
        });
        assertEquals("javascript:goBack();", lastPageCall());
    }

    @Test
    public void theBuilderGetsTheMessagesInTheOrderSent() {
        page.NewPizzaChef(DETAIL, "{}", "ga-1");
        // Only the AR screen is built; the messages it sends to the builder stay queued for the
        // reads below.
        Robolectric.buildActivity(PizzaChefARActivity.class, shadowOf(host.home).getNextStartedActivityForResult().intent).setup();
        NativeBridge.RemoveAllListeners();
        String read = NativeBridge.DequeueUnityMessage() + NativeBridge.DequeueUnityMessage() + NativeBridge.DequeueUnityMessage();
        // The regex requires the three keys in this order; the first argument shows the text
        // actually read when the test fails.
        assertTrue(read, read.matches(".*DEFAULT_PIZZA.*PIZZACHEF_DETAILS.*CLIENT_ID.*"));
    }

    @Test
    public void anOldPageVersionGetsTheUpdateDialog() throws Exception {
        assertTrue(page.Version(PizzaChefARJavascriptInterface.VERSION));
        // the page's call runs on the WebView's bridge thread
        AtomicBoolean current = new AtomicBoolean(true);
        // The result crosses threads through the AtomicBoolean, and join() makes sure it has been
        // set before it is read.
        AndroidHost.bridgeCall(() -> current.set(page.Version("1.0"))).join();
        assertFalse(current.get());
        // Runs the tasks waiting on the main looper before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's follow-up also has to run on the main looper before the page's goBack call
        // can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:goBack();", lastPageCall());
    }
}
