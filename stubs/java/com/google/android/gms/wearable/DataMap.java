/*
 * Stand-in for Google Play services' wearable DataMap: the key/value payload of a data item,
 * kept in a Bundle (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wearable;

import android.os.Bundle;

public class DataMap {
    private final Bundle bundle;

    public DataMap() {
        this(new Bundle());
    }

    DataMap(Bundle bundle) {
        this.bundle = bundle;
    }

    Bundle toBundle() {
        return bundle;
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public void putLong(String key, long value) {
        bundle.putLong(key, value);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public boolean getBoolean(String key) {
        return bundle.getBoolean(key);
    }
}
