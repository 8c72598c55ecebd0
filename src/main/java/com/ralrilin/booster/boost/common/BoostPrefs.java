package com.ralrilin.booster.boost.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerio.app.framework.ActivityTracker;
import com.tormerio.commons.utils.Preferences;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.battery.BatteryPrefs;
import com.ralrilin.booster.config.ThresholdConfig;
import com.ralrilin.booster.permission.PermissionManager;

import java.util.Calendar;

/**
 * The app's own settings and counters, kept in the "BoostPrefs" preference file: switches, the
 * time of each module's last clean (a module needs cleaning again once its ThresholdConfig
 * seconds have passed), cleaned sizes, the rate and memory-protection alert counters and usage
 * counters for analytics.
 */
public class BoostPrefs {

    private static final String PREFS_NAME = "BoostPrefs";

    private static final String KEY_FAHRENHEIT = "fahrenheit";
    private static final String KEY_NOTIFY_TOOLBAR = "notify_toolbar_enabled";
    private static final String KEY_MEMORY_PROTECTION = "memory_protection_enabled";
    private static final String KEY_MEMORY_PROTECT_ACCEPTED = "memory_protect_accepted";
    private static final String KEY_MEMORY_ALERT_COUNT = "memory_alert_count";
    private static final String KEY_MEMORY_ALERT_BASE_SESSION = "memory_alert_base_session";
    private static final String KEY_SHORTCUT_CREATED = "shortcut_created";
    private static final String KEY_RATED = "rated";
    private static final String KEY_RATE_COUNT_VERSION = "rate_show_count_version";
    private static final String KEY_RATE_COUNT_DAY = "rate_show_count_day";
    private static final String KEY_RATE_COUNT_SESSION = "rate_show_count_session";
    private static final String KEY_RATE_SESSION_ID = "rate_show_session_id";
    private static final String KEY_RATE_LAST_SHOW_TIME = "rate_last_show_time";
    private static final String KEY_ALARM_SHOW_TIMES = "alarm_show_times";
    private static final String KEY_LAST_ALARM_TIME = "last_alarm_time";
    private static final String KEY_SESSION_START_TIME = "session_start_time";
    private static final String KEY_SESSION_END_TIME = "session_end_time";
    private static final String KEY_LAST_MEMORY_CLEAN_TIME = "last_memory_clean_time";
    private static final String KEY_LAST_MEMORY_CLEANED_SIZE = "last_memory_cleaned_size";
    private static final String KEY_LAST_MEMORY_CLEANED_PERCENT = "last_memory_cleaned_percent";
    private static final String KEY_LAST_JUNK_CLEAN_TIME = "last_junk_clean_time";
    private static final String KEY_LAST_JUNK_CLEANED_SIZE = "last_junk_cleaned_size";
    private static final String KEY_LAST_BATTERY_OPTIMIZE_TIME = "last_battery_optimize_time";
    private static final String KEY_BATTERY_SAVE_TIME = "battery_save_time";
    private static final String KEY_DONE_COUNT = "done_count";
    private static final String KEY_CPU_DONE_COUNT = "cpu_done_count";
    private static final String KEY_BATTERY_DONE_COUNT = "battery_done_count";
    private static final String KEY_CLEAN_COUNT = "clean_count";
    private static final String KEY_BOOST_TIMES = "boost_times";
    private static final String KEY_DASHBOARD_CLICK_TIMES = "dashboard_click_times";
    private static final String KEY_MEMORY_CLICK_TIMES = "memory_click_times";
    private static final String KEY_BATTERY_CLICK_TIMES = "battery_click_times";
    private static final String KEY_JUNK_CLICK_TIMES = "junk_click_times";
    private static final String KEY_BOOST_CLICK_TIMES = "boost_click_times";
    private static final String KEY_PREMIUM = "premium";
    private static final String KEY_RESIDUAL_JUNK = "residual_junk_enabled";

    // BatteryPrefs' optimize click counter, which its resets clear.
    private static final String KEY_BATTERY_OPTIMIZE_COUNT = "PRES_BATTERY_OPTIMIZE_BUTTON_CLICK_COUNT";
    // The battery permission alert shows until it has been shown this many times since the last reset.
    private static final int MAX_PERMISSION_ALERTS = 1;

    private static SharedPreferences prefs() {
        return MBApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reloads the file if another process changed it.
     */
    @SuppressWarnings("deprecation")
    public static void refreshState() {
        MBApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    private static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    private static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    private static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    private static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    private static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private static void increase(String key) {
        putInt(key, getInt(key, 0) + 1);
    }

    private static boolean isToday(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isExpired(String timeKey, int thresholdSeconds) {
        return System.currentTimeMillis() - getLong(timeKey) > thresholdSeconds * 1000L;
    }

    // Switches

    public static boolean isFahrenheit() {
        return getBoolean(KEY_FAHRENHEIT, false);
    }

    public static void setFahrenheit(boolean fahrenheit) {
        putBoolean(KEY_FAHRENHEIT, fahrenheit);
    }

    public static boolean isNotifyToolbarEnabled() {
        return getBoolean(KEY_NOTIFY_TOOLBAR, true);
    }

    public static void setNotifyToolbarEnabled(boolean enabled) {
        putBoolean(KEY_NOTIFY_TOOLBAR, enabled);
    }

    public static boolean isMemoryProtectionEnabled() {
        return getBoolean(KEY_MEMORY_PROTECTION, true);
    }

    public static void setMemoryProtectionEnabled(boolean enabled) {
        putBoolean(KEY_MEMORY_PROTECTION, enabled);
    }

    /**
     * Memory protection runs when it is switched on and both usage access and the overlay
     * permission are granted.
     */
    public static boolean canProtectMemory() {
        return isMemoryProtectionEnabled() && PermissionManager.isUsageAccessGranted()
                && PermissionManager.canDrawOverlays();
    }

    public static boolean isPremium() {
        return getBoolean(KEY_PREMIUM, false);
    }

    public static boolean isResidualJunkEnabled() {
        return getBoolean(KEY_RESIDUAL_JUNK, true);
    }

    public static boolean isShortcutCreated() {
        return getBoolean(KEY_SHORTCUT_CREATED, false);
    }

    public static void setShortcutCreated(boolean created) {
        putBoolean(KEY_SHORTCUT_CREATED, created);
    }

    // Memory protection alert

    public static boolean isMemoryProtectAccepted() {
        return getBoolean(KEY_MEMORY_PROTECT_ACCEPTED, false);
    }

    public static void setMemoryProtectAccepted(boolean accepted) {
        putBoolean(KEY_MEMORY_PROTECT_ACCEPTED, accepted);
    }

    public static void increaseMemoryAlertCount() {
        increase(KEY_MEMORY_ALERT_COUNT);
    }

    public static int getMemoryAlertCount() {
        return getInt(KEY_MEMORY_ALERT_COUNT, 0);
    }

    public static int getMemoryAlertBaseSession() {
        return getInt(KEY_MEMORY_ALERT_BASE_SESSION, 0);
    }

    public static void setMemoryAlertBaseSession(int sessionId) {
        putInt(KEY_MEMORY_ALERT_BASE_SESSION, sessionId);
    }

    // Rate alert: the day count holds for the day of the last show, the session count for the
    // session it was set in.

    public static boolean isRated() {
        return getBoolean(KEY_RATED, false);
    }

    public static void setRated() {
        putBoolean(KEY_RATED, true);
    }

    public static int getRateShowCountVersion() {
        return getInt(KEY_RATE_COUNT_VERSION, 0);
    }

    public static void setRateShowCountVersion(int count) {
        putInt(KEY_RATE_COUNT_VERSION, count);
    }

    public static int getRateShowCountDay() {
        return isToday(getLong(KEY_RATE_LAST_SHOW_TIME)) ? getInt(KEY_RATE_COUNT_DAY, 0) : 0;
    }

    public static void setRateShowCountDay(int count) {
        putInt(KEY_RATE_COUNT_DAY, count);
    }

    public static int getRateShowCountSession() {
        return getInt(KEY_RATE_SESSION_ID, -1) == ActivityTracker.getSessionId() ? getInt(KEY_RATE_COUNT_SESSION, 0) : 0;
    }

    public static void setRateShowCountSession(int count) {
        prefs().edit().putInt(KEY_RATE_COUNT_SESSION, count).putInt(KEY_RATE_SESSION_ID, ActivityTracker.getSessionId()).apply();
    }

    public static void setRateLastShowTime(long time) {
        putLong(KEY_RATE_LAST_SHOW_TIME, time);
    }

    // Memory reminder alarm: the count holds for the day of the last alarm.

    public static int getAlarmShowTimes() {
        return isToday(getLastAlarmTime()) ? getInt(KEY_ALARM_SHOW_TIMES, 0) : 0;
    }

    /**
     * Called as an alarm shows: stores the day's count and the alarm time.
     */
    public static void setAlarmShowTimes(int times) {
        prefs().edit().putInt(KEY_ALARM_SHOW_TIMES, times).putLong(KEY_LAST_ALARM_TIME, System.currentTimeMillis()).apply();
    }

    public static long getLastAlarmTime() {
        return getLong(KEY_LAST_ALARM_TIME);
    }

    // Sessions: the start of the done page shown now, the end of the last app session.

    public static void resetSession() {
        putLong(KEY_SESSION_START_TIME, System.currentTimeMillis());
    }

    public static long getSessionStartTime() {
        return getLong(KEY_SESSION_START_TIME);
    }

    public static long getSessionEndTime() {
        return getLong(KEY_SESSION_END_TIME);
    }

    public static void setSessionEndTime(long time) {
        putLong(KEY_SESSION_END_TIME, time);
    }

    // Memory

    public static boolean isMemoryCleanNeeded() {
        return isExpired(KEY_LAST_MEMORY_CLEAN_TIME, ThresholdConfig.secondThreshold);
    }

    public static void markMemoryCleaned() {
        putLong(KEY_LAST_MEMORY_CLEAN_TIME, System.currentTimeMillis());
    }

    public static long getLastMemoryCleanTime() {
        return getLong(KEY_LAST_MEMORY_CLEAN_TIME);
    }

    public static long getLastMemoryCleanedSize() {
        return getLong(KEY_LAST_MEMORY_CLEANED_SIZE);
    }

    public static void setLastMemoryCleanedSize(long size) {
        putLong(KEY_LAST_MEMORY_CLEANED_SIZE, size);
    }

    public static float getLastMemoryCleanedPercent() {
        return prefs().getFloat(KEY_LAST_MEMORY_CLEANED_PERCENT, 0f);
    }

    public static void setLastMemoryCleanedPercent(float percent) {
        prefs().edit().putFloat(KEY_LAST_MEMORY_CLEANED_PERCENT, percent).apply();
    }

    // Junk

    public static boolean isJunkCleanNeeded() {
        return isExpired(KEY_LAST_JUNK_CLEAN_TIME, ThresholdConfig.mainThreshold);
    }

    public static void markJunkCleaned() {
        putLong(KEY_LAST_JUNK_CLEAN_TIME, System.currentTimeMillis());
    }

    public static long getLastJunkCleanTime() {
        return getLong(KEY_LAST_JUNK_CLEAN_TIME);
    }

    public static long getLastJunkCleanedSize() {
        return getLong(KEY_LAST_JUNK_CLEANED_SIZE);
    }

    public static void setLastJunkCleanedSize(long size) {
        putLong(KEY_LAST_JUNK_CLEANED_SIZE, size);
    }

    // Battery

    /**
     * True while the battery needs optimizing: its last optimization is older than the
     * threshold.
     */
    public static boolean isSessionActive() {
        return isExpired(KEY_LAST_BATTERY_OPTIMIZE_TIME, ThresholdConfig.thirdThreshold);
    }

    public static void markBatteryOptimized() {
        putLong(KEY_LAST_BATTERY_OPTIMIZE_TIME, System.currentTimeMillis());
    }

    public static long getLastBatteryOptimizeTime() {
        return getLong(KEY_LAST_BATTERY_OPTIMIZE_TIME);
    }

    public static int getBatterySaveTime() {
        return getInt(KEY_BATTERY_SAVE_TIME, 0);
    }

    public static void setBatterySaveTime(int minutes) {
        putInt(KEY_BATTERY_SAVE_TIME, minutes);
    }

    public static int getOptimizeCount() {
        return batteryPrefs().getInt(KEY_BATTERY_OPTIMIZE_COUNT, 0);
    }

    public static void increaseOptimizeCount() {
        batteryPrefs().putInt(KEY_BATTERY_OPTIMIZE_COUNT, getOptimizeCount() + 1);
    }

    public static boolean shouldShowPermissionAlert() {
        return BatteryPrefs.getInstance().getSaveModeAlertCount() < MAX_PERMISSION_ALERTS;
    }

    private static Preferences batteryPrefs() {
        return Preferences.getInstance(MBApplication.getContext(), BatteryPrefs.getInstance().prefsName);
    }

    // Done pages

    public static int getDoneCount() {
        return getInt(KEY_DONE_COUNT, 0);
    }

    public static void setDoneCount(int count) {
        putInt(KEY_DONE_COUNT, count);
    }

    public static int getCpuDoneCount() {
        return getInt(KEY_CPU_DONE_COUNT, 0);
    }

    public static void setCpuDoneCount(int count) {
        putInt(KEY_CPU_DONE_COUNT, count);
    }

    public static int getBatteryDoneCount() {
        return getInt(KEY_BATTERY_DONE_COUNT, 0);
    }

    public static void setBatteryDoneCount(int count) {
        putInt(KEY_BATTERY_DONE_COUNT, count);
    }

    public static int getCleanCount() {
        return getInt(KEY_CLEAN_COUNT, 0);
    }

    public static void setCleanCount(int count) {
        putInt(KEY_CLEAN_COUNT, count);
    }

    // Usage counters for analytics

    public static int getBoostTimes() {
        return getInt(KEY_BOOST_TIMES, 0);
    }

    public static void increaseBoostTimes() {
        increase(KEY_BOOST_TIMES);
    }

    public static int getDashboardClickTimes() {
        return getInt(KEY_DASHBOARD_CLICK_TIMES, 0);
    }

    public static void increaseDashboardClickTimes() {
        increase(KEY_DASHBOARD_CLICK_TIMES);
    }

    public static int getMemoryClickTimes() {
        return getInt(KEY_MEMORY_CLICK_TIMES, 0);
    }

    public static void increaseMemoryClickTimes() {
        increase(KEY_MEMORY_CLICK_TIMES);
    }

    public static int getBatteryClickTimes() {
        return getInt(KEY_BATTERY_CLICK_TIMES, 0);
    }

    public static void increaseBatteryClickTimes() {
        increase(KEY_BATTERY_CLICK_TIMES);
    }

    public static int getJunkClickTimes() {
        return getInt(KEY_JUNK_CLICK_TIMES, 0);
    }

    public static void increaseJunkClickTimes() {
        increase(KEY_JUNK_CLICK_TIMES);
    }

    public static int getBoostClickTimes() {
        return getInt(KEY_BOOST_CLICK_TIMES, 0);
    }

    public static void increaseBoostClickTimes() {
        increase(KEY_BOOST_CLICK_TIMES);
    }
}
