package au.com.bralenor.olo.android.app;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.util.Date;

/**
 * Class that contains the tracker update information
 */
public class TrackerUpdate implements Serializable {
    public int statusCode;
    public String orderId;
    public Date orderTime;
    public String statusText;                   // Current status text (like 'Cooking'/'Delivering')
    public String imageName;                    // Current status image filename
    public float averageDuration;               // Average duration of the current status
    public boolean showTrackerNeedle;           // Flag to decide if we show tracker needle
    public boolean isOngoing;                   // Is tracker ongoing (true) or is it in completed status (false)
    public float currentStatusEndAngleDeg;      // Angle of the end of the current status in degrees relative to the start (0 degrees is start)
    public float currentNeedleAngleDeg;         // Angle at which the needle should be relative to the start in degrees (ex. 40 deg means it is 40 degrees from the start)
    public Date startTime;

    /**
     * Same epoch-millisecond Date adapters as TrackerInfo, so a date written by one class parses
     * in the other.
     */
    private static Gson gson = new GsonBuilder()
        .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
        .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, typeOfSrc, context) -> new JsonPrimitive(src.getTime()))
        .create();

    /**
     * Null input returns null without logging. Malformed or failing input is logged at error level
     * and also returns null.
     */
    public static TrackerUpdate fromJson(String jsonString){
        TrackerUpdate trackerUpdate = null;
        if(jsonString != null) {
            try {
                trackerUpdate = gson.fromJson(jsonString, TrackerUpdate.class);
            } catch (JsonSyntaxException e) {
                Log.e("TrackerUpdate", "TrackerUpdate : fromJson - JsonSyntaxException:" + e.getMessage());
            } catch (Exception e) {
                Log.e("TrackerUpdate", "TrackerUpdate : fromJson - EXCEPTION:" + e.getMessage());
            }
        }
        return trackerUpdate;
    }

    public String toJson() {
        return gson.toJson(this);
    }

    /**
     * Placeholder for when there is no order. statusCode is 0, the dates are null, isOngoing is
     * false and the angles are 0, so callers must not treat it as a real status.
     */
    public static TrackerUpdate createNoOrder(){
        TrackerUpdate trackerUpdate = new TrackerUpdate();

        trackerUpdate.imageName = "tracker_no_order.png";
        // The country is compared ignoring case, so "fr" also selects the French image.
        if (Configuration.CURRENT_COUNTRY.equalsIgnoreCase("FR"))
            trackerUpdate.imageName = "fr_tracker_no_order.png";
        // Already false by default, but set explicitly so the placeholder never shows the needle.
        trackerUpdate.showTrackerNeedle = false;

        return trackerUpdate;
    }

}
