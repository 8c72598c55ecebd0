package com.tormerio.c.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tormerio.commons.utils.Event;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    private final List<String> received = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();

    private final EventListener listener = new EventListener() {
        @Override
        public void onReceive(String eventName, Event event) {
            received.add(eventName);
            threads.add(Thread.currentThread());
        }
    };

    /** Runs the block on a worker thread while the main looper serves what it posts. */
    private static void runOnWorker(Runnable block) throws InterruptedException {
        Thread worker = new Thread(block);
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
    }

    @Test
    public void broadcastFromWorkerReachesListenerOnMainThreadUntilUnsubscribed() throws Exception {
        EventBus.subscribe("hs.app.session.SESSION_START", listener);
        EventBus.subscribe("hs.app.session.SESSION_END", listener);

        runOnWorker(new Runnable() {
            @Override
            public void run() {
                EventBus.broadcast("hs.app.session.SESSION_START");
                EventBus.broadcast("other.event");
            }
        });
        assertEquals(1, received.size());
        assertEquals("hs.app.session.SESSION_START", received.get(0));
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        // Unsubscribing removes the listener from every event it was registered for.
        EventBus.unsubscribe(listener);
        EventBus.broadcast("hs.app.session.SESSION_START");
        EventBus.broadcast("hs.app.session.SESSION_END");
        assertEquals(1, received.size());
    }

    @Test
    public void dispatcherHandsTheEventPayloadToEachListenerOnce() {
        EventDispatcher dispatcher = new EventDispatcher();
        final List<Event> events = new ArrayList<>();
        EventListener payloadListener = new EventListener() {
            @Override
            public void onReceive(String eventName, Event event) {
                events.add(event);
            }
        };
        dispatcher.register("hs.style.button", payloadListener);
        dispatcher.register("hs.style.button", payloadListener);
        Event event = new Event();
        event.putString("buttonName", "Application/Start");
        dispatcher.dispatchOnMainThread("hs.style.button", event);
        assertEquals(1, events.size());
        assertEquals("Application/Start", events.get(0).getString("buttonName"));
    }
}
