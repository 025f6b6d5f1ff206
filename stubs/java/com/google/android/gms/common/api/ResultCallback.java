/*
 * Stand-in for Google Play services' ResultCallback: hears the outcome of a PendingResult
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
