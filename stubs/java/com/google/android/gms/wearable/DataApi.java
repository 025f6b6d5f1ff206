/*
 * Stand-in for Google Play services' wearable DataApi: keeps the data items put on this phone,
 * by path, where a watch reads them (the Play services app is not on this machine; see README
 * "Stand-ins").
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class DataApi {
    private final Map<String, DataMap> items = new HashMap<>();

    DataApi() {
    }

    public synchronized void putDataItem(GoogleApiClient client, PutDataRequest request) {
        checkConnected(client);
        items.put(request.getPath(), request.getDataMap());
    }

    public synchronized void deleteDataItems(GoogleApiClient client, Uri uri) {
        checkConnected(client);
        items.remove(uri.getPath());
    }

    /** The item a watch reads at path, or null when none was put. */
    public synchronized DataMap getDataItem(String path) {
        return items.get(path);
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
