/*
 * Handles the broadcast that an AlarmKeeper alarm sends when it fires. It reads the timer id from
 * the extra, looks up the timer in TimerCenter and calls its OnTimesUp callback. It then removes a
 * one-shot timer, or starts TimerService with the same id for a repeating one. Intents without a
 * non-negative id are logged and dropped.
 */
package com.dorrobex.nativetimermodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorrobex.nativetimermodule.timers.TimerCenter;
import com.dorrobex.nativetimermodule.timers.TimerProxy;

public class TimerReceiver extends BroadcastReceiver {

    /**
     * These strings equal AlarmKeeper's constants; if they differ, alarms arrive without a
     * readable id or with an unmatched action.
     */
    public static final String TIMER_INTENT_EXTRA = "intent_extra_id";

    public static final String ACTION_TIMES_UP = "action_times_up";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            int timerId = intent.getIntExtra(TIMER_INTENT_EXTRA, -1);
            if (timerId < 0) {
                LogUtil.loge("got intent without Timer Id");
                return;
            }
            LogUtil.logTimeCamp("TimerReceiver onReceive id=" + timerId);

            String actionType = intent.getAction();
            if (ACTION_TIMES_UP.equals(actionType)) {
                LogUtil.writeToFile("TimerReceiver H5 timer run: id=" + timerId + ", cpuLock=" + TimerCenter.inLock());

                TimerCenter timerCenter = TimerCenter.get(context);
                // Returns null once the timer has been killed, or after a process restart leaves
                // the singleton empty; then nothing happens.
                TimerProxy timer = timerCenter.findTimer(timerId);
                if (timer != null) {
                    timer.onTimesUp(timerId);

                    if (!timer.loop()) {
                        timerCenter.killTimer(timerId);
                    } else {
                        // An AlarmKeeper alarm fires once, so a looping timer has to be armed
                        // again; here that is passed on to TimerService.
                        startService(context, timerId);
                    }
                }
            }
        }
    }

    /**
     * Re-arms the timer with this id, if TimerCenter still holds it, through start. For an
     * AlarmKeeper, start cancels the old alarm and sets a new one.
     */
    static void updateNextTimesup(Context context, int timerId) {
        TimerProxy timer = TimerCenter.get(context).findTimer(timerId);
        if (timer != null) {
            updateNextTimesup(timer);
        }
    }

    static void updateNextTimesup(TimerProxy timer) {
        timer.start();
    }

    static void startService(Context context, int timerId) {
        Intent intent = new Intent(context, TimerService.class);
        intent.putExtra(TIMER_INTENT_EXTRA, timerId);
        context.startService(intent);
    }
}
