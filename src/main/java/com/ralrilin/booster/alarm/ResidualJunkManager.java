/*
 * Scans for residual junk and cleans it, through one shared instance built on BoostScanner's
 * listener, lock and item fields. startScan runs the residual scanner and merges every reported
 * path of a package into one BoostItemData, summing size, rank and score. When the scan ends, it
 * sorts items largest first and notifies listeners. clean turns the checked items back into one
 * HSBoost per stored path and runs the residual cleaner, reporting progress and cleaned entries.
 * cleanApp does the same for the paths of a single package and removes that package from items
 * when the cleaner reports completion.
 */
package com.ralrilin.booster.alarm;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.HSBoostApp;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResidualJunkManager extends BoostScanner {
    private static ResidualJunkManager instance = null;
    /**
     * Running total of bytes reported by the current clean.
     */
    private long cleanedSize;
    /**
     * Maps package name to the item already in items, so later paths of the same package are
     * merged into it instead of adding a duplicate.
     */
    private Map<String, BoostItemData> scannedApps = new HashMap<>();
    /**
     * Set by cleanApp so its completion callback knows which item to drop from items.
     */
    private BoostItemData currentApp;
    /**
     * Sum over every reported path, merged ones included, so it can exceed the total of the items
     * that carry progress notifications.
     */
    private long scannedSize;

    public synchronized static ResidualJunkManager getInstance() {
        if (instance == null) {
            instance = new ResidualJunkManager();
        }
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return BoostPrefs.isResidualJunkEnabled();
    }

    public void startScan(ScanCallbacks.ScanListener listener) {
        // The listener is registered before the running check, so a caller that arrives during a
        // scan still gets that scan's results.
        addScanListener(listener);
        synchronized (scanLock) {
            if (scanning) {
                return;
            }
            scanning = true;
        }
        scannedSize = 0;
        items.clear();
        scannedApps.clear();
        scanCallback = new com.tormerio.clean.CleanManager.CleanListener() {
            @Override
            public void onProgress(int progress, int max, HSBoost boostApp) {
                BoostItemData appData = new BoostItemData(boostApp.getAppData());
                // Entries of zero or negative size are dropped entirely and never reach items or
                // the totals.
                if (appData.getSize() <= 0) return;
                scannedSize += appData.getSize();
                // Only the first path of a package creates an item and sends progress; later paths
                // are merged silently.
                if (!scannedApps.containsKey(appData.getPackageName())) {
                    scannedApps.put(appData.getPackageName(), appData);
                    items.add(appData);
                    // The progress count is the number of distinct packages found so far, not the
                    // scanner's own progress value.
                    ScanProgress scanProgress = new ScanProgress(items.size(), max, scannedSize,
                            appData);
                    notifyScanProgress(scanProgress);
                    Logger.debug("residualJunkScan onProgressed:" + items.size() + " boostApp.getPackageName():" + appData.getPackageName());
                } else {
                    BoostItemData itemData = scannedApps.get(appData.getPackageName());
                    itemData.addName(boostApp.getAppData().getPath());
                    itemData.setSize(itemData.getSize() + appData.getSize());
                    itemData.setRank(itemData.getRank() + appData.getRank());
                    itemData.setScore(itemData.getScore() + appData.getScore());
                }
            }

            @Override
            public void onCompleted(List<HSBoost> boostList, long totalSize) {
                // Arguments are swapped in Long.compare, so a 5 MB item sorts before a 2 MB one.
                Collections.sort(items, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        BoostItemData appData1 = (BoostItemData) o1;
                        BoostItemData appData2 = (BoostItemData) o2;
                        return compareSize(appData1, appData2);
                    }

                    public int compareSize(BoostItemData appData1, BoostItemData appData2) {
                        return Long.compare(appData2.getSize(), appData1.getSize());
                    }

                });
                updateScanTime();
                notifyScanResult(items);
                // Detached after notifying, so a later scan does not fire this callback again.
                cleaner.residualScanner.removeListener(scanCallback);
                Logger.debug("residualJunkScan onCompleted:" + items.size());
            }
        };
        cleaner.residualScanner.addListener(scanCallback, null);
        cleaner.residualScanner.start();
        // Called right after the scanner's start returns, not from onCompleted.
        notifyScanCompleted();
    }


    public void startClean(ScanCallbacks.ScanListener listener) {
        clean(listener, items);

    }

    public void clean(final ScanCallbacks.ScanListener listener, List<BoostItemData> list) {
        // The batch is built before the running check, so a call during a clean builds a list that
        // is then discarded.
        List<HSBoost> boostApps = buildBoostList(list);
        addCleanListener(listener);
        synchronized (cleanLock) {
            if (cleaning) {
                return;
            }
            cleaning = true;
        }
        cleanItems.clear();
        cleanedSize = 0;
        cleanCallback = new com.tormerio.clean.CleanManager.CleanListener() {
            @Override
            public void onProgress(int progress, int max, HSBoost boostApp) {
                BoostItemData AppData = new BoostItemData(boostApp.getAppData());
                // Zero-size entries neither add to cleanedSize nor appear in the cleaned list.
                if (AppData.getSize() > 0) {
                    cleanedSize += AppData.getSize();
                    cleanItems.add(AppData);
                    ScanProgress scanProgress = new ScanProgress(progress, max, cleanedSize,
                            AppData);
                    notifyCleanProgress(scanProgress);
                }
            }

            @Override
            public void onCompleted(List<HSBoost> boostAppList, long cleanedSize) {
                Logger.info("onCmompleted");

                // Items are cleared once cleaning finishes, so startClean has nothing to clean
                // until a new scan runs.
                items.clear();
                notifyCleanResult(cleanItems);
                cleaner.residualCleaner.removeListener(cleanCallback);
            }
        };
        cleaner.residualCleaner.addListener(cleanCallback, null);
        cleaner.residualCleaner.start(boostApps);
        notifyCleanCompleted();
    }



    @Override
    protected void stopScan() {
        cleaner.residualScanner.stop();
    }

    @Override
    protected void stopClean() {
        cleaner.residualCleaner.stop();
    }

    /**
     * Unchecked items are skipped. A checked item with several paths is split evenly: size 900
     * over three paths gives three entries of 300, and rank and score are divided the same way.
     */
    public List<HSBoost> buildBoostList(List<BoostItemData> items) {
        List<HSBoost> boostApps = new ArrayList<>();
        for (BoostItemData itemData : items) {
            if (itemData.isChecked()) {
                for (String name : itemData.getNames()) {
                    boostApps.add(new HSBoost(new HSBoostApp(itemData.getPackageName(),
                            itemData.getSize() / itemData.getNames().size(),
                            itemData.getRank() / itemData.getNames().size(),
                            itemData.getScore() / itemData.getNames().size(),
                            itemData.getLabel(), name)));
                }
            }
        }
        return boostApps;
    }

    /**
     * Collects every stored path of each item matching the package name. If none matches, the
     * cleaner is started with an empty list.
     */
    public void cleanApp(String packageName, final ScanCallbacks.ScanListener listener) {
        List<HSBoost> boostApps = new ArrayList<>();
        for (BoostItemData item : items) {
            if (item.getPackageName().equals(packageName)) {
                currentApp = item;
                for (String name : item.getNames()) {
                    boostApps.add(new HSBoost(new HSBoostApp(item.getPackageName(),
                            item.getSize() / item.getNames().size(),
                            item.getRank() / item.getNames().size(),
                            item.getScore() / item.getNames().size(),
                            item.getLabel(), name)));
                }
            }
        }
        cleaner.residualCleaner.start(boostApps);
        final com.tormerio.clean.CleanManager.CleanListener appCallback = new com.tormerio.clean.CleanManager.CleanListener() {
            @Override
            public void onProgress(int progress, int max, HSBoost boostApp) {

            }

            @Override
            public void onCompleted(List<HSBoost> boostAppList, long cleanedSize) {
                // Drops the cleaned package so later scans and cleans no longer include it, then
                // signals the caller with a null result list.
                items.remove(currentApp);
                listener.onResult((List) null);
                // Detaches itself so later cleaner runs do not call this listener again.
                cleaner.residualCleaner.removeListener(this);
            }
        };
        cleaner.residualCleaner.addListener(appCallback, null);
    }
}
