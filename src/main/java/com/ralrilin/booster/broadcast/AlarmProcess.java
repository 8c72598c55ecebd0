/*
 * Receives alarm broadcasts, maps the request code extra to an AlarmScheduler type, and hands each
 * handled type to its manager.
 */
package com.ralrilin.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.alarm.AlarmScheduler;

/**
 * Handle alarms event of the app.
 */
public class AlarmProcess extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra falls back to UNKNOWN's code, and types without a branch, UNKNOWN among
        // them, are ignored.
        AlarmScheduler.AlarmType alarmType = AlarmScheduler.AlarmType.fromCode(intent.getIntExtra("ALARM_REQUEST_CODE", AlarmScheduler.AlarmType.UNKNOWN.code));

        if (alarmType == AlarmScheduler.AlarmType.FLOAT_WINDOW) {
            MBApplication.cleanerManager.scheduleCheck();
        } else if (alarmType == AlarmScheduler.AlarmType.NOTIFY_TOOL_BAR) {
            // The toolbar alarm needs no handling here.
        } else if (alarmType == AlarmScheduler.AlarmType.POWER_MONITOR) {
            MBApplication.serviceManager.onAlarm();
        } else if (alarmType == AlarmScheduler.AlarmType.TOP_ACTIVIVE_APP) {
            MBApplication.processManager.onAlarm();
        }
    }
}
