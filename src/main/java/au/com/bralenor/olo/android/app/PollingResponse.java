/*
 * Holds one polling reply, with its status, timing, media items and visibility flags, and converts
 * it to and from JSON through Gson using the capitalised keys set on each field.
 */
package au.com.bralenor.olo.android.app;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Class that contains the polling response
 */
public class PollingResponse {

    @SerializedName("LanguageCode")
    public String languageCode;
    @SerializedName("StatusCode")
    public int statusCode;
    @SerializedName("ServiceMethod")
    public String serviceMethod;
    @SerializedName("AverageDuration")
    public float averageDuration;
    @SerializedName("MediaItems")
    public MediaItem[] mediaItems;
    @SerializedName("Final")
    public boolean isFinal;
    @SerializedName("Visible")
    public boolean isVisible;
    @SerializedName("Recoverable")
    public boolean isRecoverable;

    /**
     * A new Gson is built for each call; missing keys leave 0, false or null, and malformed text
     * throws rather than returning null.
     */
    public static PollingResponse fromJson(String jsonString){
        Gson gson = new Gson();
        return gson.fromJson(jsonString, PollingResponse.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
