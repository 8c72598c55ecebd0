/*
 * Collects per-app junk through cleaner.cacheScanner and clears the checked apps through
 * cleaner.cacheCleaner and cleaner.systemCacheCleaner, as a BoostScanner singleton. On API 23 and
 * later each scanned app also feeds a separate largeJunkApps list, which is sorted and capped by
 * configuration when the scan completes. Session observers registered in the constructor, together
 * with prepareSession, decide whether cleaning counts as available. Inside an active session
 * availability follows scanStarted, and outside it follows BoostPrefs. startClean records a
 * combined checked size across this scanner and three others before cleaning.
 */
package com.ralrilin.booster.alarm;

import android.os.Build;
import android.text.TextUtils;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.HSBoostApp;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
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

public class JunkScanner extends BoostScanner {
    private static JunkScanner instance;
    /**
     * Apps whose own reported size exceeds the junk threshold; filled only on API 23 and later,
     * and after a capped scan it is a subList view of the sorted list.
     */
    private List<BoostItemData> largeJunkApps;
    /**
     * Combined checked size of the four scanners, fixed when a clean starts and reported unchanged
     * in every clean progress event.
     */
    private long cleanTotal;
    /**
     * Running total shown in scan progress; on API 23 and later one app can add to it twice, once
     * for its large-junk copy and once for its junk item.
     */
    private long totalJunkSize;

    private JunkScanner() {
        largeJunkApps = new ArrayList<>();
        MBApplication.sessionTracker.addObserver(this, "EXCLUDE_APP_LIST_ADD", new Observer() {
            @Override
            public void update(Observable o, final Object arg) {
                String packageName = (String) arg;
                if (TextUtils.isEmpty(packageName)) {
                    return;
                }
                // Only the first item whose package matches, ignoring case, is removed;
                // largeJunkApps is left unchanged.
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
                // Each new session re-reads from BoostPrefs whether cleaning is needed and forgets
                // any clean started in the previous session.
                scanStarted = BoostPrefs.isJunkCleanNeeded();
                cleanStarted = false;
            }
        });

        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_END", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // A clean done during the session is written to BoostPrefs only when the session
                // ends; see prepareSession.
                if (cleanStarted) {
                    BoostPrefs.markJunkCleaned();
                }
            }
        });
    }

    public synchronized static JunkScanner getInstance() {
        if (instance == null) {
            instance = new JunkScanner();
        }
        return instance;
    }

    @Override
    protected void stopScan() {
        // The flag is cleared before stopping so that the next startScan is not turned away by the
        // running check.
        scanning = false;
        cleaner.cacheScanner.stop();
    }

    @Override
    protected void stopClean() {
        cleaning = false;
        cleaner.cacheCleaner.stop();
    }

    public void startScan(final ScanCallbacks.ScanListener listener) {
        addScanListener(listener);
        Logger.debug("isScanRunning:" + scanning);
        synchronized (scanLock) {
            if (scanning) {
                return;
            } else {
                scanning = true;
            }
        }
        Logger.debug("isScanRunning:" + scanning);
        // Both result lists and the running total restart at zero for every scan.
        totalJunkSize = 0;
        items.clear();
        largeJunkApps.clear();
        scanCallback = new com.tormerio.clean.CleanManager.CleanListener() {
            @Override
            public void onProgress(int processedCount, int total, HSBoost boostItem) {
                // visibleItems decides whether this app produces a progress event. It starts at 1,
                // drops to 0 if the large-junk copy misses the threshold, and rises if the junk
                // item qualifies. If the large copy passes and the junk item fails, it ends at 1
                // and an event fires; if both fail, it ends at 0 and no event fires.
                int visibleItems = 1;
                BoostItemData item = new BoostItemData(boostItem.getAppData());
                // The configured value is scaled by 1024 before comparison; a value of 16 yields
                // 16384.
                int threshold = com.tormerio.commons.config.HSConfig.getInteger(16, new String[]{"Application", "AdvancedClean", "MinSingleJunkSize"}) * 1024;
                if (Build.VERSION.SDK_INT >= 23) {
                    // A second copy keeps the app's own size for the large junk list
                    BoostItemData largeJunkItem = new BoostItemData(boostItem.getAppData());
                    long largeJunkItemTotal = largeJunkItem.getSize();
                    // The test here is strictly greater than, while the junk item below only needs
                    // to be greater than or equal.
                    if (largeJunkItemTotal > threshold) {
                        totalJunkSize += largeJunkItemTotal;
                        largeJunkApps.add(largeJunkItem);
                    } else {
                        visibleItems--;
                    }
                    // From here the item's size is the getTimestamp() value, and that value
                    // decides whether the item joins items.
                    item.setSize(item.getTimestamp());
                    long junkSize = item.getSize();
                    if (junkSize >= threshold) {
                        totalJunkSize += junkSize;
                        items.add(item);
                        visibleItems++;
                    }
                    if (visibleItems > 0) {
                        // When only the large-junk copy qualified, the event still carries this
                        // item even though it was not added to items.
                        notifyScanProgress(new ScanProgress(items.size(), total, totalJunkSize, item));
                        Logger.debug("junkScan onProgressed 1 scanAppList:" + items.size());
                    }
                } else {
                    // Below API 23 the getSize() and getTimestamp() values are added into one
                    // size, e.g. 10000 and 8000 give 18000, which clears a 16384 threshold.
                    long junkSize = item.getSize() + item.getTimestamp();
                    item.setSize(junkSize);
                    if (junkSize >= threshold) {
                        totalJunkSize += junkSize;
                        items.add(item);
                        notifyScanProgress(new ScanProgress(items.size(), total, totalJunkSize, item));
                        Logger.debug("junkScan onProgressed 2 scanAppList:" + items.size());
                    }
                }
                Logger.debug("junkScan onProgressed 3 scanAppList:" + items.size());
            }

            @Override
            public void onCompleted(List<HSBoost> hsBoostItems, long totalSize) {
                // Both lists sort descending by size, using Long.compare with the arguments
                // swapped.
                Collections.sort(items, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareBySize((BoostItemData) lhs, (BoostItemData) rhs);
                    }

                    public int compareBySize(BoostItemData lhs, BoostItemData rhs) {
                        return Long.compare(rhs.getSize(), lhs.getSize());
                    }
                });
                updateScanTime();
                if (Build.VERSION.SDK_INT >= 23) {
                    Collections.sort(largeJunkApps, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareBySize((BoostItemData) lhs, (BoostItemData) rhs);
                        }

                        public int compareBySize(BoostItemData lhs, BoostItemData rhs) {
                            return Long.compare(rhs.getSize(), lhs.getSize());
                        }
                    });
                    int scanAppSize = largeJunkApps.size();
                    int maxItems = com.tormerio.commons.config.HSConfig.getInteger(30, new String[]{"Application", "AdvancedClean", "MaxAppNum"});
                    // Keeps the maxItems largest entries, e.g. 45 apps with a limit of 30 keep the
                    // first 30 after sorting; subList returns a view backed by the sorted list.
                    if (scanAppSize > 0 && scanAppSize > maxItems) {
                        largeJunkApps = largeJunkApps.subList(0, maxItems);
                    }
                }
                Logger.info("junkScan onCompleted scanAppList:" + items.size());
                notifyScanResult(items);
                cleaner.cacheScanner.removeListener(scanCallback);
            }
        };
        cleaner.cacheScanner.addListener(scanCallback, null);
        cleaner.cacheScanner.start();
        // Fires right after start returns, independently of onCompleted.
        notifyScanCompleted();
        Logger.debug("scanCallBackStart");
    }

    /**
     * Inside an active session the main threshold is reset and scanStarted is cleared, so
     * isAvailable is false for the rest of the session. cleanStarted is set so that the
     * SESSION_END observer records the clean. Outside a session the clean is recorded in
     * BoostPrefs at once.
     */
    public void prepareSession() {
        if (com.tormerio.app.framework.ActivityTracker.isSessionActive()) {
            ThresholdConfig.resetMainThreshold();
            scanStarted = false;
            cleanStarted = true;
        } else {
            BoostPrefs.markJunkCleaned();
        }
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
        // Computed before prepareSession, because inside a session prepareSession clears
        // scanStarted, and this scanner's getCheckedSize would then return zero.
        cleanTotal = getCheckedSize() + ResidualJunkManager.getInstance().getCheckedSize() +
                FileScanner.getInstance().getCheckedSize() +
                MemoryScanner.getInstance().getCheckedSize();
        BoostPrefs.setLastJunkCleanedSize(cleanTotal);
        prepareSession();
        cleanCallback = new com.tormerio.clean.CleanManager.CleanListener() {
            @Override
            public void onProgress(int processedCount, int total, HSBoost boostItem) {
                BoostItemData item = new BoostItemData(boostItem.getAppData());
                if (item.getSize() > 0) {
                    cleanItems.add(item);
                    // Progress reports the fixed cleanTotal rather than a running sum.
                    notifyCleanProgress(new ScanProgress(processedCount, total, cleanTotal, item));
                }
            }

            @Override
            public void onCompleted(List<HSBoost> hsBoostItems, long totalSize) {
                // Every item is dropped on completion, not only the ones that were cleaned.
                items.clear();
                notifyCleanResult(cleanItems);
                cleaner.cacheCleaner.removeListener(cleanCallback);
            }
        };
        cleaner.cacheCleaner.addListener(cleanCallback, null);
        // getHSBoostsToClean builds a new list on each call, so both cleaners receive their own
        // lists of the same checked packages.
        cleaner.cacheCleaner.start(getHSBoostsToClean());
        cleaner.systemCacheCleaner.start(getHSBoostsToClean());
        notifyCleanCompleted();
    }

    @Override
    public boolean isAvailable() {
        if (com.tormerio.app.framework.ActivityTracker.isSessionActive()) {
            return scanStarted;
        } else {
            return BoostPrefs.isJunkCleanNeeded();
        }
    }

    /**
     * The score is 100 minus the storage usage percent when junk cleaning is available, otherwise
     * 100; e.g. 72 percent usage gives 28.
     */
    public int getBoostScore() {
        int score = 100;
        if (isAvailable()) {
            score -= SystemUtils.getStorageUsagePercent();
        }
        return score;
    }

    public List<BoostItemData> getLargeJunkApps() {
        return largeJunkApps;
    }

    /**
     * The size of every large junk app, checked or not.
     */
    public long getLargeJunkSize() {
        long largeJunkSize = 0;
        for (BoostItemData item : largeJunkApps) {
            largeJunkSize += item.getSize();
        }
        return largeJunkSize;
    }

    /**
     * Returns false below API 23 whatever the list holds; on API 23 and later it is true only when
     * the summed sizes are positive.
     */
    public boolean hasLargeJunk() {
        if (largeJunkApps == null || largeJunkApps.size() == 0) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            long total = 0L;
            for (BoostItemData item : largeJunkApps) {
                total += item.getSize();
            }
            return total > 0;
        } else {
            return false;
        }
    }

    /**
     * Always returns a new list, empty rather than null when there are no large junk apps.
     */
    public List<BoostItemData> getCheckedApps() {
        List<BoostItemData> checkedList = new ArrayList<>();
        if (largeJunkApps == null || largeJunkApps.size() == 0) {
            return checkedList;
        }
        for (BoostItemData item : largeJunkApps) {
            if (item.isChecked()) {
                checkedList.add(item);
            }
        }
        return checkedList;
    }

    public long getLargeCheckedSize() {
        long checkedSize = 0;
        if (largeJunkApps == null || largeJunkApps.size() == 0) {
            return checkedSize;
        }
        for (BoostItemData item : largeJunkApps) {
            if (item.isChecked()) {
                checkedSize += item.getSize();
            }
        }
        return checkedSize;
    }

    /**
     * Removal uses equals, so the item is dropped from whichever of the two lists holds it.
     */
    public void removeItem(BoostItemData item) {
        items.remove(item);
        largeJunkApps.remove(item);
    }

    @Override
    public long getCheckedSize() {
        // Reports zero whenever isAvailable is false, even if items are still checked.
        long checkedSize = 0;
        if (isAvailable()) {
            for (BoostItemData item : items) {
                if (item.isChecked()) {
                    checkedSize += item.getSize();
                }
            }
        }
        return checkedSize;
    }

    public List<HSBoost> getHSBoostsToClean() {
        List<HSBoost> hsBoostItemsToClean = new ArrayList<>();
        for (BoostItemData item : items) {
            if (item.isChecked()) {
                HSBoost hsBoostItem = new HSBoost(new HSBoostApp(item.getPackageName()));
                hsBoostItemsToClean.add(hsBoostItem);
            }
        }
        return hsBoostItemsToClean;
    }
}
