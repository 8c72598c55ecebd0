package com.tormerio.commons.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The payload of an event sent through {@link com.tormerio.c.events.EventBus}: named string values.
 */
public class Event {

    private final Map<String, String> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return "Event" + values;
    }
}
