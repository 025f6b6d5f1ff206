// Stand-in for the absent speech SDK core (NinaCore): device facts, written from its callers.
package NinaCore;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /** Android's id of this device; without one, an id made once and kept in the preferences. */
    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        SharedPreferences preferences = context.getSharedPreferences("nina_device", Context.MODE_PRIVATE);
        synchronized (DeviceInfo.class) {
            id = preferences.getString("deviceId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("deviceId", id).apply();
            }
        }
        return id;
    }
}
