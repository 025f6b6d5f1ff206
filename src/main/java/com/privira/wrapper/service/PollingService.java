/*
 * Fetches an order's current status over HTTPS and turns it into a tracker update. poll queues a
 * JSON request for the order's polling URL. On success, the response's status code is matched
 * against a locally stored status list sorted by code. The matched entry's position sets the
 * needle angles, and TrackerService.updateTracker is then called, which schedules the next poll.
 * On a request error this class itself re-arms an alarm for the next poll, as long as the order is
 * still within its polling expiry window.
 */
package com.privira.wrapper.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import au.com.bralenor.olo.android.app.PollingResponse;
import au.com.bralenor.olo.android.app.TrackerInfo;
import au.com.bralenor.olo.android.app.TrackerStatus;
import au.com.bralenor.olo.android.app.TrackerUpdate;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.privira.wrapper.data.TrackerStatusDataStore;
import com.privira.wrapper.utility.AlarmReceiver;
import com.privira.wrapper.utility.IAlarmReceiver;
import com.privira.wrapper.utility.PollingRequestQueue;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONObject;

public class PollingService {
    private static final String TAG = "PollingService";

    /**
     * Used only when a request fails, to schedule a retry; the success path leaves scheduling to
     * TrackerService.
     */
    private IAlarmReceiver mAlarmReceiver;

    public PollingService() {
        mAlarmReceiver = new AlarmReceiver();
    }

    /**
     * Returns as soon as the request is queued, and the listeners run later when the queue
     * delivers the outcome. The empty-order-id check affects only logging, so polling still goes
     * ahead without an order id.
     */
    public void poll(Context context, final TrackerInfo trackerInfo) {
        if (!TextUtils.isEmpty(trackerInfo.orderId)) {
            Log.d(TAG, "Gonna poll status for the order: " + trackerInfo.orderId);
        }

        // Sets the process-wide default hostname verifier, so it applies to every
        // HttpsURLConnection opened afterwards in the app, not only to this request.
        HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

        JsonObjectRequest request = new JsonObjectRequest(trackerInfo.pollingUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        PollingResponse pollingResponse = PollingResponse.fromJson(object.toString());

                        // The status list comes from local storage keyed by the response's service
                        // method and language code, not from the response body itself.
                        List<TrackerStatus> trackerStatusList =
                                TrackerStatusDataStore.getTrackerStatusList(pollingResponse.serviceMethod,
                                        pollingResponse.languageCode, context);

                        // Sort the tracker status list in ascending order of status code
                        Collections.sort(trackerStatusList, new Comparator<TrackerStatus>() {
                            @Override
                            public int compare(TrackerStatus lhs, TrackerStatus rhs) {
                                return lhs.statusCode - rhs.statusCode;
                            }
                        });

                        // Sorting first matters because the matched entry's index below drives the
                        // needle angles. An unknown code ends the callback with no update and no
                        // further alarm from this path.
                        TrackerStatus trackerStatus = getTrackerStatusForCode(pollingResponse.statusCode, trackerStatusList);
                        if (trackerStatus == null) {
                            return;
                        }

                        TrackerUpdate update = new TrackerUpdate();
                        update.orderId = trackerInfo.orderId;
                        update.statusCode = pollingResponse.statusCode;
                        update.statusText = trackerStatus.statusText;
                        update.imageName = trackerStatus.imageUrl;
                        update.isOngoing = !pollingResponse.isFinal;
                        update.showTrackerNeedle = trackerStatus.showTrackerNeedle;
                        update.averageDuration = pollingResponse.averageDuration;
                        update.orderTime = trackerInfo.orderTime;

                        // One is subtracted so the first status marks the start of the dial.
                        // Example: five statuses give dataSize 4 and arcAngle 90. The status at
                        // index 2 then gets a needle at 90 degrees and an end angle of 180, while
                        // index 0 gives -90 and 0.
                        int dataSize = trackerStatusList.size() - 1;
                        float arcAngle = 360f / dataSize;
                        int statusIndex = trackerStatusList.indexOf(trackerStatus);

                        update.currentNeedleAngleDeg = (statusIndex - 1) * arcAngle;
                        update.currentStatusEndAngleDeg = arcAngle * statusIndex;

                        TrackerService.updateTracker(context, trackerInfo, update);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "onErrorResponse", error);

                        // Retries only while the order's age is under pollingExpiryTime. Example:
                        // an order placed 10 minutes ago with a 60-minute expiry gets an alarm at
                        // now plus pollingInterval, while a failure after 60 minutes schedules
                        // nothing, so polling stops.
                        if (System.currentTimeMillis()  - trackerInfo.orderTime.getTime() < trackerInfo.pollingExpiryTime) {
                            mAlarmReceiver.setAlarm(context,
                                    System.currentTimeMillis() + trackerInfo.pollingInterval, trackerInfo);
                        }
                    }
                }
        );

        PollingRequestQueue.getInstance(context).addToRequestQueue(request);
    }

    /**
     * A linear scan that returns the first entry with a matching code, or null when none matches,
     * including when the list is empty.
     */
    private TrackerStatus getTrackerStatusForCode(int statusCode, Iterable<TrackerStatus> trackerStatusList) {
        for (TrackerStatus trackerStatus: trackerStatusList) {
            if (trackerStatus.statusCode == statusCode) {
                return trackerStatus;
            }
        }

        return null;
    }
}
