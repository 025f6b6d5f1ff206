/*
 * Tests the phone side of the watch link. A message sent through Wearable.MessageApi to a path
 * such as /fetch_order or /submit_order is answered with a data item that the test reads back.
 * setUp starts the back end with store "123", saves the home URL and clears WatchAPIService's
 * static instance so the service is created anew. It then starts the providers, connects a client,
 * and deletes every data item the tests wait on, so a leftover item cannot end a wait early.
 * Logging in is simulated by putting a session cookie in the process-wide CookieManager.
 */
package com.privira.wrapper.service;

import static com.privira.wrapper.service.AppRunner.app;
import static com.privira.wrapper.service.AppRunner.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.work.WorkManager;

import au.com.bralenor.olo.android.app.TrackerUpdate;
import au.com.bralenor.olo.android.app.model.SubmitOrderData;
import au.com.bralenor.olo.android.app.util.DefaultGsonBuilder;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import backend.OrderingBackend;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.privira.wrapper.networking.WatchAPIService;
import com.privira.wrapper.utility.WatchLoginJavascriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MobileListenerServiceTest {
    /**
     * Every data-item path the tests wait for. Each is deleted in setUp.
     */
    private static final String[] PATHS = {"/order", "/last_order_tracker_notification", "/submit_order_status",
            "/user_log_in", "/user_log_out"};
    private String base;
    private GoogleApiClient watch;

    @Before
    public void setUp() throws Exception {
        base = OrderingBackend.start();
        OrderingBackend.addStore("123", "City", -33.86, 151.2);
        SharedPrefUtil.saveOLOHomeUrlInToSharedPref(app(), base + "/olo");
        AppRunner.setStatic(WatchAPIService.class, "instance");
        AppRunner.startProviders();
        watch = new GoogleApiClient.Builder(app()).addApi(Wearable.API).build();
        // Connects before any DataApi or MessageApi call uses the client.
        watch.blockingConnect();
        for (String path : PATHS) Wearable.DataApi.deleteDataItems(watch, new Uri.Builder().scheme("wear").path(path).build());
    }

    @After
    public void tearDown() throws Exception {
        OrderingBackend.stop();
        AppRunner.resetWorkManager();
    }

    /** The site's login: its session cookie lands in the app's cookie store. */
    private void logIn(String customer) {
        // The value matches the customer id given to addOrder, which ties the cookie's session to
        // that customer's orders.
        HttpCookie cookie = new HttpCookie("AuthenticationToken", customer);
        cookie.setPath("/");
        // Version 0 makes it a plain Netscape-style cookie, sent as name=value without $Version
        // attributes.
        cookie.setVersion(0);
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().add(URI.create(base + "/olo"), cookie);
    }

    private DataMap send(String path, String payload, String itemPath) throws Exception {
        // "watch-1" is the sending node. The reply arrives as a data item, not a message, so the
        // test polls that item's path for up to 20 s.
        Wearable.MessageApi.sendMessage(watch, "watch-1", path, payload.getBytes(StandardCharsets.UTF_8));
        runUntil(() -> Wearable.DataApi.getDataItem(itemPath) != null, 20000);
        return Wearable.DataApi.getDataItem(itemPath);
    }

    @Test
    public void fetchOrderSendsTheCustomersLastOrder() throws Exception {
        logIn("c1");
        // An order placed 7,200,000 ms (two hours) ago at store 123, totalling 25.5.
        String orderId = OrderingBackend.addOrder("c1", "123", "Delivery", System.currentTimeMillis() - 7200000L, false,
                25.5f, "[{\"Name\":\"Pizza\",\"Quantity\":1}]");

        DataMap item = send("/fetch_order", "", "/order");

        assertTrue(item.getBoolean("fetch_order_status"));
        assertTrue(item.getBoolean("is_logged_in"));
        assertTrue(item.getString("order"), item.getString("order").contains(orderId));
        // A 25.5 total must show as "$25.50" in the order text.
        assertTrue(item.getString("order"), item.getString("order").contains("$25.50"));
    }

    @Test
    public void fetchOrderServesAFreshTrackerUpdateFromThePhone() throws Exception {
        TrackerUpdate update = new TrackerUpdate();
        update.orderId = "77";
        update.statusCode = 820;
        update.orderTime = new Date();
        // The tracker update is saved with an order time of now. /fetch_order then answers on
        // /last_order_tracker_notification with this update, not on /order.
        SharedPrefUtil.saveTrackerUpdateToPreferences(update.toJson(), app());

        DataMap item = send("/fetch_order", "", "/last_order_tracker_notification");

        assertEquals(820, TrackerUpdate.fromJson(item.getString("initial_tracker_update")).statusCode);
    }

    @Test
    public void reorderPlacesTheOrderAndStartsTracking() throws Exception {
        logIn("c1");
        String from = OrderingBackend.addOrder("c1", "123", "Pickup", System.currentTimeMillis() - 7200000L, false,
                18f, "[{\"Name\":\"Pizza\",\"Quantity\":2}]");

        // Asks the phone to reorder the source order at store 123.
        DataMap item = send("/submit_order", DefaultGsonBuilder.getGson().toJson(new SubmitOrderData(from, "123")),
                "/submit_order_status");

        assertTrue(item.getBoolean("submit_order_status"));
        TrackerUpdate initial = TrackerUpdate.fromJson(item.getString("initial_tracker_update"));
        // The placed order's id is expected to be one past the source's: source "5" gives "6".
        assertEquals(String.valueOf(Integer.parseInt(from) + 1), initial.orderId);
        // Tracking has started once the unique work "OrderStatusWorker" exists in WorkManager.
        runUntil(() -> {
            try {
                return !WorkManager.getInstance(app()).getWorkInfosForUniqueWork("OrderStatusWorker").get().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    @Test
    public void reorderOfAnUnknownOrderEndsInFailure() throws Exception {
        logIn("c1");

        DataMap item = send("/submit_order", DefaultGsonBuilder.getGson().toJson(new SubmitOrderData("4242", "123")),
                "/submit_order_status");

        // Order 4242 was never added, so the submit fails with the back end's message.
        assertFalse(item.getBoolean("submit_order_status"));
        assertEquals("Order not found", item.getString("submit_order_status_message"));
    }

    @Test
    public void reorderWhoseStatusCannotBeFetchedEndsInFailure() throws Exception {
        logIn("c1");
        String from = OrderingBackend.addOrder("c1", "123", "Pickup", System.currentTimeMillis() - 7200000L, false,
                18f, "[]");
        // The id the reorder will receive, one past the source.
        String placed = String.valueOf(Integer.parseInt(from) + 1);
        Wearable.MessageApi.sendMessage(watch, "watch-1", "/submit_order",
                DefaultGsonBuilder.getGson().toJson(new SubmitOrderData(from, "123")).getBytes(StandardCharsets.UTF_8));
        // statusCode throws NullPointerException until the placed order exists, so that exception
        // means "not yet". The back end is stopped only once the order is placed, which makes only
        // the status fetch fail.
        runUntil(() -> {
            try {
                OrderingBackend.statusCode(placed);
                return true;
            } catch (NullPointerException notYet) {
                return false;
            }
        }, 10000);
        OrderingBackend.stop();

        // The failure is reported in the same /submit_order_status item, with submit_order_status
        // false.
        runUntil(() -> Wearable.DataApi.getDataItem("/submit_order_status") != null, 20000);
        assertFalse(Wearable.DataApi.getDataItem("/submit_order_status").getBoolean("submit_order_status"));
    }

    @Test
    public void loginAndLogoutOnThePageReachTheWatch() throws Exception {
        // Even an empty credentials object makes the page interface publish /user_log_in; logout
        // then publishes /user_log_out.
        new WatchLoginJavascriptInterface().storeCredentials("{}");
        runUntil(() -> Wearable.DataApi.getDataItem("/user_log_in") != null, 10000);

        new WatchLoginJavascriptInterface().logout();
        runUntil(() -> Wearable.DataApi.getDataItem("/user_log_out") != null, 10000);
    }
}
