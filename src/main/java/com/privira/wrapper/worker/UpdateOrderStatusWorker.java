/*
 * Applies a polled order status. It refreshes the stored tracker update, mirrors it to a paired
 * wearable, may post a notification, and schedules the next poll while the order is still running.
 * doWork decodes the tracker info and update from the keys PollingOrderStatusWorker writes, then
 * calls updateTracker before updateAlarm. updateTracker acts only when the status text differs
 * from the last saved update. It uses a Google API client that this worker connects on demand and
 * keeps in a field. Both steps run inside one try, so an exception in either fails the work and
 * skips whatever was left.
 */
package com.privira.wrapper.worker;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import au.com.bralenor.olo.android.app.Constants;
import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.TrackerInfo;
import au.com.bralenor.olo.android.app.TrackerUpdate;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.privira.wrapper.activity.HomeScreen;
import com.privira.wrapper.service.TrackerService;
import com.privira.wrapper.utility.DeviceUtil;

import java.util.Date;

public class UpdateOrderStatusWorker extends Worker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = UpdateOrderStatusWorker.class.getSimpleName();
    /**
     * Fixed id, so each new notification replaces the previous one from this worker instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 100;
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;

    public UpdateOrderStatusWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
        Logging(TAG, "constructor called");
    }

    @SuppressLint("LongLogTag")
    @NonNull
    @Override
    public Result doWork() {
        String trackerInfoJson = getInputData().getString("extra_tracker_info");
        String trackerUpdateJson = getInputData().getString("extra_tracker_update");

        Logging("doWork", "trackerInfoJson: " + trackerInfoJson);
        Logging("doWork", "trackerUpdateJson: " + trackerUpdateJson);

        // The info check runs first, so an empty info fails the work even when the update is
        // present.
        if (trackerInfoJson.isEmpty()) {
            Logging("doWork", "trackerInfoJson isEmpty: " + trackerInfoJson.isEmpty());
            return Result.failure();
        } else if (trackerUpdateJson.isEmpty()) {
            Logging("doWork", "trackerUpdateJson isEmpty: " + trackerUpdateJson.isEmpty());
            return Result.failure();
        }

        try {


            TrackerInfo trackerInfo = TrackerInfo.fromJson(trackerInfoJson);

            Logging("doWork", "TrackerInfo: " + trackerInfoJson.toString());

            TrackerUpdate trackerUpdate = TrackerUpdate.fromJson(trackerUpdateJson);
            Logging("doWork", "TrackerUpdate: " + trackerUpdateJson.toString());

            Log.d(TAG, "Order status received: " + trackerInfo.orderId + " " + trackerUpdate.statusText);

            updateTracker(trackerUpdate);

            updateAlarm(trackerInfo, trackerUpdate);

        } catch (Exception e) {
            Logging("doWork", "exception: " + e.getMessage());
            Logging("doWork", "Stacktrace: " + Log.getStackTraceString(e));
            return Result.failure();
        }

        return Result.success();
    }

    protected void updateAlarm(TrackerInfo trackerInfo, TrackerUpdate trackerUpdate) {
        Logging("updateAlarm", "trackerUpdate.isOngoing: " + trackerUpdate.isOngoing);

        // The age is in milliseconds, so pollingExpiryTime is compared as milliseconds. For
        // example, with a 30-minute expiry, an ongoing order that is 20 minutes old is polled
        // again, and one that is 40 minutes old is not.
        if (trackerUpdate.isOngoing && ((System.currentTimeMillis() - trackerInfo.orderTime.getTime()) < trackerInfo.pollingExpiryTime)) {
            // A timed order waits the lead-time interval before the next poll; any other status
            // uses the regular interval.
            if (trackerUpdate.statusCode == Constants.ORDER_STATUS_TIMED) {
                Logging("updateAlarm", "pollingLeadTimeInterval");
                TrackerService.startPollingWork(trackerInfo, new Long(trackerInfo.pollingLeadTimeInterval));
            } else {
                Logging("updateAlarm", "pollingInterval");
                TrackerService.startPollingWork(trackerInfo, new Long(trackerInfo.pollingInterval));
            }
        }
    }

    @SuppressLint("LongLogTag")
    protected void updateTracker(TrackerUpdate trackerUpdate) {
        Logging("updateTracker", "trackerUpdate.orderId: " + trackerUpdate.orderId);

        // Status text is compared, case-insensitively, rather than the code. Repeated polls with
        // the same text send nothing and leave the stored update and its startTime as they were.
        TrackerUpdate lastTrackerUpdate = TrackerUpdate.fromJson(SharedPrefUtil.getLastTrackerUpdate(getApplicationContext()));
        if (lastTrackerUpdate == null || !trackerUpdate.statusText.equalsIgnoreCase(lastTrackerUpdate.statusText)) {
            Log.d(TAG, "Order status has changed: " + trackerUpdate.orderId + " Gonna send a notification");

            // startTime records when this status was first seen and is part of the JSON that is
            // saved and sent below.
            trackerUpdate.startTime = new Date();

            final PutDataMapRequest putDataMapRequest;

            putDataMapRequest = PutDataMapRequest.create("/tracker_notification");

            final String trackerUpdateJsonString = trackerUpdate.toJson();


            // A completed order removes the saved update instead of storing it; every other status
            // replaces the saved one.
            if (trackerUpdate.statusCode == Constants.ORDER_STATUS_COMPLETE) {
                SharedPrefUtil.removeTrackerUpdateFromPreferences(mContext);
            } else {
                SharedPrefUtil.saveTrackerUpdateToPreferences(trackerUpdateJsonString, mContext);
            }

            putDataMapRequest.getDataMap().putString("extra_tracker_update", trackerUpdateJsonString);

            // Connecting blocks this worker's thread. If the connection fails, the wearable is
            // skipped and the notification step below still runs.
            final GoogleApiClient googleApiClient = getConnectedGoogleApiClient();
            if (googleApiClient.isConnected()) {

                PutDataRequest request = putDataMapRequest.asPutDataRequest();

                Wearable.DataApi.putDataItem(googleApiClient, request);
                Logging("updateTracker", "updated android wear");
                googleApiClient.disconnect();

            }

            // Only send the push notification if we are in EU or JP
            if (DeviceUtil.checkRegionIsEU() || DeviceUtil.checkRegionIsJP()) {

                // Only send if the app isn't in foreground
                if (!HomeScreen.isInForeground()) {

                    Logging("createNotification", "trackerUpdate.statusText:" + trackerUpdate.statusText);
                    createNotification(trackerUpdate);
                }
            }
        }
    }

    public void createNotification(TrackerUpdate update) {
        Intent notificationIntent = new Intent(mContext, HomeScreen.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Opening the notification brings HomeScreen forward, and the single-top flag reuses it if
        // it is already on top.
        PendingIntent intent = PendingIntent.getActivity(mContext, 0,
                notificationIntent, 0);
        String title = mContext.getString(R.string.notification_title);
        Bitmap appIconBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "OrderingNotification");
        builder.setContentTitle(title)
                .setContentText(update.statusText)
                .setTicker(title + " - " + update.statusText)
                .setSmallIcon(R.drawable.ic_stat_notification_icon)
                .setLargeIcon(appIconBitmap)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLocalOnly(true)
                .setContentIntent(intent);
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later a notification only shows on an existing channel, so the channel
        // is created with the same id the builder uses before notify is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence adminChannelName = mContext.getString(
                    au.com.bralenor.PizzaChef.R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel adminChannel = new NotificationChannel("OrderingNotification", adminChannelName, importance);
            adminChannel.setDescription("");
            notificationManager.createNotificationChannel(adminChannel);
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }

    private void Logging(String methodName, String message) {
    }


    /**
     * Builds the client once per worker instance and connects it synchronously when needed, so
     * callers must be off the main thread. The callbacks below only log connection failures.
     */
    private GoogleApiClient getConnectedGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient =
                    new GoogleApiClient.Builder(mContext).addApi(Wearable.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
        }
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.blockingConnect();
        }
        return mGoogleApiClient;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "Failed to connect to Google Api Client with error code "
                + connectionResult.getErrorCode());
    }
}
