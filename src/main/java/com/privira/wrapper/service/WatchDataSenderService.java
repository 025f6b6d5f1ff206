/*
 * Sends a single PutDataRequest to the Wearable data layer from a background service.
 * startDataSenderService packs the request into an intent extra. onHandleIntent, running on the
 * IntentService worker thread, connects the Wearable client, blocks until the attempt ends and
 * submits the request with putDataItem. onDestroy then disconnects the client.
 */
package com.privira.wrapper.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class WatchDataSenderService extends IntentService
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "WatchDataSenderService";
    private static final String ACTION_SEND_DATA = "action_send_data";

    private GoogleApiClient mGoogleApiClient;

    public static void startDataSenderService(Context context, PutDataRequest request) {

        Intent launchIntent = new Intent(ACTION_SEND_DATA);
        launchIntent.setClass(context, WatchDataSenderService.class);
        launchIntent.putExtra("put_data_request", request);
        context.startService(launchIntent);
    }

    public WatchDataSenderService() {
        super(TAG);
    }

    /**
     * Reuses one client per service instance. blockingConnect ties up the worker thread, not the
     * main thread, and its result is not checked here.
     */
    private GoogleApiClient getConnectedGoogleApiClient() {
        if(mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        if(!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.blockingConnect();
        }

        return mGoogleApiClient;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only ACTION_SEND_DATA is handled, and other actions fall through the switch with no
        // effect.
        final String action = intent.getAction();
        switch (action) {
            case ACTION_SEND_DATA:

                PutDataRequest request = (PutDataRequest) intent.getExtras().get("put_data_request");
                // The PendingResult from putDataItem is not awaited, so handling of the intent
                // ends once the request is submitted.
                Wearable.DataApi.putDataItem(getConnectedGoogleApiClient(), request);
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Connected to the watch");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Connection to the watch suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Connection to the watch failed");
    }
}
