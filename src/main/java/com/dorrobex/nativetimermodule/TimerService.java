package com.dorrobex.nativetimermodule;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by TimerReceiver after a repeating alarm timer fires: arms the timer's next alarm one
 * interval from now, then stops.
 */
public class TimerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the extra the id is -1.
        TimerReceiver.updateNextTimesup(this, intent.getIntExtra(TimerReceiver.TIMER_INTENT_EXTRA, -1));
        stopSelf(startId);
        // Not sticky: a killed process does not get the service restarted to redo this.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
