/*
 * Watches memory use and decides when to show a reminder window through FloatWindowManager: a
 * float ball, or a float panel in float mode. A Handler drives the cycle: message 0 runs runCheck,
 * which re-posts itself every checkInterval seconds, message 1 reschedules, and message 2 raises a
 * warning popup on the panel. runCheck reloads limits from HSConfig, then relies on
 * checkAlarmCondition, which tests screen state, visible windows, the foreground package, time
 * since session end, scanner availability, the gap since the last alarm and the show count.
 * Session observers and a screen receiver restart, delay or stop the cycle.
 */
package com.ralrilin.booster.service.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.util.ArrayMap;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.boost.floating.FloatBallPrefs;
import com.ralrilin.booster.config.ThresholdConfig;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.AppUtils;
import com.ralrilin.booster.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class AlarmController {


    /**
     * Created once by getScreenReceiver, so later lookups return the same instance.
     */
    private BroadcastReceiver screenReceiver = null;
    /**
     * Seeded from PowerManager when the receiver is registered and then kept current by it; while
     * false, checkAlarmCondition blocks every reminder.
     */
    private boolean screenOn;
    /**
     * Static and shared by all instances; session start and end set it true, and runCheck sets it
     * false once it decides to show. In float mode a true value lets checkAlarmCondition skip the
     * timing checks.
     */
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

    /**
     * Compared with the scanner's used percent; where that percent is cast to int first, 45.7
     * becomes 45 and still passes at 45.0, while 44.9 becomes 44 and fails.
     */
    private float minPercentToShowBall = 45.0f;


    /**
     * Static; the minimum seconds between alarms, and also the delay before message 2 repeats. At
     * 3600 an alarm 40 minutes ago still blocks a new one.
     */
    public static int minTimeGap = 3600;
    /**
     * Loaded from config and consulted by isInWhiteList only outside float mode.
     */
    private List<String> whiteList;

    private MemoryScanner memoryManager = MemoryScanner.getInstance();

    /**
     * Copied into the wave view's delaySeconds whenever a panel is shown or refreshed.
     */
    private int windowSleepTime = 5;

    /**
     * Read once when the controller is built; later changes to the preference do not reach this
     * instance.
     */
    private boolean floatMode = FloatBallPrefs.isFloatBallEnabled();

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
                    // The warning popup needs memory over the threshold, the show count under its
                    // cap, a panel on screen and no warning already showing.
                    if ((int) memoryManager.getUsedPercent() >= minPercentToShowBall) {
                        if (BoostPrefs.getAlarmShowTimes() < maxTimesPerDay) {
                            try {
                                if (FloatWindowManager.getInstance().isFloatPanelShowing()
                                        && !FloatWindowManager.getInstance().getFloatPanelView().waveView.isWarningShowing) {
                                    int[] location = new int[2];
                                    FloatWindowManager.getInstance().getFloatPanelView().getLocationOnScreen(location);
                                    // The popup fires only when the panel's x is not strictly
                                    // inside 1..(screen width - panel width - 1); with width 1080
                                    // and a 200 px panel, x = 0 or x = 880 triggers it, x = 500
                                    // does not. Showing it re-queues this message after minTimeGap
                                    // seconds and bumps the show count.
                                    if (!(location[0] >= 1 && location[0] <= (SystemUtils.getDisplayMetrics().widthPixels - FloatWindowManager.getInstance().getFloatPanelView().getWidth() - 1))) {
                                        FloatWindowManager.getInstance().getFloatPanelView().waveView.showWarningPopup();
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

    /**
     * The session tracker and application context must be ready, since observers, the screen
     * receiver and the first check are all set up here.
     */
    public AlarmController() {

        registerObservers();
        scheduleCheck();
    }

    private void registerObservers() {
        addSessionObservers();
        registerScreenReceiver();
    }

    /**
     * Runs again on every screen-on, because screen-off goes through stopChecking, which removes
     * these observers.
     */
    private void addSessionObservers() {
        Logger.debug("checkBallShowPeriod 1:" + checkInterval
                + " minTimeGapBetweenRedBallShow:" + minTimeGap);

        // Only a changed checkInterval cancels the pending check and restarts the loop; other
        // values take effect at the next runCheck, which reloads config itself.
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

        // The delayed Runnable is not message 0, so removeMessages(0) cannot cancel it; when it
        // runs, runCheck posts message 0 again and the loop resumes.
        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_START", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                handler.removeMessages(0);
                if (floatMode) {
                    FloatWindowManager.getInstance().hideFloatPanel(true);
                } else {
                    FloatWindowManager.getInstance().hideFloatBall(true);
                }
                if (!FloatBallPrefs.isSceneEnabled()) {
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


        // The end time recorded here feeds the checkDelaySinceEndSession test, so outside the
        // float-mode shortcut the check 500 ms later is blocked: with a 15 s delay, only runs from
        // 15 s on can pass.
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


    }

    private void registerScreenReceiver() {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        // An IllegalArgumentException from registration is ignored, and the screen state is still
        // read below.
        try {
            MBApplication.getContext().registerReceiver(getScreenReceiver(), screenFilter);
        } catch (IllegalArgumentException e) {
        }
        PowerManager pm = (PowerManager) MBApplication.getContext().getSystemService(Context.POWER_SERVICE);
        screenOn = pm.isScreenOn();

    }

    /**
     * The hasMessages(0) guard keeps a second loop from starting when one is already pending; the
     * first run comes 500 ms later.
     */
    public void scheduleCheck() {
        loadConfig();
        if (!BoostPrefs.canProtectMemory()) {
            stopChecking();
        } else {
            if (!handler.hasMessages(0)) {
                handler.sendEmptyMessageDelayed(0, 500);
            }
        }

    }

    /**
     * Session observers are removed too, so after this call only a screen-on event, through the
     * receiver, brings the cycle back.
     */
    public void stopChecking() {
        handler.removeMessages(0);
        MBApplication.sessionTracker.removeObservers(this);
        if (floatMode) {
            FloatWindowManager.getInstance().hideFloatPanel(true);
        }
    }

    private void runCheck() {
        Logger.debug("-------------------------------------------------------------------");
        loadConfig();
        Logger.debug("minPercentToShowBall:" + minPercentToShowBall
                + " minTimeGapBetweenRedBallShow:" + minTimeGap);
        // The next run is queued before any test, so every outcome keeps the loop going except the
        // permission branch, whose stopChecking removes this message again.
        handler.sendEmptyMessageDelayed(0, checkInterval * 1000);
        if (!BoostPrefs.canProtectMemory()) {
            Logger.debug("no permission And stop service");
            MBApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (floatMode) {
                        FloatWindowManager.getInstance().hideFloatPanel(true);
                    } else {
                        FloatWindowManager.getInstance().hideFloatBall(true);
                    }
                }
            });
            stopChecking();
        } else if (checkAlarmCondition()) {
            // Clearing the flag turns off checkAlarmCondition's float-mode shortcut until the next
            // session start or end sets it again.
            alarmAllowed = false;
            MBApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // If a window is already up, the panel only gets a fresh delay and nothing new
                    // is shown.
                    if (FloatWindowManager.getInstance().hasFloatingWindows()) {
                        if (FloatWindowManager.getInstance().isFloatPanelShowing()) {
                            FloatWindowManager.getInstance().getFloatPanelView().waveView.delaySeconds = windowSleepTime;
                        }

                    } else {
                        long lastAlarmTime = BoostPrefs.getLastAlarmTime();
                        // Here the flag only feeds the analytics label on the ball path; 21600 *
                        // 1000 is 21,600,000 ms and fits in an int.
                        Boolean reachMaxInterval = new Date().getTime() - lastAlarmTime > maxTimeInterval * 1000;
                        if (floatMode) {

                            Logger.debug("float2");
                            FloatWindowManager.getInstance().showFloatPanel();
                            try {
                                FloatWindowManager.getInstance().getFloatPanelView().waveView.delaySeconds = windowSleepTime;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Analytics.logEvent("MemoryAlarm", "Reminder_Viewed", reachMaxInterval ? "Reach_MaxTimeInterval_True" : "Reach_MaxTimeInterval_False");
                            FloatWindowManager.getInstance().showFloatBall();
                            // Only the ball path counts a show here; in float mode the count rises
                            // when message 2 raises the warning popup.
                            BoostPrefs.setAlarmShowTimes(BoostPrefs.getAlarmShowTimes() + 1);
                        }
                    }
                }
            });

        } else if (FloatWindowManager.getInstance().hasFloatingWindows()
                && !isInWhiteList()) {
            // A window is up but the foreground package is not whitelisted: the ball is always
            // hidden, the panel only when scene mode is on.
            if (floatMode) {
                if (FloatBallPrefs.isSceneEnabled()) {
                    MBApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Analytics.logEvent("MemoryAlarm", "Reminder_Disappeared", "not_white_list");
                            FloatWindowManager.getInstance().hideFloatPanel(true);
                        }
                    });
                }
            } else {
                MBApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Analytics.logEvent("MemoryAlarm", "Reminder_Disappeared", "not_white_list");
                        FloatWindowManager.getInstance().hideFloatBall(true);
                    }
                });
            }

        }
    }

    /**
     * Returns true only when a new window should be shown; every blocked branch logs a reason and
     * returns false, sometimes after starting a memory scan. When a panel is already showing in
     * float mode, it also queues the warning message and updates the wave percent.
     */
    private boolean checkAlarmCondition() {
        boolean foregroundActivityChanged = false;
        Map<String, String> flurryParams = new ArrayMap<String, String>();
        Logger.debug("" + MemoryScanner.getInstance().getUsedPercent());
        // A screen that is off blocks everything and hides the panel in float mode.
        if (!screenOn) {
            Logger.debug("checkAlarmCondition:1. 开屏状态:" + screenOn);
            flurryParams.put("Blocked_Reason", "ScreenOnOrLocked");
            com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
            if (floatMode)
                FloatWindowManager.getInstance().hideFloatPanel(true);
        } else if (FloatWindowManager.getInstance().hasFloatingWindows()) {
            Logger.debug("checkAlarmCondition:2. 已经显示悬浮球");
            if (floatMode) {
                if (MemoryScanner.getInstance().isAvailable() && FloatWindowManager.getInstance().isFloatPanelShowing()) {
                    if ((int) memoryManager.getUsedPercent() >= minPercentToShowBall) {
                        if (BoostPrefs.getAlarmShowTimes() < maxTimesPerDay && !handler.hasMessages(2)) {

                            handler.sendEmptyMessageDelayed(2, 5 * 1000);
                        }
                    }
                    FloatWindowManager.getInstance().getFloatPanelView().waveView.setPercentValue((int) memoryManager.getUsedPercent());


                }
            }
            flurryParams.put("Blocked_Reason", "isShowing");
            com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
        } else {
            Logger.debug("checkAlarmCondition:2. 没有显示悬浮球");
            // Outside the whitelist, non-float mode always blocks, while float mode blocks only
            // when scene mode is on.
            if (!isInWhiteList()) {
                if (floatMode) {
                    if (FloatBallPrefs.isSceneEnabled()) {
                        Logger.debug("----- showFloatOnlyLauncher");
                        flurryParams.put("Blocked_Reason", "notInWhiteList");
                        com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
                        return foregroundActivityChanged;
                    }


                } else {
                    Logger.debug("checkAlarmCondition:4. 不在白名单");
                    flurryParams.put("Blocked_Reason", "notInWhiteList");
                    com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
                    return foregroundActivityChanged;
                }
            } else {
                Logger.debug("checkAlarmCondition:4. 在白名单里");
            }


            // In float mode with alarms allowed, the delay, gap, count and percent tests are all
            // skipped; the result is true even when a scan has to start because the scanner has no
            // items yet.
            if (alarmAllowed && floatMode) {
                if (memoryManager.getItems().size() == 0) {
                    flurryParams.put("Blocked_Reason", "needScan ");
                    com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);

                    memoryManager.startScan(null);
                }
                foregroundActivityChanged = true;
            } else {

                long currentTime = new Date().getTime();
                long sessionEndTime = BoostPrefs.getSessionEndTime();
                // With checkDelaySinceEndSession at 15, a session that ended 9 s ago gives 9000 <
                // 15000 and blocks this run.
                if (currentTime - sessionEndTime < checkDelaySinceEndSession * 1000) {
                    Logger.debug("checkAlarmCondition:3. 距上次 session end 后"
                            + (currentTime - sessionEndTime) / 1000
                            + "s,未超过" + checkDelaySinceEndSession
                            + "s");

                } else {
                    Logger.debug("checkAlarmCondition:3. 距上次 session end 后"
                            + (currentTime - sessionEndTime) / 1000
                            + "s,超过" + checkDelaySinceEndSession + "s");

                    // This elapsed time is only logged; the branch below depends on the scanner's
                    // availability alone.
                    long limeTimeAfterLastClean = new Date().getTime() - BoostPrefs.getLastMemoryCleanTime();
                    if (!MemoryScanner.getInstance().isAvailable()) {

                        flurryParams.put("Blocked_Reason", "lastCleanNotExpired");
                        com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);


                        Logger.debug("checkAlarmCondition:5. 自上次清理后 " + limeTimeAfterLastClean / 1000 + "s,"
                                + "未超过过期时间 " + ThresholdConfig.secondThreshold + "s");
                    } else {
                        Logger.debug("checkAlarmCondition:5. 自上次清理后 " + limeTimeAfterLastClean / 1000 + "s,"
                                + "已经超过过期时间 " + ThresholdConfig.secondThreshold + "s");

                        long lastAlarmTime = BoostPrefs.getLastAlarmTime();
                        // At minTimeGap 3600, a gap under 3,600,000 ms blocks the reminder.
                        if (currentTime - lastAlarmTime < minTimeGap * 1000) {
                            Logger.debug("checkAlarmCondition:6. 小于最小间隔 currentTime - lastAlarmTime:"
                                    + (currentTime - lastAlarmTime) / 1000
                                    + " minTimeGapBetweenRedBallShow:" + minTimeGap);


                        } else {
                            Logger.debug("checkAlarmCondition:6. 大于最小间隔 currentTime - lastAlarmTime:"
                                    + (currentTime - lastAlarmTime) / 1000
                                    + " minTimeGapBetweenRedBallShow:" + minTimeGap);

                            int showTimes = BoostPrefs.getAlarmShowTimes();


                            // At or above the cap this run is blocked; the cap is compared with
                            // the stored count as it stands.
                            if (showTimes >= maxTimesPerDay) {
                                flurryParams.put("Blocked_Reason", "maxAlarmTimesPerDa ");
                                com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
                                Logger.debug("checkAlarmCondition:7. 已弹出次数:" + showTimes
                                        + " 超过限制:" + maxTimesPerDay);

                            } else {
                                Logger.debug("checkAlarmCondition:7. 已弹出次数:" + showTimes
                                        + " maxShowTimesPerDay:" + maxTimesPerDay);
                                // With maxTimeInterval 21600, a last alarm seven hours ago gives
                                // 25,200,000 > 21,600,000, so the memory-percent test below is
                                // bypassed.
                                Boolean currentSessionReachMaxInterval = currentTime - lastAlarmTime > maxTimeInterval * 1000;

                                Map<String, String> params = new ArrayMap<>();
                                params.put("Reach_MaxTimeInterval", currentSessionReachMaxInterval ? "true" : "false");
                                // The viewed event is logged before the final tests, so it is
                                // recorded even when a scan is needed or memory is below the
                                // threshold.
                                com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Reminder_Viewed", params);

                                if (currentSessionReachMaxInterval) {
                                    Logger.debug("checkAlarmCondition:8. 超过最大间隔 currentTime - lastAlarmTime:"
                                            + (currentTime - lastAlarmTime) / 1000
                                            + " maxTimeGapBetweenRedBallShow:" + maxTimeInterval);


                                    // With no scanned items yet, this run starts a scan and
                                    // returns false; a later run can succeed once the scanner has
                                    // items.
                                    if (memoryManager.getItems().size() == 0) {
                                        Logger.debug("checkAlarmCondition:9: 需要先 scan memoryScanApps.size() == 0");
                                        flurryParams.put("Blocked_Reason", "needScan ");
                                        com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
                                        memoryManager.startScan(null);
                                    } else {

                                        foregroundActivityChanged = true;
                                    }

                                } else {
                                    Logger.debug("checkAlarmCondition:8. 未超过最大间隔 currentTime - lastAlarmTime:"
                                            + (currentTime - lastAlarmTime) / 1000
                                            + " maxTimeGapBetweenRedBallShow:" + maxTimeInterval);


                                    // Unlike the float-mode checks, the percent is not cast to int
                                    // here, so 44.9 against 45.0 fails.
                                    if (memoryManager.getUsedPercent() >= minPercentToShowBall) {

                                        Logger.debug("checkAlarmCondition:10. 超过最大内存占用 minPercentToShowBall:"
                                                + minPercentToShowBall
                                                + " MBManagerUtils.getInstance().getItems().size():" + MemoryScanner.getInstance().getItems().size());
                                        if (memoryManager.getItems().size() == 0) {
                                            Logger.debug("checkAlarmCondition:11: 需要先 scan memoryScanApps.size() == 0");
                                            flurryParams.put("Blocked_Reason", "needScan ");
                                            com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_Reminder_Blocked", flurryParams);
                                            memoryManager.startScan(null);
                                        } else {

                                            foregroundActivityChanged = true;
                                        }
                                    } else {

                                        Logger.debug("checkAlarmCondition:10. 未 超过最大内存占用 minPercentToShowBall:"
                                                + minPercentToShowBall
                                                + " MBManagerUtils.getInstance().getItems().size():" + MemoryScanner.getInstance().getItems().size());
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

    /**
     * Matches by prefix with startsWith, so an entry "com.a" accepts "com.a.b" and also "com.ab".
     * Float mode checks only the search app and the launcher packages; otherwise the configured
     * list plus launchers.
     */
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

    /**
     * All reads share one try, so an exception stops the remaining reads and those fields keep
     * their earlier values; each read passes the field's present value along with its key path.
     */
    private void loadConfig() {
        try {
            checkDelaySinceEndSession = HSConfig.getInteger(
                    checkDelaySinceEndSession, new String[]{"Application", "MemoryAlarm", "CheckDelaySinceEndSession"});

            reminderShowDuration = HSConfig.getInteger(
                    reminderShowDuration, new String[]{"Application", "MemoryAlarm", "ReminderShowDuration"});
            checkInterval = HSConfig.getInteger(
                    checkInterval, new String[]{"Application", "MemoryAlarm", "ReminderCheckInterval"});

            // Static, so a value loaded here applies to every instance and to the handler's repeat
            // delay.
            minTimeGap = HSConfig.getInteger(
                    minTimeGap, new String[]{"Application", "MemoryAlarm", "Conditions", "MinTimeInterval"});
            maxTimesPerDay = HSConfig.getInteger(
                    maxTimesPerDay, new String[]{"Application", "MemoryAlarm", "Conditions", "MaxTimesPerDay"});
            maxTimeInterval = HSConfig.getInteger(
                    maxTimeInterval, new String[]{"Application", "MemoryAlarm", "Conditions", "MaxTimeInterval"});
            minPercentToShowBall = HSConfig.getFloat(
                    minPercentToShowBall, new String[]{"Application", "MemoryAlarm", "Conditions", "MemoryUsedPercentOver"});
            windowSleepTime = HSConfig.getInteger(
                    windowSleepTime, new String[]{"Application", "FloatingWindow", "WindowSleepTime"});

            fallbackPercent = HSConfig.getInteger(
                    fallbackPercent, new String[]{"Application", "MemoryAlarm", "Conditions", "MemoryUsedPercentOver"});
            whiteList = (List<String>) HSConfig.getList("Application", "MemoryAlarm", "WhiteAppsList");
            floatWindowEnabled = HSConfig.getBoolean(true, new String[]{"Application", "FunctionSwitch", "enableFloatWindow"});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lazily builds the single receiver that tracks screen state and restarts or stops checks as
     * the screen turns on, off or is unlocked.
     */
    private BroadcastReceiver getScreenReceiver() {

        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.debug("intent:" + intent.toString());
                    String action = intent.getAction();
                    if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        screenOn = true;
                        addSessionObservers();
                        // Screen-on re-adds the session observers and, after 1 s, message 1 runs
                        // scheduleCheck, which reloads config and restarts the loop.
                        handler.sendEmptyMessageDelayed(1, 1000);

                    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        screenOn = false;
                        // Screen-off stops the loop and drops the session observers until the next
                        // screen-on.
                        stopChecking();
                    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                        screenOn = true;
                        // On unlock, if no reschedule is pending and a float panel is showing, the
                        // panel is hidden and shown again 500 ms later.
                        if (!handler.hasMessages(1) && floatMode && FloatWindowManager.getInstance().isFloatPanelShowing()) {

                            FloatWindowManager.getInstance().hideFloatPanel(true);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug("float1");
                                    FloatWindowManager.getInstance().showFloatPanel();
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
