package au.com.bralenor.olo.android.app;

import com.google.gson.annotations.SerializedName;

/**
 * Class that contains the information about the DRU media
 */
public class MediaItem {
    /**
     * Gson maps these fields to capitalised JSON keys, so Java names can change without breaking
     * parsing.
     */
    @SerializedName("Role")
    public String role;
    @SerializedName("Tag")
    public String tag;
    @SerializedName("Uri")
    public String uri;
    @SerializedName("Text")
    public String text;
}
