/*
 * Runs an order tracker: it starts polling of an order's status, reschedules polling after each
 * update, and keeps the wearable and location helpers in step. Callers use the static startTracker
 * and updateTracker, which send intents that are handled one at a time on the IntentService worker
 * thread. A third action, action_poll_tracker, hands the TrackerInfo to PollingService, whose
 * success path calls updateTracker again. Each update that is still ongoing and within the expiry
 * window re-arms both an alarm and a WorkManager chain, so polling continues until the order
 * reaches a final status or expires. A Wearable API client is connected lazily, reused within the
 * service instance and disconnected in onDestroy.
 */
package com.privira.wrapper.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import au.com.bralenor.olo.android.app.Constants;
import au.com.bralenor.olo.android.app.TrackerInfo;
import au.com.bralenor.olo.android.app.TrackerUpdate;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.privira.wrapper.utility.AlarmReceiver;
import com.privira.wrapper.utility.DeviceUtil;
import com.privira.wrapper.utility.IAlarmReceiver;
import com.privira.wrapper.utility.OTCCheckLocationJavascriptInterface;
import com.privira.wrapper.utility.OTCCheckLocationJavascriptInterfaceAsync;
import com.privira.wrapper.worker.PollingOrderStatusWorker;
import com.privira.wrapper.worker.UpdateOrderStatusWorker;

import java.util.concurrent.TimeUnit;

public class TrackerService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "TrackerService";

    private static final String ACTION_START_TRACKER = "action_start_tracker";
    private static final String ACTION_UPDATE_TRACKER = "action_update_tracker";
    private static final String EXTRA_TRACKER_INFO = "extra_tracker_info";
    private static final String EXTRA_TRACKER_UPDATE = "extra_tracker_update";
    private static final int NOTIFICATION_ID = 100;
    /**
     * The unique-work name shared by every chain built in startPollingWork, so a newer chain
     * replaces an older pending one.
     */
    private static String JOB_GROUP_NAME = "OrderStatusWorker";

    /**
     * Defaults to AlarmReceiver, and setAlarmReceiver can swap it. The swap affects only alarms
     * set by updateAlarm, not the ones PollingService sets on errors.
     */
    private IAlarmReceiver mAlarmReceiver;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Created with the service instance and used for the poll action. Its own alarm receiver is
     * separate from mAlarmReceiver.
     */
    private PollingService mPollingService = new PollingService();

    /**
     * Starts the Tracker service to launch the tracker with the given trackerInfo.
     *
     * @param context a Context in which the service will be started
     * @param trackerInfo the object containing all the necessary information for the Tracker display
     */
    public static void startTracker(Context context, TrackerInfo trackerInfo) {
        Logging("static START TRACKER", "trackerInfo.orderId");

        Intent launchIntent = new Intent(ACTION_START_TRACKER);
        launchIntent.setClass(context, TrackerService.class);
        launchIntent.putExtra(EXTRA_TRACKER_INFO, trackerInfo);
        context.startService(launchIntent);
    }


    /**
     * Called from PollingService's response callback. The TrackerInfo and TrackerUpdate travel as
     * intent extras, and onHandleIntent reads them back with getSerializableExtra.
     */
    public static void updateTracker(Context context, TrackerInfo trackerInfo, TrackerUpdate trackerUpdate) {
        Logging("static UPDATE TRACKER", "trackerInfo.orderId" + trackerInfo.orderId);

        Intent updateIntent = new Intent(ACTION_UPDATE_TRACKER);
        updateIntent.setClass(context, TrackerService.class);
        updateIntent.putExtra(EXTRA_TRACKER_INFO, trackerInfo);
        updateIntent.putExtra(EXTRA_TRACKER_UPDATE, trackerUpdate);
        context.startService(updateIntent);
    }

    // Constructor
    public TrackerService() {
        super(TAG);
        mAlarmReceiver = new AlarmReceiver();
    }

    protected void setAlarmReceiver(IAlarmReceiver alarmReceiver) {
        mAlarmReceiver = alarmReceiver;
    }

    /**
     * Builds the client once per service instance, then connects it with blockingConnect, which
     * blocks the IntentService worker thread. The connection result is ignored, so callers check
     * isConnected before relying on the client.
     */
    private GoogleApiClient getConnectedGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.blockingConnect();
        }

        return mGoogleApiClient;
    }

    /**
     * Static, so it can be called without a running service. The polling worker gets the
     * TrackerInfo as JSON under the EXTRA_TRACKER_INFO key and runs only with a connected network.
     * A null delay lets it start at once; otherwise it waits paramDelay milliseconds.
     */
    public static void startPollingWork(TrackerInfo trackerInfo, Long paramDelay) {
        Logging("startPollingWork", "tracker OrderId: " + trackerInfo.orderId
                + " delay: " + paramDelay);

        Constraints contraint = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data sourceData = new Data.Builder()
                .putString(EXTRA_TRACKER_INFO, trackerInfo.toJson())
                .build();

        OneTimeWorkRequest pollingOrderStatusWorker;

        if (paramDelay != null) {
            Log.i(TAG, "has delay: " + paramDelay);
            pollingOrderStatusWorker = new OneTimeWorkRequest.Builder(PollingOrderStatusWorker.class)
                    .setConstraints(contraint)
                    .setInputData(sourceData)
                    .setInitialDelay(paramDelay, TimeUnit.MILLISECONDS)
                    .build();
        } else {
            pollingOrderStatusWorker = new OneTimeWorkRequest.Builder(PollingOrderStatusWorker.class)
                    .setConstraints(contraint)
                    .setInputData(sourceData)
                    .build();
        }

        OneTimeWorkRequest updateOrderStatus = new OneTimeWorkRequest.Builder(UpdateOrderStatusWorker.class)
                .build();

        // REPLACE cancels any unfinished chain under JOB_GROUP_NAME, so at most one polling chain
        // is queued for the whole app at a time. UpdateOrderStatusWorker runs only after the
        // polling worker succeeds, and it receives that worker's output data as its input.
        WorkManager.getInstance()
                .beginUniqueWork(JOB_GROUP_NAME, ExistingWorkPolicy.REPLACE, pollingOrderStatusWorker)
                .then(updateOrderStatus).enqueue();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        // Actions not listed below are ignored.
        switch (action) {
            case ACTION_START_TRACKER:
                TrackerInfo trackerInfo = (TrackerInfo) intent.getSerializableExtra(EXTRA_TRACKER_INFO);
                startTracker(trackerInfo);

                break;
            // This action string is not one of the constants above. Its intent is handled like the
            // others, with PollingService queuing the request and returning.
            case "action_poll_tracker":
                mPollingService.poll(this, (TrackerInfo) intent.getSerializableExtra(EXTRA_TRACKER_INFO));
                break;
            case ACTION_UPDATE_TRACKER:
                updateAlarm((TrackerInfo) intent.getSerializableExtra(EXTRA_TRACKER_INFO),
                        (TrackerUpdate) intent.getSerializableExtra(EXTRA_TRACKER_UPDATE));
                break;
        }
    }

    /**
     * clearTracker runs first, so any earlier tracker data item on the wearable is removed before
     * a new tracker begins. Polling is skipped entirely when it is turned off. In the ANZ region
     * it also needs the wearable client to be connected, and elsewhere it starts regardless of the
     * client; in both cases the first work has no delay.
     */
    private void startTracker(TrackerInfo trackerInfo) {
        Logging("void START TRACKER", "TrackerInfo");
        clearTracker();
        GoogleApiClient client = getConnectedGoogleApiClient();

        if(!trackerInfo.isPollingTurnedOff()) {
            if(DeviceUtil.checkRegionIsANZ()) {
                if (client.isConnected()) {
                    Logging("startTracker", "android wear detected ANZ, client.isConnected: "
                            + client.isConnected());
                    startPollingWork(trackerInfo, null);
                }
            }
            else {
                startPollingWork(trackerInfo, null);
            }
        }

        // When the async flag is set, only the async interface is tried. If its location services
        // are off, no location service is launched and the else branch is not reached either.
        if(trackerInfo.isTracking && OTCCheckLocationJavascriptInterfaceAsync.usingAsync) {
            if (OTCCheckLocationJavascriptInterfaceAsync.LocationServicesEnabled()) {
                OTCCheckLocationJavascriptInterfaceAsync
                        .LaunchLocationService(trackerInfo.orderId);
            }
        } else if(trackerInfo.isTracking && OTCCheckLocationJavascriptInterface.LocationServicesEnabled()) {
            OTCCheckLocationJavascriptInterface
                    .LaunchLocationService(trackerInfo.orderId);
        }
        // The context is set before RegisterForNotifications, which runs for every started tracker
        // whether or not tracking or polling is on.
        OTCCheckLocationJavascriptInterface.setContextIfUnset(getApplicationContext());
        OTCCheckLocationJavascriptInterface.RegisterForNotifications(trackerInfo.orderId);
    }

    /**
     * Schedules the next poll through two paths with the same delay: an alarm at now plus the
     * interval, and a delayed WorkManager chain. Nothing is scheduled once the update is final or
     * the order is older than pollingExpiryTime, which is how polling ends. Example: with
     * pollingInterval 30000 and an ongoing non-timed status, the alarm is set 30 seconds ahead and
     * the work's initial delay is 30000 ms; a timed status uses pollingLeadTimeInterval instead.
     */
    protected void updateAlarm(TrackerInfo trackerInfo, TrackerUpdate trackerUpdate) {
        Logging("updateAlarm", "trackerUpdate.isOngoing: " + trackerUpdate.isOngoing);

        if (trackerUpdate.isOngoing && System.currentTimeMillis() - trackerInfo.orderTime.getTime() < trackerInfo.pollingExpiryTime) {
            if(trackerUpdate.statusCode == Constants.ORDER_STATUS_TIMED) {
                Logging("updateAlarm", "pollingLeadTimeInterval");
                mAlarmReceiver.setAlarm(this,
                        System.currentTimeMillis() + trackerInfo.pollingLeadTimeInterval,
                        trackerInfo);

                // save worker for status code==800
                startPollingWork(trackerInfo, new Long(trackerInfo.pollingLeadTimeInterval));

            } else {
                Logging("updateAlarm", "pollingInterval");
                mAlarmReceiver.setAlarm(this,
                        System.currentTimeMillis() + trackerInfo.pollingInterval,
                        trackerInfo);

                // save worker
                startPollingWork(trackerInfo, new Long(trackerInfo.pollingInterval));
            }
        }
    }

    /**
     * Returns quietly when the wearable client could not connect. Otherwise it deletes the data
     * items under the wear-scheme URI with path /tracker_notification, which is built without a
     * host part.
     */
    protected void clearTracker() {
        Logging("clearTracker", "");
        GoogleApiClient client = getConnectedGoogleApiClient();
        if (!client.isConnected()) {
            return;
        }

        Uri wearTrackerUri = new Uri.Builder().scheme("wear").path("/tracker_notification").build();
        Wearable.DataApi.deleteDataItems(client, wearTrackerUri);
    }

    @Override
    public void onDestroy() {
        // Disconnects the client built by getConnectedGoogleApiClient, if one was built during
        // this instance.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Only logs the error. Callers see the failed connection through isConnected returning false.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "Failed to connect to Google Api Client with error code "
                + result.getErrorCode());
    }

    private static void Logging(String tag, String message) {
    }
}
