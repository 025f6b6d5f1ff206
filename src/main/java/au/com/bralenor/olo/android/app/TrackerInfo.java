package au.com.bralenor.olo.android.app;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.util.Date;

/**
 * TrackerInfo
 * This is the default information that gets obtained as part of order submit and that was picked up by the tracker.
 * All default information from the order lives here.
 */
public class TrackerInfo implements Serializable {

    public String orderId;
    public int pollingInterval;                 // How often polling should happen
    public String pollingUrl;
    public boolean isTracking;                  // Flag indicating if we need to track this order
    public Date orderTime;                      // Date & time of the order date creation on server
    public int pollingExpiryTime;               // When polling of this order should finish
    public int pollingLeadTimeInterval;         // How often polling should happen
    public int pollingLeadTimeStart;            // Time before delivery/pickup time when we start polling more often

    public TrackerStatus[] statuses;

    /**
     * Dates go both ways as epoch milliseconds. For example, 1000 parses to one second after the
     * epoch, and a string date fails to parse.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, typeOfSrc, context) -> new JsonPrimitive(src.getTime()))
            .create();

    /**
     * Any parse failure is logged and turned into a null result instead of an exception.
     */
    public static TrackerInfo fromJson(String jsonString){
        TrackerInfo trackerInfo = null;
        try {
            trackerInfo = gson.fromJson(jsonString, TrackerInfo.class);
        } catch (Exception e) {
            Log.d("TrackerInfo", e.getLocalizedMessage());
        }
        return trackerInfo;
    }

    public String toJson() {
        return gson.toJson(this);
    }

    /**
     * Off only when all three timings are 0, which is also what Gson leaves for fields absent from
     * the JSON.
     */
    public boolean isPollingTurnedOff(){
        return pollingExpiryTime == 0 && pollingLeadTimeInterval == 0 && pollingLeadTimeStart == 0;
    }

}
