/*
 * Wraps the system AlarmManager in a lazily built singleton that books one-shot broadcasts. It
 * either sends to AlarmProcess keyed by an AlarmType code or sends an implicit broadcast for a
 * named action, and it can cancel a booked action.
 */
package com.ralrilin.booster.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.broadcast.AlarmProcess;

public class AlarmScheduler {
    private static AlarmScheduler instance;
    private AlarmManager alarmManager;

    public static synchronized AlarmScheduler getInstance() {
        if (instance == null) {
            instance = new AlarmScheduler();
        }
        return instance;
    }

    private AlarmScheduler() {
        alarmManager = (AlarmManager) MBApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Each code serves both as the request code and as an extra, so every type has its own pending
     * intent. fromCode maps unknown codes to UNKNOWN, and toString gives e.g. POWER_MONITOR(1000).
     */
    public enum AlarmType {
        UNKNOWN(-1),
        POWER_MONITOR(1000),
        FLOAT_WINDOW(2000),
        NOTIFY_TOOL_BAR(3000),
        TOP_ACTIVIVE_APP(4000);


        public final int code;

        @Override
        public String toString() {
            return super.toString() + "(" + code + ")";
        }

        AlarmType(int code) {
            this.code = code;
        }

        public static AlarmType fromCode(int code) {
            for (AlarmType alarmType : values()) {
                if (alarmType.code == code) {
                    return alarmType;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Wakes the device at the given wall-clock time; cancelling before setting replaces any
     * earlier alarm for the same type.
     */
    public void schedule(long time, AlarmType type) {
        Intent intent = new Intent(MBApplication.getInstance(), AlarmProcess.class);
        intent.putExtra("ALARM_REQUEST_CODE", type.code);
        PendingIntent sender = PendingIntent.getBroadcast(MBApplication.getInstance(), type.code, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(sender);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, sender);
    }

    /**
     * Uses RTC, which does not wake the device, and request code 0. Pending intents match on
     * action, so a new time for an action replaces the old one.
     */
    public void scheduleAction(long time, String action) {
        Intent intent = new Intent(action);
        PendingIntent sender = PendingIntent.getBroadcast(MBApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(sender);
        alarmManager.set(AlarmManager.RTC, time, sender);
    }

    /**
     * Builds a matching pending intent so AlarmManager cancels the one that scheduleAction booked
     * for this action.
     */
    public void cancelAction(String action) {
        Intent intent = new Intent(action);
        PendingIntent sender = PendingIntent.getBroadcast(MBApplication.getInstance(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(sender);
    }
}
