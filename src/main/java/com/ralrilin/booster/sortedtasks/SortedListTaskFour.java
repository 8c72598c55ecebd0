/*
 * Loads the item list from AppUtils.getItemList and returns it sorted by label, ignoring case, as
 * the scan result of the ScanCallbacks base class built with the given listener.
 */
package com.ralrilin.booster.sortedtasks;

import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.utils.AppUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedListTaskFour extends ScanCallbacks {

    public SortedListTaskFour(ScanListener listener) {
        super(listener);
    }

    @Override
    protected List<BoostItemData> doInBackground(Void... params) {

        List<BoostItemData> apps = AppUtils.getItemList();
        // Collections.sort sorts the list in place and is stable, so equal labels keep their
        // order; the list must be modifiable and every label non-null.
        Collections.sort(apps, new Comparator<BoostItemData>() {
            @Override
            public int compare(BoostItemData lhs, BoostItemData rhs) {
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        });
        return apps;
    }
}
