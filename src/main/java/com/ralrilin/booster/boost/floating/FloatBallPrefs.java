package com.ralrilin.booster.boost.floating;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.utils.SystemUtils;

/**
 * The floating ball's settings, in the "FloatBallPrefs" preference file: whether it is on,
 * whether it shows only over the home screen (the scene switch), its position and the memory
 * percents it shows.
 */
public class FloatBallPrefs {

    private static final String PREFS_NAME = "FloatBallPrefs";
    private static final String KEY_FLOAT_BALL_ENABLED = "float_ball_enabled";
    private static final String KEY_SCENE_ENABLED = "scene_enabled";
    private static final String KEY_BALL_X = "ball_x";
    private static final String KEY_BALL_Y = "ball_y";
    private static final String KEY_LAST_MEM_PERCENT = "last_mem_percent";
    private static final String KEY_BOOST_START_PERCENT = "boost_start_percent";

    private static SharedPreferences prefs() {
        return MBApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasFloatBallStatus() {
        return prefs().contains(KEY_FLOAT_BALL_ENABLED);
    }

    public static boolean isFloatBallEnabled() {
        return prefs().getBoolean(KEY_FLOAT_BALL_ENABLED, false);
    }

    public static void setFloatBallEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_FLOAT_BALL_ENABLED, enabled).apply();
    }

    /**
     * Showing only over the home screen needs the foreground app, which usage stats give from
     * Android 5.0.
     */
    public static boolean isSceneAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isSceneEnabled() {
        return prefs().getBoolean(KEY_SCENE_ENABLED, true);
    }

    public static void setSceneEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_SCENE_ENABLED, enabled).apply();
    }

    public static int getBallX() {
        return prefs().getInt(KEY_BALL_X, 0);
    }

    public static void setBallX(int x) {
        prefs().edit().putInt(KEY_BALL_X, x).apply();
    }

    public static int getBallY() {
        return prefs().getInt(KEY_BALL_Y, SystemUtils.getScreenHeight() / 3);
    }

    public static void setBallY(int y) {
        prefs().edit().putInt(KEY_BALL_Y, y).apply();
    }

    public static int getLastMemPercent() {
        return prefs().getInt(KEY_LAST_MEM_PERCENT, 0);
    }

    public static void setLastMemPercent(int percent) {
        prefs().edit().putInt(KEY_LAST_MEM_PERCENT, percent).apply();
    }

    public static float getBoostStartPercent() {
        return prefs().getFloat(KEY_BOOST_START_PERCENT, 0f);
    }

    public static void setBoostStartPercent(float percent) {
        prefs().edit().putFloat(KEY_BOOST_START_PERCENT, percent).apply();
    }
}
