package com.dorrobex.nativetimermodule.timers;

import com.dorrobex.nativetimermodule.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * In-process timer based on java.util.Timer, used for intervals under 60 s; it stops when the
 * process dies.
 */
public class TimerKeeper extends TimerProxy {

	public TimerKeeper(int id, int interval, boolean loop, int delay) {
		super(id, interval, loop, delay);
	}
	
	private Timer _timer;
	
	@Override
	public void start() {
		// A fresh Timer thread on every start, named after the id.
		_timer = new Timer("native_timer_id_" + id());
		
		boolean startDelay = true;

		/*
		 * start fixed-delay after you create the job. 
		 * such as： you want to create a repeating task 5s later with interval of 3s after the app startup.
		 * then we don't run it at 0s as you will lost the timer, just run it at 5s with a delay of 3s. 
		 */
		try {
			if (!loop()) {
				// A one-shot timer waits delay plus interval, e.g. delay 2 s and interval 5 s
				// gives 7000 ms; a total of 0 or less fires at once on the calling thread.
				long delay = delay() + interval();
				if(delay <= 0) {
					_timer.cancel();
					onTimesUp(id());
					return;
				}

				// The one-shot ends its own Timer thread once it has run.
				final Timer timer = _timer;
				_timer.schedule(new TimerTask() {
					@Override
					public void run() {
						LogUtil.writeToFile("normal timer run.. cpuLock: " + CpuWakeLock.inLock());

						onTimesUp(id());
						timer.cancel();
					}
				}, delay);

				startDelay = false;
			}
		} catch (Exception e) { }
		
		if(startDelay) {
			try {
				long period = interval();
				// A zero or negative period would make schedule throw, so the callback runs once
				// directly.
				if(period <= 0) {
					_timer.cancel();
					onTimesUp(id());
					return;
				}

				// The first run comes at the delay if it is positive, otherwise after one period;
				// e.g. delay 5 s, interval 3 s runs at 5, 8, 11 s.
				long when = 0 < delay() ? delay() : period;
				_timer.schedule(new TimerTask() {
					@Override
					public void run() {
						LogUtil.writeToFile("loop timer run.. cpuLock: " + CpuWakeLock.inLock());

						onTimesUp(id());
					}
				}, when, period);
			} catch (Exception e) { }
		}
	}

	@Override
	public void reset() {
		try {
			// Catches the NullPointerException when reset follows cancel, since cancel sets _timer
			// to null.
			_timer.cancel();
		} catch (Exception e) { }
		start();
	}

	@Override
	public void cancel() {
		try {
			_timer.cancel();
		} catch (Exception e) { }
		this._timer = null;
	}

}
