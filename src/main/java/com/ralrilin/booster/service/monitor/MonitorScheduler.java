package com.ralrilin.booster.service.monitor;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.alarm.AlarmScheduler;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.settings.tasks.UsageRankDatabase;
import com.ralrilin.booster.utils.AppUtils;

/**
 * The power monitor: on each POWER_MONITOR alarm it drops the usage records older than a day and
 * samples every running app's resources on the worker thread, then sets the next alarm. The CPU
 * and battery rankings are computed from these samples.
 */
public class MonitorScheduler {

    private static final long INTERVAL = 30 * 60 * 1000L;

    public MonitorScheduler() {
        scheduleNext();
    }

    public void onAlarm() {
        MBApplication.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                UsageRankDatabase.getInstance().deleteOldRecords();
                for (BoostItemData app : AppUtils.getRunningApps()) {
                    app.startTask();
                }
            }
        });
        scheduleNext();
    }

    private void scheduleNext() {
        AlarmScheduler.getInstance().schedule(System.currentTimeMillis() + INTERVAL, AlarmScheduler.AlarmType.POWER_MONITOR);
    }
}
