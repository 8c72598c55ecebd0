package com.ralrilin.booster.common.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * The app's event hub: observers are kept by owner and event name, and each notification is
 * delivered to them on the main thread (at once when sent from it, else posted to it).
 */
public class AppEventTracker {

    private static class Entry {
        final Object owner;
        final Observer observer;

        Entry(Object owner, Observer observer) {
            this.owner = owner;
            this.observer = observer;
        }
    }

    private final Map<String, List<Entry>> observers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public synchronized void addObserver(Object owner, String event, Observer observer) {
        List<Entry> list = observers.get(event);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(event, list);
        }
        list.add(new Entry(owner, observer));
    }

    /**
     * Removes every observer registered by this owner, or the observer itself when one is given.
     */
    public synchronized void removeObservers(Object ownerOrObserver) {
        for (List<Entry> list : observers.values()) {
            for (int i = list.size() - 1; i >= 0; i--) {
                Entry entry = list.get(i);
                if (entry.owner == ownerOrObserver || entry.observer == ownerOrObserver) {
                    list.remove(i);
                }
            }
        }
    }

    public void sendNotification(String event) {
        sendNotification(event, null);
    }

    public void sendNotification(final String event, final Object data) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, data);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(event, data);
                }
            });
        }
    }

    private void deliver(String event, Object data) {
        List<Entry> copy;
        synchronized (this) {
            List<Entry> list = observers.get(event);
            if (list == null) {
                return;
            }
            // Observers may remove themselves while the event is delivered.
            copy = new ArrayList<>(list);
        }
        for (Entry entry : copy) {
            synchronized (this) {
                if (!observers.get(event).contains(entry)) {
                    continue;
                }
            }
            entry.observer.update(null, data);
        }
    }
}
