package com.dorrobex.nativetimermodule.timers;

public interface OnTimesUp {
	/**
	 * Returns true when the timer belongs to the owner named by tag; TimerCenter.clean uses this.
	 */
	boolean compareTo(String tag);
	
	//timerId will be positive.
	void onTimesUp(int timerId);
}
