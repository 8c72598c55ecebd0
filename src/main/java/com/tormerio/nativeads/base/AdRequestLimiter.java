/*
 * Limits request frequency with a window of the last capacity request times. canFetch allows a
 * request while fewer than capacity times are stored, or when the oldest is more than 60000 ms
 * old; callers check canFetch before a request and call recordRequest when they make one.
 */
package com.tormerio.nativeads.base;

import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.api.BaseNativeAd;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdRequestLimiter {
    private Queue<Long> requestDates; // 记录请求广告的时间
    private int capacity; // 容量，即频繁判断标准个数。
    private BaseNativeAd.AdVendor vendor;

    public AdRequestLimiter(int capacity, BaseNativeAd.AdVendor vendor) {
        this.capacity = capacity;
        this.vendor = vendor;
        requestDates = new LinkedBlockingQueue<>();
    }

    /**
     * With capacity 3 and requests at 0, 10000 and 20000 ms, a check at 50000 fails because 50000
     * - 0 is not over 60000, while a check at 60001 passes.
     */
    public boolean canFetch() {
        if (requestDates.size() < capacity) {
            return true;
        } else {
            long curTime = System.currentTimeMillis();
            long past = requestDates.peek();
            if (curTime - past > 60000) {
                return true;
            } else {
                Logger.debug("HSLog.NativeAdController", "fetchAds(), too frequency, break, vendor = "
                        + vendor + ", request date queue = " + requestDates + ", current time millis = " + curTime);
                return false;
            }
        }
    }

    public void recordRequest() {
        // Drops the oldest times until there is room, so the queue never holds more than capacity
        // entries after a record.
        while (requestDates.size() >= capacity) {
            requestDates.poll();
        }
        requestDates.add(System.currentTimeMillis());
    }

    /**
     * canFetch uses the new capacity at once; surplus stored times are trimmed only by the next
     * recordRequest.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
