/*
 * Gathers sized app entries from cleaner.memoryScanner and stops the checked apps through
 * cleaner.memoryCleaner, as a BoostScanner singleton. It also keeps total and free memory figures
 * from SystemUtils, which feed getUsedPercent and getScore. The size and percentage of the last
 * clean are stored in BoostPrefs. Session observers and prepareSession decide whether cleaning
 * counts as available, and a clean inside a session is recorded only when that session ends.
 * scheduleScan queues a scan after a delay on uiHandler.
 */
package com.ralrilin.booster.alarm;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.HSBoostApp;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.memory.MemoryPrefs;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.config.ThresholdConfig;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MemoryScanner extends BoostScanner {
    private static MemoryScanner instance;
    /**
     * Percentage of total memory freed by the last clean; it holds 1 until the worker thread loads
     * the stored value.
     */
    private float cleanPercent;
    private long cleanedSize;
    /**
     * Running sum of item sizes during the current scan, reported in each scan progress event.
     */
    private long reserved;
    private long freeMemory;
    private long totalMemory;
    private Handler uiHandler;

    private MemoryScanner() {
        totalMemory = 0;
        freeMemory = 0;
        cleanPercent = 1;
        // The handler has no message handling and only runs posted Runnables such as the one from
        // scheduleScan; created without a Looper argument, it uses the Looper of the thread that
        // first calls getInstance.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        // Stored values and memory figures load off the calling thread, so right after
        // construction totalMemory and freeMemory can still be 0; getUsedPercent reloads
        // totalMemory in that case.
        MBApplication.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                cleanedSize = BoostPrefs.getLastMemoryCleanedSize();
                cleanPercent = BoostPrefs.getLastMemoryCleanedPercent();
                totalMemory = SystemUtils.getTotalMemory();
                freeMemory = SystemUtils.getAvailableMemory();
            }
        });
        MBApplication.sessionTracker.addObserver(this, "EXCLUDE_APP_LIST_ADD", new Observer() {
            @Override
            public void update(Observable o, final Object arg) {
                String packageName = (String) arg;
                if (TextUtils.isEmpty(packageName)) {
                    return;
                }
                // Only the first item matching the package, ignoring case, is removed.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getPackageName().equalsIgnoreCase(packageName)) {
                        items.remove(i);
                        return;
                    }
                }
            }
        });

        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_START", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Session start takes availability from BoostPrefs and forgets any clean from the
                // previous session.
                scanStarted = BoostPrefs.isMemoryCleanNeeded();
                cleanStarted = false;
            }
        });

        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_END", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (cleanStarted) {
                    BoostPrefs.markMemoryCleaned();
                }
            }
        });
    }

    public synchronized static MemoryScanner getInstance() {
        if (instance == null) {
            instance = new MemoryScanner();
        }
        return instance;
    }

    @Override
    protected void stopScan() {
        cleaner.memoryScanner.stop();
    }

    @Override
    protected void stopClean() {
        cleaner.memoryCleaner.stop();
    }

    public void startScan(final ScanCallbacks.ScanListener listener) {
        addScanListener(listener);
        synchronized (scanLock) {
            if (scanning) {
                return;
            } else {
                scanning = true;
            }
        }
        // The result list and the running total are cleared at each scan start, so earlier scans
        // do not carry over.
        items.clear();
        reserved = 0;
        scanCallback = new com.tormerio.clean.CleanManager.CleanListener() {
            @Override
            public void onProgress(int processedCount, int total, HSBoost boostItem) {
                BoostItemData item = new BoostItemData(boostItem.getAppData());
                // Entries with zero size are ignored and produce no progress event.
                if (item.getSize() > 0) {
                    Logger.debug("processedCount:" + processedCount + " total:" + total + " boostapp:" + item.getLabel());
                    reserved = reserved + item.getSize();
                    items.add(item);
                    notifyScanProgress(new ScanProgress(items.size(), total, reserved, item));
                    Logger.debug("memoryScan onProgressed:" + items.size());
                }
            }

            @Override
            public void onCompleted(List<HSBoost> hsBoostItems, long totalSize) {
                Collections.sort(items, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareBySize((BoostItemData) lhs, (BoostItemData) rhs);
                    }

                    public int compareBySize(BoostItemData lhs, BoostItemData rhs) {
                        // Descending order: a larger rhs returns 1, so bigger items come first,
                        // and equal sizes return 0.
                        return rhs.getSize() > lhs.getSize() ? 1 : (rhs.getSize() < lhs.getSize() ? -1 : 0);
                    }
                });
                updateScanTime();
                notifyScanResult(items);
                cleaner.memoryScanner.removeListener(scanCallback);
                Logger.debug("memoryScan onCompleted:" + items.size());
            }
        };
        cleaner.memoryScanner.addListener(scanCallback, null);
        // Apps come from the MemoryPrefs scan list, and the MemoryPrefs whitelist is passed
        // alongside.
        cleaner.memoryScanner.start(MemoryPrefs.getInstance().getAppsToScan(), MemoryPrefs.getInstance().getWhiteList());
        // Fires right after start returns, independently of onCompleted.
        notifyScanCompleted();
    }

    public void startClean(final ScanCallbacks.ScanListener listener) {
        addCleanListener(listener);
        synchronized (cleanLock) {
            if (cleaning) {
                return;
            } else {
                cleaning = true;
            }
        }
        cleanItems.clear();
        // The checked size at the start of the clean; it is stored and shown unchanged in every
        // progress event.
        cleanedSize = getCheckedSize();
        // Long division happens before conversion to float, so the percent is truncated: 300 of
        // 4000 gives 30000 / 4000 = 7, stored as 7.0 rather than 7.5.
        cleanPercent = cleanedSize * 100 / totalMemory;
        BoostPrefs.setLastMemoryCleanedPercent(cleanPercent);
        BoostPrefs.setLastMemoryCleanedSize(cleanedSize);
        // Inside a session, availability is switched off and the clean is recorded at session end;
        // otherwise it is recorded now.
        prepareSession();
        cleanCallback = new com.tormerio.clean.CleanManager.CleanListener() {
            @Override
            public void onProgress(int processedCount, int total, HSBoost boostItem) {
                BoostItemData item = new BoostItemData(boostItem.getAppData());
                if (item.getSize() > 0) {
                    cleanItems.add(item);
                    notifyCleanProgress(new ScanProgress(processedCount, total, cleanedSize, item));
                }
            }

            @Override
            public void onCompleted(List<HSBoost> hsBoostItems, long totalSize) {
                // All items are cleared, not just those that were cleaned.
                items.clear();
                notifyCleanResult(cleanItems);
                // Observers of CLEAN_MEMORY_FINISHED receive the cleaner's own item list.
                MBApplication.sessionTracker.sendNotification("CLEAN_MEMORY_FINISHED", hsBoostItems);
                cleaner.memoryCleaner.removeListener(cleanCallback);
            }
        };
        cleaner.memoryCleaner.addListener(cleanCallback, null);
        List<HSBoost> checkedApps = new ArrayList<>();
        for (BoostItemData item : getCheckedItems()) {
            // Each checked item is rebuilt as a new HSBoost that holds only its package name.
            checkedApps.add(new HSBoost(new HSBoostApp(item.getPackageName())));
        }
        cleaner.memoryCleaner.start(checkedApps);
        notifyCleanCompleted();
    }

    public void prepareSession() {
        if (com.tormerio.app.framework.ActivityTracker.isSessionActive()) {
            // This resets the second threshold, where the junk scanner resets the main one.
            ThresholdConfig.resetSecondThreshold();
            scanStarted = false;
            cleanStarted = true;
        } else {
            BoostPrefs.markMemoryCleaned();
        }
    }

    @Override
    public boolean isAvailable() {
        if (com.tormerio.app.framework.ActivityTracker.isSessionActive()) {
            return scanStarted;
        } else {
            return BoostPrefs.isMemoryCleanNeeded();
        }
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public long getFreeMemory() {
        return freeMemory;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public float getUsedPercent() {
        // A zero total, left from construction before the worker thread ran, is reloaded here
        // before it is used as a divisor.
        if (totalMemory == 0L) {
            totalMemory = SystemUtils.getTotalMemory();
        }
        // The integer percent of free memory is subtracted from 100: 1500 free of 4000 gives
        // 150000 / 4000 = 37, so 63 is returned.
        return (float) (100L - (freeMemory * 100L / totalMemory));
    }

    public float refreshFreeMemory() {
        // Only free memory is refreshed; totalMemory keeps its loaded value unless it is 0.
        freeMemory = SystemUtils.getAvailableMemory();
        return getUsedPercent();
    }

    public int getScore() {
        int score = 100;
        if (isAvailable()) {
            // With 63.0 percent used the score is 37; when cleaning is not available the score
            // stays 100.
            score -= (int) getUsedPercent();
        }
        return score;
    }

    public void scheduleScan() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 112000 ms a scan starts through the singleton with a listener that ignores
                // every event; if a scan is already running, this call only adds that listener.
                MemoryScanner.getInstance().startScan(new ScanCallbacks.ScanListener() {
                    @Override
                    public void onProgress(ScanProgress progress) {
                    }

                    @Override
                    public void onResult(List<BoostItemData> result) {
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
            }
        }, 112000);

    }
}
