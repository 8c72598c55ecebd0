package com.tormerio.app.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrilin.booster.common.BaseActivity;
import com.tormerio.c.events.EventBus;
import com.tormerio.c.events.EventListener;
import com.tormerio.commons.utils.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    @Test
    public void sessionRunsFromFirstActivityStartToLastActivityStop() {
        final List<String> events = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public void onReceive(String eventName, Event event) {
                events.add(eventName);
            }
        };
        EventBus.subscribe("hs.app.session.SESSION_START", listener);
        EventBus.subscribe("hs.app.session.SESSION_END", listener);
        try {
            int sessionBefore = ActivityTracker.getSessionId();
            ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).setup();
            ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class).setup();
            assertEquals(Arrays.asList("hs.app.session.SESSION_START"), events);
            assertTrue(ActivityTracker.isSessionActive());
            assertEquals(sessionBefore + 1, ActivityTracker.getSessionId());

            // one activity still started: the session goes on
            first.pause().stop();
            assertEquals(1, events.size());
            second.pause().stop();
            assertEquals(Arrays.asList("hs.app.session.SESSION_START", "hs.app.session.SESSION_END"), events);
            assertFalse(ActivityTracker.isSessionActive());

            // the next start is a new session
            second.start();
            assertEquals(sessionBefore + 2, ActivityTracker.getSessionId());
            second.stop();
        } finally {
            EventBus.unsubscribe(listener);
        }
    }
}
