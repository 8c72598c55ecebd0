package com.tormerio.commons.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormerio.app.framework.AppContext;
import com.tormerio.c.events.EventBus;
import com.tormerio.c.events.EventListener;
import com.tormerio.commons.utils.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HSConfigTest {

    @Test
    public void readsTheAssetAndFallsBackToTheDefault() {
        // AppContext.onCreate has loaded config.ya
        assertEquals("Welcome to Booster",
                HSConfig.getString("none", "libAlert", "Alerts", "FirstLaunchAlert", "Alert", "Title"));
        assertEquals(100, HSConfig.getInteger(0, "libAlert", "Alerts", "UpdateAlert", "Conditions", "Default", "Probability"));
        assertEquals(7, HSConfig.getInteger(7, "libAlert", "Alerts", "NoSuchAlert", "Count"));
        // a key path running through a text value is missing too
        assertEquals("none", HSConfig.getString("none", "libAlert", "SegmentName", "Deeper"));
        assertTrue(HSConfig.getList("libAlert", "NoList").isEmpty());
    }

    @Test
    public void missingAssetGivesDefaultsAndStillTellsSubscribers() {
        final List<String> received = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public void onReceive(String eventName, Event event) {
                received.add(eventName);
            }
        };
        EventBus.subscribe("hs.commons.config.CONFIG_CHANGED", listener);
        try {
            HSConfig.load(AppContext.getContext(), "no_such_config.ya");
        } finally {
            EventBus.unsubscribe(listener);
        }
        assertEquals(1, received.size());
        assertEquals("none", HSConfig.getString("none", "libAlert", "Alerts", "FirstLaunchAlert", "Alert", "Title"));
    }
}
