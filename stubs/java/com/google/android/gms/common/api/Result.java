/*
 * Stand-in for Google Play services' Result: what a PendingResult delivers, with its Status
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.common.api;

public interface Result {
}
