/*
 * Base for scanners that find and clean BoostItemData items: it holds the found items, the items
 * to clean, and the last scan time. Scan and clean events go to registered ScanListeners, each
 * through its own Handler, which is the main thread by default. Progress and result events are
 * sent only while scanning or cleaning is true. Sending a result clears that flag, and each
 * listener is dropped once its onResult has run. When the last listener of a kind is removed, the
 * subclass's stopScan or stopClean is called.
 */
package com.ralrilin.booster.alarm;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.clean.CleanManager;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.scan.ScanCallbacks.ScanListener;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.config.ThresholdConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BoostScanner {
	protected boolean scanStarted;
	protected boolean cleanStarted;

	protected List<BoostItemData> items = new ArrayList<>();
	protected long lastScanTime = 0L;
	protected List<BoostItemData> cleanItems = new ArrayList<>();

	protected CleanManager cleaner           = CleanManager.getInstance();
	protected CleanManager.CleanListener scanCallback;
	protected CleanManager.CleanListener cleanCallback;

	public void updateScanTime() {
		this.lastScanTime = System.currentTimeMillis();
	}

	public boolean isScanExpired() {
		// minThreshold is taken as seconds; for example, 120 makes a scan older than 120000 ms
		// expired. A lastScanTime of 0, at start or after reset, is always expired.
		return System.currentTimeMillis() - lastScanTime > ThresholdConfig.minThreshold * 1000;
	}

	public List<BoostItemData> getCheckedItems() {
		List<BoostItemData> checkedItems = new ArrayList<>();
		for (BoostItemData item : items) {
			if (item.isChecked()) {
				checkedItems.add(item);
			}
		}
		return checkedItems;
	}

	public long getCheckedSize() {
		long checkedSize = 0;
		// Returns 0 while the subclass reports it is not available.
		if (isAvailable()) {
			for (BoostItemData item : items) {
				if (item.isChecked()) {
					checkedSize += item.getSize();
				}
			}
		}
		return checkedSize;
	}

	public List<BoostItemData> getItems() {
		// Returns the live list, so a caller's changes alter the scanner's state.
		return items;
	}

	/**
	 * The size of every item, checked or not; during a scan, of the items found so far.
	 */
	public long getTotalSize() {
		long totalSize = 0;
		for (BoostItemData item : items) {
			totalSize += item.getSize();
		}
		return totalSize;
	}



	/**
	 * Guard only the writes that clear the flags in notifyScanResult and notifyCleanResult; the
	 * volatile flags make the new value visible to other threads.
	 */
	final Object scanLock = new Object();
	final Object cleanLock = new Object();
	protected volatile boolean scanning = false;
	protected volatile boolean cleaning = false;

	/**
	 * Maps each listener to the Handler its callbacks run on. The map is also locked on itself so
	 * that removing the last listener and stopping happen as one step.
	 */
	protected final ConcurrentHashMap<ScanListener, Handler> scanListeners = new ConcurrentHashMap<>();
	protected final ConcurrentHashMap<ScanListener, Handler> cleanListeners = new ConcurrentHashMap<>();

	protected void addScanListener(ScanListener listener) {
		addScanListenerOn(listener, null);
	}

	/**
	 * @param handler which thread to execute on, null for main thread
	 */
	protected void addScanListenerOn(ScanListener listener, Handler handler) {
		if (listener == null) {
			return;
		}
		synchronized (scanListeners) {
			// A null handler is replaced by a new main-looper Handler. Adding a listener again
			// replaces its handler.
			scanListeners.put(listener, handler == null ? new Handler(Looper.getMainLooper()) : handler);
		}
	}

	public void removeScanListener(ScanListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (scanListeners) {
			scanListeners.remove(listener);
			if (scanListeners.size() == 0) { // no listener left, stop scanning
				// scanning is cleared only after stopScan returns, so the subclass still sees true
				// inside stopScan.
				stopScan();
				scanning = false;
			}
		}
	}

	protected void addCleanListener(ScanListener listener) {
		addCleanListenerOn(listener, null);
	}

	/**
	 * @param handler which thread to execute on, null for main thread
	 */
	protected void addCleanListenerOn(ScanListener listener, Handler handler) {
		if (listener == null) {
			return;
		}
		synchronized (cleanListeners) {
			cleanListeners.put(listener, handler == null ? new Handler(Looper.getMainLooper()) : handler);
		}
	}

	public void removeCleanListener(ScanListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (cleanListeners) {
			cleanListeners.remove(listener);
			if (cleanListeners.size() == 0) { // no listener left, stop cleaning
				stopClean();
				cleaning = false;
			}
		}
	}

	public abstract boolean isAvailable();

	protected abstract void stopScan();

	protected abstract void stopClean();

	protected void notifyScanProgress(final ScanProgress progress) {
		if (scanning) {
			synchronized (scanListeners) {
				for (final ScanListener listener : scanListeners.keySet()) {
					scanListeners.get(listener).post(new Runnable() {
						@Override
						public void run() {
							listener.onProgress(progress);
						}
					});
				}
			}
		}
	}

	protected void notifyScanResult(final List<BoostItemData> result) {
		if (scanning) {
			synchronized (scanListeners) {
				for (final ScanListener listener : scanListeners.keySet()) {
					scanListeners.get(listener).post(new Runnable() {
						@Override
						public void run() {
							listener.onResult(result);
							// Once onResult has run, the listener leaves the map and gets no more
							// events unless it is added again.
							scanListeners.remove(listener);
						}
					});
				}
			}
			synchronized (scanLock) {
				// Cleared right after posting, so later progress calls are ignored even before the
				// listeners have run.
				scanning = false;
			}
		}
	}

	protected void notifyScanCompleted() {
		synchronized (scanListeners) {
			// Not gated on scanning. The null check skips a listener removed between reading the
			// keys and calling get.
			for (final ScanListener listener : scanListeners.keySet()) {
				Handler handler = scanListeners.get(listener);
				if (handler == null) {
					continue;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onCompleted();
					}
				});
			}
		}
	}

	protected void notifyCleanProgress(final ScanProgress progress) {
		if (cleaning) {
			synchronized (cleanListeners) {
				for (final ScanListener listener : cleanListeners.keySet()) {
					cleanListeners.get(listener).post(new Runnable() {
						@Override
						public void run() {
							listener.onProgress(progress);
						}
					});
				}
			}
		}
	}

	protected void notifyCleanResult(final List<BoostItemData> result) {
		if (cleaning) {
			synchronized (cleanListeners) {
				for (final ScanListener listener : cleanListeners.keySet()) {
					cleanListeners.get(listener).post(new Runnable() {
						@Override
						public void run() {
							listener.onResult(result);
							cleanListeners.remove(listener);
						}
					});
				}
			}
			synchronized (cleanLock) {
				cleaning = false;
			}
		}
	}

	protected void notifyCleanCompleted() {
		synchronized (cleanListeners) {
			for (final ScanListener listener : cleanListeners.keySet()) {
				Handler handler = cleanListeners.get(listener);
				if (handler == null) {
					continue;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onCompleted();
					}
				});
			}
		}
	}

	public void reset() {
		if (!scanning) {
			// Items being built by a running scan or clean are left alone.
			items.clear();
		}
		if (!cleaning) {
			cleanItems.clear();
		}
		lastScanTime = 0;
	}
}
