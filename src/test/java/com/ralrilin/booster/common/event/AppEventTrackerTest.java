package com.ralrilin.booster.common.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEventTrackerTest {

    private final AppEventTracker tracker = new AppEventTracker();
    private final List<Object> received = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();

    private Observer recorder(final String name) {
        return new Observer() {
            @Override
            public void update(Observable o, Object data) {
                received.add(name + ":" + data);
                threads.add(Thread.currentThread());
            }
        };
    }

    @Test
    public void notificationFromWorkerIsDeliveredOnMainThreadToObserversOfThatEvent() throws Exception {
        tracker.addObserver(this, "SCAN_CPU_FINISHED", recorder("cpu"));
        tracker.addObserver(this, "SCAN_BATTERY_FINISHED", recorder("battery"));

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                tracker.sendNotification("SCAN_CPU_FINISHED", 7);
            }
        });
        worker.start();
        worker.join();
        // Nothing runs on the worker: the delivery waits for the main looper.
        assertTrue(received.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("cpu:7", received.get(0));
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
    }

    @Test
    public void removalByOwnerDropsAllItsObserversAndRemovalByObserverOnlyThatOne() {
        Object otherOwner = new Object();
        Observer selfRemoving = new Observer() {
            @Override
            public void update(Observable o, Object data) {
                received.add("once");
                tracker.removeObservers(this);
            }
        };
        tracker.addObserver(this, "EVENT_A", recorder("a"));
        tracker.addObserver(this, "EVENT_B", recorder("b"));
        tracker.addObserver(otherOwner, "EVENT_A", recorder("other"));
        tracker.addObserver(otherOwner, "EVENT_A", selfRemoving);

        // On the main thread the delivery is immediate; the observer removing itself mid-delivery
        // does not disturb the others.
        tracker.sendNotification("EVENT_A");
        assertEquals(3, received.size());

        received.clear();
        tracker.sendNotification("EVENT_A");
        assertEquals(2, received.size());

        received.clear();
        tracker.removeObservers(this);
        tracker.sendNotification("EVENT_A");
        tracker.sendNotification("EVENT_B");
        assertEquals(1, received.size());
        assertEquals("other:null", received.get(0));
    }
}
