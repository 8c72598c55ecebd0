package com.tormerio.c.events;

import com.tormerio.commons.utils.Event;

/**
 * A listener for an application event.
 */
public interface EventListener {

    /**
     * Called with a null event when the event was sent through broadcast.
     */
    void onReceive(String eventName, Event event);

}
