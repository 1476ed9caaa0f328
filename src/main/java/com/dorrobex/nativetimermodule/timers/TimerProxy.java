/*
 * Base for both kinds of timer. It holds the id, interval, loop flag, delay, an optional context
 * and an OnTimesUp callback, and leaves start, reset and cancel to the subclasses. Interval and
 * delay are stored in seconds and returned in milliseconds.
 */
package com.dorrobex.nativetimermodule.timers;

import android.content.Context;

public abstract class TimerProxy {
    final private int _id;
    private int _interval;
    private boolean _loop;
    private int _delay;
    private OnTimesUp _onTimesUp;
    private Context _context;

    public TimerProxy(int id, int interval, boolean loop, int delay) {
        _id = id;
        _interval = interval;
        _loop = loop;
        _delay = delay;
    }

    public abstract void start();

    public abstract void reset();

    public abstract void cancel();

    /**
     * Skips the restart when the interval is unchanged; otherwise the subclass's reset reschedules
     * with the new value.
     */
    public final void resetInterval(int interval) {
        if (_interval != interval) {
            _interval = interval;
            reset();
        }
    }

    public final void setContext(Context context) {
        _context = context;
    }

    public final Context getContext() {
        return _context;
    }

    public final void setOnTimesUp(OnTimesUp onTimesUp) {
        _onTimesUp = onTimesUp;
    }

    public final int id() {
        return _id;
    }

    public final boolean loop() {
        return _loop;
    }

    public long interval() {
        // For example, a stored 60 becomes 60000 ms; multiplying by a long keeps large values from
        // overflowing int.
        return _interval * 1000L;    // interval为毫秒
    }

    public long delay() {
        return _delay * 1000L;
    }

    public final boolean compareTo(String tag) {
        // A timer without a callback matches no tag, so cleaning by tag leaves it in place.
        return _onTimesUp != null ? _onTimesUp.compareTo(tag) : false;
    }

    public final void onTimesUp(int timerId) {
        if (_onTimesUp != null)
            _onTimesUp.onTimesUp(timerId);
    }
}
