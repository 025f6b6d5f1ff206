/*
 * Stand-in for Google Play services' wearable Node: a device of the wearable network
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wearable;

public interface Node {
}
