/*
 * Request body for fetching a voucher. The superclass fills RequestKey from the country code, and
 * Gson uses these capitalised field names as the JSON keys.
 */
package au.com.bralenor.olo.android.app.model;

public class GetVoucherRequest extends Request {

    private String StoreNumber;
    private String DeviceId;
    private String VoucherCode;
    private String ServiceMethod;

    public GetVoucherRequest(String countryCode, String storeNumber, String deviceId, String voucherCode, String serviceMethod) {
        super(countryCode);
        StoreNumber = storeNumber;
        DeviceId = deviceId;
        VoucherCode = voucherCode;
        ServiceMethod = serviceMethod;
    }
}
