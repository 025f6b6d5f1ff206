/*
 * Gson-mapped pair of a service code and its URL, read from the ServiceCode and URL JSON keys.
 */
package au.com.bralenor.olo.android.app.model;

import com.google.gson.annotations.SerializedName;

public class ServiceLocation {
    @SerializedName("ServiceCode")
    private String serviceCode;
    @SerializedName("URL")
    private String url;

    public String getServiceCode() {
        return serviceCode;
    }

    public String getUrl() {
        return url;
    }
}
