/*
 * Loads the app list from AppUtils.getAppList and returns it sorted by label, ignoring case, as
 * the scan result of the ScanCallbacks base class built with the given listener.
 */
package com.ralrilin.booster.sortedtasks;

import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.utils.AppUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedListTaskOne extends ScanCallbacks {

    public SortedListTaskOne(ScanListener listener) {
        super(listener);
    }

    @Override
    protected List<BoostItemData> doInBackground(Void... params) {

        List<BoostItemData> apps = AppUtils.getAppList();
        // The sort runs in place and is stable, so labels that differ only in case keep their
        // order; the list must be modifiable and no label may be null.
        Collections.sort(apps, new Comparator<BoostItemData>() {
            @Override
            public int compare(BoostItemData lhs, BoostItemData rhs) {
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        });
        return apps;
    }
}
