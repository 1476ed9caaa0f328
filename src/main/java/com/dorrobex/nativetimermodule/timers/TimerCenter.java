/*
 * Keeps every live timer in one process-wide singleton, in a table keyed by id. pushTimer takes an
 * id from SharedPreferences, picks an AlarmKeeper for intervals of 60 seconds or more and a
 * TimerKeeper for shorter ones, then stores the timer and starts it. The module and TimerReceiver
 * look timers up again by id. Timers are removed by id, or by the tag their OnTimesUp callback
 * matches. Wake lock calls pass straight to CpuWakeLock.
 */
package com.dorrobex.nativetimermodule.timers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorrobex.nativetimermodule.LogUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TimerCenter {
	static final String KEY_NEXT_TIMER_ID = "native_timer_id";
	
	public static final boolean USE_ALARM = true;
	
 	private Context mContext;
	private Hashtable<Integer, TimerProxy> mTimerList;
	private static TimerCenter sInstance;
	public static TimerCenter get(Context context) {
		if (sInstance == null) {
			sInstance = new TimerCenter(context);
		}
		return sInstance;
	}
	private TimerCenter(Context context) {
		// Holds the application context, so the singleton keeps no activity or web view alive.
		mContext = context.getApplicationContext();
		mTimerList = new Hashtable<Integer, TimerProxy>();
	}
	
	public void pushTimer(int interval, boolean loop, int delay, OnTimesUp callback) {
		int timerId = getNextTimerId(mContext);	
		TimerProxy timer;
		
		// Only AlarmKeeper receives the context; TimerKeeper needs none. For example, 30 seconds
		// uses TimerKeeper and 120 seconds uses AlarmKeeper.
		if (!USE_ALARM || interval < 60) {	//在这里区分计时方式：τ >= 60s 则使用Alarm， < 60s 使用 Timer
			timer = new TimerKeeper(timerId, interval, loop, delay);
		} else {
			timer = new AlarmKeeper(timerId, interval, loop, delay);
			timer.setContext(mContext);
		}
		
		timer.setOnTimesUp(callback);
		
		// Saved before start, so the timer is already in the table when any expiry arrives.
		saveTimer(timer);
		
		timer.start();
	}
	
	public void setTimer(int timerId, int interval) {
		TimerProxy timer = findTimer(timerId);
		if (timer != null) {
			// Restarts only when the value differs. The alarm or Timer choice made in pushTimer is
			// kept even if the new interval crosses 60 seconds.
			timer.resetInterval(interval);
		}
	}
	
	public void killTimer(int... timerIds) {
		for (int timerId : timerIds) {
			TimerProxy timer = findTimer(timerId);
			if (timer != null) {
				timer.cancel();
				destroyTimer(timerId);
			}
		}
	}
	
	public void cleanAllTimer() {
		clean(null);
	}
	
	public void cleanTimer(String tag) {
		clean(tag);
	}
	
	public TimerProxy findTimer(int timerId) {
		synchronized (mTimerList) {
			return mTimerList.get(timerId);
		}
	}
	
	private void saveTimer(TimerProxy timer) {
		mTimerList.put(timer.id(), timer);
	}
	 
	private void destroyTimer(int timerId) {
		mTimerList.remove(timerId);
	}

	public static void acquireCpuWakeLock(Context context) {
		CpuWakeLock.acquireCpuWakeLock(context);
		LogUtil.logd("TimerCenter acquireCpuWakeLock");
	}
	
	public static void releaseCpuLock() {
		CpuWakeLock.releaseCpuLock();
		LogUtil.logd("TimerCenter releaseCpuLock");
	}
	
	public static boolean inLock() {
		return CpuWakeLock.inLock();
	}
	
	private void clean(String tag) {
		synchronized (mTimerList) {
			if(mTimerList.isEmpty()) {
				return;
			}

			// With a tag, matching ids are collected first and removed after the loop, because
			// removing entries while iterating the Hashtable's values would break the iteration. A
			// null tag cancels every timer and then clears the table.
			if(tag != null) {
				List<Integer> removes = new ArrayList<Integer>();
				for(TimerProxy timer : mTimerList.values()) {
					if(timer.compareTo(tag)) {
						timer.cancel();
						removes.add(timer.id());
					}
				}
				LogUtil.logd("TimerCenter clean tag=" + tag + ", size=" + removes.size());
				
				for(Integer i : removes) {
					mTimerList.remove(i);
				}
			} else {
				for(TimerProxy timer : mTimerList.values()) {
					timer.cancel();
				}
				
				mTimerList.clear();	//and empty it.
			}
		}
	}

	public static int getNextTimerId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		int nextTimerId;
		
		synchronized (TimerCenter.class) {
			// Ids start at 100 and keep rising across restarts, because the counter lives in the
			// default shared preferences. apply writes to disk later but updates the in-memory
			// value at once, so the next call in the same process sees the new value.
			nextTimerId = prefs.getInt(KEY_NEXT_TIMER_ID, 100);	//start id for 100.
			
			// Reserve the following id for the next timer.
			prefs.edit().putInt(KEY_NEXT_TIMER_ID, nextTimerId + 1).apply();
		}
		
		return nextTimerId;
	}
}
