/*
 * Tests order tracking against a local back end. A tracker started from the page or from an alarm
 * polls the order's status, posts notification 100 for each status, and stops when the order
 * completes or its tracking has expired. Polling runs as the unique WorkManager chain
 * "OrderStatusWorker"; the tests judge it stopped when that chain exists and none of its work is
 * still pending. The back end's order advances through statuses when OrderingBackend.age moves its
 * time on. setUp clears a static context, points the order-service URL at the back end and sets
 * country "NL"; tearDown restores "AU" and resets WorkManager.
 */
package com.privira.wrapper.service;

import static com.privira.wrapper.service.AppRunner.app;
import static com.privira.wrapper.service.AppRunner.runFor;
import static com.privira.wrapper.service.AppRunner.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.TrackerInfo;
import au.com.bralenor.olo.android.app.TrackerUpdate;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import backend.OrderingBackend;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.iid.FirebaseInstanceId;
import com.privira.wrapper.utility.AlarmReceiver;
import com.privira.wrapper.utility.OTCCheckLocationJavascriptInterface;
import com.privira.wrapper.utility.TrackerJavascriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {
    private String base;

    @Before
    public void setUp() throws Exception {
        base = OrderingBackend.start();
        AppRunner.setStatic(OTCCheckLocationJavascriptInterface.class, "mContext");
        SharedPrefUtil.saveStringToSharedPref(app(), SharedPrefUtil.ORDER_SERVICE_URL, base + "/orderservice");
        // A static shared by every test in the JVM, hence the restore in tearDown.
        Configuration.CURRENT_COUNTRY = "NL";
        AppRunner.startProviders();
    }

    @After
    public void tearDown() throws Exception {
        Configuration.CURRENT_COUNTRY = "AU";
        OrderingBackend.stop();
        AppRunner.resetWorkManager();
    }

    private String trackerJson(String orderId, long orderTime) {
        // An order time two hours back lies past the 3,600,000 expiry, which the expired-order
        // test relies on to get a single poll.
        return "{\"orderId\":\"" + orderId + "\",\"pollingUrl\":\"" + base + "/olo/en/Tracker/GetOrderStatus?orderId=" + orderId
                + "\",\"orderTime\":" + orderTime + ",\"pollingInterval\":50,\"pollingLeadTimeInterval\":50,"
                + "\"pollingLeadTimeStart\":60000,\"pollingExpiryTime\":3600000,\"isTracking\":false}";
    }

    private static String notificationText() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(100);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The polling chain ran and nothing of it is left to run. */
    private static boolean pollingStopped() {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("OrderStatusWorker").get();
            // An empty list means the chain has not been enqueued yet, so it does not count as
            // stopped.
            if (infos.isEmpty()) return false;
            for (WorkInfo info : infos) {
                if (!info.getState().isFinished()) return false;
            }
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void trackerFromThePageNotifiesEachStatusUntilComplete() throws Exception {
        // Order placed 6 s ago, so its first status is the earliest, 810.
        String orderId = OrderingBackend.addOrder("c1", "123", "Delivery", System.currentTimeMillis() - 6000, false, 20f, "[]");
        new TrackerJavascriptInterface(app()).startTracker(trackerJson(orderId, System.currentTimeMillis()));

        // Minutes to age the order after each new status. The first new text ages it 3 × 60,000 =
        // 180,000 ms, and so on; the fifth status, 860, triggers no aging.
        int[] minutes = {3, 9, 1, 15};
        List<String> seen = new ArrayList<>();
        String complete = app().getString(R.string.notification_860);
        runUntil(() -> {
            String text = notificationText();
            // A text is counted only when it differs from the last one seen, so repeated polls
            // that return the same status add nothing.
            if (text != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text))) {
                seen.add(text);
                if (seen.size() <= minutes.length) OrderingBackend.age(orderId, minutes[seen.size() - 1] * 60000L);
            }
            // Waits for the complete text and also for no polling work left pending.
            return complete.equals(text) && pollingStopped();
        }, 30000);

        List<String> expected = new ArrayList<>();
        // The expected order of statuses: 810, 820, 830, 850, 860.
        for (int id : new int[]{R.string.notification_810, R.string.notification_820, R.string.notification_830,
                R.string.notification_850, R.string.notification_860}) {
            expected.add(app().getString(id));
        }
        assertEquals(expected, seen);
        // The final update is also sent to the watch under /tracker_notification.
        assertEquals(860, TrackerUpdate.fromJson(Wearable.DataApi.getDataItem("/tracker_notification")
                .getString("extra_tracker_update")).statusCode);
        // A completed order clears the saved last update, while an expired one keeps it.
        assertNull(SharedPrefUtil.getLastTrackerUpdate(app()));
        // the polls share one request queue: its dispatcher threads are the only ones left
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
        // the page's order registered this device for its pushes
        runUntil(() -> OrderingBackend.registrationsForOrder(orderId).size() == 1, 5000);
        // The single registration for this order carries this device's Firebase token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                OrderingBackend.registrationsForOrder(orderId).get(0).get("DeviceNotificationToken").getAsString());
    }

    @Test
    public void expiredOrderIsPolledOnceAndLastUpdateKept() throws Exception {
        String orderId = OrderingBackend.addOrder("c1", "123", "Pickup", System.currentTimeMillis() - 6000, false, 20f, "[]");
        // With the order time two hours back, tracking is already past expiry.
        new TrackerJavascriptInterface(app()).startTracker(trackerJson(orderId, System.currentTimeMillis() - 2 * 3600000L));

        runUntil(() -> pollingStopped() && notificationText() != null, 20000);
        // Runs the main thread 500 ms longer to show that no further poll is started.
        runFor(500);
        assertTrue(pollingStopped());
        assertEquals(app().getString(R.string.notification_810), notificationText());
        // The one poll's update, status 810, is kept as the last update.
        assertEquals(810, TrackerUpdate.fromJson(SharedPrefUtil.getLastTrackerUpdate(app())).statusCode);
    }

    @Test
    public void unknownOrderPostsNothing() throws Exception {
        // Order 999999 was never added: polling must finish without posting a notification.
        new TrackerJavascriptInterface(app()).startTracker(trackerJson("999999", System.currentTimeMillis()));

        runUntil(TrackerServiceTest::pollingStopped, 20000);
        assertTrue(pollingStopped());
        assertNull(notificationText());
    }

    @Test
    public void alarmPollsTheSameOrderAndArmsTheNext() throws Exception {
        String orderId = OrderingBackend.addOrder("c1", "123", "Delivery", System.currentTimeMillis() - 6000, false, 20f, "[]");
        TrackerInfo info = TrackerInfo.fromJson(trackerJson(orderId, System.currentTimeMillis()));
        // Arms the tracker alarm for now with this order's tracker info.
        new AlarmReceiver().setAlarm(app(), System.currentTimeMillis(), info);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

        alarms.fireAlarm(trackerAlarm(alarms));
        // The receiver polls and then arms another alarm aimed at AlarmReceiver; the test waits
        // for that alarm to be scheduled.
        runUntil(() -> trackerAlarm(alarms) != null, 10000);

        // The next alarm carries the same TrackerInfo, under "extra_bundle" inside the
        // "extra_tracker_info" bundle.
        TrackerInfo next = (TrackerInfo) shadowOf(trackerAlarm(alarms).operation).getSavedIntent()
                .getBundleExtra("extra_tracker_info").getSerializable("extra_bundle");
        assertEquals(orderId, next.orderId);
    }

    @Test
    public void alarmArmedWithoutTrackerInfoPollsNothing() {
        // An alarm armed with null tracker info.
        new AlarmReceiver().setAlarm(app(), System.currentTimeMillis(), null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

        alarms.fireAlarm(trackerAlarm(alarms));
        // One idle pass runs the receiver; it must start no service.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets AlarmReceiver, or null if
     * there is none. Alarms without a PendingIntent are skipped.
     */
    private static ShadowAlarmManager.ScheduledAlarm trackerAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && AlarmReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
