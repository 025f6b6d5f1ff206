/*
 * Stand-in for Google Play services' PutDataRequest: a path and its payload, parcelable so it can
 * travel in an intent (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wearable;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PutDataRequest implements Parcelable {
    private final String path;
    private final Bundle data;

    PutDataRequest(String path, Bundle data) {
        this.path = path;
        this.data = new Bundle(data);
    }

    public String getPath() {
        return path;
    }

    DataMap getDataMap() {
        return new DataMap(new Bundle(data));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeBundle(data);
    }

    public static final Creator<PutDataRequest> CREATOR = new Creator<PutDataRequest>() {
        @Override
        public PutDataRequest createFromParcel(Parcel source) {
            return new PutDataRequest(source.readString(), source.readBundle(PutDataRequest.class.getClassLoader()));
        }

        @Override
        public PutDataRequest[] newArray(int size) {
            return new PutDataRequest[size];
        }
    };
}
