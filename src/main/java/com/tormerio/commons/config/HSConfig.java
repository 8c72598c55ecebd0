package com.tormerio.commons.config;

import android.content.Context;

import com.tormerio.app.framework.AppContext;
import com.tormerio.c.events.EventBus;
import com.tormerio.commons.utils.ConfigUtils;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;

import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The app's config: a tree of maps read from a YAML asset. Every getter walks its key path and
 * gives the caller's default where the key is missing or of another type.
 */
public class HSConfig {

    private static final String PREFS_USER_PERCENTILE = "hs.commons.config.UserPercentile";

    private static Map<String, Object> config = new HashMap<>();

    /**
     * Reads the named asset (a missing or unreadable one leaves the config empty) and tells
     * subscribers the config changed.
     */
    public static void load(Context context, String fileName) {
        Map<String, Object> loaded = new HashMap<>();
        try (InputStream in = context.getAssets().open(fileName)) {
            Object root = new Yaml().load(in);
            if (root instanceof Map) {
                loaded = (Map<String, Object>) root;
            }
        } catch (IOException | RuntimeException e) {
            Logger.error("HSConfig", "config " + fileName + " not loaded: " + e);
        }
        config = loaded;
        EventBus.broadcast("hs.commons.config.CONFIG_CHANGED");
    }

    public static boolean getBoolean(boolean defaultValue, String... path) {
        return ConfigUtils.getBoolean(config, defaultValue, path);
    }

    public static int getInteger(int defaultValue, String... path) {
        return ConfigUtils.getInteger(config, defaultValue, path);
    }

    public static float getFloat(float defaultValue, String... path) {
        return ConfigUtils.getFloat(config, defaultValue, path);
    }

    public static String getString(String defaultValue, String... path) {
        return ConfigUtils.getString(config, defaultValue, path);
    }

    /**
     * The list at the path, or an empty list.
     */
    public static List getList(String... path) {
        List list = ConfigUtils.getList(config, path);
        return list != null ? list : new ArrayList();
    }

    /**
     * A copy of the map at the path (callers may clear it), or null.
     */
    public static Map<String, Object> getMap(String... path) {
        Map<String, Object> map = ConfigUtils.getMap(config, path);
        return map != null ? new HashMap<>(map) : null;
    }

    /**
     * A number from 0 to 99 drawn once per install, for rolling features out to a share of users.
     */
    public static int getUserPercentile() {
        Preferences preferences = Preferences.getInstance(AppContext.getContext(), "hs.commons.config");
        if (!preferences.contains(PREFS_USER_PERCENTILE)) {
            preferences.putInt(PREFS_USER_PERCENTILE, new Random().nextInt(100));
        }
        return preferences.getInt(PREFS_USER_PERCENTILE, 0);
    }
}
