/*
 * Loads the app item list from AppUtils.getAppItemList and returns it sorted by label, ignoring
 * case, as the scan result of the ScanCallbacks base class built with the given listener.
 */
package com.ralrilin.booster.sortedtasks;

import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.utils.AppUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedListTaskTwo extends ScanCallbacks {

    public SortedListTaskTwo(ScanListener listener) {
        super(listener);
    }

    @Override
    protected List<BoostItemData> doInBackground(Void... params) {

        List<BoostItemData> apps = AppUtils.getAppItemList();
        // Collections.sort changes the list in place and is stable; the list must be modifiable
        // and a null label would throw during comparison.
        Collections.sort(apps, new Comparator<BoostItemData>() {
            @Override
            public int compare(BoostItemData lhs, BoostItemData rhs) {
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        });
        return apps;
    }
}
