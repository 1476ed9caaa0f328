/*
 * Tests the timer module end to end under Robolectric by calling its jsmethod_ entry points
 * reflectively and sorting each callback into a final reply or a tick. Alarm timers are driven by
 * moving the looper clock, firing scheduled alarms and running any started TimerService.
 * In-process timers are driven by real waiting with timeouts. setUp resets the process-wide timer
 * center and points external storage at a temporary folder, and tearDown cancels timers and frees
 * the wake lock.
 */
package com.dorrobex.nativetimermodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.dorrobex.nativetimermodule.timers.TimerCenter;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the module as the engine does: jsmethod_* by name on a module over a web view, alarms
 * fired and services run as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTimerMoudleTest {

    /**
     * Each test gets a fresh folder as external storage, so any log file there comes from that
     * test's own calls.
     */
    @Rule
    public TemporaryFolder sdcard = new TemporaryFolder();

    private Application app;
    private ShadowAlarmManager alarms;

    /** One script call: its final reply, and the ticks it gets. */
    private static class Call {
        JSONObject reply;
        /**
         * Results with finished false go into this queue, and a blocking queue lets a test wait
         * with a timeout for ticks from timers that run in real time.
         */
        final BlockingQueue<JSONObject> ticks = new LinkedBlockingQueue<JSONObject>();
    }

    @Before
    public void setUp() throws Exception {
        // The center is process-wide and would keep an earlier test's application: start each
        // test as a new process does.
        restartProcess();
        LogUtil.setDebug(false);
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
    }

    @After
    public void tearDown() {
        // Timers and the wake lock live in process-wide state that the next test would otherwise
        // inherit.
        TimerCenter.get(app).cleanAllTimer();
        TimerCenter.releaseCpuLock();
    }

    private static void restartProcess() throws Exception {
        // Clearing the static singleton makes the next TimerCenter.get build a new center, as in a
        // new process; the id test expects the next timer id to survive this.
        Field instance = TimerCenter.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private NativeTimerMoudle page(boolean debug) {
        return new NativeTimerMoudle(new UZWebView(app, new UZWebView.WidgetInfo(debug)));
    }

    private static Call call(NativeTimerMoudle module, String method, String json) throws Exception {
        final Call call = new Call();
        // A finished result is stored as the reply, overwriting any earlier one, and anything else
        // is queued as a tick.
        UZModuleContext context = new UZModuleContext(new JSONObject(json), (result, finished) -> {
            if (finished) {
                call.reply = result;
            } else {
                call.ticks.add(result);
            }
        });
        // An exception thrown inside the module method reaches the test wrapped in
        // InvocationTargetException.
        NativeTimerMoudle.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        return call;
    }

    /** Moves the clock to the next alarm, fires it and runs the service that it starts. */
    private void fireNextAlarm() {
        // An alarm must be scheduled; if none is, alarm is null and the next line throws.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Moves the clock exactly to the trigger time: an alarm due at 90000 ms with the clock at
        // 30000 ms advances 60000 ms, so re-arm checks can add one interval to the clock reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        // Only a repeating timer's alarm is expected to start the service, so for a one-shot this
        // is null and is skipped.
        if (service != null) {
            Robolectric.buildService(TimerService.class, service).create().startCommand(0, 1);
        }
    }

    private static void assertTick(int id, JSONObject tick) {
        assertNotNull("no tick", tick);
        assertEquals(id, tick.optInt("id"));
    }

    private static void assertStatusOk(Call call) {
        assertEquals(1, call.reply.optInt("status"));
    }

    @Test
    public void inProcessTimersTickWithIdsFrom100() throws Exception {
        NativeTimerMoudle module = page(false);
        Call loop = call(module, "start", "{\"interval\":1}");
        Call once = call(module, "start", "{\"interval\":1,\"cycle\":false,\"delay\":1}");
        // The repeating start has no finished reply; its results arrive only as ticks.
        assertNull(loop.reply);
        // The one-shot comes after delay + interval, and only once.
        assertNull(once.ticks.poll(1500, TimeUnit.MILLISECONDS));

        // The first timer started gets id 100 and the second gets 101.
        assertTick(100, loop.ticks.poll(5, TimeUnit.SECONDS));
        assertTick(100, loop.ticks.poll(5, TimeUnit.SECONDS));
        assertTick(101, once.ticks.poll(5, TimeUnit.SECONDS));
        assertNull(once.ticks.poll(2, TimeUnit.SECONDS));

        // Ids go on after the process restarts.
        restartProcess();
        // The new center hands out 102 rather than 100.
        Call next = call(page(false), "start", "{\"interval\":1,\"cycle\":false}");
        assertTick(102, next.ticks.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void alarmTimersTickAndRepeatingOnesAreRearmed() throws Exception {
        NativeTimerMoudle module = page(false);
        Call once = call(module, "start", "{\"interval\":60,\"cycle\":false}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger is now plus the interval in seconds times 1000, so 60 gives 60000 ms; the
        // clock has not moved since the start, so the sum matches exactly.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);

        fireNextAlarm();
        assertTick(100, once.ticks.poll());
        assertNull(TimerCenter.get(app).findTimer(100));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        Call loop = call(module, "start", "{\"interval\":60}");
        // Fired at T+60000, the next alarm must be at T+120000, then at T+180000.
        for (int i = 0; i < 2; i++) {
            fireNextAlarm();
            assertTick(101, loop.ticks.poll());
            assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        }
    }

    @Test
    public void setIntervalReschedulesFromNow() throws Exception {
        NativeTimerMoudle module = page(false);
        call(module, "start", "{\"interval\":60}");
        long firstTrigger = alarms.peekNextScheduledAlarm().triggerAtTime;
        // After 30 s, a schedule counted from now differs from the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        // The same interval, or an unknown id, keeps the schedule.
        assertStatusOk(call(module, "setInterval", "{\"id\":100,\"interval\":60}"));
        // Both calls, one with the same interval and one with an unknown id, report status 1 and
        // leave the trigger unchanged.
        assertStatusOk(call(module, "setInterval", "{\"id\":999,\"interval\":90}"));
        assertEquals(firstTrigger, alarms.peekNextScheduledAlarm().triggerAtTime);

        assertStatusOk(call(module, "setInterval", "{\"id\":100,\"interval\":120}"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm is replaced rather than added, and is due 120 s from now, which is 150 s after
        // the start.
        assertEquals(SystemClock.elapsedRealtime() + 120000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // An in-process timer moved from 30 s to 1 s ticks soon.
        Call fast = call(module, "start", "{\"interval\":30}");
        assertStatusOk(call(module, "setInterval", "{\"id\":101,\"interval\":1}"));
        // The 30 s timer is id 101; after the change it must tick long before 30 s pass.
        assertTick(101, fast.ticks.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void stopEndsTheListedTimersOnly() throws Exception {
        NativeTimerMoudle module = page(false);
        call(module, "start", "{\"interval\":60}");
        Call fast = call(module, "start", "{\"interval\":1}");

        // With no ids nothing stops: the alarm stays, and the 1 s timer keeps ticking.
        assertStatusOk(call(module, "stop", "{}"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTick(101, fast.ticks.poll(5, TimeUnit.SECONDS));

        assertStatusOk(call(module, "stop", "{\"ids\":[100,101]}"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(TimerCenter.get(app).findTimer(100));
        // Ticks queued before the stop are dropped, and then none may arrive for 2 s.
        fast.ticks.clear();
        assertNull(fast.ticks.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void cpuLockIsHeldUntilReleased() throws Exception {
        NativeTimerMoudle module = page(false);
        assertStatusOk(call(module, "acquireCpu", "{}"));
        assertStatusOk(call(module, "acquireCpu", "{}"));
        assertTrue(TimerCenter.inLock());

        // Taken once however often asked, so one release lets it go.
        assertStatusOk(call(module, "releaseCpu", "{}"));
        assertFalse(TimerCenter.inLock());
    }

    @Test
    public void pageCloseCancelsOnlyThatPagesTimers() throws Exception {
        NativeTimerMoudle first = page(false);
        NativeTimerMoudle second = page(false);
        call(first, "start", "{\"interval\":60}");
        Call other = call(second, "start", "{\"interval\":60}");

        first.onClean();
        // Timer 100 from the first page is gone, while timer 101 from the second page keeps its
        // alarm and still ticks.
        assertNull(TimerCenter.get(app).findTimer(100));
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireNextAlarm();
        assertTick(101, other.ticks.poll());
    }

    @Test
    public void debugLogOnlyForDebugWidgets() throws Exception {
        File log = new File(sdcard.getRoot(), ".timer/info.log");
        Call plain = call(page(false), "start", "{\"interval\":60,\"cycle\":false}");
        fireNextAlarm();
        assertTick(100, plain.ticks.poll());
        // A non-debug page's timer ticks but writes no log file.
        assertFalse(log.exists());

        NativeTimerMoudle module = page(true);
        call(module, "start", "{\"interval\":60,\"cycle\":false}");
        // The wake lock is taken before the alarm fires, so the log line reports cpuLock=true.
        call(module, "acquireCpu", "{}");
        fireNextAlarm();
        String line = new String(Files.readAllBytes(log.toPath()));
        // matches must fit the whole file, so exactly one line is expected; the id is 101 because
        // 100 went to the earlier page's timer.
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d:TimerReceiver H5 timer run: id=101, cpuLock=true\n"));
        assertFalse(ShadowLog.getLogsForTag("ldx").isEmpty());
    }

    @Test
    public void strayAlarmBroadcastsAreDropped() throws Exception {
        Call call = call(page(false), "start", "{\"interval\":60}");
        Intent noId = new Intent(app, TimerReceiver.class).setAction(TimerReceiver.ACTION_TIMES_UP);
        Intent unknownId = new Intent(noId).putExtra(TimerReceiver.TIMER_INTENT_EXTRA, 555);
        // One broadcast has no timer id and the other names 555, which no timer has; neither may
        // tick or start the service.
        new TimerReceiver().onReceive(app, noId);
        new TimerReceiver().onReceive(app, unknownId);

        assertTrue(call.ticks.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
