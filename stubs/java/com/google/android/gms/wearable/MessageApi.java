/*
 * Stand-in for Google Play services' wearable MessageApi: a watch's message to this phone is
 * handed, in process, to the app's WearableListenerService that its manifest declares for
 * MESSAGE_RECEIVED (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

public class MessageApi {

    MessageApi() {
    }

    /** Sent from the watch node nodeId; false when the app declares no listener service. */
    public boolean sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        Context context = client.getContext();
        Intent intent = new Intent(WearableListenerService.MESSAGE_RECEIVED, Uri.parse("wear://" + nodeId + path))
                .setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
        if (service == null) {
            return false;
        }
        intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
        intent.putExtra(WearableListenerService.EXTRA_PATH, path);
        intent.putExtra(WearableListenerService.EXTRA_DATA, data);
        context.startService(intent);
        return true;
    }
}
