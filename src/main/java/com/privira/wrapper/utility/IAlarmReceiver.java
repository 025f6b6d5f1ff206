package com.privira.wrapper.utility;

import android.content.Context;

import au.com.bralenor.olo.android.app.TrackerInfo;

/**
 * Lets callers schedule tracker polling without depending on AlarmReceiver directly.
 */
public interface IAlarmReceiver {

    /**
     * Set polling alert with interval.
     *
     * @param context  context.
     * @param interval interval in time.
     * @param info tracker info.
     */
    void setAlarm(Context context, long interval, TrackerInfo info);

}
