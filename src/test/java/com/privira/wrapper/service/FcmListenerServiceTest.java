/*
 * Exercises the app's push paths against a local ordering back end that is started fresh for each
 * test. Selecting a store on the page, or running the campaign registration worker, should post
 * this device's Firebase token and store number to the customer service. Delivering Firebase
 * messages should post notifications whose tap intents open the right activity with the right
 * extras. setUp adds store "123" and fixes the secure ANDROID_ID setting before app code reads it.
 * tearDown stops the back end and resets WorkManager so that the next test's provider creates a
 * new instance.
 */
package com.privira.wrapper.service;

import static com.privira.wrapper.service.AppRunner.app;
import static com.privira.wrapper.service.AppRunner.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import backend.OrderingBackend;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;
import com.privira.wrapper.activity.HomeScreen;
import com.privira.wrapper.activity.VoucherActivity;
import com.privira.wrapper.utility.DeviceUtil;
import com.privira.wrapper.utility.SelectedStoreJavascriptInterface;
import com.privira.wrapper.worker.CampaignNotificationRegistrationWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {
    /**
     * Root URL of the back end for this test; service URLs are built under it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        base = OrderingBackend.start();
        OrderingBackend.addStore("123", "City", -33.86, 151.2);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void tearDown() throws Exception {
        OrderingBackend.stop();
        AppRunner.resetWorkManager();
    }

    /**
     * Null until the back end has received a registration under this device's id, which is why the
     * tests poll it.
     */
    private static JsonObject registeredDevice() {
        return OrderingBackend.device(DeviceUtil.getDeviceId(app()));
    }

    @Test
    public void storeSelectedOnThePageRegistersTheToken() throws Exception {
        // Points the customer-service setting at the local back end before the store is picked.
        SharedPrefUtil.saveStringToSharedPref(app(), SharedPrefUtil.CUSTOMER_SERVICE_URL, base + "/customerservice");
        new SelectedStoreJavascriptInterface(app()).selectedStore("123");

        // Registration happens off the calling thread, so the test polls for up to 10 s.
        runUntil(() -> registeredDevice() != null, 10000);
        assertEquals(123, registeredDevice().get("StoreNo").getAsInt());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registeredDevice().get("DeviceNotificationToken").getAsString());
    }

    private static WorkInfo.State runCampaignWorker(String url, String storeNumber) throws Exception {
        // Creates the start-up provider, as the app process would, and marks the network as
        // validated so a CONNECTED constraint can be met.
        AppRunner.startProviders();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CampaignNotificationRegistrationWorker.class)
                .setInputData(new Data.Builder().putString(CampaignNotificationRegistrationWorker.URL, url)
                        .putString(CampaignNotificationRegistrationWorker.STORE_NUMBER, storeNumber).build())
                .build();
        WorkManager.getInstance(app()).enqueue(request);
        // A one-element array lets the lambda store the WorkInfo, because a captured local must be
        // effectively final.
        WorkInfo[] info = new WorkInfo[1];
        runUntil(() -> {
            try {
                info[0] = WorkManager.getInstance(app()).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // isFinished is true for SUCCEEDED, FAILED and CANCELLED. Polling stops at any of them
            // and the final state goes back to the caller.
            return info[0].getState().isFinished();
        }, 10000);
        return info[0].getState();
    }

    @Test
    public void campaignWorkerRegistersTheStore() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, runCampaignWorker(base + "/customerservice", "123"));
        assertEquals(123, registeredDevice().get("StoreNo").getAsInt());
    }

    @Test
    public void campaignWorkerWithoutStoreFailsAndSendsNothing() throws Exception {
        // An empty store number must fail the work, and no registration may reach the back end.
        assertEquals(WorkInfo.State.FAILED, runCampaignWorker(base + "/customerservice", ""));
        assertNull(registeredDevice());
    }

    @Test
    public void campaignWorkerWithUnreadableStoreFails() throws Exception {
        // A non-numeric store value fails the same way, where "123" succeeds and registers StoreNo
        // 123.
        assertEquals(WorkInfo.State.FAILED, runCampaignWorker(base + "/customerservice", "City"));
        assertNull(registeredDevice());
    }

    private static Notification deliver(int id, String... keysAndValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate between key and value. ("OrderStatus", "850", "OrderId", "1001")
        // gives two entries; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        // The delivery must be accepted; the notification itself is then awaited under the given
        // id.
        assertTrue(FirebaseMessagingService.deliver(app(), data));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Order-status pushes are posted under id 100 and campaigns under id 0. The wait is at
        // most 5 s.
        runUntil(() -> shadowOf(nm).getNotification(id) != null, 5000);
        return shadowOf(nm).getNotification(id);
    }

    private static String text(Notification n) {
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }

    private static Intent tapTarget(Notification n) {
        // The intent saved in the PendingIntent is what a tap on the notification would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void orderStatusPushOpensTheTracker() throws Exception {
        SharedPrefUtil.saveStringToSharedPref(app(), SharedPrefUtil.NAVIGATION_GRAPH_URL, base + "/olo");
        Notification n = deliver(100, "OrderStatus", "850", "OrderId", "1001");

        assertEquals(app().getString(R.string.notification_850), text(n));
        assertEquals(HomeScreen.class.getName(), tapTarget(n).getComponent().getClassName());
        // Built as the navigation-graph URL plus "/en/Tracker?order=" plus OrderId: base+"/olo"
        // with 1001 gives base+"/olo/en/Tracker?order=1001".
        assertEquals(base + "/olo/en/Tracker?order=1001", tapTarget(n).getStringExtra("trackerRedirect"));
    }

    @Test
    public void voucherCampaignOpensTheVoucher() throws Exception {
        // With message, store, voucher code and service method all present, the tap must open the
        // voucher screen carrying the code and store.
        Notification n = deliver(0, "message", "Half price today", "StoreNumber", "123", "VoucherCode", "HALF",
                "ServiceMethod", "Pickup");

        assertEquals("Half price today", text(n));
        assertEquals(VoucherActivity.class.getName(), tapTarget(n).getComponent().getClassName());
        assertEquals("HALF", tapTarget(n).getStringExtra("VoucherCode"));
        assertEquals("123", tapTarget(n).getStringExtra("StoreNumber"));
    }

    @Test
    public void messageOnlyCampaignOpensHome() throws Exception {
        Notification n = deliver(0, "message", "We are open late");

        assertEquals("We are open late", text(n));
        assertEquals(HomeScreen.class.getName(), tapTarget(n).getComponent().getClassName());
        // A message alone opens home with no tracker redirect.
        assertFalse(tapTarget(n).hasExtra("trackerRedirect"));
    }

    @Test
    public void pushWithoutKnownKeysIsACampaignWithNoText() throws Exception {
        Notification n = deliver(0, "unknown", "x");

        // Unknown keys still post a campaign notification at id 0, with no text and the home
        // screen as target.
        assertNull(text(n));
        assertEquals(HomeScreen.class.getName(), tapTarget(n).getComponent().getClassName());
    }
}
