/*
 * Answers requests from a paired wearable watch. onMessageReceived dispatches by message path.
 * /fetch_order sends either the cached last tracker update, if it is under an hour old, or the
 * last order fetched through WatchAPIService. /submit_order submits the order the watch sent,
 * replies with the outcome and starts TrackerService for a successful order. Every reply is a data
 * item handed to WatchDataSenderService, and each one carries the static count so that consecutive
 * replies differ. The connection callbacks only log.
 */
package com.privira.wrapper.service;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import au.com.bralenor.olo.android.app.Constants;
import au.com.bralenor.olo.android.app.TrackerInfo;
import au.com.bralenor.olo.android.app.TrackerStatus;
import au.com.bralenor.olo.android.app.TrackerUpdate;
import au.com.bralenor.olo.android.app.messaging.JSONSerializationUtil;
import au.com.bralenor.olo.android.app.model.QuickOrderSummary;
import au.com.bralenor.olo.android.app.model.SubmitOrderData;
import au.com.bralenor.olo.android.app.util.DefaultGsonBuilder;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.WearableListenerService;
import com.privira.wrapper.DominosApplication;
import com.privira.wrapper.networking.ErrorEvent;
import com.privira.wrapper.networking.ResponseHandler;
import com.privira.wrapper.networking.WatchAPIService;

import java.util.Date;

public class MobileListenerService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private final static String TAG = "MobileListenerService";

    /**
     * One hour in milliseconds. A cached tracker update older than this, measured from its order
     * time, is discarded rather than sent.
     */
    private static final int POLLING_EXPIRY_TIME = 3600000;

    /**
     * Static, so it keeps increasing across service instances for the life of the process. Each
     * reply takes the current value and then increments it.
     */
    private static int count = 0;

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Connected " + this.getClass().getSimpleName());
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onPeerConnected(Node peer) {
        Log.d(TAG, "Established a connection with the watch");
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        Log.d(TAG, "Connection with the watch lost");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        // Messages on any other path are ignored.
        if (path.equals("/fetch_order")) {
            Log.d(TAG, "Request to fetch order received");
            handleFetchOrder();
        } else if (path.equals("/submit_order")) {
            Log.d(TAG, "Request to submit order received");
            // The payload bytes are decoded with the platform default charset and are expected to
            // be SubmitOrderData JSON.
            submitOrder(new String(messageEvent.getData()));
        }
    }

    private void submitOrder(String orderData) {
        final SubmitOrderData submitOrderData = DefaultGsonBuilder.getGson().fromJson(orderData, SubmitOrderData.class);

        final WatchAPIService apiService = WatchAPIService.getInstance(this);
        // On success the steps run in a set order: build tracker info from the returned order id,
        // send the success reply with its initial update, then start tracker polling.
        apiService.submitOrder(submitOrderData.getOrderId(), submitOrderData.getStoreNumber(), false, new ResponseHandler<String>() {
            @Override
            public void onSuccess(String result) {
                // A successful call that returns no order id is reported to the watch as a failure
                // with no message.
                if (result == null) {
                    Log.d(TAG, "Order submission failed: " + "No order id was returned");
                    setErrorResponse(null);
                    return;
                }
                Log.d(TAG, "Order submission successful");
                TrackerInfo trackerInfo = createTrackerInfoFromSubmitOrderData(result);
                sendSuccessResponseWithTrackerUpdate(trackerInfo);
                startTrackerService(trackerInfo);
            }

            @Override
            public void onError(Object errorMessage) {
                Log.d(TAG, "Order submission failed: " + errorMessage);
                setErrorResponse((ErrorEvent) errorMessage);
            }

            private void setErrorResponse(ErrorEvent errorEvent) {
                PutDataMapRequest dataMap = PutDataMapRequest.create("/submit_order_status");
                dataMap.getDataMap().putBoolean("submit_order_status", false);
                // The message is sent only when the event, its code and its message are all
                // non-null; otherwise the watch gets just the false status.
                if (errorEvent != null && errorEvent.code != null && errorEvent.message != null) {
                    dataMap.getDataMap().putString("submit_order_status_message", errorEvent.message);
                }
                // update count so that Android Wearable API invokes the listener callbacks
                dataMap.getDataMap().putInt("count", count++);
                PutDataRequest request = dataMap.asPutDataRequest();
                Log.d(TAG, "Sending order error to the watch");
                WatchDataSenderService.startDataSenderService(MobileListenerService.this, request);
            }

            private void sendSuccessResponseWithTrackerUpdate(TrackerInfo trackerInfo) {
                final PutDataMapRequest dataMap = PutDataMapRequest.create("/submit_order_status");
                dataMap.getDataMap().putBoolean("submit_order_status", true);

                // The initial update gives the watch a placed-at-store status to show straight
                // away with the success reply.
                if (trackerInfo != null) {
                    final String initialUpdate = getInitialUpdate(trackerInfo).toJson();
                    dataMap.getDataMap().putString("initial_tracker_update", initialUpdate);
                }
                // update count so that Android Wearable API invokes the listener callbacks
                dataMap.getDataMap().putInt("count", count++);
                PutDataRequest request = dataMap.asPutDataRequest();
                Log.d(TAG, "Sending order success and tracker update to the watch");
                WatchDataSenderService.startDataSenderService(MobileListenerService.this, request);
            }
        });
    }

    private void handleFetchOrder() {
        String lastTrackerUpdateJson = SharedPrefUtil.getLastTrackerUpdate(this);
        TrackerUpdate trackerUpdate = TrackerUpdate.fromJson(lastTrackerUpdateJson);
        if (lastTrackerUpdateJson != null) {
            Log.d(TAG, "There is last order update in pref: " + lastTrackerUpdateJson);
            Date orderTime = trackerUpdate.orderTime;
            // Example: an update for an order placed at 10:00 is sent until 11:00. At 11:05 the
            // cached update is removed and a fresh fetch is made instead.
            if (orderTime.getTime() + POLLING_EXPIRY_TIME > System.currentTimeMillis()) {
                PutDataMapRequest dataMap = PutDataMapRequest.create("/last_order_tracker_notification");
                dataMap.getDataMap().putString("initial_tracker_update", lastTrackerUpdateJson);
                // update count so that Android Wearable API invokes the listener callbacks
                dataMap.getDataMap().putInt("count", count++);
                PutDataRequest request = dataMap.asPutDataRequest();
                Log.d(TAG, "Sending order success and tracker update to the watch");
                WatchDataSenderService.startDataSenderService(this, request);
                // Returning here skips the network fetch.
                return;
            } else {
                Log.d(TAG, "Tracker update has expired");
                SharedPrefUtil.removeTrackerUpdateFromPreferences(this);
            }
        }
        // Reached when nothing is cached or the cached update has expired.
        fetchOrder();
    }

    private void fetchOrder() {
        WatchAPIService apiService = WatchAPIService.getInstance(this);
        apiService.fetchOrder(new ResponseHandler<QuickOrderSummary>() {
            @Override
            public void onSuccess(QuickOrderSummary result) {
                PutDataMapRequest dataMap = PutDataMapRequest.create("/order");
                if (result != null) {
                    String serializedOrderString = new JSONSerializationUtil<QuickOrderSummary>().serialize(result);
                    Log.d(TAG, "Last Order: " + serializedOrderString);
                    dataMap.getDataMap().putString("order", serializedOrderString);
                } else {
                    Log.d(TAG, "No order found");
                }
                // The status is true even when no order was found; the two cases differ only in
                // whether the order key is present.
                dataMap.getDataMap().putBoolean("fetch_order_status", true);
                dataMap.getDataMap().putBoolean("is_logged_in", DominosApplication.getInstance().isLoggedIn());
                // update count so that Android Wearable API invokes the listener callbacks
                dataMap.getDataMap().putInt("count", count++);
                PutDataRequest request = dataMap.asPutDataRequest();
                Log.d(TAG, "Pushing the order data");
                WatchDataSenderService.startDataSenderService(MobileListenerService.this, request);
            }

            @Override
            public void onError(Object errorMessage) {
                PutDataMapRequest dataMap = PutDataMapRequest.create("/order");
                dataMap.getDataMap().putBoolean("fetch_order_status", false);
                dataMap.getDataMap().putBoolean("is_logged_in", DominosApplication.getInstance().isLoggedIn());
                // update count so that Android Wearable API invokes the listener callbacks
                dataMap.getDataMap().putInt("count", count++);
                // The error text goes under the submit_order_status_message key even for fetch
                // replies, and it is cast to String.
                if (errorMessage != null) {
                    dataMap.getDataMap().putString("submit_order_status_message", (String) errorMessage);

                }
                PutDataRequest request = dataMap.asPutDataRequest();
                Log.d(TAG, "Pushing the fetch order error data");
                WatchDataSenderService.startDataSenderService(MobileListenerService.this, request);
            }
        });

    }

    private void startTrackerService(TrackerInfo trackerInfo) {
        TrackerService.startTracker(this, trackerInfo);
    }

    private TrackerInfo createTrackerInfoFromSubmitOrderData(String orderId) {
        // Builds the polling URL from the stored OLO home URL, with the language fixed to en.
        // Example: home H and order 42 give H/en/Tracker/GetOrderStatus?orderId=42.
        String oloHomeUrl = Uri.parse(SharedPrefUtil.getOLOHomeUrlFromSharedPref(getApplicationContext()))
                .buildUpon()
                .appendPath("en")
                .appendPath("Tracker")
                .appendPath("GetOrderStatus")
                .appendQueryParameter("orderId", orderId).toString();

        // The order time is now, because the order has just been submitted.
        return createTrackerInfo(orderId, new Date(), oloHomeUrl);
    }

    private TrackerInfo createTrackerInfo(String orderId, Date orderTime, String pollingUrl) {
        final TrackerInfo trackerInfo = new TrackerInfo();
        trackerInfo.orderId = orderId;
        trackerInfo.orderTime = orderTime;
        trackerInfo.pollingUrl = pollingUrl;
        // All timings are in milliseconds: poll every 5 s, lead-time values of 45 min and 2 min,
        // and expiry after 60 min, the same hour as POLLING_EXPIRY_TIME.
        trackerInfo.pollingInterval = 5 * 1000;
        trackerInfo.pollingLeadTimeStart = 45 * 60 * 1000;
        trackerInfo.pollingLeadTimeInterval = 2 * 60 * 1000;
        trackerInfo.pollingExpiryTime = 60 * 60 * 1000;
        return trackerInfo;
    }

    private TrackerUpdate getInitialUpdate(TrackerInfo trackerInfo) {
        TrackerStatus status = getInitialTrackerStatus();

        final TrackerUpdate trackerUpdate = new TrackerUpdate();
        trackerUpdate.orderId = trackerInfo.orderId;
        trackerUpdate.statusCode = status.statusCode;
        trackerUpdate.statusText = status.statusText;
        trackerUpdate.imageName = status.imageUrl;
        trackerUpdate.isOngoing = true;
        trackerUpdate.showTrackerNeedle = status.showTrackerNeedle;
        trackerUpdate.averageDuration = 1;
        // Both times are set to now rather than copied from trackerInfo, so they differ from its
        // order time only by the moments since it was built.
        trackerUpdate.orderTime = new Date();
        trackerUpdate.startTime = new Date();
        // The needle starts at 0 degrees and the first status segment ends at 60 degrees.
        final float currentNeedleAngleDegrees = 0f;
        trackerUpdate.currentNeedleAngleDeg = currentNeedleAngleDegrees;
        final float currentStatusEndAngleDegrees = 60f;
        trackerUpdate.currentStatusEndAngleDeg = currentStatusEndAngleDegrees;
        return trackerUpdate;
    }

    private TrackerStatus getInitialTrackerStatus() {
        // Fixed placed-at-store status used for the first update sent after a submit;
        // getInitialUpdate copies its code, text, image and needle flag.
        return new TrackerStatus(
                Constants.ORDER_STATUS_PLACED_AT_STORE,
                "",
                1,
                false,
                "Order placed at store",
                false
        );
    }
}
