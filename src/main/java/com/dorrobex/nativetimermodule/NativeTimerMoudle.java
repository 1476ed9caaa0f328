/*
 * Exposes the timers to JavaScript. start, stop and setInterval read their arguments from the
 * UZModuleContext and pass them to the shared TimerCenter, while acquireCpu and releaseCpu toggle
 * a CPU wake lock. Each started timer reports every expiry through its own context with false as
 * the second argument to success. One-time acknowledgements go through normalCallback with true.
 * Timers are tagged with this instance's hash code, so onClean cancels only the timers this
 * instance started.
 */
package com.dorrobex.nativetimermodule;

import com.dorrobex.nativetimermodule.timers.OnTimesUp;
import com.dorrobex.nativetimermodule.timers.TimerCenter;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeTimerMoudle extends UZModule {

    final private String TAG = getClass().getSimpleName();
    private TimerCenter mTimerCenter;

    public NativeTimerMoudle(UZWebView webView) {
        super(webView);
    }

    private HashMap<Integer, KeppingTimer> timerVessel = new HashMap<Integer, KeppingTimer>();

    /**
     * js_api: 开始计时
     *
     * @param moduleContext
     */
    public void jsmethod_start(UZModuleContext moduleContext) {
        tmp_jsmethod_alarm(moduleContext);
    }

    /**
     * js_api: 结束计时
     *
     * @param moduleContext
     */
    public void jsmethod_stop(UZModuleContext moduleContext) {
        tmp_jsmethod_killalarm(moduleContext);
    }

    /**
     * js_api: 设置计时时间
     *
     * @param moduleContext
     */
    public void jsmethod_setInterval(UZModuleContext moduleContext) {
        tmp_jsmethod_setalarm(moduleContext);
    }

    /**
     * js_api: 申请CPU常亮
     *
     * @param moduleContext
     */
    public void jsmethod_acquireCpu(UZModuleContext moduleContext) {
        TimerCenter.acquireCpuWakeLock(context());
        normalCallback(moduleContext, true);
    }

    /**
     * js_api: 释放CPU常亮
     *
     * @param moduleContext
     */
    public void jsmethod_releaseCpu(UZModuleContext moduleContext) {
        TimerCenter.releaseCpuLock();
        normalCallback(moduleContext, true);
    }

    public void tmp_jsmethod_alarm(final UZModuleContext moduleContext) {
        // Only turns LogUtil's runtime flag on; nothing in this method turns it back off.
        if (getWidgetInfo().debug) {
            LogUtil.setDebug(true);
        }
        // Values are in seconds, since TimerProxy multiplies them by 1000. interval defaults to 1
        // and cycle to true when absent, so a bare start gives a one-second repeating timer.
        int interval = moduleContext.optInt("interval", 1);
        boolean loop = moduleContext.optBoolean("cycle", true);
        int delay = moduleContext.optInt("delay");
        OnTimesUp callback = new OnTimesUp() {

            @Override
            public void onTimesUp(int timerId) {
                // Called from a Timer thread or from TimerReceiver, and sends only {id: timerId}
                // back to the script.
                if (moduleContext != null) {
                    try {
                        JSONObject suc = new JSONObject();
                        suc.put("id", timerId);
                        moduleContext.success(suc, false);
                    } catch (JSONException e) {}
                }
            }

            @Override
            public boolean compareTo(String tag) {
                // Matches the tag onClean passes to cleanTimer, which ties the timer to the module
                // instance that created it.
                return myselfTag().equals(tag);
            }
        };
        timerCenterInstance().pushTimer(interval, loop, delay, callback);
    }

    public void tmp_jsmethod_setalarm(UZModuleContext moduleContext) {
        // An unknown id or an unchanged interval changes nothing, yet the reply still reports
        // status 1.
        timerCenterInstance().setTimer(moduleContext.optInt("id"), moduleContext.optInt("interval"));
        normalCallback(moduleContext, true);
    }

    public void tmp_jsmethod_killalarm(UZModuleContext moduleContext) {
        // A missing ids array yields an empty int array, so killTimer does nothing and status 1 is
        // still sent. For example, ids [101, 102] cancels and removes both timers if TimerCenter
        // holds them.
        JSONArray list = moduleContext.optJSONArray("ids");
        int l;
        if (list != null) {
            l = list.length();
        } else {
            l = 0;
        }
        int[] ids = new int[l];
        for (int i = 0; i < l; i++) {
            ids[i] = list.optInt(i);
        }
        timerCenterInstance().killTimer(ids);
        normalCallback(moduleContext, true);
    }

    @Override
    protected void onClean() {
        // Cancels only this instance's timers, then drops the reference so that a later call
        // fetches the singleton again.
        if (mTimerCenter != null) {
            mTimerCenter.cleanTimer(myselfTag());
            mTimerCenter = null;
        }
    }

    private String myselfTag() {
        // The hash code string is the tag that each OnTimesUp created here compares against.
        return String.valueOf(hashCode());
    }

    private TimerCenter timerCenterInstance() {
        // Fetched lazily from the process-wide TimerCenter singleton.
        if (mTimerCenter == null) {
            mTimerCenter = TimerCenter.get(context());
        }
        return mTimerCenter;
    }

    /**
     * Replies {status: 1} or {status: 0}. A null context is ignored and JSON errors are swallowed.
     */
    private void normalCallback(UZModuleContext moduleContext, boolean ok) {
        if (moduleContext != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("status", ok ? 1 : 0);
                moduleContext.success(json, true);
            } catch (JSONException e) {}
        }
    }

    class KeppingTimer {
        private Timer timer;
        private UZModuleContext moduleContext;

        public KeppingTimer(Timer mTimer, UZModuleContext moduleContext) {
            this.timer = mTimer;
            this.moduleContext = moduleContext;
        }
    }

    private void cancleTimer(int id) {
        for (Integer timerKey : timerVessel.keySet()) {
            if (id == timerKey) {
                timerVessel.get(timerKey).timer.cancel();
                timerVessel.remove(timerKey);
            }
        }
    }

    /**
     * In the cycle branch, delay and interval in seconds become milliseconds for Timer.schedule,
     * and the Timer is recorded in timerVessel under id so cancleTimer can stop it. Each run sends
     * {id} to the context and logs to the file.
     */
    private void timeKepping(final UZModuleContext moduleContext, final int id, final int interval, boolean cycle, final int delay) {
        Timer timer = new Timer();

        if (cycle) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    JSONObject suc = new JSONObject();
                    try {
                        suc.put("id", id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (moduleContext != null) {
                        moduleContext.success(suc, false);
                    }

                    LogUtil.writeToFile("cycle timer run..");
                }
            }, delay * 1000, interval * 1000);
            timerVessel.put(id, new KeppingTimer(timer, moduleContext));

        } else {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    JSONObject suc = new JSONObject();
                    try {
                        suc.put("id", id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (moduleContext != null) {
                        moduleContext.success(suc, false);
                    }

                    LogUtil.writeToFile("delay timer run..");
                }
            }, interval);
        }
    }

    /**
     * Draws a random id from 0 to 99 and draws again, recursively, whenever it equals a key
     * already in timerVessel.
     */
    private int creatId() {
        Random random = new Random();
        int s = random.nextInt(100);
        for (Integer timerKey : timerVessel.keySet()) {
            if (s == timerKey) {
                s = creatId();
            }
        }
        return s;
    }
}
