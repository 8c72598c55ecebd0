package com.tormerio.c.events;

import android.os.Handler;

import com.tormerio.commons.utils.Event;

/**
 * A {@link EventListener} implementation that forwards
 * {@link EventListener#onReceive(String, Event) onReceive} to its child listener on its handler,
 * or on the main thread when no handler is set, while that listener is still registered.
 */
class MainThreadListener implements EventListener {

    Handler handler;
    EventDispatcher dispatcher;
    String eventName;
    EventListener listener;

    @Override
    public void onReceive(final String eventName, final Event event) {
        // With no handler set, the child runs on the main thread.
        Handler handlerToPost = handler != null ? handler : EventDispatcher.mainHandler;

        handlerToPost.post(new Runnable() {
            public void run() {
                // Uses the stored event name, not the one passed in, so the child must be
                // registered on the dispatcher under that name.
                if (EventDispatcher.isRegisteredOnMainThread(dispatcher, MainThreadListener.this.eventName, listener)) {
                    listener.onReceive(MainThreadListener.this.eventName, event);
                }
            }
        });
    }
}
