package com.ralrilin.booster.alarm;

import com.ralrilin.booster.config.AnimationConfig;

/**
 * Colours of each module's pages, taken from the AnimationConfig.colors palette, which runs from
 * warm (index 0, needs attention) to cool (the last index, all well). The home and memory pages
 * follow the memory score, the battery pages the battery level; the junk, CPU and stubborn junk
 * pages are opened when there is something to clean and keep a warm colour.
 */
public class ThemeColors {

    public enum ModuleType {
        MAIN,
        MEMORY,
        JUNK,
        CPU,
        BATTERY,
        STUBBORN_JUNK
    }

    private static final int LAST_INDEX = AnimationConfig.colors.length - 1;

    /**
     * The memory score, 0 to 100 (100 is best), shown by the home dashboard.
     */
    public static int getBarValue() {
        return MemoryScanner.getInstance().getScore();
    }

    /**
     * The palette index of the module's current state.
     */
    public static int getColorIndex(ModuleType moduleType) {
        switch (moduleType) {
            case MAIN:
            case MEMORY:
                return indexForScore(getBarValue());
            case BATTERY:
                return indexForScore((int) BatteryMonitor.getInstance().getBatteryPercent());
            case CPU:
                return 3;
            case JUNK:
                return 5;
            case STUBBORN_JUNK:
            default:
                return 0;
        }
    }

    /**
     * The background (and title bar) colour of the module's pages in its current state.
     */
    public static int getBackgroundColor(ModuleType moduleType) {
        return AnimationConfig.colors[getColorIndex(moduleType)];
    }

    /**
     * The colour a module's page turns to once its job is done.
     */
    public static int getEndColor(ModuleType moduleType) {
        return AnimationConfig.colors[LAST_INDEX];
    }

    /**
     * The palette from the done colour down to the module's current colour, one entry per step.
     */
    public static int[] getBackColors(ModuleType moduleType) {
        int index = getColorIndex(moduleType);
        int[] colors = new int[LAST_INDEX - index + 1];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = AnimationConfig.colors[LAST_INDEX - i];
        }
        return colors;
    }

    /**
     * The colour of a used percentage: warm when nearly full, cool when nearly empty.
     */
    public static int getProgressColor(float usedPercent) {
        return AnimationConfig.colors[indexForScore(100 - (int) usedPercent)];
    }

    private static int indexForScore(int score) {
        int clamped = Math.max(0, Math.min(100, score));
        return clamped * LAST_INDEX / 100;
    }
}
