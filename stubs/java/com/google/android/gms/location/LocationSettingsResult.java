/*
 * Stand-in for Google Play services' LocationSettingsResult: the status of a settings check
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {
    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
