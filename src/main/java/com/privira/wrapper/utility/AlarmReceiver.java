package com.privira.wrapper.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import au.com.bralenor.olo.android.app.TrackerInfo;

import com.privira.wrapper.service.TrackerService;

/**
 * Alarm receiver that starts tracker polling when the alarm goes off.
 */
public class AlarmReceiver extends BroadcastReceiver implements IAlarmReceiver {

    /**
     * Log tag only. The intent action and extra keys below must match the strings used in
     * getAlarmIntent and read by TrackerService.
     */
    private static final String TAG = AlarmReceiver.class.getSimpleName();

    private AlarmManager mAlarmManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "AlarmReceiver onReceive create ACTION_POLL_TRACKER");
        // The explicit class makes this intent reach TrackerService; the action string tells it to
        // poll.
        Intent serviceIntent = new Intent("action_poll_tracker");
        serviceIntent.setClass(context, TrackerService.class);
        // The bundle is present only if setAlarm was given a non-null TrackerInfo; without it
        // there is no order to poll. The extra is unwrapped here and passed on as a plain
        // Serializable.
        Bundle b         = intent.getBundleExtra("extra_tracker_info");
        if (b == null) {
            return;
        }
        TrackerInfo info = (TrackerInfo) b.getSerializable("extra_bundle");
        serviceIntent.putExtra("extra_tracker_info", info);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Log.d(TAG, "Android O AlarmReceiver startForegroundService");
        }
        context.startService(serviceIntent);
    }

    /**
     * Set polling alert with interval.
     * @param context context.
     * @param interval interval in time.
     * @param info tracker info.
     */
    @Override
    public void setAlarm(Context context, long interval, TrackerInfo info) {
        Log.d(TAG, "Alarm interval is " + interval + " milliseconds");
        AlarmManager mgr  = getAlarmManager(context);
        PendingIntent pi  = getAlarmIntent(context, info);
        // Uses RTC_WAKEUP (constant value 0) on both branches, so the second argument is an
        // absolute wall-clock time in milliseconds, not a delay.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Log.d(TAG, "Alarm android o setExactAndAllowWhileIdle");
            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, interval, pi);
        } else {
            Log.d(TAG, "Alarm android below o, set alarm");
            mgr.set(AlarmManager.RTC_WAKEUP, interval, pi);
        }
    }

    /**
     * Set alarm intent with tracker info.
     * @param context context.
     * @param info tracker info.
     * @return pending intent.
     */
    private PendingIntent getAlarmIntent(Context context, TrackerInfo info) {
        // With the same component, no action and request code 0, every call resolves to one
        // PendingIntent. FLAG_UPDATE_CURRENT then swaps in the new extras, so a later setAlarm
        // replaces the earlier alarm.
        Intent intent = new Intent(context, AlarmReceiver.class);
        if (info != null) {
            Bundle b = new Bundle();
            b.putSerializable("extra_bundle", info);
            intent.putExtra("extra_tracker_info", b);
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Caches the system service after the first lookup for this receiver instance.
     */
    private AlarmManager getAlarmManager(Context context) {
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        return mAlarmManager;
    }
}
