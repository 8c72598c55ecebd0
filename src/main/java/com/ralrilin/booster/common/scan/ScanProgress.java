package com.ralrilin.booster.common.scan;

import com.ralrilin.booster.boost.common.appinfo.BoostItemData;

/**
 * One step of a scan or clean: the size counted so far and the item just handled.
 */
public class ScanProgress {

    public final long totalSize;
    public final BoostItemData currentItem;

    public ScanProgress(int processed, int total, long totalSize, BoostItemData currentItem) {
        this.totalSize = totalSize;
        this.currentItem = currentItem;
    }
}
