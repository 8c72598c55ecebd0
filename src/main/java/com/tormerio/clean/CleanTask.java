package com.tormerio.clean;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A task runs its work on a worker thread. Reports go through the main thread to each listener's
 * handler, so a listener added right after start still gets them. stop drops the running work's
 * later reports.
 */
public abstract class CleanTask {
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    private final Map<CleanManager.CleanListener, Handler> listeners = new LinkedHashMap<>();
    private volatile int run;

    public void addListener(CleanManager.CleanListener listener, Handler handler) {
        synchronized (listeners) {
            listeners.put(listener, handler);
        }
    }

    /**
     * Replaces every listener with this one.
     */
    public void setListener(CleanManager.CleanListener listener) {
        synchronized (listeners) {
            listeners.clear();
            listeners.put(listener, null);
        }
    }

    public void removeListener(CleanManager.CleanListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void stop() {
        run++;
    }

    /**
     * The work gets its run number; it should end once isStopped says so.
     */
    protected void execute(final Work work) {
        final int thisRun = ++run;
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                work.run(thisRun);
            }
        });
    }

    protected boolean isStopped(int thisRun) {
        return thisRun != run;
    }

    protected void notifyProgress(final int thisRun, final int processed, final int total, final HSBoost item) {
        deliver(thisRun, new Delivery() {
            @Override
            public void to(CleanManager.CleanListener listener) {
                listener.onProgress(processed, total, item);
            }
        });
    }

    protected void notifyCompleted(final int thisRun, final List<HSBoost> items, final long totalSize) {
        deliver(thisRun, new Delivery() {
            @Override
            public void to(CleanManager.CleanListener listener) {
                listener.onCompleted(items, totalSize);
            }
        });
    }

    private void deliver(final int thisRun, final Delivery delivery) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isStopped(thisRun)) {
                    return;
                }
                List<Map.Entry<CleanManager.CleanListener, Handler>> targets;
                synchronized (listeners) {
                    targets = new ArrayList<>(listeners.entrySet());
                }
                for (final Map.Entry<CleanManager.CleanListener, Handler> target : targets) {
                    Handler handler = target.getValue();
                    if (handler == null || handler.getLooper() == Looper.getMainLooper()) {
                        delivery.to(target.getKey());
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                delivery.to(target.getKey());
                            }
                        });
                    }
                }
            }
        });
    }

    protected interface Work {
        void run(int thisRun);
    }

    private interface Delivery {
        void to(CleanManager.CleanListener listener);
    }
}
