/*
 * Makes the diverse session either mirror the app session or be left to the app, depending on a
 * config flag read in init. When the flag is false, init subscribes to the app session start and
 * end events, and each one is rebroadcast on the EventBus as the matching diverse session event.
 * When the flag is true, only a debug line is logged and no forwarding is set up.
 */
package com.tormerio.c.diverse;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.c.events.EventBus;
import com.tormerio.c.events.EventListener;
import com.tormerio.commons.utils.Event;
import com.tormerio.commons.utils.Logger;

public class DiverseSessionBridge {
    private static long sessionStartTime = 0L;
    private static long sessionEndTime = 0L;

    private static boolean appSessionEnabled = false;

    public static void init() {
        appSessionEnabled = HSConfig.getBoolean(false, new String[] {"libCommons", "DiverseSession", "AppManageDiverseSession"});

        if (!appSessionEnabled) {
            if (Logger.isDebugging()) {
                Logger.debug("Diverse session equals HS_SESSION");
            }
            // Each call to init registers new anonymous listeners, which ListenerList cannot match
            // as duplicates, so calling init twice would forward every session event twice.
            EventBus.subscribe("hs.app.session.SESSION_START", new EventListener() {
                @Override
                public void onReceive(String eventName, Event event) {
                    forwardSessionStart();
                }
            });

            EventBus.subscribe("hs.app.session.SESSION_END", new EventListener() {
                @Override
                public void onReceive(String eventName, Event event) {
                    forwardSessionEnd();
                }
            });
        } else {
            if (Logger.isDebugging()) {
                Logger.debug("Diverse session is triggered by app");
            }
        }
    }

    /**
     * broadcast goes through EventDispatcher.runOnMainThread, so diverse listeners run on the main
     * thread and this caller blocks until they finish.
     */
    private static void forwardSessionStart() {
        EventBus.broadcast("hs.diverse.session.SESSION_START");
    }

    private static void forwardSessionEnd() {
        EventBus.broadcast("hs.diverse.session.SESSION_END");
    }
}
