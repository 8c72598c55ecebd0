/*
 * Background worker owning one started HandlerThread, named with the current process name and the
 * given name, to which posted Runnables go in order; each is wrapped so it is skipped while
 * cancelled is true.
 */
package com.ralrilin.booster.common;

import android.os.Handler;
import android.os.HandlerThread;

import com.ralrilin.booster.MBApplication;

public class ThreadWorker {
	private HandlerThread thread;
	private Handler handler;
	private boolean cancelled = false;

	public ThreadWorker(String name) {
		name = MBApplication.getCurrentProcessName() + ":" + name;
		thread = new HandlerThread(name, Thread.NORM_PRIORITY);
		thread.start();

		// getLooper waits until the started thread has prepared its Looper.
		handler = new Handler(thread.getLooper());
	}
	
	// Runs directly when already on the worker thread, otherwise posts to it
	public void post(Runnable runnable) {
		runnable = wrapWithCancelCheck(runnable);
		
		if (Thread.currentThread() != thread)
			handler.post(runnable);
		else
			runnable.run();
	}

	private Runnable wrapWithCancelCheck(final Runnable runnable) {
		return new Runnable() {
			
			@Override
			public void run() {
				if (!cancelled && runnable != null)
					runnable.run();
			}
		};
	}
}
