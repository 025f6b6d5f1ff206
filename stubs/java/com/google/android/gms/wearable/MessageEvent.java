/*
 * Stand-in for Google Play services' wearable MessageEvent: a message a watch sent to this phone
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wearable;

public class MessageEvent {
    private final String sourceNodeId;
    private final String path;
    private final byte[] data;

    MessageEvent(String sourceNodeId, String path, byte[] data) {
        this.sourceNodeId = sourceNodeId;
        this.path = path;
        this.data = data;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
