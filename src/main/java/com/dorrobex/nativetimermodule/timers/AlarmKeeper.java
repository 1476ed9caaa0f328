/*
 * Runs a TimerProxy through AlarmManager, so it can fire while the device sleeps. start cancels
 * any pending alarm and arms a single wake-up alarm interval milliseconds ahead on the
 * elapsed-realtime clock, which broadcasts to TimerReceiver. The _canceled flag is true until the
 * first start and lets cancel skip work when no alarm is pending. A context must be set first, or
 * start and cancel return without doing anything.
 */
package com.dorrobex.nativetimermodule.timers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.dorrobex.nativetimermodule.TimerReceiver;

public class AlarmKeeper extends TimerProxy {
	
	public static final String TIMER_INTENT_EXTRA = "intent_extra_id";
	public static final String ACTION_TIMES_UP = "action_times_up";
	
	public AlarmKeeper(int id, int interval, boolean loop, int delay) {
		super(id, interval, loop, delay);
	}
	
	private boolean _canceled = true;
	private void setCanceled(boolean cancel) {
		_canceled = cancel;
	}
	
	private boolean canceled() {
		return _canceled;
	}
	
	@Override
	public void start() {
		Context context = getContext();
		// With no context, start returns silently and schedules nothing; TimerCenter sets the
		// context before calling start.
		if(context == null) {
			return;
		}
		
		cancel();	//cancel first.

		int timerId = id();
		Intent intent = new Intent(context, TimerReceiver.class);
		intent.setAction(ACTION_TIMES_UP);
		intent.putExtra(TIMER_INTENT_EXTRA, timerId);
	    // The request code is the timer id, so each timer gets its own PendingIntent, and
	    // FLAG_UPDATE_CURRENT refreshes the extras of an existing one. For example, interval 60
	    // gives a trigger 60000 ms after now.
	    PendingIntent operation = PendingIntent.getBroadcast(context, timerId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	     
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    long triggerAtMillis = SystemClock.elapsedRealtime() + interval();
	    // From API 23 the alarm may fire even in Doze. API 19 to 22 uses setExact because plain
	    // set is inexact on those versions.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, operation);
	    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, operation);	//more precise.
	    } else {
	    	am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, operation);
	    }

	    setCanceled(false);
	}

	@Override
	public void reset() {
		start();
	}

	@Override
	public void cancel() {
		if(canceled()) {
			return;
		}
		
		Context context = getContext();
		if(context == null) {
			return;
		}

		int timerId = id();
		Intent intent = new Intent(context, TimerReceiver.class);
		intent.setAction(ACTION_TIMES_UP);
		intent.putExtra(TIMER_INTENT_EXTRA, timerId);
		// Rebuilds an intent with the same action, component and request code as in start, so
		// AlarmManager finds and cancels that alarm; extras play no part in this match.
		PendingIntent sender = PendingIntent.getBroadcast(context, timerId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		
		setCanceled(true);
	}
}
