package com.tormerio.commons.utils;

import java.util.List;
import java.util.Map;

/**
 * Typed lookups by key path in a config map (nested maps). A null map, a missing key or a value
 * of another type gives the default.
 */
public class ConfigUtils {

    private static Object getValue(Map<String, ?> map, String... path) {
        Object value = map;
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public static Map<String, Object> getMap(Map<String, ?> map, String... path) {
        Object value = getValue(map, path);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public static <T> List<T> getList(Map<String, ?> map, String... path) {
        Object value = getValue(map, path);
        return value instanceof List ? (List<T>) value : null;
    }

    public static boolean getBoolean(Map<String, ?> map, boolean defaultValue, String... path) {
        Object value = getValue(map, path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public static int getInteger(Map<String, ?> map, int defaultValue, String... path) {
        Object value = getValue(map, path);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static float getFloat(Map<String, ?> map, float defaultValue, String... path) {
        Object value = getValue(map, path);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            try {
                return Float.parseFloat(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static String getString(Map<String, ?> map, String defaultValue, String... path) {
        Object value = getValue(map, path);
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return defaultValue;
    }
}
