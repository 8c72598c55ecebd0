/*
 * Ranks running apps by CPU use on the handler built over the looper given to init, and hands the
 * checked apps to CleanManager's cpuCleaner. A pending MSG_CANCEL_SCAN skips a scan or suppresses
 * its finish broadcast, and finishScan queues one. When the cleaner completes, the checked apps
 * are dropped from cpuApps. Session observers keep a per-session boosted flag, and onSessionEnd
 * may defer BoostSettings.markCpuBoosted to SESSION_END. getInstance returns null until init has
 * run.
 */
package com.ralrilin.booster.alarm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tormerio.app.framework.ActivityTracker;
import com.tormerio.clean.CleanManager;
import com.tormerio.clean.HSBoost;
import com.tormerio.clean.HSBoostApp;
import com.tormerio.commons.config.HSConfig;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.settings.tasks.UsageRankDatabase;
import com.ralrilin.booster.boost.common.BoostSettings;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.cpu.CpuUsageUtils;
import com.ralrilin.booster.config.ThresholdConfig;
import com.ralrilin.booster.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CpuBooster {
    private static CpuBooster instance;

    static final int MSG_SCAN  = 201;
    static final int MSG_CANCEL_SCAN = 202;

    /**
     * Boosted state reported while a session is active; seeded from BoostSettings at session
     * start.
     */
    private boolean sessionCpuEnabled;
    /**
     * Set when onSessionEnd runs inside a session, so SESSION_END writes the boost to
     * BoostSettings.
     */
    private boolean needsRestore;

    private List<BoostItemData> cpuApps = new ArrayList<>();
    private long lastScanTime = 0l;

    private Handler handler;

    private CpuBooster(Looper looper) {
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SCAN: {
                        // If a cancel is already queued, the scan is skipped and the cancel stays
                        // queued. If a cancel arrives while the ranking runs, cpuApps is still
                        // replaced, but the timestamp and SCAN_CPU_FINISHED are skipped. In that
                        // case removeMessages below discards the cancel so it does not hit the
                        // next scan.
                        if (handler.hasMessages(MSG_CANCEL_SCAN)) {
                            return;
                        }
                        cpuApps = UsageRankDatabase.getInstance().calcCpuUsageRank(AppUtils.getRunningApps());
                        if (!handler.hasMessages(MSG_CANCEL_SCAN)) {
                            lastScanTime = System.currentTimeMillis();
                            MBApplication.sessionTracker.sendNotification("SCAN_CPU_FINISHED", cpuApps);
                        }
                        handler.removeMessages(MSG_CANCEL_SCAN);
                        break;
                    }
                }
            }
        };

        CleanManager.getInstance().cpuCleaner.addListener(new CleanManager.CleanListener() {
            @Override
            public void onProgress(int foundSize, int fileCount, HSBoost boost) {
                
            }

            @Override
            public void onCompleted(List<HSBoost> foundApps, long totalCleanedSize) {
                // Drops the checked apps so that cpuApps keeps only the unchecked ones; foundApps
                // is not used.
                List<BoostItemData> cpuList = new ArrayList<>();
                for (BoostItemData item : cpuApps) {
                    if (item.isChecked()) {
                        cpuList.add(item);
                    }
                }
                cpuApps.removeAll(cpuList);
            }
        }, null);

        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_START", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Each session starts from the stored state with no pending restore.
                sessionCpuEnabled = BoostSettings.isCpuBoosted();
                needsRestore = false;
            }
        });

        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_END", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (needsRestore) {
                    BoostSettings.markCpuBoosted();
                }
            }
        });
    }

    public static void init(Looper looper) {
        // Replaces any earlier instance, along with its handler.
        instance = new CpuBooster(looper);
    }

    public static CpuBooster getInstance() {
        return instance;
    }

    public boolean isCpuEnabledInConfig() {
        return HSConfig.getBoolean(true, "Application", "FunctionSwitch", "enableCPU");
    }

    public void requestScan() {
        // Coalesces requests: a scan already queued absorbs later calls.
        if (!handler.hasMessages(MSG_SCAN)) {
            handler.sendEmptyMessage(MSG_SCAN);
        }
    }

    public void onSessionEnd() {
        // Inside a session, the reported boost stays false for the rest of it, and markCpuBoosted
        // waits for SESSION_END. Outside a session, the boost is stored at once. Either way, the
        // checked apps then go to the cleaner.
        if (ActivityTracker.isSessionActive()) {
            sessionCpuEnabled = false;
            needsRestore = true;
        } else {
            BoostSettings.markCpuBoosted();
        }
        List<HSBoost> checkedApps = new ArrayList<>();
        for (BoostItemData item : getCheckedItems()) {
            checkedApps.add(new HSBoost(new HSBoostApp(item.getPackageName())));
        }
        CleanManager.getInstance().cpuCleaner.start(checkedApps);
    }

    public boolean isCpuBoostActive() {
        return ActivityTracker.isSessionActive()
                ? sessionCpuEnabled
                : BoostSettings.isCpuBoosted();
    }

    private int toLevel(float percent) {
        // Bands: below 20 gives 1, 20 up to 29 gives 2, 29 up to 40 gives 3, 40 up to 50 gives 4,
        // and 50 or more (or NaN) gives 5.
        return percent < 20f ? 1
                : percent >= 20f && percent < 29f ? 2
                : percent >= 29f && percent < 40f ? 3
                : percent >= 40f && percent < 50f ? 4
                : 5;
    }

    public void applyCpuBoost(int total, int used) {
        // The ratio is a float division, so a total of 0 gives Infinity or NaN rather than an
        // exception. Index 0 is read as the core count and index 1 as the threshold.
        int[] thres = CpuUsageUtils.getTargetCoreCounts((float) used / total);
        int coreNum = thres[0];
        int threshold = thres[1];
        BoostSettings.setCoreCount(coreNum);
        BoostSettings.setThreshold(threshold);
        BoostSettings.setCpuUsage(used);
    }

    public int getBoostPercent() {
        int level = toLevel(CpuUsageUtils.getCpuUsage());
        // Boosted: (5 - level) * 25, so 35% usage gives level 3 and 50, while 10% gives level 1
        // and 100. Not boosted: 100.
        return isCpuBoostActive() ? (5 - level) * 25 : 100;
    }

    public boolean isScanExpired() {
        // minThreshold is taken as seconds; a lastScanTime of 0 always counts as expired.
        return System.currentTimeMillis() - lastScanTime > ThresholdConfig.minThreshold * 1000;
    }

    public List<BoostItemData> getCheckedItems() {
        List<BoostItemData> checkedItems = new ArrayList<>();
        for (BoostItemData item : cpuApps) {
            if (item.isChecked()) {
                checkedItems.add(item);
            }
        }
        return checkedItems;
    }

    public List<BoostItemData> getItems() {
        // Returns the live list; each scan replaces it with a new one.
        return cpuApps;
    }

    public void finishScan() {
        // Stops the cleaner, drops a queued scan, and queues a single cancel so that a scan
        // already running skips its finish broadcast.
        stopCleaning();
        handler.removeMessages(MSG_SCAN);
        if (!handler.hasMessages(MSG_CANCEL_SCAN)) {
            handler.sendEmptyMessage(MSG_CANCEL_SCAN);
        }
    }

    public void reset() {
        // A scan already running on the handler can still replace cpuApps after this clear.
        lastScanTime = 0;
        finishScan();
        cpuApps.clear();
    }

    public void stopCleaning() {
        CleanManager.getInstance().cpuCleaner.stop();
    }
}
