package com.ralrilin.booster.utils;

import android.os.SystemClock;

/**
 * Click debounce: a click within a short time of the previous one counts as a repeat.
 */
public class ClickUtils {

    private static final long MIN_CLICK_INTERVAL = 500;

    private static long lastClickTime;

    /**
     * A call at the same instant as the last is the same click asked twice (a title button's wrapper
     * and its listener both ask), not a repeat.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now > lastClickTime && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
