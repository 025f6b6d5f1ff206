/*
 * Request body that links a device's notification token to an order. It is filled from the
 * constructor arguments, the Android build release and fixed constants. Gson writes its public
 * capitalised fields as JSON keys.
 */
package au.com.bralenor.olo.android.app.model;

import android.os.Build;

public class UpdateOrderServiceInfoRequest extends Request {
    public String DeviceId;

    public String DeviceNotificationToken;

    public String DeviceOperatingSystem;

    public String DeviceOperatingSystemMajorVersion;

    public String DeviceOperatingSystemMinorVersion;

    public String WrapperAppVersion;

    public String NotificationMappingIdentifier;

    public String OrderId;

    public UpdateOrderServiceInfoRequest(String deviceId, String deviceNotificationToken, String orderId, String countryCode) {
        super(countryCode);

        DeviceId = deviceId;
        DeviceNotificationToken = deviceNotificationToken;
        OrderId = orderId;
        DeviceOperatingSystem = "Android";

        if(Build.VERSION.RELEASE != null && !Build.VERSION.RELEASE.isEmpty()){
            // Splits the release on literal dots; the regex [.] escapes the dot. For example,
            // 8.1.0 gives major 8 and minor 1, while a release of 13 gives major 13 and minor 0
            // through the length check below.
            String[] operatingSystem = Build.VERSION.RELEASE.split("[.]");
            DeviceOperatingSystemMajorVersion = operatingSystem[0];
            if(operatingSystem.length < 2){
                DeviceOperatingSystemMinorVersion = "0";
            }
            else {
                DeviceOperatingSystemMinorVersion = operatingSystem[1];
            }
        }
        else{
            // When there is no release string, both version parts default to 0.
            DeviceOperatingSystemMajorVersion = "0";
            DeviceOperatingSystemMinorVersion = "0";
        }

        WrapperAppVersion = "2.8.3";
        NotificationMappingIdentifier = "au.com.bralenor.olo.android.app";
    }
}
