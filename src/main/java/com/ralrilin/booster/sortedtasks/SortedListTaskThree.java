/*
 * Loads the boost item list from AppUtils.getBoostItemList and returns it sorted by label,
 * ignoring case, as the scan result of the ScanCallbacks base class built with the given listener.
 */
package com.ralrilin.booster.sortedtasks;

import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.utils.AppUtils;
import com.ralrilin.booster.utils.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedListTaskThree extends ScanCallbacks {

    public SortedListTaskThree(ScanListener listener) {
        super(listener);
    }

    @Override
    protected List<BoostItemData> doInBackground(Void... params) {
        // The two debug lines bracket the load and sort, so the log shows when this work starts
        // and ends.
        Logger.debug("---------------");
        List<BoostItemData> apps = AppUtils.getBoostItemList();
        // The sort runs in place and is stable, so equal labels keep their order; the list must be
        // modifiable and every label non-null.
        Collections.sort(apps, new Comparator<BoostItemData>() {
            @Override
            public int compare(BoostItemData lhs, BoostItemData rhs) {
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        });
        Logger.debug("--------");
        return apps;
    }
}
