/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of a GoogleApiClient connect
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
