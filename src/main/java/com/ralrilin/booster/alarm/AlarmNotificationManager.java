/*
 * Watches memory use, CPU load, junk size and battery-draining apps, and posts at most one new
 * alert per check, with thresholds and limits read from remote config through HSConfig. Each check
 * runs on a private HandlerThread as a chain. Memory and CPU are read at once, then the junk total
 * arrives after three scans, then the battery app count, and only at the end does
 * evaluateAndSendNotification pick one type. Each type that qualifies and is not already on screen
 * adds to a shared score map, which is reset after every pick. Checks start after a screen-on
 * delay, from a daily 18:00 broadcast, or through postNotificationCheck. The whole service starts
 * or stops each time the config switch is reread.
 */
package com.ralrilin.booster.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.tormerio.commons.config.HSConfig;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.battery.BatteryFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.BoostSettings;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.cpu.CpuFragment;
import com.ralrilin.booster.boost.cpu.CpuUsageUtils;
import com.ralrilin.booster.boost.junk.JunkFragment;
import com.ralrilin.booster.boost.memory.MemoryFragment;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.notification.DateTimeUtils;
import com.ralrilin.booster.notification.alarm.AlarmNotificationBuilder;
import com.ralrilin.booster.notification.alarm.AlarmNotificationData;
import com.ralrilin.booster.notification.alarm.AlarmNotificationPrefs;
import com.ralrilin.booster.utils.IntentHandler;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.SystemUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class AlarmNotificationManager {
    /**
     * Default in minutes for ScanDelayTime: a screen-on check is skipped when the last check falls
     * within this many minutes.
     */
    private static final int CHECK_DELAY_MINUTE = 60;
    /**
     * The background thread and its handler that run each check; both are null while the service
     * is stopped.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Set along with the thread and cleared on stop; the async scan callbacks test it for null to
     * drop results that arrive after the service stopped.
     */
    private NotificationManager notificationManager;
    /**
     * Non-null only while the receiver is registered; startService and stopService use it as the
     * started flag for the receiver, the score map and the 18:00 alarm.
     */
    private BroadcastReceiver screenReceiver;
    /**
     * Maps alarm type (1 memory, 2 CPU, 3 junk, 4 battery) to its score for the current check; see
     * initPriorities.
     */
    private Map<Integer, Integer> notificationPriorities;
    /**
     * Last alert built for each type, kept so its shown flag survives rebuilds and can be cleared
     * by the dismiss broadcast; null until that type first qualifies.
     */
    private AlarmNotificationData memoryNotification;
    private AlarmNotificationData cpuNotification;
    private AlarmNotificationData junkNotification;
    private AlarmNotificationData batteryNotification;
    /**
     * Completion flags for the three scans in collectScanResults; the last scan to report delivers
     * the total and clears all three.
     */
    private boolean junkScanDone;
    private boolean memoryScanDone;
    private boolean fileScanDone;

    /**
     * Receives one measured value from an asynchronous step of the check chain.
     */
    private interface ValueCallback {
        void onValueReady(long value);
    }

    private static AlarmNotificationManager instance;

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls build only
     * one.
     */
    public static synchronized AlarmNotificationManager getInstance() {
        if (instance == null) {
            instance = new AlarmNotificationManager();
        }
        return instance;
    }

    /**
     * Subscribes to config changes so the service follows the enable switch at runtime, then
     * applies the current switch once.
     */
    private AlarmNotificationManager() {
        MBApplication.sessionTracker.addObserver(this, "hs.commons.config.CONFIG_CHANGED", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                refreshService();
            }
        });
        refreshService();
    }

    /**
     * Can be called repeatedly: the thread is created only when absent, and the score map,
     * receiver and 18:00 alarm only when the receiver is absent, so a second refresh does not
     * register twice.
     */
    private void startService() {
        if (handlerThread == null) {
            notificationManager = (NotificationManager) MBApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            handlerThread = new HandlerThread("MBAlarmNotificationMgr thread", 5);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        if (screenReceiver == null) {
            initPriorities();
            registerScreenReceiver();
            scheduleFixedHourAlarm();
        }
    }

    /**
     * Reverse of startService. Quitting the looper drops any queued checks, and the fixed-hour
     * alarm is cancelled together with the receiver that handles it.
     */
    private void stopService() {
        if (handlerThread != null) {
            notificationManager = null;
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
        if (screenReceiver != null) {
            MBApplication.getInstance().unregisterReceiver(screenReceiver);
            screenReceiver = null;
            AlarmScheduler.getInstance().cancelAction("ACTION_ALARM_SCAN_AT_FIXED_HOUR");
        }
    }

    /**
     * Starts or stops the service from the current value of the enable switch; it runs on
     * construction and on each config change.
     */
    public void refreshService() {
        if (isAlarmEnabled()) {
            Logger.debug("createAlarmNotificationService");
            startService();
        } else {
            Logger.debug("destroyAlarmNotificationService");
            stopService();
        }
    }

    /**
     * Runs the check on the background thread so the caller returns at once; does nothing while
     * the switch is off.
     */
    public void postNotificationCheck() {
        Logger.debug("sendAlarmNotification");
        if (!isAlarmEnabled()) {
            Logger.debug("Not enable");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runNotificationCheck();
                }
            });
        }
    }

    /**
     * Resets the scores to 4, 3, 2 and 1 for types 1 to 4. Because these bases differ and
     * increments are multiples of 100, no two types can tie, and a score still at its base means
     * the type did not qualify. Example: memory stays at 4 and junk gains 100 to reach 102, so
     * junk wins.
     */
    private void initPriorities() {
        notificationPriorities = new HashMap<>();
        notificationPriorities.put(1, 4);
        notificationPriorities.put(2, 3);
        notificationPriorities.put(3, 2);
        notificationPriorities.put(4, 1);
    }

    /**
     * The key must already be in the map, since unboxing the null returned for a missing key would
     * throw.
     */
    private void increasePriority(int priorityMemoryKey, int increase) {
        int value = notificationPriorities.get(priorityMemoryKey);
        notificationPriorities.put(priorityMemoryKey, value + increase);
    }

    /**
     * Runs only while today's total sent count is under MaxTimeAllNotification (default 30).
     * Memory and CPU are scored synchronously, and the junk and battery values arrive through
     * nested callbacks. The pick runs at the end of the battery callback, so every type has been
     * scored before it.
     */
    private void runNotificationCheck() {
        if (AlarmNotificationPrefs.getTodayTotalSentCount() < HSConfig.getInteger(30, new String[]{"Application", "AlarmNotification", "MaxTimeAllNotification"})) {
            // Recorded at the start, so the screen-on path sees a recent check even while the
            // scans are still running.
            AlarmNotificationPrefs.setLastCheckTime(System.currentTimeMillis());
            checkMemoryAlarm();
            checkCpuAlarm();

            collectScanResults(new ValueCallback() {
                @Override
                public void onValueReady(long value) {
                    // The scans may finish after stopService cleared the manager; the result is
                    // dropped then, and the battery step and the pick do not run.
                    if (notificationManager == null) {
                        return;
                    }
                    if (shouldShowJunkAlarm(value)) {
                        // Rebuilt on every check so the alert shows the current value; the shown flag carries over.
                        boolean junkNotificationShown = junkNotification != null && junkNotification.isShown();
                        junkNotification = new AlarmNotificationData(3
                                , R.mipmap.noti_alarm_junk
                                , R.mipmap.notification_alarm_junk_icon
                                , JunkFragment.class.getName()
                                , MBApplication.getInstance().getString(R.string.notification_alarm_junk_title)
                                , String.valueOf(value)
                                , value + MBApplication.getInstance().getString(R.string.notification_alarm_junk_title_data_unit)
                                , MBApplication.getInstance().getString(R.string.notification_alarm_junk_description)
                                , MBApplication.getInstance().getString(R.string.notification_alarm_junk_button_text));
                        junkNotification.setShown(junkNotificationShown);
                        // Already on screen: it is posted again under the same id to update the
                        // value, and its score is not raised.
                        if (junkNotification.isShown()) {
                            Notification notification = new AlarmNotificationBuilder(junkNotification).build();
                            notificationManager.notify(665252, notification);
                        } else {
                            // Example with defaults: threshold 100 MB times ratio 1.25 gives 125,
                            // so 130 MB adds 200 and then 100 for a score of 302, while 110 MB
                            // scores 102.
                            if (isJunkAboveThreshold(value)) {
                                increasePriority(3, 200);
                            }
                            increasePriority(3, 100);
                        }
                    }
                    checkBatteryAlarm();
                }
            });
        }
    }

    /**
     * Posts the junk alert, marks it shown, and bumps today's junk count, the last junk time and
     * the last sent type. The last sent type makes shouldShowJunkAlarm reject junk on the next
     * check.
     */
    private void showJunkNotification() {
        Analytics.logEvent("NotificationAlarm", "Junk_Alarm_viewed");
        Notification notification = new AlarmNotificationBuilder(junkNotification).build();
        junkNotification.setShown(true);
        int value = AlarmNotificationPrefs.getTodayJunkSentCount();
        AlarmNotificationPrefs.setLastJunkSentTime(System.currentTimeMillis());
        AlarmNotificationPrefs.setTodayJunkSentCount(value + 1);
        AlarmNotificationPrefs.setLastAlarmSentType(3);
        notificationManager.notify(665252, notification);
    }

    /**
     * Reads the used memory percent, truncated to int, then scores or refreshes the memory alert
     * in the same way as the junk step.
     */
    private void checkMemoryAlarm() {
        int value = (int) MemoryScanner.getInstance().getUsedPercent();
        if (shouldShowMemoryAlarm(value)) {
            // Rebuilt on every check so the alert shows the current value; the shown flag carries over.
            boolean memoryNotificationShown = memoryNotification != null && memoryNotification.isShown();
            memoryNotification = new AlarmNotificationData(1
                    , R.mipmap.noti_alarm_memory
                    , R.mipmap.notification_alarm_memory_icon
                    , MemoryFragment.class.getName()
                    , MBApplication.getInstance().getString(R.string.notification_alarm_memory_title)
                    , String.valueOf(value)
                    , value + MBApplication.getInstance().getString(R.string.notification_alarm_memory_title_data_unit)
                    , MBApplication.getInstance().getString(R.string.notification_alarm_memory_description)
                    , MBApplication.getInstance().getString(R.string.notification_alarm_memory_button_text));
            memoryNotification.setShown(memoryNotificationShown);
            if (memoryNotification.isShown()) {
                Notification notification = new AlarmNotificationBuilder(memoryNotification).build();
                notificationManager.notify(665250, notification);
            } else {
                // Example with defaults: 40 × 1.25 = 50, so 50% scores 304 and 45% scores 104.
                if (isMemoryAboveThreshold(value)) {
                    increasePriority(1, 200);
                }
                increasePriority(1, 100);
            }
        }
    }

    /**
     * Same bookkeeping as showJunkNotification, using the memory count, time and id.
     */
    private void showMemoryNotification() {
        Analytics.logEvent("NotificationAlarm", "Memory_Alarm_viewed");
        Notification notification = new AlarmNotificationBuilder(memoryNotification).build();
        memoryNotification.setShown(true);
        int value = AlarmNotificationPrefs.getTodayMemorySentCount();
        AlarmNotificationPrefs.setLastMemorySentTime(System.currentTimeMillis());
        AlarmNotificationPrefs.setTodayMemorySentCount(value + 1);
        AlarmNotificationPrefs.setLastAlarmSentType(1);
        notificationManager.notify(665250, notification);
    }

    /**
     * Qualifies when usage is above MemoryAlarm (default 40), no memory clean falls within the
     * CleanedTimeCheck window, the previous alert sent was not memory, and today's memory count is
     * below MaxTimePerNotification (default 2).
     */
    private boolean shouldShowMemoryAlarm(float usedMemoryPercent) {
        boolean isCleaned = DateTimeUtils.isWithinMinutes(getCleanedTimeCheckHours(), BoostPrefs.getLastMemoryCleanTime());
        boolean isSameWithLastNotification = AlarmNotificationPrefs.getLastAlarmSentType() == 1;
        boolean isOutOfMax = AlarmNotificationPrefs.getTodayMemorySentCount() >= getMaxTimesPerNotification();
        return usedMemoryPercent > HSConfig.getInteger(40, new String[]{"Application", "AlarmNotification", "MemoryAlarm"}) && !isCleaned && !isSameWithLastNotification && !isOutOfMax;
    }

    /**
     * The emergency level is EmergenceAlarmRatio times the normal threshold, compared with >=
     * while the shouldShow methods use >. The CPU, junk and battery helpers below follow the same
     * rule with their own thresholds.
     */
    private boolean isMemoryAboveThreshold(float usedMemoryPercent) {
        Logger.debug("Memory usedMemoryPercent:" + usedMemoryPercent);
        return usedMemoryPercent >= getEmergenceRatio() * HSConfig.getInteger(40, new String[]{"Application", "AlarmNotification", "MemoryAlarm"});
    }

    private boolean isCpuAboveThreshold(float usage) {
        return usage >= getEmergenceRatio() * HSConfig.getInteger(30, new String[]{"Application", "AlarmNotification", "CPUAlarm"});
    }

    private boolean isJunkAboveThreshold(float value) {
        return value >= getEmergenceRatio() * HSConfig.getInteger(100, new String[]{"Application", "AlarmNotification", "JunkAlarm"});
    }

    /**
     * The battery value is an app count, so with defaults 10 × 1.25 = 12.5 and only 13 or more
     * apps reach the emergency level.
     */
    private boolean isBatteryAboveThreshold(float value) {
        return value >= getEmergenceRatio() * HSConfig.getInteger(10, new String[]{"Application", "AlarmNotification", "BatteryAlarm"});
    }

    /**
     * CPU usage is truncated to int before the checks, so 30.9 becomes 30 and fails the > 30 test.
     */
    private void checkCpuAlarm() {
        int value = (int) CpuUsageUtils.getCpuUsage();
        if (shouldShowCpuAlarm(value)) {
            // Rebuilt on every check so the alert shows the current value; the shown flag carries over.
            boolean cpuNotificationShown = cpuNotification != null && cpuNotification.isShown();
            cpuNotification = new AlarmNotificationData(2
                    , R.mipmap.noti_alarm_cpu
                    , R.mipmap.notification_alarm_cpu_icon
                    , CpuFragment.class.getName()
                    , MBApplication.getInstance().getString(R.string.notification_alarm_cpu_title)
                    , String.valueOf(value)
                    , value + MBApplication.getInstance().getString(R.string.notification_alarm_cpu_title_data_unit)
                    , MBApplication.getInstance().getString(R.string.notification_alarm_cpu_description)
                    , MBApplication.getInstance().getString(R.string.notification_alarm_cpu_button_text));
            cpuNotification.setShown(cpuNotificationShown);
            if (cpuNotification.isShown()) {
                Notification notification = new AlarmNotificationBuilder(cpuNotification).build();
                notificationManager.notify(665251, notification);
            } else {
                if (isCpuAboveThreshold(value)) {
                    increasePriority(2, 200);
                }
                increasePriority(2, 100);
            }
        }

    }

    /**
     * Same bookkeeping as showJunkNotification, using the CPU count, time and id.
     */
    private void showCpuNotification() {
        Analytics.logEvent("NotificationAlarm", "CPU_Alarm_viewed");
        Notification notification = new AlarmNotificationBuilder(cpuNotification).build();
        cpuNotification.setShown(true);
        int value = AlarmNotificationPrefs.getTodayCpuSentCount();
        AlarmNotificationPrefs.setLastCpuSentTime(System.currentTimeMillis());
        AlarmNotificationPrefs.setTodayCpuSentCount(value + 1);
        AlarmNotificationPrefs.setLastAlarmSentType(2);
        notificationManager.notify(665251, notification);
    }

    /**
     * Same four conditions as the memory check, using the last CPU boost time, the CPU count and a
     * float CPUAlarm threshold.
     */
    private boolean shouldShowCpuAlarm(float usage) {
        boolean isCleaned = DateTimeUtils.isWithinMinutes(getCleanedTimeCheckHours(), BoostSettings.getLastCpuBoostTime());
        boolean isSameWithLastNotification = AlarmNotificationPrefs.getLastAlarmSentType() == 2;
        boolean isOutOfMax = AlarmNotificationPrefs.getTodayCpuSentCount() >= getMaxTimesPerNotification();
        return usage > HSConfig.getFloat(30.0f, new String[]{"Application", "AlarmNotification", "CPUAlarm"}) && !isCleaned && !isSameWithLastNotification && !isOutOfMax;
    }

    /**
     * Sums the checked sizes of the three scanners and converts them to whole megabytes by integer
     * division, e.g. 157286400 gives 150.
     */
    private long getTotalSizeMb() {
        long totalSize = MemoryScanner.getInstance().getCheckedSize() + JunkScanner.getInstance().getCheckedSize() + FileScanner.getInstance().getCheckedSize();
        return totalSize / (1024 * 1024);
    }

    private boolean areAllScansDone() {
        return fileScanDone && memoryScanDone && junkScanDone;
    }

    /**
     * Cleared after each delivery so the next check waits for all three scans again.
     */
    private void resetScanFlags() {
        fileScanDone = false;
        memoryScanDone = false;
        junkScanDone = false;
    }

    /**
     * When the junk scanner reports unavailable, the current checked sizes are delivered at once
     * and nothing is scanned. Otherwise three scans start together, and the callback fires once,
     * from whichever onResult sets the last flag. If any scan never calls onResult, the chain
     * stops here and no alert is picked.
     */
    private void collectScanResults(final ValueCallback callback) {
        if (!JunkScanner.getInstance().isAvailable()) {
            callback.onValueReady(getTotalSizeMb());
            return;
        }

        JunkScanner.getInstance().startScan(new ScanCallbacks.ScanListener() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onProgress(ScanProgress progress) {

            }

            @Override
            public void onResult(List<BoostItemData> result) {
                junkScanDone = true;
                if (areAllScansDone()) {
                    callback.onValueReady(getTotalSizeMb());
                    resetScanFlags();
                }
            }
        });

        MemoryScanner.getInstance().startScan(new ScanCallbacks.ScanListener() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onProgress(ScanProgress progress) {

            }

            @Override
            public void onResult(List<BoostItemData> result) {
                memoryScanDone = true;
                if (areAllScansDone()) {
                    callback.onValueReady(getTotalSizeMb());
                    resetScanFlags();
                }
            }
        });

        FileScanner.getInstance().startScan(new ScanCallbacks.ScanListener() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onProgress(ScanProgress progress) {

            }

            @Override
            public void onResult(List<BoostItemData> result) {
                fileScanDone = true;
                if (areAllScansDone()) {
                    callback.onValueReady(getTotalSizeMb());
                    resetScanFlags();
                }
            }
        });
    }

    /**
     * Same four conditions as the memory check, using the last junk clean time, the junk count and
     * JunkAlarm (default 100) against the size in MB.
     */
    private boolean shouldShowJunkAlarm(long size) {
        boolean isCleaned = DateTimeUtils.isWithinMinutes(getCleanedTimeCheckHours(), BoostPrefs.getLastJunkCleanTime());
        boolean isSameWithLastNotification = AlarmNotificationPrefs.getLastAlarmSentType() == 3;
        boolean isOutOfMax = AlarmNotificationPrefs.getTodayJunkSentCount() >= getMaxTimesPerNotification();
        return size > HSConfig.getInteger(100, new String[]{"Application", "AlarmNotification", "JunkAlarm"}) && !isCleaned && !isSameWithLastNotification && !isOutOfMax;
    }

    /**
     * Waits for the battery app count, scores or refreshes the battery alert, then makes the
     * single pick for this check.
     */
    private void checkBatteryAlarm() {
        requestBatteryScan(new ValueCallback() {
            @Override
            public void onValueReady(long value) {
                // As in the junk step, a stopped service drops the result and skips the pick.
                if (notificationManager == null) {
                    return;
                }
                if (shouldShowBatteryAlarm(value)) {
                    // Rebuilt on every check so the alert shows the current value; the shown flag carries over.
                    boolean batteryNotificationShown = batteryNotification != null && batteryNotification.isShown();
                    batteryNotification = new AlarmNotificationData(4
                            , R.mipmap.noti_alarm_batery
                            , R.mipmap.notification_alarm_battery_icon
                            , BatteryFragment.class.getName()
                            , MBApplication.getInstance().getString(R.string.notification_alarm_battery_title)
                            , String.valueOf(value)
                            , value + MBApplication.getInstance().getString(R.string.notification_alarm_battery_title_data_unit)
                            , MBApplication.getInstance().getString(R.string.notification_alarm_battery_description)
                            , MBApplication.getInstance().getString(R.string.notification_alarm_battery_button_text));
                    batteryNotification.setShown(batteryNotificationShown);
                    if (batteryNotification.isShown()) {
                        Notification notification = new AlarmNotificationBuilder(batteryNotification).build();
                        notificationManager.notify(665253, notification);
                    } else {
                        if (isBatteryAboveThreshold(value)) {
                            increasePriority(4, 200);
                        }
                        increasePriority(4, 100);
                    }
                }
                evaluateAndSendNotification();
            }
        });
    }

    /**
     * Picks the type with the highest score, e.g. memory 104, CPU 303, junk 2 and battery 1 picks
     * CPU. The scores are reset afterwards whether or not an alert was sent, so each check starts
     * fresh.
     */
    private void evaluateAndSendNotification() {
        Logger.debug("evaluateAndSendNotification");

        Map.Entry<Integer, Integer> highestPriorityNotification = null;
        for (Map.Entry<Integer, Integer> entry : notificationPriorities.entrySet()) {
            if (highestPriorityNotification == null || entry.getValue() > highestPriorityNotification.getValue()) {
                highestPriorityNotification = entry;
            }
        }
        if (highestPriorityNotification != null) {
            int alarmType = highestPriorityNotification.getKey();
            int alarmCount = highestPriorityNotification.getValue();
            // A priority still at its initial value means no alarm was raised for that type
            if (alarmType == 1 && alarmCount != 4) {
                showMemoryNotification();
            } else if (alarmType == 2 && alarmCount != 3) {
                showCpuNotification();
            } else if (alarmType == 3 && alarmCount != 2) {
                showJunkNotification();
            } else if (alarmType == 4 && alarmCount != 1) {
                showBatteryNotification();
            }
            initPriorities();
        }
    }

    /**
     * Same bookkeeping as showJunkNotification, using the battery count, time and id.
     */
    private void showBatteryNotification() {
        Analytics.logEvent("NotificationAlarm", "Battery_Alarm_viewed");
        Notification notification = new AlarmNotificationBuilder(batteryNotification).build();
        batteryNotification.setShown(true);
        int value = AlarmNotificationPrefs.getTodayBatterySentCount();
        AlarmNotificationPrefs.setLastBatterySentTime(System.currentTimeMillis());
        AlarmNotificationPrefs.setTodayBatterySentCount(value + 1);
        AlarmNotificationPrefs.setLastAlarmSentType(4);
        notificationManager.notify(665253, notification);
    }

    /**
     * When isSessionChecked is true, it registers for SCAN_BATTERY_FINISHED, requests a fresh scan
     * and delivers the app count once that event fires; otherwise it delivers the current count at
     * once. Registering before requestScan keeps an early finish event from being missed.
     */
    private void requestBatteryScan(final ValueCallback callback) {
        if (BatteryMonitor.getInstance().isSessionChecked()) {
            MBApplication.sessionTracker.addObserver(this, "SCAN_BATTERY_FINISHED", new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    int appCount = BatteryMonitor.getInstance().getAppCount();
                    callback.onValueReady(appCount);
                    MBApplication.sessionTracker.removeObservers(this);
                }
            });
            BatteryMonitor.getInstance().requestScan();
        } else {
            callback.onValueReady(BatteryMonitor.getInstance().getAppCount());
        }
    }

    /**
     * Same four conditions as the memory check, using the last battery optimize time, the battery
     * count and BatteryAlarm (default 10) against the app count.
     */
    private boolean shouldShowBatteryAlarm(long value) {
        boolean isCleaned = DateTimeUtils.isWithinMinutes(getCleanedTimeCheckHours(), BoostPrefs.getLastBatteryOptimizeTime());
        boolean isSameWithLastNotification = AlarmNotificationPrefs.getLastAlarmSentType() == 4;
        boolean isOutOfMax = AlarmNotificationPrefs.getTodayBatterySentCount() >= getMaxTimesPerNotification();
        return value > HSConfig.getInteger(10, new String[]{"Application", "AlarmNotification", "BatteryAlarm"}) && !isCleaned && !isSameWithLastNotification && !isOutOfMax;
    }

    /**
     * A single receiver handles screen on and off, the daily fixed-hour broadcast, and the dismiss
     * and enter-fragment actions.
     */
    private void registerScreenReceiver() {
        screenReceiver = new BroadcastReceiver() {
            // Starts true and is updated on each screen event, so a delayed check can tell whether
            // the screen went off in the meantime.
            private boolean screenOff = true;
            // Created with no Looper argument, so it posts to the thread that runs
            // registerScreenReceiver, not to the check thread.
            private Handler handler = new Handler();

            @Override
            public void onReceive(Context context, Intent intent) {
                // After ScanFrequency minutes of screen on (default 5, which is 300000 ms), it
                // posts a check unless the screen went off or the last check falls within
                // ScanDelayTime minutes (default 60).
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    screenOff = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean isCheckedInLastHour = DateTimeUtils.isWithinMinutes(HSConfig.getInteger(CHECK_DELAY_MINUTE, new String[]{"Application", "AlarmNotification", "ScanDelayTime"}), AlarmNotificationPrefs.getLastCheckTime());
                            if (!screenOff && !isCheckedInLastHour) {
                                AlarmNotificationManager.getInstance().postNotificationCheck();
                            }
                        }
                    }, (long) (HSConfig.getFloat(5.0f, new String[]{"Application", "AlarmNotification", "ScanFrequency"}) * 1000 * 60));
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    screenOff = true;
                    // Drops any pending delayed check; passing null clears every callback and
                    // message.
                    handler.removeCallbacksAndMessages(null);
                } else if ("ACTION_ALARM_SCAN_AT_FIXED_HOUR".equals(intent.getAction())) {
                    // Posts a check only if at least one type has not been sent today, then always
                    // books tomorrow's 18:00 broadcast so the daily chain continues.
                    if (AlarmNotificationPrefs.getTodayMemorySentCount() == 0 || AlarmNotificationPrefs.getTodayCpuSentCount() == 0 || AlarmNotificationPrefs.getTodayJunkSentCount() == 0 || AlarmNotificationPrefs.getTodayBatterySentCount() == 0) {
                        postNotificationCheck();
                    }
                    scheduleNextDayAlarm();
                } else if ("ACTION_ALARM_DISMISS_NOTIFICATION".equals(intent.getAction())) {
                    // Clearing the shown flag lets the type score again on later checks; a missing
                    // extra counts as type 1.
                    int notificationType = intent.getIntExtra("TYPE_ALARM_NOTIFICATION", 1);
                    switch (notificationType) {
                        case 1:
                            if (memoryNotification != null) {
                                memoryNotification.setShown(false);
                            }
                            break;
                        case 2:
                            if (cpuNotification != null) {
                                cpuNotification.setShown(false);
                            }
                            break;
                        case 3:
                            if (junkNotification != null) {
                                junkNotification.setShown(false);
                            }
                            break;
                        case 4:
                            if (batteryNotification != null) {
                                batteryNotification.setShown(false);
                            }
                            break;
                    }
                } else if ("ACTION_ALARM_ENTER_CLEAN_FRAGMENT".equals(intent.getAction())) {
                    handleAlarmClick(intent);
                }
            }
        };
        // Screen on and off are system broadcasts; the fixed-hour action is sent through
        // AlarmScheduler.scheduleAction.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("ACTION_ALARM_SCAN_AT_FIXED_HOUR");
        intentFilter.addAction("ACTION_ALARM_DISMISS_NOTIFICATION");
        intentFilter.addAction("ACTION_ALARM_ENTER_CLEAN_FRAGMENT");
        MBApplication.getInstance().registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * Books today's 18:00 if it has not passed yet, otherwise tomorrow's; starting at 17:30 gives
     * today and starting at 19:00 gives tomorrow.
     */
    private void scheduleFixedHourAlarm() {
        long fixedHourTime = getTimeOfHour(18);
        if (System.currentTimeMillis() <= fixedHourTime) {
            AlarmScheduler.getInstance().scheduleAction(fixedHourTime, "ACTION_ALARM_SCAN_AT_FIXED_HOUR");
        } else {
            scheduleNextDayAlarm();
        }
    }

    /**
     * Adds one day to today's 18:00. scheduleAction replaces the earlier pending intent for the
     * same action, so only one fixed-hour broadcast is booked at a time.
     */
    private void scheduleNextDayAlarm() {
        long fixedHourTime = getTimeOfHour(18);
        long nextDayTime = DateTimeUtils.addToDate(Calendar.DAY_OF_YEAR, 1, new Date(fixedHourTime)).getTime();
        AlarmScheduler.getInstance().scheduleAction(nextDayTime, "ACTION_ALARM_SCAN_AT_FIXED_HOUR");
    }

    /**
     * Returns today's date at the given hour, in the default time zone, with minutes and seconds
     * at zero. set leaves the millisecond field alone, so it keeps the current milliseconds.
     */
    private long getTimeOfHour(int hour) {
        Calendar momentC = Calendar.getInstance();
        Calendar momentP = Calendar.getInstance();
        momentC.setTime(new Date());
        momentP.set(momentC.get(Calendar.YEAR), momentC.get(Calendar.MONTH), momentC.get(Calendar.DATE), hour, 0, 0);
        return momentP.getTime().getTime();
    }

    /**
     * Acts only when the target is one of the four alarm fragments, the content extra is not
     * empty, and a type is given (it defaults to 0 when absent). It closes system dialogs, opens
     * the target, then removes that type's alert and logs the click to both analytics classes.
     */
    private void handleAlarmClick(Intent intent) {
        String fragmentName = intent.getStringExtra("REDIRECT_TO_FRAGMENT");
        int notificationType = intent.getIntExtra("TYPE_ALARM_NOTIFICATION", 0);
        String alarmContent = intent.getStringExtra("CONTENT_ALARM_NOTIFICATION");
        if (!TextUtils.isEmpty(fragmentName) && isAlarmFragment(fragmentName) && !TextUtils.isEmpty(alarmContent) && notificationType != 0) {
            SystemUtils.closeSystemDialogs();

            Intent resultIntent = IntentHandler.createIntent(fragmentName);
            MBApplication.getInstance().startActivity(resultIntent);
            switch (notificationType) {
                case 1:
                    notificationManager.cancel(665250);
                    com.tormerio.app.analytics.Analytics.logEvent("Memory_Alarm_clicked", "Memory_Alarm_Used", alarmContent);
                    Analytics.logEvent("NotificationAlarm", "Memory_Alarm_clicked", alarmContent);
                    break;
                case 2:
                    notificationManager.cancel(665251);
                    com.tormerio.app.analytics.Analytics.logEvent("CPU_Alarm_clicked", "CPU_Alarm_Used", alarmContent);
                    Analytics.logEvent("NotificationAlarm", "CPU_Alarm_clicked", alarmContent);
                    break;
                case 3:
                    notificationManager.cancel(665252);
                    com.tormerio.app.analytics.Analytics.logEvent("Junk_Alarm_clicked", "Junk_Alarm_Used", alarmContent);
                    Analytics.logEvent("NotificationAlarm", "Junk_Alarm_clicked", alarmContent);
                    break;
                case 4:
                    notificationManager.cancel(665253);
                    com.tormerio.app.analytics.Analytics.logEvent("Battery_Alarm_clicked", "Battery_Alarm_Used", alarmContent);
                    Analytics.logEvent("NotificationAlarm", "Battery_Alarm_clicked", alarmContent);
                    break;
            }
        }
    }

    /**
     * Accepts only the four fragment class names used as redirect targets by the alerts.
     */
    private boolean isAlarmFragment(String fragmentName) {
        return MemoryFragment.class.getName().equals(fragmentName)
                || CpuFragment.class.getName().equals(fragmentName)
                || JunkFragment.class.getName().equals(fragmentName)
                || BatteryFragment.class.getName().equals(fragmentName);
    }

    /**
     * Window for the recently-cleaned test; callers pass it to DateTimeUtils.isWithinMinutes.
     */
    private int getCleanedTimeCheckHours() {
        return HSConfig.getInteger(30, new String[]{"Application", "AlarmNotification", "CleanedTimeCheck"});
    }

    /**
     * Per-type daily cap (default 2), checked by each shouldShow method.
     */
    public int getMaxTimesPerNotification() {
        return HSConfig.getInteger(2, new String[]{"Application", "AlarmNotification", "MaxTimePerNotification"});
    }

    /**
     * Multiplier for the emergency level; default 1.25.
     */
    private float getEmergenceRatio() {
        return HSConfig.getFloat(1.25f, new String[]{"Application", "AlarmNotification", "EmergenceAlarmRatio"});
    }

    /**
     * Master switch (default on), read by refreshService and postNotificationCheck.
     */
    private boolean isAlarmEnabled() {
        return HSConfig.getBoolean(true, new String[]{"Application", "FunctionSwitch", "enableAlarmNotification"});
    }
}
