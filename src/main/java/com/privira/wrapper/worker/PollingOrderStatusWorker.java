/*
 * Polls one order's status once and turns it into a tracker update. doWork decodes tracker info
 * from its input and makes a blocking Volley GET to its polling URL through the shared polling
 * queue. It matches the returned status code against the locally stored status list for the
 * service method and language, and derives needle angles from where that status sits in the sorted
 * list. On success the output carries the tracker info and the update as JSON under the keys
 * UpdateOrderStatusWorker reads. An exception, an empty input or an unknown status code fails the
 * work.
 */
package com.privira.wrapper.worker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import au.com.bralenor.olo.android.app.PollingResponse;
import au.com.bralenor.olo.android.app.TrackerInfo;
import au.com.bralenor.olo.android.app.TrackerStatus;
import au.com.bralenor.olo.android.app.TrackerUpdate;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.privira.wrapper.data.TrackerStatusDataStore;
import com.privira.wrapper.utility.PollingRequestQueue;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONObject;

public class PollingOrderStatusWorker extends Worker {
    private static final String TAG = PollingOrderStatusWorker.class.getSimpleName();
    private Context mContext;


    public PollingOrderStatusWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
        Logging(TAG, "constructor called");
    }

    @SuppressLint("LongLogTag")
    @NonNull
    @Override
    public Result doWork() {
        String json = getInputData().getString("extra_tracker_info");
        Logging("doWork", "json: " + json);
        // An empty string stops before parsing; the payload is expected to be tracker info JSON
        // written under the same key.
        if (json.isEmpty()) {
            Logging("doWork", "json isEmpty: " + json.isEmpty());
            return Result.failure();
        }

        try {


            TrackerInfo trackerInfo = TrackerInfo.fromJson(json);

            Logging("doWork", "TrackerInfo: " + trackerInfo.toString());

            if (!TextUtils.isEmpty(trackerInfo.orderId)) {
                Log.d(TAG, "Gonna poll status for the order: " + trackerInfo.orderId);
            }

            // Use strict hostname verification for HTTPS connections.
            HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            RequestFuture<JSONObject> future = RequestFuture.newFuture();

            // The future serves as both listener and error listener, so future.get below either
            // returns the response or throws with the Volley error.
            JsonObjectRequest request = new JsonObjectRequest(trackerInfo.pollingUrl, null, future, future);

            // Every run shares the app's one polling queue, so no run leaves dispatcher threads
            // behind.
            PollingRequestQueue.getInstance(mContext).addToRequestQueue(request);

            // Blocks this worker thread until the request finishes; no timeout is passed, so the
            // wait lasts as long as the request itself does.
            final JSONObject response = future.get();

            PollingResponse pollingResponse = PollingResponse.fromJson(response.toString());

            List<TrackerStatus> trackerStatusList = TrackerStatusDataStore.getTrackerStatusList(pollingResponse.serviceMethod, pollingResponse.languageCode, mContext);

            // Sorts ascending by status code, e.g. codes 5, 1, 3 become 1, 3, 5; this order
            // defines the steps the needle angles are based on.
            Collections.sort(trackerStatusList, new Comparator<TrackerStatus>() {
                @Override
                public int compare(final TrackerStatus object1, final TrackerStatus object2) {
                    return object1.statusCode - object2.statusCode;
                }
            });

            final TrackerStatus trackerStatus = getTrackerStatusForCode(pollingResponse.statusCode, trackerStatusList);


            Logging("poll onResponse", "pollingResponse.statusCode: " + pollingResponse.statusCode);
            Logging("poll onResponse", "TrackerStatus status statusCode: " + (trackerStatus != null ? trackerStatus.statusCode : null));
            // Fail if the status code is not a known status.
            if (trackerStatus == null) {
                Logging("poll onResponse", "PollingService: StatusCode " + pollingResponse.statusCode + " does not exist");
                return Result.failure();
            }

            TrackerUpdate trackerUpdate = new TrackerUpdate();
            trackerUpdate.orderId = trackerInfo.orderId;
            trackerUpdate.statusCode = pollingResponse.statusCode;
            trackerUpdate.statusText = trackerStatus.statusText;
            trackerUpdate.imageName = trackerStatus.imageUrl;
            trackerUpdate.isOngoing = !pollingResponse.isFinal;
            trackerUpdate.showTrackerNeedle = trackerStatus.showTrackerNeedle;
            trackerUpdate.averageDuration = pollingResponse.averageDuration;
            trackerUpdate.orderTime = trackerInfo.orderTime;
            // There is one step between each pair of adjacent statuses. For example, 5 statuses
            // give 90 degrees per step, and 8 statuses give 51.43.
            int numStatusSteps = trackerStatusList.size() - 1;
            float degreesPerStatus = 360f / numStatusSteps;
            // The index comes from the sorted list, so the angles follow status-code order: with 5
            // statuses and a match at index 2, the needle sits at 90 degrees and the status
            // segment ends at 180.
            int statusIndex = trackerStatusList.indexOf(trackerStatus);
            trackerUpdate.currentNeedleAngleDeg = (statusIndex - 1) * degreesPerStatus;
            trackerUpdate.currentStatusEndAngleDeg = (statusIndex) * degreesPerStatus;

            // Keys match those UpdateOrderStatusWorker reads. The tracker info is re-serialized
            // here so that the update step can schedule the next poll with it.
            Data outputData = new Data.Builder()
                    .putString("extra_tracker_info", trackerInfo.toJson())
                    .putString("extra_tracker_update", trackerUpdate.toJson())
                    .build();
            Logging("poll", "setOutputData");
            return Result.success(outputData);

        } catch (Exception e) {
            Logging("doWork", "exception: " + e.getMessage());
            Logging("doWork", "Stacktrace: " + Log.getStackTraceString(e));
        }
        return Result.failure();
    }

    /**
     * Retrieves the tracker status details for the given status code.
     *
     * @param code    The code to search for.
     * @param objects the objects to use for the search.
     * @return The status details for the given {@code code} or null if the code is not found.
     */
    private TrackerStatus getTrackerStatusForCode(int code, Iterable<TrackerStatus> objects) {
        // Linear scan that returns the first entry with the code, so duplicate codes resolve to
        // the earliest one in the given order.
        for (TrackerStatus object : objects) {
            if (object.statusCode == (code)) {
                return object;
            }
        }
        return null;
    }


    private void Logging(String methodName, String message) {
    }
}
