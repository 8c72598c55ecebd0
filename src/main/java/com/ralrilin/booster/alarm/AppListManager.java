/*
 * Keeps one shared instance that holds a flat list of apps plus five lists of the same AppInfo
 * objects, each sorted on request by its own key: size, usage count, junk size, install time or
 * name. scanSize fills the five lists from the boost scanner and reports a running size total.
 * loadAppList matches residual-junk scan results against allApps, and processList passes the
 * matched items to the junk manager's clean call. Checked state lives on the AppInfo objects, so
 * checking an item in one list shows in all five, and selection totals read only the first list.
 * The two listener fields keep the last registered listeners so the unregister methods can remove
 * them.
 */
package com.ralrilin.booster.alarm;

import android.text.TextUtils;

import com.tormerio.clean.HSBoost;
import com.tormerio.clean.CleanManager;
import com.tormerio.commons.config.HSConfig;
import com.ralrilin.booster.settings.tasks.AppInfoDatabase;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AppListManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same lists.
     */
    private static AppListManager instance = new AppListManager();
    private List<AppInfo> allApps = new ArrayList<>();
    /**
     * Index 0 is sorted by size, 1 by usage count, 2 by junk size, 3 by install time and 4 by
     * name; the constructor replaces this list through initGroups.
     */
    private List<List<AppInfo>> groups = new ArrayList<>(5);
    private ScanCallbacks.ScanListener scanListener;
    private ScanCallbacks.ScanListener opListener;
    /**
     * Reset at the start of each loadAppList call and summed inside its result listener.
     */
    private long matchedSize = 0;

    private AppListManager(){
        // initiate 5 empty groups to store sorted data;
        initGroups();
    }

    /**
     * Assumes exactly five groups, which initGroups guarantees; listeners and cleanedSize are left
     * as they are.
     */
    public void clearAll() {
        allApps.clear();

        for (int i = 0; i < 5; i++) {
            groups.get(i).clear();
        }

    }

    public static AppListManager getInstance() {
        return instance;
    }


    public void addItem(AppInfo appInfo) {

        for(int i = 0; i < 5; i ++){
            // Membership and position come from AppInfo.equals. An equal item replaces the stored
            // one at the same index, so all five lists keep the same length and hold the same
            // instance.
            if (!groups.get(i).contains(appInfo)) {
                groups.get(i).add(appInfo);
            } else {
                groups.get(i).set(groups.get(i).indexOf(appInfo),appInfo);
            }
        }
    }

    public void addToAllApps(AppInfo appInfo) {
        // Same replace-or-append rule as addItem, so an equal app is stored only once.
        if (!allApps.contains(appInfo)) {
            allApps.add(appInfo);
        } else {
            allApps.set(allApps.indexOf(appInfo),appInfo);
        }
    }

    public void clearAllApps() {
        allApps.clear();
    }

    /**
     * Set all selected to false, unselect all
     */
    public void deselectAll() {
        for (int i = 0; i < groups.size(); i ++) {
            for (AppInfo item : groups.get(i)) {
                if (item != null) {
                    item.setChecked(false);
                }
            }
        }
    }

    /**
     * List.remove drops only the first element equal to appInfo from each group.
     */
    public void removeItem(AppInfo appInfo) {
        for(int i = 0; i < groups.size(); i ++) {
            groups.get(i).remove(appInfo);
        }
    }

    public List<AppInfo> getAllApps() {
        return allApps;
    }

    /**
     * Overwritten on every calculateSelectedSize call; it only caches the last result.
     */
    private float selectedSize;
    /**
     * Sums the sizes of all selected apps.
     */
    public float calculateSelectedSize() {
        selectedSize = 0;
        // Reading one group is enough because every group holds the same objects. Example: checked
        // apps of size 10 and 25.5 give 35.5.
        for (int i = 0; i < groups.get(0).size(); i ++) {  // groups store by size order
            AppInfo item = groups.get(0).get(i);
            if (item != null && item.isChecked()){
                selectedSize += item.getAppSize();
            }
        }

        return selectedSize;
    }

    public ArrayList<AppInfo> getSelectedItems() {
        ArrayList<AppInfo> selectedItems = new ArrayList<>();

        // Result order follows group 0's current order, which is by size only after
        // getSortedBySize has run.
        for (int i = 0; i < groups.get(0).size(); i ++) { // groups store by size order
            AppInfo item = groups.get(0).get(i);
            if (item != null && item.isChecked()){
                selectedItems.add(item);
            }
        }

        return selectedItems;
    }

    /**
     * Matching uses TextUtils.equals, so a null package name matches an item whose package name is
     * also null; the first match in group 0 wins.
     */
    public AppInfo findByPackageName(String appPackageName) {

        if (groups == null || groups.size() == 0) { return null; }
        for (AppInfo appInfo : groups.get(0)) {
            if (appInfo != null && TextUtils.equals(appInfo.getPackageName(), appPackageName)) {
                return appInfo;
            }
        }

        return null;
    }

    /**
     * The load runs on a new thread so this method returns at once; the thread the callback runs
     * on depends on loadUsageCounts.
     */
    public void scanInBackground(final AppInfoDatabase.Callback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppInfoDatabase.getInstance().loadUsageCounts(callback);
            }
        }).start();
    }

    private void initGroups() {
        groups = new ArrayList<>();
        for(int i = 0; i < 5; i ++) {
            List<AppInfo> items = new ArrayList<>();
            groups.add(items);
        }
    }


    /**
     * Sorts the stored group in place and returns that same list, so callers see the shared list,
     * and items added later are appended unsorted until the next call.
     */
    public List<AppInfo> getSortedBySize(){
         List<AppInfo> items;
        items = groups.get(0);
        items = sortList(0, items);
        return items;
    }

    public List<AppInfo> getSortedByUsage(){
        List<AppInfo> items;
        items = groups.get(1);
        items = sortList(1, items);
        return items;
    }

    public List<AppInfo> getSortedByCount(){
        List<AppInfo> items;
        items = groups.get(2);
        items = sortList(2, items);
        return items;
    }

    public List<AppInfo> getSortedByDate(){
        List<AppInfo> items;
        items = groups.get(3);
        items = sortList(3, items);
        return items;
    }

    public List<AppInfo> getSortedByName(){
        List<AppInfo> items ;
        items = groups.get(4);
        items = sortList(4, items);
        return items;
    }

    public List<List<AppInfo>> getGroups(){
        return groups;
    }

    /**
     * Returns the first checked item in the list's current order, or null for an empty list or
     * when none is checked.
     */
    public AppInfo findFirstSelected(List<AppInfo> items) {
        for(AppInfo item : items) {
            if (item != null && item.isChecked()){
                return item;
            }
        }

        return null;
    }

    public void scanSize(final SizeCallback callback) {
        CleanManager mgr = CleanManager.getInstance();

        // setListener replaces any listener already on the shared scanner, so only the latest
        // scanSize caller is notified.
        mgr.boostScanner.setListener(new CleanManager.CleanListener() {
            @Override
            public void onProgress(int pos, int count, HSBoost item) {
                // Each scanned item becomes a new AppInfo; addItem then swaps it in for any equal
                // entry in all five groups.
                AppInfo appInfo = new AppInfo(item.getAppData());
                AppListManager.getInstance().addItem(appInfo);
                // A position of 1 starts a fresh total for a new scan. Example: sizes 5 and 7
                // report 5, then 12.
                if (pos == 1) {
                    cleanedSize = 0;
                }
                cleanedSize += appInfo.getAppSize();
                callback.onProgress(cleanedSize);
            }

            @Override
            public void onCompleted(List<HSBoost> items, long junkSize) {
                // The item list and junkSize passed here are not used; only the finish signal is
                // forwarded.
                callback.onFinished();
            }
        });

        mgr.boostScanner.start();
    }

    public interface SizeCallback {
        void onProgress(float size);
        void onFinished();
    }

    public void loadAppList(final ScanCallback callback) {
        final List<BoostItemData> matchedItems = new ArrayList<>();
        matchedSize = 0;
        scanListener = new ScanCallbacks.ScanListener() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onProgress(ScanProgress p) {
            }

            @Override
            public void onResult(List<BoostItemData> items) {
                // Every result is compared with every entry in allApps, so the cost is results
                // times apps, and a package name that appears twice in allApps is added and
                // counted twice.
                for (BoostItemData newItems : items) {
                    for (int i = 0; i < AppListManager.getInstance().getAllApps().size(); i++) {
                        if (TextUtils.equals(newItems.getPackageName(), AppListManager.getInstance().getAllApps().get(i).getPackageName())) {
                            matchedItems.add(newItems);
                            matchedSize += newItems.getSize();
                        }
                    }
                }
                // Runs once per onResult. matchedItems and matchedSize are not reset between
                // calls, so later results get running totals. This method never calls onError.
                callback.onComplete(matchedItems, AppListManager.getInstance().getAllApps(), matchedSize);
            }
        };
        // scanListener is kept in a field so unregisterLoadListener can remove this exact
        // instance.
        ResidualJunkManager.getInstance().startScan(scanListener);
    }

    public interface ScanCallback {
        void onError();
        void onComplete(List<BoostItemData> matchedItems, List<AppInfo> allApps, long matchedSize);
    }

    public void processList(final List<BoostItemData> matchedItems,final ResultCallback callback){
        opListener = new ScanCallbacks.ScanListener() {
            @Override
            public void onCompleted() {
            }


            @Override
            public void onProgress(ScanProgress p) {
            }

            @Override
            public void onResult(List<BoostItemData> items) {
                // A null callback is allowed; success is reported when the clean listener gets a
                // result, and onFailure is never called here.
                if (callback != null){
                    callback.onSuccess();
                }
            }
        };
        ResidualJunkManager.getInstance().clean(opListener,matchedItems);
    }

    public interface ResultCallback{
        void onSuccess();
        void onFailure();
    }
    public void unregisterLoadListener() {
        ResidualJunkManager.getInstance().removeScanListener(scanListener);
    }

    public void unregisterProcessListener() {
        ResidualJunkManager.getInstance().removeCleanListener(opListener);
    }

    /**
     * Running total of app sizes reported by scanSize, reset when the scanner reports position 1.
     */
    private float cleanedSize;


    /**
     * fig picks the sort key and matches the group index. Other values leave the list unchanged.
     * Collections.sort is stable, so items with equal keys keep their previous order.
     */
    private List<AppInfo> sortList(int fig, List<AppInfo> items){

        switch(fig) {
            case 0:
                Collections.sort(items, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareApps((AppInfo) o1, (AppInfo) o2);
                    }

                    int compareApps(AppInfo appInfo1, AppInfo appInfo2) {
                        // Only the sign of the difference is returned, giving largest first.
                        // Example: sizes 40 and 100 give 100 - 40 > 0, so 1, and 100 comes first.
                        // A null item compares equal to anything.
                        if (appInfo1 != null && appInfo2 != null && appInfo2.getAppSize() - appInfo1.getAppSize() != 0) {

                            return appInfo2.getAppSize() - appInfo1.getAppSize() > 0 ? 1:-1;
                        }
                        return 0;
                    }
                });
                break;
            case 1:
                Collections.sort(items, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareApps((AppInfo) o1, (AppInfo) o2);
                    }

                    int compareApps(AppInfo appInfo1, AppInfo appInfo2) {
                        if (appInfo1 != null && appInfo2 != null) {
                            // The raw difference gives highest usage first. Example: counts 3 and
                            // 8 return 5, so 8 is placed first.
                            return (appInfo2.getUsageCount() - appInfo1.getUsageCount());
                        }
                        return 0;
                    }
                });
                break;
            case 2:
                Collections.sort(items, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareApps((AppInfo) o1, (AppInfo) o2);
                    }

                    int compareApps(AppInfo appInfo1, AppInfo appInfo2) {
                        if (appInfo1 != null && appInfo2 != null) {
                            // Swapping the arguments to Long.compare gives the largest junk size
                            // first.
                            return Long.compare(appInfo2.getJunkSize(), appInfo1.getJunkSize());
                        }
                        return 0;
                    }
                });
                break;
            case 3:
                Collections.sort(items, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareApps((AppInfo) o1, (AppInfo) o2);
                    }

                    int compareApps(AppInfo appInfo1, AppInfo appInfo2) {


                        // Returns only the sign of the install-time difference, so the most
                        // recently installed app comes first.
                        if (appInfo1 != null && appInfo2 != null && appInfo2.getTimeInstalled() - appInfo1.getTimeInstalled() != 0) {
                            return appInfo2.getTimeInstalled() - appInfo1.getTimeInstalled() > 0? 1: -1;
                        }
                        return 0;
                    }
                });
                break;

            case 4:
                Collections.sort(items, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareApps((AppInfo) o1, (AppInfo) o2);
                    }

                    int compareApps(AppInfo appInfo1, AppInfo appInfo2) {
                        // Ascending by the names' natural compareTo order; a null item compares
                        // equal to anything.
                        return appInfo1 == null || appInfo2 == null ? 0 : appInfo1.getAppName().compareTo(appInfo2.getAppName());
                    }
                });
                break;
        }
        return items;
    }

    public boolean isAppEnabled() {
        // Reads a boolean config value at the three-segment path Application, FunctionSwitch,
        // enableAPP, passing true alongside the path.
        return HSConfig.getBoolean(true, new String[]{"Application", "FunctionSwitch", "enableAPP"});
    }
}
