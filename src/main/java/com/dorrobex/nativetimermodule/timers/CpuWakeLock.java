/*
 * Keeps one lazily created partial wake lock in a static field for the whole process, behind
 * class-wide synchronized methods.
 */
package com.dorrobex.nativetimermodule.timers;

import android.content.Context;
import android.os.PowerManager;

/**
 * One partial CPU wake lock for the whole process, held between acquireCpuWakeLock and
 * releaseCpuLock.
 */
class CpuWakeLock {
	private static final String LOCK_TAG = "nativetimer:cpu";

	private static PowerManager.WakeLock sCpuWakeLock;

	static synchronized void acquireCpuWakeLock(Context context) {
		// Because of this early return, repeated acquires hold the lock once, so a single release
		// frees it.
		if (inLock()) {
			return;
		}
		if (sCpuWakeLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
		}
		sCpuWakeLock.acquire();
	}

	static synchronized void releaseCpuLock() {
		if (inLock()) {
			sCpuWakeLock.release();
		}
	}

	static synchronized boolean inLock() {
		return sCpuWakeLock != null && sCpuWakeLock.isHeld();
	}
}
