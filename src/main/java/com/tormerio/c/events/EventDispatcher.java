/*
 * Keeps a map from event name to a ListenerList and delivers events to the listeners in it.
 * register and unregister change the map under a lock on the map itself, while each ListenerList
 * guards its own list with its own monitor. dispatch holds the map lock only for the lookup, then
 * notifies a snapshot of listeners with no lock held, so a listener may subscribe or unsubscribe
 * during delivery. broadcast goes through runOnMainThread, which runs inline on the main thread;
 * on other threads it posts to the main looper and blocks the caller until the listeners have run.
 */
package com.tormerio.c.events;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.utils.Event;
import com.tormerio.commons.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An object that manages dispatching events to listeners.
 */
public class EventDispatcher {

    /**
     * Shared main-looper handler, which MainThreadListener posts to when it has no handler of its
     * own.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final HashMap<String, ListenerList> listenersByEvent = new HashMap<>();

    /**
     * Lets MainThreadListener check membership before delivering; it performs no thread check and
     * just takes the map lock through isRegistered.
     */
    static boolean isRegisteredOnMainThread(EventDispatcher dispatcher, String eventName, EventListener listener) {
        return dispatcher.isRegistered(eventName, listener);
    }

    public void register(String eventName, EventListener listener) {
        // A null listener is ignored, and the list for an event name is created the first time a
        // listener registers for it.
        if (listener != null) {
            synchronized (listenersByEvent) {
                ListenerList listenerList = listenersByEvent.get(eventName);
                if (listenerList == null) {
                    listenerList = new ListenerList();
                    listenersByEvent.put(eventName, listenerList);
                }
                // ListenerList.add skips a listener that is already present (compared with
                // equals), so registering the same listener twice for one event leaves a single
                // entry.
                listenerList.add(listener);
            }
        }
    }

    public void unregister(EventListener listener) {
        synchronized (listenersByEvent) {
            // Removes the listener from every event name and drops any list left empty; the
            // iterator's own remove is used so the map can shrink during the loop.
            for (Iterator<Map.Entry<String, ListenerList>> i = listenersByEvent.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, ListenerList> iEntry = i.next();
                ListenerList iListeners = iEntry.getValue();
                iListeners.remove(listener);
                if (iListeners.isEmpty()) {
                    i.remove();
                }
            }
        }
    }

    private boolean isRegistered(String eventName, EventListener listener) {
        synchronized (listenersByEvent) {
            ListenerList listenerList = listenersByEvent.get(eventName);
            return listenerList != null && listenerList.contains(listener);
        }
    }

    public void dispatch(String eventName, Event event) {
        Logger.debug(eventName + " " + event);
        final ListenerList listenerList;
        synchronized (listenersByEvent) {
            // Only the lookup is locked, so a list created after this point for a new event name
            // is not seen by this dispatch.
            listenerList = listenersByEvent.get(eventName);
        }

        //Then broadcast (call listeners) must be done outside of the synchronized block
        if (listenerList != null) {
            listenerList.notifyListeners(eventName, event);
        }
    }

    public void broadcast(final String eventName) {
        // The event is always null for broadcasts, so listeners reached this way get no Event
        // payload.
        dispatchOnMainThread(eventName, (Event) null);
    }

    public void dispatchOnMainThread(final String eventName, final Event event) {
        runOnMainThread(new Runnable() {
            public void run() {
                dispatch(eventName, event);
            }
        });
    }

    /**
     * Runs the block on the main thread
     *
     * @param runnable the contents of this block will be run on the main thread
     */
    private void runOnMainThread(final Runnable runnable) {
        // On the main thread the runnable runs inline, so a listener that broadcasts again does
        // not wait on itself.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            final Object lock = new Object();
            // One-element array so the posted runnable can set a flag the waiting thread reads.
            final boolean[] done = new boolean[1];
            // The caller holds lock before posting, and the posted runnable can set done only
            // after wait releases the monitor, so its notify cannot be missed.
            synchronized (lock) {
                boolean interrupted = false;
                try {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            runnable.run();

                            synchronized (lock) {
                                done[0] = true;
                                lock.notify();
                            }
                        }
                    });

                    // The loop absorbs spurious wakeups, and an interrupt is only recorded, so the
                    // caller keeps waiting for the listeners; the interrupt flag is set again
                    // afterwards.
                    while (!done[0]) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            interrupted = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Listeners for one event name in registration order, guarded by this object's monitor rather
     * than the map lock.
     */
    private class ListenerList {

        private final List<EventListener> listeners = new ArrayList<>();

        boolean isEmpty() {
            return listeners.isEmpty();
        }

        void add(EventListener listener) {
            synchronized (this) {
                if (listener != null && !listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

        boolean remove(EventListener listener) {
            synchronized (this) {
                return listeners.remove(listener);
            }
        }

        boolean contains(EventListener listener) {
            synchronized (this) {
                return listeners.contains(listener);
            }
        }

        void notifyListeners(String eventName, Event event) {
            //Copy the listeners so they are notified outside of the lock.
            final EventListener[] listenerArray;
            synchronized (this) {
                // Because delivery uses this copy, a listener removed mid-delivery still gets the
                // current event, and one added mid-delivery first hears the next event.
                listenerArray = new EventListener[listeners.size()];
                listeners.toArray(listenerArray);
            }

            for (EventListener listener : listenerArray) {
                listener.onReceive(eventName, event);
            }
        }
    }
}
