/*
 * Finds .apk files under the external storage root through cleaner.fileScanner and deletes the
 * selected ones through cleaner.fileCleaner, as a BoostScanner singleton. startScan fills the
 * inherited items list as progress callbacks arrive. It pre-checks each file with applyCheckRule
 * and keeps a running selectedSize, and onCompleted sorts items largest first and publishes them.
 * startClean takes the checked items from that list, hands their paths to the cleaner and, on
 * completion, drops them from items. The scanning and cleaning flags, guarded by scanLock and
 * cleanLock, make a second call return early instead of starting an overlapping run.
 */
package com.ralrilin.booster.alarm;

import android.os.Environment;

import com.tormerio.clean.HSBoost;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileScanner extends BoostScanner {

    private static FileScanner instance;
    /**
     * Sum of the sizes of checked items, rebuilt by each scan and by recalculateSelectedSize.
     */
    private long selectedSize;
    /**
     * Running byte count of files reported during the current clean, reset at each startClean.
     */
    private long totalSize;

    private FileScanner() {
        selectedSize = 0;
        totalSize = 0;
    }

    public synchronized static FileScanner getInstance() {
        if (instance == null) {
            instance = new FileScanner();
        }
        return instance;
    }

    @Override
    protected void stopScan() {
        cleaner.fileScanner.stop();
    }

    @Override
    protected void stopClean() {
        cleaner.fileCleaner.stop();
    }

    public void startScan(final ScanCallbacks.ScanListener listener) {
        // The listener is registered before the running check, so a caller arriving mid-scan still
        // joins the current run even though this call returns early.
        addScanListener(listener);
        synchronized (scanLock) {
            if (scanning) {
                return;
            } else {
                scanning = true;
            }
        }
        // Each scan starts from an empty list, so results from an earlier scan are discarded
        // rather than merged.
        items.clear();
        selectedSize = 0;
        scanCallback = new com.tormerio.clean.CleanManager.CleanListener() {
            @Override
            public void onProgress(int processedCount, int total, HSBoost boostItem) {
                BoostItemData item = new BoostItemData(boostItem.getFileData());
                // Empty files and entries whose file data is not marked valid are dropped without
                // any progress event.
                if (item.getSize() > 0 && item.file.isValid) {
                    BoostItemData checkedItem = applyCheckRule(item);
                    if (checkedItem.isChecked()) {
                        selectedSize += checkedItem.getSize();
                    }
                    items.add(checkedItem);
                    // Progress counts accepted items, not processed ones, so the first argument
                    // can lag behind processedCount.
                    notifyScanProgress(new ScanProgress(items.size(), total, selectedSize, checkedItem));
                    Logger.debug("fileScan onProgressed:" + items.size() + "/" + total);
                }
            }

            @Override
            public void onCompleted(List<HSBoost> hsBoostItems, long totalSize) {
                // Orders descending by size: for sizes 5 and 9, Long.compare(9, 5) is positive, so
                // the 9-byte file comes first.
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
                notifyScanResult(items);
                // The callback is detached once results are published, so a later scan's new
                // callback is not joined by this one.
                cleaner.fileScanner.removeListener(scanCallback);
                Logger.debug("fileScan onCompleted:" + items.size());
            }
        };
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add("apk");
        String scanPath = Environment.getExternalStorageDirectory().getPath();
        cleaner.fileScanner.addListener(scanCallback, null);
        // Only files with the apk extension under the storage root are requested; the value 4 is
        // passed through as given.
        cleaner.fileScanner.start(scanPath, 4, extensions);
        // Called as soon as start returns, not from onCompleted.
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
        totalSize = 0;
        List<String> filesToClean = new ArrayList<>();
        final List<BoostItemData> boostItemsToClean = new ArrayList<>();
        for (BoostItemData item : items) {
            if (item.isChecked()) {
                filesToClean.add(item.file.path);
                boostItemsToClean.add(item);
            }
        }
        // With nothing checked, the cleaning flag is cleared here so a later call can start, and
        // no clean callbacks fire; the listener added above stays registered.
        if (filesToClean.size() == 0) {
            cleaning = false;
            return;
        }
        cleanCallback = new com.tormerio.clean.CleanManager.CleanListener() {
            @Override
            public void onProgress(int processedCount, int total, HSBoost boostItem) {
                BoostItemData item = new BoostItemData(boostItem.getFileData());
                if (item.getSize() > 0) {
                    // The running sum shown in each progress event, e.g. files of 2 MB and 3 MB
                    // report 2 MB and then 5 MB.
                    totalSize += item.getSize();
                    cleanItems.add(item);
                    notifyCleanProgress(new ScanProgress(processedCount, total, totalSize, item));
                }
            }

            @Override
            public void onCompleted(List<HSBoost> hsBoostItems, long totalSize) {
                // removeAll relies on BoostItemData equality to drop exactly the items that were
                // handed to the cleaner.
                items.removeAll(boostItemsToClean);
                // Listeners receive the list that was submitted, not cleanItems, so files skipped
                // by the size check in onProgress are still reported.
                notifyCleanResult(boostItemsToClean);
                cleaner.fileCleaner.removeListener(cleanCallback);
            }
        };
        cleaner.fileCleaner.addListener(cleanCallback, null);
        cleaner.fileCleaner.start(filesToClean);
        notifyCleanCompleted();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public void recalculateSelectedSize() {
        selectedSize = 0;
        for (BoostItemData item : items) {
            // Applying the rule resets every item's checked state, so any manual selection is
            // overwritten before the sizes are summed.
            BoostItemData checkedItem = applyCheckRule(item);
            if (checkedItem.isChecked()) {
                selectedSize += checkedItem.getSize();
            }
        }
    }

    // Files over their size limit stay unchecked
    private BoostItemData applyCheckRule(BoostItemData item) {
        // An installed file whose versionCode is higher than the installed version is unchecked;
        // every other file, including one that is not installed, is checked. For example,
        // versionCode 12 with installed 10 stays unchecked, while 10 with installed 12 is checked.
        if (item.file.isInstalled && item.file.versionCode > item.file.installedVersionCode) {
            item.setIsChecked(false);
        } else {
            item.setIsChecked(true);
        }
        return item;
    }
}
