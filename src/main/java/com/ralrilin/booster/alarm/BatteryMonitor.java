/*
 * Tracks the device battery from system battery-changed broadcasts and turns the stored level into
 * an estimated remaining time using a capacity ratio, a charge-level curve and a screen factor. A
 * single instance is created by init with a worker Looper; its constructor registers the broadcast
 * receiver and the session-tracker observers. Scan requests run on the worker handler, rank recent
 * apps by usage and publish them into scannedApps, which the checked-app queries, sorting and
 * startBoost all read. A queued cancel message acts as a flag that stops a scan already in
 * progress from publishing its results. Session start and end events decide when a finished boost
 * is recorded as battery-optimized.
 */
package com.ralrilin.booster.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.HSBoostApp;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.settings.tasks.UsageRankDatabase;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.config.ThresholdConfig;
import com.ralrilin.booster.utils.AppUtils;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BatteryMonitor  {
    /**
     * Runs as a field initializer, so the capacity lookup happens during construction, before the
     * constructor body registers anything; it is 0 when the lookup fails.
     */
    private int batteryCapacityMah = readBatteryCapacity();
    private float batteryPercent = 100;

    /**
     * Must be called before getInstance; each call builds a new instance, which registers another
     * receiver and another set of observers.
     */
    public static void init(Looper looper) {
        instance = new BatteryMonitor(looper);
    }

    /**
     * Returns null until init has run.
     */
    public static BatteryMonitor getInstance() {
        return instance;
    }

    /**
     * The codes match the platform BatteryManager status constants; any code not listed maps to
     * UNKNOWN.
     */
    public enum BatteryStatus {
        CHARGING(2), DISCHARGING(3), NOT_CHARGING(4), FULL(5), UNKNOWN(1);

        public int code;

        BatteryStatus(int code) {
            this.code = code;
        }

        public static BatteryStatus fromCode(int status) {
            for (BatteryStatus batteryStatus : values()) {
                if (batteryStatus.code == status) {
                    return batteryStatus;
                }
            }
            return UNKNOWN;
        }
    }

    public enum BatteryHealth {
        UNKNOWN(1), GOOD(2), OVER_HEAT(3), DEAD(4), OVER_VOLTAGE(5), UNSPECIFIED_FAILURE(6), COLD(7);

        public int code;

        BatteryHealth(int health) {
            this.code = health;
        }

        public static BatteryHealth fromCode(int health) {
            for (BatteryHealth batteryHealth : values()) {
                if (batteryHealth.code == health) {
                    return batteryHealth;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * AC, USB and WIRELESS match the platform plug constants, and ANY is their bitwise sum (1|2|4
     * = 7); an unplugged value of 0 matches nothing and becomes UNKNOWN.
     */
    public enum PlugType {
        USB(2), AC(1), WIRELESS(4), ANY(7), UNKNOWN(-1);

        public int code;

        PlugType(int plug) {
            this.code = plug;
        }

        public static PlugType fromCode(int plug) {
            for (PlugType plugType : values()) {
                if (plugType.code == plug) {
                    return plugType;
                }
            }
            return UNKNOWN;
        }
    }

    private BatteryStatus batteryStatus = BatteryStatus.UNKNOWN;
    private BatteryHealth health = BatteryHealth.UNKNOWN;
    private boolean batteryPresent = false;
    private int lastLevel = -1;
    private int scale = -1;
    private PlugType plugType = PlugType.UNKNOWN;
    private int voltage = -1;
    private int temperature = -1;
    private String technology = "Unknown";
    /**
     * Replaced as a whole by the scan handler under the instance lock, and otherwise changed in
     * place by sorting, unchecking, boost completion and resetScan.
     */
    private volatile List<BoostItemData> scannedApps = new ArrayList<>();
    /**
     * Stays 0 until the first scan publishes, so isScanExpired reports true until then.
     */
    private volatile long lastScanTime = 0;
    /**
     * Cached at session start so that isSessionChecked gives a stable answer while a session is
     * active.
     */
    private boolean sessionChecked;

    /**
     * Set when endSession runs during an active session, so that the optimized mark is written at
     * SESSION_END instead.
     */
    private boolean pendingSessionEnd;

    public BatteryHealth getHealth() {
        return health;
    }

    public int getVoltage() {
        return voltage;
    }

    public float getTemperature() {
        //unit: 0.1°C
        return temperature * 0.1f;
    }

    public float getTemperatureFahrenheit() {
        return celsiusToFahrenheit(getTemperature());
    }

    public String getTechnology() {
        return technology;
    }

    /**
     * At 0 percent it assumes one percent remains. Example: scale 2.0 at 50 percent gives 2.0 * 50
     * * 60,000 = 6,000,000 ms.
     */
    public long getRemainingMillis() {
        float scale = estimateScale();

        return (batteryPercent == 0) ? Float.valueOf(scale * ONE_PERCENT_REMAINING_MILLIS).longValue() : Float.valueOf(scale * (batteryPercent * ONE_PERCENT_REMAINING_MILLIS)).longValue();
    }

    // Minutes of usage per battery percent, corrected for real capacity, charge level and screen size
    private float estimateScale() {
        float chargeFullRatio = readChargeFullRatio();
        float chargeFactor = computeChargeFactor(batteryPercent);
        float screenFactor = screenFactor();

        return chargeFullRatio * chargeFactor * screenFactor;
    }

    /**
     * Compares the capacity the kernel reports with batteryCapacityMah, defaulting to 1.0 when the
     * sysfs file is missing, unreadable, unparsable or either value is not positive.
     */
    private float readChargeFullRatio() {
        File chargeFullFile = new File("/sys/class/power_supply/battery/charge_full");
        float chargeFullRatio = 1.0f;
        if (chargeFullFile.exists()) {
            long chargeFull = 0;

            FileInputStream is = null;
            DataInputStream dis = null;
            String chargeFullStr = null;

            try {
                is = new FileInputStream(chargeFullFile);
                dis = new DataInputStream(is);
                chargeFullStr = dis.readLine();
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                try {
                    is.close();
                    dis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (chargeFullStr != null) {
                try {
                    // Scaled down by 1000 to be comparable with batteryCapacityMah. Example:
                    // "2900000" becomes 2900, and with a capacity of 3220 the ratio is about 0.90.
                    chargeFull = Long.parseLong(chargeFullStr) / 1000;
                } catch (NumberFormatException ignored) {
                }

                if (chargeFull > 0 && batteryCapacityMah > 0) {
                    chargeFullRatio = ((float) chargeFull) / batteryCapacityMah;
                }
            }
        }

        // Keeps the product in estimateScale from ever collapsing to zero or going negative.
        return chargeFullRatio <= 0.0f ? 1.0f : chargeFullRatio;
    }

    private float screenFactor() {
        // Screens with fewer pixels than 1440x2560 raise the factor. Example: 1080x1920 gives
        // 3,686,400 / 2,073,600 ≈ 1.78.
        int standardResolution = 1440 * 2560;
        int screenResolution = SystemUtils.getDisplayMetrics().widthPixels * SystemUtils.getDisplayMetrics().heightPixels;

        float factor = standardResolution / (float) screenResolution;
        float standardInch = 1;
        float standardCapacityMah = 3220;

        // Scales by capacity relative to 3220; a capacity of 0 makes the factor 0, which the
        // fallback below turns into 1.
        float inchFactor = standardInch * (batteryCapacityMah / standardCapacityMah);

        float screenFactor = factor * inchFactor;
        return screenFactor <= 0 ? 1 : screenFactor;
    }

    public long getRemainingHours() {
        // Example: 6,000,000 ms gives 1 hour.
        return getRemainingMillis() / (60 * 60 * 1000);
    }

    public long getRemainingMinutes() {
        // Minutes left after whole hours are removed: 6,000,000 ms leaves 2,400,000 ms, which is
        // 40 minutes.
        return getRemainingMillis() % (60 * 60 * 1000) / (60 * 1000);
    }

    public float getBatteryPercent() {
        return batteryPercent;
    }

    private static final long ONE_PERCENT_REMAINING_MILLIS = 60 * 1000;

    private static BatteryMonitor instance;

    private Handler workHandler;

    @SuppressWarnings("unchecked")
    private BatteryMonitor(Looper workLooper) {
        // Only EVENT_SCAN_BATTERY has a case; EVENT_CANCEL_SCAN_BATTERY is never acted on and only
        // serves as a pending-message flag tested with hasMessages.
        workHandler = new Handler(workLooper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case EVENT_SCAN_BATTERY:
                        // The cancel flag is checked before ranking, again before publishing under
                        // the lock, and once more before notifying, so a cancel posted while
                        // ranking runs drops the result.
                        if (!workHandler.hasMessages(EVENT_CANCEL_SCAN_BATTERY)) {
                            Logger.debug("EVENT_SCAN_BATTERY:" + EVENT_SCAN_BATTERY);

                            List<BoostItemData> rankedApps = UsageRankDatabase.getInstance().calcWeightedRank(AppUtils.getRecentApps());

                            Logger.info("workThreadHandler.hasMessages(EVENT_CANCEL_SCAN_BATTERY):" + workHandler.hasMessages(EVENT_CANCEL_SCAN_BATTERY));
                            // Shares the instance lock with resetScan, so a reset cannot
                            // interleave with publishing the list and its timestamp.
                            synchronized (BatteryMonitor.this) {
                                if (!workHandler.hasMessages(EVENT_CANCEL_SCAN_BATTERY)) {
                                    scannedApps = rankedApps;
                                    lastScanTime = System.currentTimeMillis();
                                }
                            }
                            if (!workHandler.hasMessages(EVENT_CANCEL_SCAN_BATTERY)) {
                                MBApplication.sessionTracker.sendNotification("SCAN_BATTERY_FINISHED", scannedApps);
                            }
                            // Clears the cancel flag once the scan has ended so that it does not
                            // suppress the next scan.
                            workHandler.removeMessages(EVENT_CANCEL_SCAN_BATTERY);
                        }
                        break;
                }
            }
        };

        IntentFilter batteryChangeFilter = new IntentFilter();
        batteryChangeFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        Context context = MBApplication.getContext();
        // The filter holds only ACTION_BATTERY_CHANGED, so every broadcast this receiver gets goes
        // through the battery-changed branch of onBatteryIntent.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBatteryIntent(intent);
            }

        }, batteryChangeFilter);

        // Unchecks only the first scanned app whose package name matches, ignoring case; empty or
        // null names are ignored.
        MBApplication.sessionTracker.addObserver(this, "BATTERY_EXCLUDE_APP_LIST_ADD", new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
                String exceptPkgName = (String) arg;
                if (!TextUtils.isEmpty(exceptPkgName)) {
                    for (BoostItemData itemData : scannedApps) {
                        if (itemData.getPackageName().equalsIgnoreCase(exceptPkgName)) {
                            itemData.setIsChecked(false);
                            break;
                        }
                    }
                }
            }
        });

        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_START", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                sessionChecked = BoostPrefs.isSessionActive();
                pendingSessionEnd = false;
            }
        });

        // Writes the optimized mark only if endSession deferred it during the session that is now
        // ending.
        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_END", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                if (pendingSessionEnd) {
                    BoostPrefs.markBatteryOptimized();
                }
            }
        });

    }

    /**
     * Reads the hidden PowerProfile "battery.capacity" value through reflection; any failure
     * leaves 0, and the double is truncated to an int.
     */
    public int readBatteryCapacity() {
        double batteryCapacity = 0;
        try {
            Object mPowerProfile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(MBApplication.getContext());

            batteryCapacity = (double) Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", String.class).invoke(mPowerProfile, "battery.capacity");
        } catch (Exception e) {
            e.printStackTrace();
            com.tormerio.commons.utils.Logger.debug("e:" + e.getMessage());
        }

        com.tormerio.commons.utils.Logger.debug("batteryCapacity:" + batteryCapacity);
        return Double.valueOf(batteryCapacity).intValue();
    }

    public boolean isBatteryEnabled() {
        return com.tormerio.commons.config.HSConfig.getBoolean(true, new String[]{"Application", "FunctionSwitch", "enableBattery"});
    }

    /**
     * Returns 100 when no session is checked; otherwise it halves for every 80 idle minutes: 0
     * gives 100, 80 gives 50, 160 gives 25.
     */
    public int getDrainPercent() {
        Double value = 0d;
        if (!isSessionChecked()) {
            value = Double.valueOf(100);
        } else {
            double square = AppUtils.getIdleMinutes() / 80d;
            double pow = Math.pow(2, -square);
            value = Double.valueOf(pow * 100);
        }
        return value.intValue();
    }

    /**
     * During an active session the cached field is used, so endSession can clear it without
     * touching prefs; outside a session prefs decide.
     */
    public boolean isSessionChecked() {
        if (com.tormerio.app.framework.ActivityTracker.isSessionActive()) {
            return sessionChecked;
        }

        return BoostPrefs.isSessionActive();
    }

    public boolean isScanExpired() {
        // Expiry is measured against ThresholdConfig.minThreshold taken as seconds.
        return System.currentTimeMillis() - lastScanTime > ThresholdConfig.minThreshold * 1000;
    }

    /**
     * Builds a new list each time, so callers can change it without affecting scannedApps.
     */
    public List<BoostItemData> getCheckedApps() {
        List<BoostItemData> checkedItems = new ArrayList<>();

        for (BoostItemData boostItemData : scannedApps) {
            if (boostItemData.isChecked()) {
                checkedItems.add(boostItemData);
            }
        }

        return checkedItems;
    }

    /**
     * Sorts scannedApps in place and returns that same list rather than a copy.
     */
    public List<BoostItemData> sortAppsByUsage() {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        Collections.sort(scannedApps, new Comparator<BoostItemData>() {
            @Override
            public int compare(BoostItemData data1, BoostItemData data2) {
                float temp1 = data1.getProgress();
                float temp2 = data2.getProgress();
                if (data2.isChecked()) {
                    temp2 += 101;
                }
                if (data1.isChecked()) {
                    temp1 += 101;
                }
                // Adding 101 puts checked items first. Within each group the order is by
                // descending progress: checked at 30 (131) comes before unchecked at 90.
                // Only equal values count as equal.
                return Float.compare(temp2, temp1);
            }
        });

        return scannedApps;
    }

    public int getAppCount() {
        return scannedApps.size();
    }

    /**
     * Status, health, presence, scale, voltage, temperature and technology are overwritten on
     * every battery-changed intent; the other listed actions return without changing state.
     */
    public void onBatteryIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (action.equals(Intent.ACTION_BATTERY_LOW) ||
                action.equals(Intent.ACTION_BATTERY_OKAY) ||
                action.equals(Intent.ACTION_POWER_CONNECTED) ||
                action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            return;
        }

        if (action.equals(Intent.ACTION_POWER_USAGE_SUMMARY)) {
            com.tormerio.commons.utils.Logger.debug("BatteryIntent ACTION_POWER_USAGE_SUMMARY:" + intent.getDataString());
            return;
        }

        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            batteryStatus = BatteryStatus.fromCode(intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryStatus.UNKNOWN.code));
            health = BatteryHealth.fromCode(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryHealth.UNKNOWN.code));
            batteryPresent = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            PlugType type = PlugType.fromCode(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, PlugType.UNKNOWN.code));
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            // Keeps the previous percent when level or scale is missing. Example: level 45 with
            // scale 100 gives 45.0.
            if (level >= 0 && scale > 0) {
                batteryPercent = level * 100 / (float) scale;
            }
            // lastLevel starts at -1, so the first valid broadcast always counts as a level
            // change.
            boolean levelChanged = lastLevel != level;
            boolean typeChanged = plugType != type;

            // Only a level change sends SYSTEM_BATTERY_STATE_CHANGED and refreshes the
            // notification views; a plug-type change alone just records the new type.
            if (levelChanged || typeChanged) {
                if (levelChanged) {
                    lastLevel = level;
                    MBApplication.sessionTracker.sendNotification("SYSTEM_BATTERY_STATE_CHANGED");
                    MBApplication.notificationManager.refreshViews();
                }

                plugType = type;
            }
        }
    }

    /**
     * Example: a raw temperature of 350 reads as 35.0 °C and converts to 95.0 °F.
     */
    public float celsiusToFahrenheit(float celsius) {
        return 32.0f + celsius * 1.8f;
    }

    /**
     * Skips posting when a scan is already queued, so repeated requests produce one scan.
     */
    public void requestScan() {
        if (!workHandler.hasMessages(EVENT_SCAN_BATTERY)) {
            workHandler.sendEmptyMessage(EVENT_SCAN_BATTERY);
        }
    }

    private com.tormerio.clean.CleanManager.CleanListener boostListener;

    /**
     * The listener is registered before the cleaner starts and removes itself in onCompleted,
     * after scannedApps is cleared and the session is ended.
     */
    public void startBoost() {
        boostListener = new com.tormerio.clean.CleanManager.CleanListener() {
            @Override
            public void onProgress(int error, int hsScanState, com.tormerio.clean.HSBoost hsBoost) {

            }

            @Override
            public void onCompleted(List<com.tormerio.clean.HSBoost> clearedBoosts, long saveMemoryBytes) {
                ThresholdConfig.resetThirdThreshold();

                for (int i = 0; i < scannedApps.size(); i++) {
                    BoostItemData boostItemData = scannedApps.get(i);
                    if (boostItemData.isChecked()) {
                        scannedApps.remove(i);
                        i--;
                    }
                }

                scannedApps.clear();

                endSession();

                com.tormerio.clean.CleanManager.getInstance().memoryCleaner.removeListener(boostListener);
            }
        };

        com.tormerio.clean.CleanManager.getInstance().memoryCleaner.addListener(boostListener, null);

        List<HSBoost> boosts = new ArrayList<>();

        // Only apps still checked at this moment are passed to the cleaner.
        for (BoostItemData boostItemData : scannedApps) {
            if (boostItemData.isChecked()) {
                HSBoost hsBoost = new HSBoost(new com.tormerio.clean.HSBoostApp(boostItemData.getPackageName()));
                boosts.add(hsBoost);
            }
        }
        com.tormerio.clean.CleanManager.getInstance().memoryCleaner.start(boosts);
    }

    /**
     * Inside an active session the optimized mark is deferred to SESSION_END; otherwise it is
     * written at once.
     */
    public void endSession() {
        if (com.tormerio.app.framework.ActivityTracker.isSessionActive()) {
            sessionChecked = false;
            pendingSessionEnd = true;
        } else {
            BoostPrefs.markBatteryOptimized();
        }
    }

    /**
     * Drops any queued scan, then posts the cancel flag once so that a scan already running does
     * not publish.
     */
    public void cancelScan() {
        workHandler.removeMessages(EVENT_SCAN_BATTERY);
        if (!workHandler.hasMessages(EVENT_CANCEL_SCAN_BATTERY)) {
            workHandler.sendEmptyMessage(EVENT_CANCEL_SCAN_BATTERY);
        }
    }

    /**
     * Resetting the timestamp makes isScanExpired true again.
     */
    public void resetScan() {
        synchronized (this) {
            lastScanTime = 0;
            cancelScan();
            scannedApps.clear();
        }
    }

    /**
     * Maps the charge percent through an arctangent curve onto hours: 25 percent gives 6.5 + 2.925
     * * atan(1) ≈ 8.80, 100 percent gives ≈ 10.38, and 0 or below keeps 11.7.
     */
    private float computeChargeFactor(float percent) {
        float standardHour = 11.7f;

        if (percent > 0) {
            double atan = Math.atan((percent / 25f));
            Double hour = standardHour / 4 * atan;

            standardHour = Double.valueOf(6.5f + hour).floatValue();
        }

        return standardHour <= 0.0f ? 1.0f : standardHour;
    }

    /**
     * Values of the what field for the worker handler; 101 is only tested with hasMessages and
     * never handled.
     */
    private static final int EVENT_SCAN_BATTERY = 100;
    private static final int EVENT_CANCEL_SCAN_BATTERY = 101;
}
