/*
 * Stand-in for Google Play services' fused LocationListener: hears each fix
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
