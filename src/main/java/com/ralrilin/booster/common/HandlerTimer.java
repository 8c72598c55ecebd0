/*
 * Deprecated timer that runs a Runnable once, after a delay, or periodically, always on the thread
 * whose Looper the factory's new Handler binds to, which is the calling thread. A java.util.Timer
 * thread only posts to that handler; the posted runnable checks the cancelled flag and the task,
 * runs it, and cancels the timer after a one-shot run.
 */
package com.ralrilin.booster.common;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class HandlerTimer {
    private boolean cancelled;
    private Timer timer;
    private long period;
    private long delay;
    private boolean repeating;
    private Runnable task;
    private Handler handler;

    private HandlerTimer() {
    }

    public static HandlerTimer scheduleNow(Runnable runnable) {
        // new Handler() binds to the caller's Looper, so the factories must be called from a
        // thread that has one.
        return create(0, 0, false, new Handler(), runnable);
    }

    private static HandlerTimer create(long delayMs, long periodMs, boolean repeat, Handler handler, Runnable runnable) {
        HandlerTimer me = new HandlerTimer();
        me.configure(delayMs, periodMs, repeat, handler, runnable);
        return me;
    }

    private void configure(long delayMs, long periodMs, boolean repeat, Handler handler, Runnable runnable) {
        period = periodMs;
        delay = delayMs;
        task = runnable;
        repeating = repeat;
        this.handler = handler;
        cancelled = false;
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {

                // Run the task on the handler's thread, not on the timer thread
                HandlerTimer.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Checked on the handler thread, so a run already queued when cancel is
                        // called is skipped.
                        if (!cancelled && task != null) {
                            task.run();

                            if (!repeating)
                                HandlerTimer.this.cancel();
                        }
                    }
                });
            }
        };

        if (repeating)
            timer.schedule(timerTask, delayMs, periodMs);
        else
            timer.schedule(timerTask, delayMs);
    }

    public void cancel() {
        cancelled = true;

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        task = null;
    }

    public static HandlerTimer scheduleDelayed(Runnable runnable, long delayMs) {
        return create(delayMs, 0, false, new Handler(), runnable);
    }

    public static HandlerTimer schedulePeriodic(long periodMs, Runnable runnable, long delayMs) {
        return create(delayMs, periodMs, true, new Handler(), runnable);
    }

}
