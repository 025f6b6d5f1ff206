/*
 * Stand-in for Google Play services' Wearable entry point: the wearable data layer of this
 * phone, in process (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api<Void> API = new Api<>();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
}
