/*
 * Gson-mapped voucher read from a JSON string through buildVoucher. The annotations map its
 * capitalised JSON keys onto camel-case fields, and getters expose part of them.
 */
package au.com.bralenor.olo.android.app.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Voucher implements Serializable {

    @SerializedName("ServiceMethod")
    private String serviceMethod;

    @SerializedName("VoucherCode")
    private String voucherCode;

    @SerializedName("Description")
    private String description;

    @SerializedName("Disclaimer")
    private String disclaimer;

    @SerializedName("Content")
    private String content;

    @SerializedName("IsRestricted")
    private boolean isRestricted;

    /**
     * Returns null for a null or empty string instead of parsing. Otherwise Gson fills the
     * annotated fields, leaving absent keys null, or false for the restricted flag, and malformed
     * JSON throws.
     */
    public static Voucher buildVoucher(String strVoucher) {
        if (!TextUtils.isEmpty(strVoucher)) {
            return new Gson().fromJson(strVoucher, Voucher.class);
        }
        return null;
    }

    public String getServiceMethod() {
        return serviceMethod;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public String getContent() {
        return content;
    }
}
