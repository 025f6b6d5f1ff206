/*
 * Gson-mapped vouchers response holding lists of summaries and vouchers, built from a JSON string.
 */
package au.com.bralenor.olo.android.app.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VouchersResponse {

    @SerializedName("Summaries")
    private List<Summary> summaries;

    @SerializedName("Vouchers")
    private List<Voucher> vouchers;

    /**
     * Null or empty input yields null rather than an empty response, so callers must check the
     * result before calling getVouchers.
     */
    public static VouchersResponse buildVouchersWrapper(String strVoucherWrapper) {
        if (!TextUtils.isEmpty(strVoucherWrapper)) {
            Gson gson = new Gson();
            return gson.fromJson(strVoucherWrapper, VouchersResponse.class);
        }
        return null;
    }

    public List<Voucher> getVouchers() {
        return vouchers;
    }
}
