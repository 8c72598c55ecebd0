/*
 * Static front for one process-wide EventDispatcher; subscribe, unsubscribe and broadcast delegate
 * straight to it, so all callers share one listener table.
 */
package com.tormerio.c.events;

/**
 * Global event dispatching facility for the application containing this library.
 */
public class EventBus {

    private static final EventDispatcher dispatcher = new EventDispatcher();

    public static void subscribe(String eventName, EventListener listener) {
        dispatcher.register(eventName, listener);
    }

    public static void unsubscribe(EventListener listener) {
        dispatcher.unregister(listener);
    }

    public static void broadcast(String eventName) {
        dispatcher.broadcast(eventName);
    }
}
