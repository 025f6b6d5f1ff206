/*
 * Gson-mapped voucher summary holding a service method and content; it declares no accessors.
 */
package au.com.bralenor.olo.android.app.model;

import com.google.gson.annotations.SerializedName;

public class Summary {

    @SerializedName("ServiceMethod")
    private String serviceMethod;

    @SerializedName("Content")
    private String content;
}
