/*
 * Tracks the battery through ACTION_BATTERY_CHANGED broadcasts and tells listeners about level,
 * charging-state and remaining-time changes, each callback posted on the Handler chosen for that
 * listener. onBatteryChanged updates level, scale and plug type, derives the state from them and
 * notifies only when the raw level or plug type differs from the last broadcast. While the level
 * equals the scale and power is connected, a self-rescheduling one-second tick adds elapsed time
 * to a persisted total kept by ChargingPrefsHelper, and that total decides when the full-level
 * trickle phase ends. Nothing is tracked until register is called, and unregister clears the
 * persisted timing state.
 */
package com.tormerio.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BatteryMonitor {
	private static BatteryMonitor instance = null;
	
    /**
     * Percentage derived from level and scale, -1 until a broadcast with a valid level and scale
     * arrives.
     */
    private int batteryLevel = -1;
    /**
     * Raw EXTRA_LEVEL from the last broadcast that triggered notifications, used both for change
     * detection and as the full-level check against batteryScale.
     */
    private int lastLevel = -1;
    private int batteryScale = -1;
    private PlugType plugType = PlugType.UNKNOWN;
    private boolean isRegistered = false;
    
    /**
     * Maps each listener to the Handler its callbacks are posted on.
     */
    private ConcurrentHashMap<BatteryListener, Handler> listeners = new ConcurrentHashMap<BatteryMonitor.BatteryListener, Handler>();

    public enum ChargingState {
        STATE_UNKNOWN, STATE_DISCHARGING, 
        STATE_CHARGING_SPEED, STATE_CHARGING_CONTINUOUS, STATE_CHARGING_TRICKLE,
        STATE_CHARGING_FULL
    }

    public enum PlugType {
        USB(BatteryManager.BATTERY_PLUGGED_USB),
        AC(BatteryManager.BATTERY_PLUGGED_AC),
        WIRELESS(4),
        /**
         * fromValue matches values exactly, so a combined bitmask such as 3 (USB plus AC) or the
         * unplugged value 0 maps to UNKNOWN.
         */
        ANY(7),
        UNKNOWN(-1);
        
        public int plugValue;
        private PlugType(int value) {
        	plugValue = value;
        }
        
        public static PlugType fromValue(int value) {
            for (PlugType pt : values()) {
                if (pt.plugValue == value) {
                    return pt;
                }
            }

            return UNKNOWN;
        }
    }

    public static interface BatteryListener {
        void onLevelChanged(int oldLevel, int currentLevel);

        void onStateChanged(ChargingState oldState, ChargingState currentState);

        void onRemainingTimeChanged(int minutes);
    }
    
    public static synchronized BatteryMonitor getInstance() {
    	if (instance == null) {
    		instance = new BatteryMonitor();
    	}
    	
    	return instance;
    }

    private BatteryMonitor() {
    	
    }

	public void addListener(BatteryListener listener) {
		addListener(listener, null);
	}
	
    public void addListener(BatteryListener listener, Handler handler) {
		synchronized (listeners) {
			// A null handler means callbacks run on the main thread; adding the same listener
			// again replaces its handler.
			listeners.put(listener, handler == null?new Handler(Looper.getMainLooper()):handler);
		}
	}
    
    public void removeListener(BatteryListener l) {
    	synchronized (listeners) {
    		listeners.remove(l);
		}
    }
    
    public void register() {
    	if (!isRegistered) {
			isRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			// Android delivers the current sticky battery intent on registration, so level and
			// plug type are filled in at once.
			AppContext.getContext().registerReceiver(receiver, filter);
		}
    }
    
    public void unregister() {
    	if (isRegistered) {
			isRegistered = false;
			AppContext.getContext().unregisterReceiver(receiver);
			tickHandler.removeMessages(102);
			ChargingPrefsHelper.resetChargingMillis();
			ChargingPrefsHelper.clearLatestFullTime();
			// Resetting lastLevel makes the first broadcast after a later register report a level
			// change from -1.
			lastLevel = -1;
		}
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getRemainingMinutes() {
        int[] remainingTime = estimateRemainingTime();
        // Returns -1 when discharging or the state is unknown, because estimateRemainingTime
        // leaves minutes at -1 then.
        return remainingTime[0] * 60 + remainingTime[1];
    }

    public boolean isCharging() {
        // UNKNOWN covers both unplugged and any plug value fromValue cannot match.
        return plugType != PlugType.UNKNOWN;
    }

    public ChargingState getChargingState() {
    	if (batteryLevel < 0 || batteryLevel > 100) {
			return ChargingState.STATE_UNKNOWN;
		} else if (!isCharging()) {
			return ChargingState.STATE_DISCHARGING;
    	} else if (batteryLevel <= 80) {
			return ChargingState.STATE_CHARGING_SPEED;
		} else if (batteryLevel < 100) {
			return ChargingState.STATE_CHARGING_CONTINUOUS;
		} else {
			// at 100%, trickle charging lasts until ten minutes have been accumulated
			long accumulateChargingMillis = ChargingPrefsHelper.getChargingMillis(); 
            if (accumulateChargingMillis < 600000){
				return ChargingState.STATE_CHARGING_TRICKLE;
			}else{
				return ChargingState.STATE_CHARGING_FULL;
			}
		}
    }

    public PlugType getPlugType() {
        return plugType;
    }

    private void onBatteryChanged(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (TextUtils.isEmpty(action) || !action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			return;
		}

		// Captured before the fields are updated so the state change compares against the previous
		// broadcast.
		final ChargingState oldState = getChargingState();

		int currectLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		PlugType pt = PlugType.fromValue(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, PlugType.UNKNOWN.plugValue));

		if (currectLevel >= 0 && batteryScale > 0) {
			// Example: level 45 on a scale of 50 gives batteryLevel 90; a missing level or scale
			// leaves the old percentage.
			batteryLevel = currectLevel * 100 / batteryScale;
		}

		final int oldLevel = lastLevel;
		if (lastLevel != currectLevel || plugType != pt) {
			plugType = pt;
			final ChargingState newState = getChargingState();

			// Listeners get raw level values, not the percentage; the state notification is posted
			// whenever level or plug changes, even if the state stays the same.
			notifyLevelChanged(oldLevel, currectLevel);
			lastLevel = currectLevel;

			notifyStateChanged(oldState, newState);

			if (newState != ChargingState.STATE_UNKNOWN && newState != ChargingState.STATE_DISCHARGING) {
				// compute left time
				int[] remainingTime = estimateRemainingTime();
				int minutes = remainingTime[0] * 60 + remainingTime[1];
				notifyRemainingTime(minutes);
			}
		}
		// tick every second while charging at full level
		if (lastLevel == batteryScale && isCharging()) {
			tickHandler.sendEmptyMessage(102);
		} else {
			tickHandler.removeMessages(102);
			// Clearing the last full time makes the next tick at full level start timing afresh
			// instead of counting the time spent below full.
			ChargingPrefsHelper.clearLatestFullTime();
		}
	}

    private int[] estimateRemainingTime() {
		// Index 0 is hours and index 1 minutes; {0,-1} is returned unchanged for discharging or
		// unknown states.
		int[] estimatedTime = new int[]{0,-1};
		ChargingState cs = getChargingState();

		if (cs == ChargingState.STATE_CHARGING_SPEED || cs == ChargingState.STATE_CHARGING_CONTINUOUS) {
			// Assumes 100 seconds per missing percent plus ten minutes, cut by 20% off USB.
			// Example: 50% on AC gives 5600 s, then 4480 s, i.e. 1 h 14 min; on USB it stays 5600
			// s, 1 h 33 min.
			int estimatedSeconds = 100 * (100 - batteryLevel) + 600;
			if (plugType != PlugType.USB) {
				estimatedSeconds = (int) (0.8f * estimatedSeconds);
			}
			estimatedTime[0] = estimatedSeconds / 3600;
			estimatedTime[1] = (estimatedSeconds % 3600) / 60;
		} else if(cs == ChargingState.STATE_CHARGING_TRICKLE) {
            long accumulateChargingMillis = ChargingPrefsHelper.getChargingMillis();
            long leftSeconds = (600000 - accumulateChargingMillis) / 1000;
            estimatedTime[0] = (int) (leftSeconds / 3600);
            // Partial minutes round up: with 125000 ms accumulated, 475 s remain, giving 7 min
            // plus 1 = 8.
            if ((leftSeconds % 3600) % 60 != 0) {
                estimatedTime[1] = (int) ((leftSeconds % 3600) / 60) + 1;
            } else {
                estimatedTime[1] = (int) ((leftSeconds % 3600) / 60);
            }
		} else if(cs == ChargingState.STATE_CHARGING_FULL) {
            estimatedTime[0] = 0;
            estimatedTime[1] = 0;
		}
		return estimatedTime;
	}
    
    private void onTick() {
		if (lastLevel == batteryScale) {
			long now = System.currentTimeMillis();
			long lastTime = ChargingPrefsHelper.getLatestFullTime();
			// The first tick at full only records the time; later ticks add the gap since the
			// previous tick, about one second each.
			if (lastTime != 0) {
				ChargingState oldState = getChargingState();
				int oldRemainingTime = getRemainingMinutes();
				
                ChargingPrefsHelper.accumulateChargingMillis(now - lastTime);

				ChargingState currentState = getChargingState();
				int currentRemainingTime = getRemainingMinutes();
				if (oldRemainingTime != currentRemainingTime) {
					int[] remainingTime = estimateRemainingTime();
					int minutes = remainingTime[0] * 60 + remainingTime[1];
					notifyRemainingTime(minutes);
				}
				// Crossing the ten-minute total is the only point where FULL is reported, together
				// with a remaining time of 0.
				if (oldState == ChargingState.STATE_CHARGING_TRICKLE && currentState == ChargingState.STATE_CHARGING_FULL) {
					notifyStateChanged(oldState, ChargingState.STATE_CHARGING_FULL);
					notifyRemainingTime(0);
				}
			}
			if (!isCharging()) {
				if (lastTime != 0) {
                    ChargingPrefsHelper.clearLatestFullTime();
				}
			} else {
                ChargingPrefsHelper.setLatestFullTime(now);
			}
		}
	}

    private Handler tickHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 102:
				onTick();
				// An extra immediate tick sent by onBatteryChanged runs onTick early; pending
				// ticks are then dropped before rescheduling, so only one delayed tick stays
				// queued.
				tickHandler.removeMessages(102);
				tickHandler.sendEmptyMessageDelayed(102, 1000);
				break;
			default:
				break;
			}
		}
	};
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onBatteryChanged(intent);
		}
	};

	private void notifyRemainingTime(final int minutes) {
		synchronized (listeners) {
			Set<BatteryListener> set = listeners.keySet();
			for (BatteryListener listener : set) {
				Handler h = listeners.get(listener);
				// Callbacks run later on each listener's own handler thread, after this method has
				// returned and released the lock.
				h.post(new Runnable() {
					@Override
					public void run() {
						listener.onRemainingTimeChanged(minutes);
					}
				});
			}
		}
	}
	
	private void notifyLevelChanged(final int oldLevel, final int newLevel) {
		synchronized (listeners) {
			Set<BatteryListener> set = listeners.keySet();
			for (BatteryListener listener : set) {
				Handler h = listeners.get(listener);
				h.post(new Runnable() {
					@Override
					public void run() {
						listener.onLevelChanged(oldLevel, newLevel);
					}
				});
			}
		}
	}
	
	private void notifyStateChanged(final ChargingState oldState, final ChargingState currentState) {
		synchronized (listeners) {
			Set<BatteryListener> set = listeners.keySet();
			for (BatteryListener listener : set) {
				Handler h = listeners.get(listener);
				h.post(new Runnable() {
					@Override
					public void run() {
						listener.onStateChanged(oldState, currentState);
					}
				});
			}
		}
	}
}
