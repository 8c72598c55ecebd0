package com.ralrilin.booster.service.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.util.ArrayMap;

import com.tormerio.app.analytics.HSAnalytics;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.log.Logger;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.boost.floating.FloatBallPrefs;
import com.ralrilin.booster.config.ThresholdConfig;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.AppUtils;
import com.ralrilin.booster.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class AlarmController {


    private BroadcastReceiver screenReceiver = null;
    private boolean screenOn;
    public static boolean alarmAllowed = true;

    //config values

    private boolean floatWindowEnabled = true;
    //Second
    private int checkDelaySinceEndSession = 15;
    public static int reminderShowDuration = 5;
    //Second
    private int maxTimeInterval = 21600;
    //Second
    private int checkInterval = 2;
    //times
    private int maxTimesPerDay = 5;
    private int fallbackPercent = 0;

    private float minPercentToShowBall = 45.0f;


    public static int minTimeGap = 3600;
    private List<String> whiteList;

    private MemoryScanner memoryManager = MemoryScanner.getInstance();

    private int windowSleepTime = 5;

    private boolean floatMode = FloatBallPrefs.isFloatMode();

    // what: 0 = periodic check, 1 = reschedule checks, 2 = remind with the ball parked at the screen edge
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    runCheck();
                    break;
                }
                case 1: {
                    scheduleCheck();
                    break;
                }
                case 2: {
                    if ((int) memoryManager.getFreeMemory() >= minPercentToShowBall) {
                        if (BoostPrefs.getAlarmShowTimes() <= maxTimesPerDay) {
                            try {
                                if (FloatWindowManager.getInstance().isFloatPanelShowing()
                                        && FloatWindowManager.getInstance().getFloatBallWindow().ballView.canRemind()) {
                                    int[] location = new int[2];
                                    FloatWindowManager.getInstance().getFloatBallWindow().getLocationOnScreen(location);
                                    if (!(location[0] >= 1 && location[0] <= (DisplayUtils.getDisplayMetrics().widthPixels - FloatWindowManager.getInstance().getFloatBallWindow().getWidth() - 1))) {
                                        FloatWindowManager.getInstance().getFloatBallWindow().ballView.remind();
                                        handler.sendEmptyMessageDelayed(2, minTimeGap * 1000);
                                        BoostPrefs.setAlarmShowTimes(BoostPrefs.getAlarmShowTimes() + 1);
                                    }
                                }

                            } catch (NullPointerException e) {

                            }
                        }
                    }

                    break;
                }

            }
        }
    };

    public AlarmController() {

        registerObservers();
        scheduleCheck();
    }

    private void registerObservers() {
        Logger.debug("checkBallShowPeriod 1:" + checkInterval
                + " minTimeGapBetweenRedBallShow:" + minTimeGap);

        MBApplication.sessionTracker.addObserver(this, "hs.commons.config.CONFIG_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {

                int old_period = checkInterval;
                Logger.debug("old_period: HS_CONFIG_CHANGED:" + old_period);
                loadConfig();
                Logger.debug("checkBallShowPeriod 2:" + checkInterval
                        + " minTimeGapBetweenRedBallShow:" + minTimeGap);

                if (old_period != checkInterval) {
                    handler.removeMessages(0);
                    scheduleCheck();
                }
            }
        });

        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_START", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                handler.removeMessages(0);
                if (floatMode) {
                    FloatWindowManager.getInstance().dismissFloatBall(true);
                } else {
                    FloatWindowManager.getInstance().dismissReminder(true);
                }
                if (!FloatBallPrefs.isShowFloatOnlyLauncher()) {
                    alarmAllowed = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runCheck();
                        }
                    }, 500);
                }

            }
        });


        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_END", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                BoostPrefs.setSessionEndTime(System.currentTimeMillis());
                handler.removeMessages(0);
                alarmAllowed = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runCheck();
                    }
                }, 500);
            }
        });


        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        try {
            MBApplication.getContext().registerReceiver(getScreenReceiver(), screenFilter);
        } catch (IllegalArgumentException e) {
        }
        PowerManager pm = (PowerManager) MBApplication.getContext().getSystemService(Context.POWER_SERVICE);
        screenOn = pm.isScreenOn();

    }

    public void scheduleCheck() {
        loadConfig();
        if (!BoostPrefs.hasPermission()) {
            stopChecking();
        } else {
            if (!handler.hasMessages(0)) {
                handler.sendEmptyMessageDelayed(0, 500);
            }
        }

    }

    public void stopChecking() {
        handler.removeMessages(0);
        MBApplication.sessionTracker.removeObserver(this);
        if (floatMode) {
            FloatWindowManager.getInstance().dismissFloatBall(true);
        }
    }

    private void runCheck() {
        Logger.debug("-------------------------------------------------------------------");
        loadConfig();
        Logger.debug("minPercentToShowBall:" + minPercentToShowBall
                + " minTimeGapBetweenRedBallShow:" + minTimeGap);
        handler.sendEmptyMessageDelayed(0, checkInterval * 1000);
        if (!BoostPrefs.hasPermission()) {
            Logger.debug("no permission And stop service");
            MBApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (floatMode) {
                        FloatWindowManager.getInstance().dismissFloatBall(true);
                    } else {
                        FloatWindowManager.getInstance().dismissReminder(true);
                    }
                }
            });
            stopChecking();
        } else if (checkAlarmCondition()) {
            alarmAllowed = false;
            MBApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (FloatWindowManager.getInstance().hasFloatingWindows()) {
                        if (FloatWindowManager.getInstance().isFloatPanelShowing()) {
                            FloatWindowManager.getInstance().getFloatBallWindow().ballView.sleepTime = windowSleepTime;
                        }

                    } else {
                        long lastAlarmTime = BoostPrefs.getLastAlarmTime();
                        Boolean reachMaxInterval = new Date().getTime() - lastAlarmTime > maxTimeInterval * 1000;
                        if (floatMode) {

                            Logger.debug("float2");
                            FloatWindowManager.getInstance().showFloatBall();
                            try {
                                FloatWindowManager.getInstance().getFloatBallWindow().ballView.sleepTime = windowSleepTime;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Analytics.logEvent("MemoryAlarm", "Reminder_Viewed", reachMaxInterval ? "Reach_MaxTimeInterval_True" : "Reach_MaxTimeInterval_False");
                            FloatWindowManager.getInstance().showReminder();
                            BoostPrefs.setAlarmShowTimes(BoostPrefs.getAlarmShowTimes() + 1);
                        }
                    }
                }
            });

        } else if (FloatWindowManager.getInstance().hasFloatingWindows()
                && !isInWhiteList()) {
            if (floatMode) {
                if (FloatBallPrefs.isShowFloatOnlyLauncher()) {
                    MBApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Analytics.logEvent("MemoryAlarm", "Reminder_Disappeared", "not_white_list");
                            FloatWindowManager.getInstance().dismissFloatBall(true);
                        }
                    });
                }
            } else {
                MBApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Analytics.logEvent("MemoryAlarm", "Reminder_Disappeared", "not_white_list");
                        FloatWindowManager.getInstance().dismissReminder(true);
                    }
                });
            }

        }
    }

    private boolean checkAlarmCondition() {
        boolean foregroundActivityChanged = false;
        Map<String, String> flurryParams = new ArrayMap<String, String>();
        Logger.debug("" + MemoryScanner.getInstance().getDebugInfo());
        if (!screenOn) {
            Logger.debug("checkAlarmCondition:1. 开屏状态:" + screenOn);
            flurryParams.put("Blocked_Reason", "ScreenOnOrLocked");
            HSAnalytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
            if (floatMode)
                FloatWindowManager.getInstance().dismissFloatBall(true);
        } else if (FloatWindowManager.getInstance().hasFloatingWindows()) {
            Logger.debug("checkAlarmCondition:2. 已经显示悬浮球");
            if (floatMode) {
                if (MemoryScanner.getInstance().isLastCleanExpired() && FloatWindowManager.getInstance().isFloatPanelShowing()) {
                    if ((int) memoryManager.getFreeMemory() >= minPercentToShowBall) {
                        if (BoostPrefs.getAlarmShowTimes() <= maxTimesPerDay && !handler.hasMessages(2)) {

                            handler.sendEmptyMessageDelayed(2, 5 * 1000);
                        }
                    }
                    FloatWindowManager.getInstance().getFloatBallWindow().ballView.setPercentValue((int) memoryManager.getFreeMemory());


                }
            }
            flurryParams.put("Blocked_Reason", "isShowing");
            HSAnalytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
        } else {
            Logger.debug("checkAlarmCondition:2. 没有显示悬浮球");
            if (!isInWhiteList()) {
                if (floatMode) {
                    if (FloatBallPrefs.isShowFloatOnlyLauncher()) {
                        Logger.debug("----- showFloatOnlyLauncher");
                        flurryParams.put("Blocked_Reason", "notInWhiteList");
                        HSAnalytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
                        return foregroundActivityChanged;
                    }


                } else {
                    Logger.debug("checkAlarmCondition:4. 不在白名单");
                    flurryParams.put("Blocked_Reason", "notInWhiteList");
                    HSAnalytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
                    return foregroundActivityChanged;
                }
            } else {
                Logger.debug("checkAlarmCondition:4. 在白名单里");
            }


            if (alarmAllowed && floatMode) {
                if (memoryManager.getMemoryScanApps().size() == 0) {
                    flurryParams.put("Blocked_Reason", "needScan ");
                    HSAnalytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);

                    memoryManager.startScan(null);
                }
                foregroundActivityChanged = true;
            } else {

                long currentTime = new Date().getTime();
                long sessionEndTime = BoostPrefs.getSessionEndTime();
                if (currentTime - sessionEndTime < checkDelaySinceEndSession * 1000) {
                    Logger.debug("checkAlarmCondition:3. 距上次 session end 后"
                            + (currentTime - sessionEndTime) / 1000
                            + "s,未超过" + checkDelaySinceEndSession
                            + "s");

                } else {
                    Logger.debug("checkAlarmCondition:3. 距上次 session end 后"
                            + (currentTime - sessionEndTime) / 1000
                            + "s,超过" + checkDelaySinceEndSession + "s");

                    long limeTimeAfterLastClean = new Date().getTime() - BoostPrefs.getLastCleanTime();
                    if (!MemoryScanner.getInstance().isLastCleanExpired()) {

                        flurryParams.put("Blocked_Reason", "lastCleanNotExpired");
                        HSAnalytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);


                        Logger.debug("checkAlarmCondition:5. 自上次清理后 " + limeTimeAfterLastClean / 1000 + "s,"
                                + "未超过过期时间 " + ThresholdConfig.cleanExpireTime + "s");
                    } else {
                        Logger.debug("checkAlarmCondition:5. 自上次清理后 " + limeTimeAfterLastClean / 1000 + "s,"
                                + "已经超过过期时间 " + ThresholdConfig.cleanExpireTime + "s");

                        long lastAlarmTime = BoostPrefs.getLastAlarmTime();
                        if (currentTime - lastAlarmTime < minTimeGap * 1000) {
                            Logger.debug("checkAlarmCondition:6. 小于最小间隔 currentTime - lastAlarmTime:"
                                    + (currentTime - lastAlarmTime) / 1000
                                    + " minTimeGapBetweenRedBallShow:" + minTimeGap);


                        } else {
                            Logger.debug("checkAlarmCondition:6. 大于最小间隔 currentTime - lastAlarmTime:"
                                    + (currentTime - lastAlarmTime) / 1000
                                    + " minTimeGapBetweenRedBallShow:" + minTimeGap);

                            int showTimes = BoostPrefs.getAlarmShowTimes();


                            if (showTimes > maxTimesPerDay) {
                                flurryParams.put("Blocked_Reason", "maxAlarmTimesPerDa ");
                                HSAnalytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
                                Logger.debug("checkAlarmCondition:7. 已弹出次数:" + showTimes
                                        + " 超过限制:" + maxTimesPerDay);

                            } else {
                                Logger.debug("checkAlarmCondition:7. 已弹出次数:" + showTimes
                                        + " maxShowTimesPerDay:" + maxTimesPerDay);
                                Boolean currentSessionReachMaxInterval = currentTime - lastAlarmTime > maxTimeInterval * 1000;

                                Map<String, String> params = new ArrayMap<>();
                                params.put("Reach_MaxTimeInterval", currentSessionReachMaxInterval ? "true" : "false");
                                HSAnalytics.logEvent("Memory_Alarm_Reminder_Viewed", params);

                                if (currentSessionReachMaxInterval) {
                                    Logger.debug("checkAlarmCondition:8. 超过最大间隔 currentTime - lastAlarmTime:"
                                            + (currentTime - lastAlarmTime) / 1000
                                            + " maxTimeGapBetweenRedBallShow:" + maxTimeInterval);


                                    if (memoryManager.getMemoryScanApps().size() == 0) {
                                        Logger.debug("checkAlarmCondition:9: 需要先 scan memoryScanApps.size() == 0");
                                        flurryParams.put("Blocked_Reason", "needScan ");
                                        HSAnalytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
                                        memoryManager.startScan(null);
                                    } else {

                                        foregroundActivityChanged = true;
                                    }

                                } else {
                                    Logger.debug("checkAlarmCondition:8. 未超过最大间隔 currentTime - lastAlarmTime:"
                                            + (currentTime - lastAlarmTime) / 1000
                                            + " maxTimeGapBetweenRedBallShow:" + maxTimeInterval);


                                    if (memoryManager.getFreeMemory() >= minPercentToShowBall) {

                                        Logger.debug("checkAlarmCondition:10. 超过最大内存占用 minPercentToShowBall:"
                                                + minPercentToShowBall
                                                + " MBManagerUtils.getInstance().getMemoryScanApps().size():" + MemoryScanner.getInstance().getMemoryScanApps().size());
                                        if (memoryManager.getMemoryScanApps().size() == 0) {
                                            Logger.debug("checkAlarmCondition:11: 需要先 scan memoryScanApps.size() == 0");
                                            flurryParams.put("Blocked_Reason", "needScan ");
                                            HSAnalytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
                                            memoryManager.startScan(null);
                                        } else {

                                            foregroundActivityChanged = true;
                                        }
                                    } else {

                                        Logger.debug("checkAlarmCondition:10. 未 超过最大内存占用 minPercentToShowBall:"
                                                + minPercentToShowBall
                                                + " MBManagerUtils.getInstance().getMemoryScanApps().size():" + MemoryScanner.getInstance().getMemoryScanApps().size());
                                    }

                                }

                            }

                        }
                    }

                }
            }
        }
        return foregroundActivityChanged;
    }

    private boolean isInWhiteList() {
        boolean pkg_in_whitelist = false;
        String currentActivity = AppUtils.getForegroundPackage();

        ArrayList<String> allWhitelist = new ArrayList<>();
        if (!floatMode) {
            allWhitelist.addAll(whiteList);
        } else {
            allWhitelist.add("com.google.android.googlequicksearchbox");
        }


        allWhitelist.addAll(AppUtils.getLauncherPackages());
        for (String whitel : allWhitelist) {
            if (currentActivity.startsWith(whitel)) {
                pkg_in_whitelist = true;
                break;
            }
        }


        return pkg_in_whitelist;
    }

    private void loadConfig() {
        try {
            checkDelaySinceEndSession = HSConfig.optInteger(
                    checkDelaySinceEndSession, new String[]{"Application", "MemoryAlarm", "CheckDelaySinceEndSession"});

            reminderShowDuration = HSConfig.optInteger(
                    reminderShowDuration, new String[]{"Application", "MemoryAlarm", "ReminderShowDuration"});
            checkInterval = HSConfig.optInteger(
                    checkInterval, new String[]{"Application", "MemoryAlarm", "ReminderCheckInterval"});

            minTimeGap = HSConfig.optInteger(
                    minTimeGap, new String[]{"Application", "MemoryAlarm", "Conditions", "MinTimeInterval"});
            maxTimesPerDay = HSConfig.optInteger(
                    maxTimesPerDay, new String[]{"Application", "MemoryAlarm", "Conditions", "MaxTimesPerDay"});
            maxTimeInterval = HSConfig.optInteger(
                    maxTimeInterval, new String[]{"Application", "MemoryAlarm", "Conditions", "MaxTimeInterval"});
            minPercentToShowBall = HSConfig.optFloat(
                    minPercentToShowBall, new String[]{"Application", "MemoryAlarm", "Conditions", "MemoryUsedPercentOver"});
            windowSleepTime = HSConfig.optInteger(
                    windowSleepTime, new String[]{"Application", "FloatingWindow", "WindowSleepTime"});

            fallbackPercent = HSConfig.optInteger(
                    fallbackPercent, new String[]{"Application", "MemoryAlarm", "Conditions", "MemoryUsedPercentOver"});
            whiteList = (List<String>) HSConfig.getList("Application", "MemoryAlarm", "WhiteAppsList");
            floatWindowEnabled = HSConfig.optBoolean(true, new String[]{"Application", "FunctionSwitch", "enableFloatWindow"});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private BroadcastReceiver getScreenReceiver() {

        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.debug("intent:" + intent.toString());
                    String action = intent.getAction();
                    if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        screenOn = true;
                        handler.sendEmptyMessageDelayed(1, 1000);

                    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        screenOn = false;
                        stopChecking();
                    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                        screenOn = true;
                        if (!handler.hasMessages(1) && floatMode && FloatWindowManager.getInstance().isFloatPanelShowing()) {

                            FloatWindowManager.getInstance().dismissFloatBall(true);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug("float1");
                                    FloatWindowManager.getInstance().showFloatBall();
                                }
                            }, 500);
                        }
                    }
                }
            };
        }
        return screenReceiver;
    }
}
