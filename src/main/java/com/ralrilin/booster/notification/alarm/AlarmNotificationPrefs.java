/*
 * Stores alarm bookkeeping in one preference file named "AlarmNotificationPrefs". For each of the
 * memory, CPU, junk and battery alarms it keeps when that alarm was last sent and how many were
 * sent today, and it also keeps a last check time and the last sent alarm type. Each today-count
 * getter returns the stored count only while the matching last-sent time falls on the current day.
 * Otherwise it writes 0 back and returns 0, so daily counts roll over when read, not on a timer. A
 * caller that raises a count must also store that kind's last-sent time, or the next read throws
 * the count away.
 */
package com.ralrilin.booster.notification.alarm;

import com.tormerio.commons.utils.Preferences;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.notification.DateTimeUtils;

public class AlarmNotificationPrefs {
    /**
     * Each alarm kind pairs a last-sent timestamp key with a today-count key, and the count is
     * only meaningful relative to that timestamp.
     */
    private static final String PREFS_ALARM_LAST_MEMORY_SENT_TIME = "PREFS_ALARM_LAST_MEMORY_SENT_TIME";
    private static final String PREFS_ALARM_TODAY_MEMORY_SENT_COUNT = "PREFS_ALARM_TODAY_MEMORY_SENT_COUNT";

    private static final String PREFS_ALARM_LAST_CPU_SENT_TIME = "PREFS_ALARM_LAST_CPU_SENT_TIME";
    private static final String PREFS_ALARM_TODAY_CPU_SENT_COUNT = "PREFS_ALARM_TODAY_CPU_SENT_COUNT";

    private static final String PREFS_ALARM_LAST_JUNK_SENT_TIME = "PREFS_ALARM_LAST_JUNK_SENT_TIME";
    private static final String PREFS_ALARM_TODAY_JUNK_SENT_COUNT = "PREFS_ALARM_TODAY_JUNK_SENT_COUNT";


    private static final String PREFS_ALARM_LAST_BATTERY_SENT_TIME = "PREFS_ALARM_LAST_BATTERY_SENT_TIME";
    private static final String PREFS_ALARM_TODAY_BATTERY_SENT_COUNT = "PREFS_ALARM_TODAY_BATTERY_SENT_COUNT";

    /**
     * Holds the int passed to setLastAlarmSentType; reads return 0 until it is written.
     */
    private static final String PREFS_ALARM_LAST_ALARM_SENT_TYPE = "PREFS_ALARM_LAST_ALARM_SENT_TYPE";



    public static void setLastMemorySentTime(long lastSentTime) {
        Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").putLong(PREFS_ALARM_LAST_MEMORY_SENT_TIME, lastSentTime);
    }

    /**
     * Returns 0 when no time has been stored; getTodayMemorySentCount passes this value to
     * DateTimeUtils.isToday to decide whether the stored count still applies.
     */
    public static long getLastMemorySentTime() {
        return Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").getLong(PREFS_ALARM_LAST_MEMORY_SENT_TIME, 0L);
    }


    /**
     * Example: the last memory alarm was sent yesterday and the stored count is 3. isToday is
     * false, so 0 is written and returned. Once the caller stores count 1 together with the
     * current time, the next call returns 1.
     */
    public static int getTodayMemorySentCount() {
        int count = 0;
        if(DateTimeUtils.isToday(getLastMemorySentTime())) {
            count = Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").getInt(PREFS_ALARM_TODAY_MEMORY_SENT_COUNT, 0);
        }
        else {
            // The reset is persisted, so a call that only looks like a read writes to preferences
            // whenever the day has changed.
            Preferences.getInstance(MBApplication.getContext(), "AlarmNotificationPrefs").putInt(PREFS_ALARM_TODAY_MEMORY_SENT_COUNT, 0);

        }

        return count;
    }
    /**
     * Stores the value as given; call it together with setLastMemorySentTime so the next read
     * treats the count as today's.
     */
    public static void setTodayMemorySentCount(int count) {
        Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").putInt(PREFS_ALARM_TODAY_MEMORY_SENT_COUNT, count);

    }

    /*cpu
    * */
    public static void setLastCpuSentTime(long lastSentTime) {
        Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").putLong(PREFS_ALARM_LAST_CPU_SENT_TIME, lastSentTime);

    }

    public static long getLastCpuSentTime() {
        return Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").getLong(PREFS_ALARM_LAST_CPU_SENT_TIME, 0L);

    }

    /**
     * Same day rule as the memory count, checked against the CPU last-sent time and writing 0 back
     * when that time is not today.
     */
    public static int getTodayCpuSentCount() {
        int count = 0;
        if(DateTimeUtils.isToday(getLastCpuSentTime())) {
            count = Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").getInt(PREFS_ALARM_TODAY_CPU_SENT_COUNT, 0);

        }
        else {
            Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").putInt(PREFS_ALARM_TODAY_CPU_SENT_COUNT, 0);

        }
        return count;
    }

    public static void setTodayCpuSentCount (int count) {
        Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").putInt(PREFS_ALARM_TODAY_CPU_SENT_COUNT, count);

    }
    /*Junk
    * */
    public static void setLastJunkSentTime(long lastSentTime) {
        Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").putLong(PREFS_ALARM_LAST_JUNK_SENT_TIME , lastSentTime);

    }
    public static long getLastJunkSentTime() {
        return Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").getLong(PREFS_ALARM_LAST_JUNK_SENT_TIME , 0L);

    }
    /**
     * Same day rule, checked against the junk last-sent time.
     */
    public static int getTodayJunkSentCount() {
        int count = 0;
        if(DateTimeUtils.isToday(getLastJunkSentTime())) {
            count = Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").getInt(PREFS_ALARM_TODAY_JUNK_SENT_COUNT, 0);

        }
        else {
            Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").putInt(PREFS_ALARM_TODAY_JUNK_SENT_COUNT, 0);
        }
        return count;
    }
    public static void setTodayJunkSentCount(int count) {
        Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").putInt(PREFS_ALARM_TODAY_JUNK_SENT_COUNT, count);

    }


    /*
    *
    * Battery */
    public static void setLastBatterySentTime(long lastSentTime) {
        Preferences.getInstance(MBApplication.getContext(), "AlarmNotificationPrefs").putLong(PREFS_ALARM_LAST_BATTERY_SENT_TIME, lastSentTime);
    }

    public static long getLastBatterySentTime() {
        return Preferences.getInstance(MBApplication.getContext(), "AlarmNotificationPrefs").getLong(PREFS_ALARM_LAST_BATTERY_SENT_TIME, 0L);
    }

    /**
     * Same day rule, checked against the battery last-sent time.
     */
    public static int getTodayBatterySentCount() {
        int count = 0;
        if(DateTimeUtils.isToday(getLastBatterySentTime())) {
            count = Preferences.getInstance(MBApplication.getContext(), "AlarmNotificationPrefs").getInt(PREFS_ALARM_TODAY_BATTERY_SENT_COUNT, 0);
        }
        else {
            Preferences.getInstance(MBApplication.getContext(),  "AlarmNotificationPrefs").putInt(PREFS_ALARM_TODAY_BATTERY_SENT_COUNT, 0);


        }
        return count;
    }


    public static void setTodayBatterySentCount(int count) {
        Preferences.getInstance(MBApplication.getContext(), "AlarmNotificationPrefs").putInt(PREFS_ALARM_TODAY_BATTERY_SENT_COUNT, count);

    }

    /**
     * Each term runs its own day check, so one call can reset several stale counts, and kinds last
     * sent on an earlier day add 0. Example: memory 2 today, CPU 1 yesterday, junk 1 today,
     * battery 0 gives 2 + 0 + 1 + 0 = 3.
     */
    public static int getTodayTotalSentCount() {
        return getTodayMemorySentCount() + getTodayCpuSentCount()+ getTodayJunkSentCount() + getTodayBatterySentCount();

    }
    /*last check time
    * */
    private static final String PREFS_ALARM_LAST_CHECK_TIME = "PREFS_ALARM_LAST_CHECK_TIME";
    /**
     * Kept apart from the per-kind send data; returns 0 when no check time has been stored.
     */
    public static long getLastCheckTime() {
        return Preferences.getInstance(MBApplication.getContext(), "AlarmNotificationPrefs").getLong(PREFS_ALARM_LAST_CHECK_TIME, 0L);
    }

    public static void setLastCheckTime(long currentTime) {
        Preferences.getInstance(MBApplication.getContext(), "AlarmNotificationPrefs").putLong(PREFS_ALARM_LAST_CHECK_TIME, currentTime);
    }
    public static void setLastAlarmSentType(int type) {
        Preferences.getInstance(MBApplication.getContext(), "AlarmNotificationPrefs").putInt(PREFS_ALARM_LAST_ALARM_SENT_TYPE, type);

    }
    public static int getLastAlarmSentType() {
        return Preferences.getInstance(MBApplication.getContext(), "AlarmNotificationPrefs").getInt(PREFS_ALARM_LAST_ALARM_SENT_TYPE, 0);

    }

}
