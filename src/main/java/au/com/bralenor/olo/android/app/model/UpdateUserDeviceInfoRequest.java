/*
 * Request body that reports a device id, its notification token, a store number and whether
 * notifications are on. Boxed fields may be null, and a default Gson then leaves them out of the
 * JSON.
 */
package au.com.bralenor.olo.android.app.model;

public class UpdateUserDeviceInfoRequest extends Request {
    public Boolean IsNotificationActive;

    public Integer StoreNo;

    public String DeviceNotificationToken;

    public String DeviceId;

    public UpdateUserDeviceInfoRequest(String deviceId, String deviceNotificationToken, Integer storeNo, Boolean isNotificationActive, String countryCode) {
        super(countryCode);
        DeviceId = deviceId;
        DeviceNotificationToken = deviceNotificationToken;
        StoreNo = storeNo;
        IsNotificationActive = isNotificationActive;
    }
}
