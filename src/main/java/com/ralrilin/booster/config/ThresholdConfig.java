/*
 * Deprecated global thresholds. The three mutable values start at defaultThreshold (180) and
 * return to it through resetThresholds, which the main process calls on every session start. Each
 * single-threshold method instead sets its value to alternateThreshold, which is 10 in debug
 * builds and 240 otherwise.
 */
package com.ralrilin.booster.config;

import com.tormerio.commons.utils.Logger;

@Deprecated
public class ThresholdConfig {
    /**
     * Only alternateThreshold differs between debug and release.
     */
    public static final int defaultThreshold = Logger.isDebugging() ? 180 : 180;
    public static final int alternateThreshold = Logger.isDebugging() ? 10 : 240;
    public static final int minThreshold = Logger.isDebugging() ? 120 : 120;
    public static final int maxThreshold = Logger.isDebugging() ? 15 : 15;
    public static int mainThreshold = defaultThreshold;
    public static int secondThreshold = defaultThreshold;
    public static int thirdThreshold = defaultThreshold;

    public static void resetThresholds() {
        mainThreshold = defaultThreshold;
        secondThreshold = defaultThreshold;
        thirdThreshold = defaultThreshold;
    }

    /**
     * Despite the name, this sets mainThreshold to alternateThreshold, not back to the default.
     */
    public static void resetMainThreshold() {
        mainThreshold = alternateThreshold;
    }

    public static void resetSecondThreshold() {
        secondThreshold = alternateThreshold;
    }

    public static void resetThirdThreshold() {
        thirdThreshold = alternateThreshold;
    }
}
