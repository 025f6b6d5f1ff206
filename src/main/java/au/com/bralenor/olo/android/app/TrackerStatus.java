/*
 * Describes one stage of an order's progress, with its code, image, average duration, final flag,
 * text and needle flag, read from the JSON keys named on each field; it is Serializable so that a
 * TrackerInfo holding an array of them can itself be serialized.
 */
package au.com.bralenor.olo.android.app;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * TrackerStatus Class
 * (Contains the information from the status update record)
 *
 */
public class TrackerStatus implements Serializable {

    @SerializedName("StatusCode")
    public int statusCode;
    @SerializedName("ImageUrl")
    public String imageUrl;
    @SerializedName("AverageDuration")
    public int averageDuration;
    @SerializedName("Final")
    public boolean isFinal;
    @SerializedName("StatusText")
    public String statusText;

    @SerializedName("ShowTrackerNeedle")
    public boolean showTrackerNeedle;

    /**
     * Gson can fill an instance through this empty constructor.
     */
    public TrackerStatus() {}

    public TrackerStatus(int statusCode, String imageUrl, int averageDuration, boolean isFinal, String statusText, boolean showTrackerNeedle) {
        this.statusCode = statusCode;
        this.imageUrl = imageUrl;
        this.averageDuration = averageDuration;
        this.isFinal = isFinal;
        this.statusText = statusText;
        this.showTrackerNeedle = showTrackerNeedle;
    }
}
