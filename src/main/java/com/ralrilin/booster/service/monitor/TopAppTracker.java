package com.ralrilin.booster.service.monitor;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.alarm.AlarmScheduler;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;
import com.ralrilin.booster.settings.tasks.AppInfoDatabase;
import com.ralrilin.booster.utils.AppUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts app launches: on each TOP_ACTIVIVE_APP alarm it reads the apps brought to the foreground
 * since the last alarm (usage events, given usage access) and adds them to each app's usage count
 * in AppInfoDatabase with its last opened time, then sets the next alarm.
 */
public class TopAppTracker {

    private static final long INTERVAL = 15 * 60 * 1000L;

    private long lastCheckTime = System.currentTimeMillis() - INTERVAL;

    public TopAppTracker() {
        scheduleNext();
    }

    public void onAlarm() {
        final long from = lastCheckTime;
        final long to = System.currentTimeMillis();
        lastCheckTime = to;
        MBApplication.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                saveLaunches(from, to);
            }
        });
        scheduleNext();
    }

    private void saveLaunches(long from, long to) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }
        UsageStatsManager usm = (UsageStatsManager) MBApplication.getContext().getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents events = usm.queryEvents(from, to);
        Map<String, Integer> launches = new LinkedHashMap<>();
        Map<String, Long> lastOpened = new LinkedHashMap<>();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                String pkg = event.getPackageName();
                Integer count = launches.get(pkg);
                launches.put(pkg, count == null ? 1 : count + 1);
                lastOpened.put(pkg, event.getTimeStamp());
            }
        }
        AppInfoDatabase db = AppInfoDatabase.getInstance();
        for (Map.Entry<String, Integer> entry : launches.entrySet()) {
            String pkg = entry.getKey();
            AppInfo saved = db.queryAppInfo(pkg);
            int count = (saved != null ? saved.getUsageCount() : 0) + entry.getValue();
            db.saveAppInfo(pkg, AppUtils.getAppLabel(pkg), count, lastOpened.get(pkg));
        }
    }

    private void scheduleNext() {
        AlarmScheduler.getInstance().schedule(System.currentTimeMillis() + INTERVAL, AlarmScheduler.AlarmType.TOP_ACTIVIVE_APP);
    }
}
