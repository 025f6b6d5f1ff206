/*
 * Stand-in for Google Cast's CastDevice: names a receiver device; a route's extras carry it
 * (the Play services app and Cast devices are not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {
    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";

    private final String deviceId;
    private final String friendlyName;

    CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /** The device a route's extras name, or null for a route that is no Cast device. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        LocalCastReceiver receiver = LocalCastReceiver.byId(extras.getString(EXTRA_DEVICE_ID));
        return receiver == null ? null : receiver.getDevice();
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_DEVICE_ID, deviceId);
        return bundle;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
