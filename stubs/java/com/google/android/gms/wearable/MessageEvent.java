/*
 * Stand-in for Google Play services' wearable MessageEvent: a message a watch sent to this phone
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wearable;

public class MessageEvent {
    private final String path;
    private final byte[] data;

    MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
