/*
 * Stand-in for Google Cast's ApplicationMetadata: the receiver app that runs on the device
 * (the Play services app and Cast devices are not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.cast;

public final class ApplicationMetadata {
}
