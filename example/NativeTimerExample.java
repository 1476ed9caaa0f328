/*
 * Replays a file of script calls against one timer module under Robolectric, printing each line
 * and each result. run sets up the application, the alarm shadow and an external storage root,
 * then dispatches each non-blank line: "wait N" goes to pass, "close" runs the module's onClean,
 * and any other first word names a jsmethod_ method called with the rest parsed as JSON. pass
 * reads app and alarms, so it works only after run has set them.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.dorrobex.nativetimermodule.NativeTimerMoudle;
import com.dorrobex.nativetimermodule.TimerService;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The example host: plays the engine's part under Robolectric. It loads the module into a page and
 * runs the script calls of the file named by -Dcalls, one per line:
 * "METHOD {json}" calls jsmethod_METHOD, "wait N" lets N seconds pass, "close" closes the page.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTimerExample {

    private Application app;
    private ShadowAlarmManager alarms;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/sdcard").toAbsolutePath());
        // Boolean.getBoolean is true only when the debug property is set to "true"; if it is
        // unset, the widget is not in debug mode.
        UZWebView page = new UZWebView(app, new UZWebView.WidgetInfo(Boolean.getBoolean("debug")));
        NativeTimerMoudle module = new NativeTimerMoudle(page);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println(line);
            // A limit of 2 keeps spaces inside the JSON: "start {\"interval\": 1}" splits into
            // "start" and the whole object.
            String[] words = line.split("\\s+", 2);
            if (words[0].equals("wait")) {
                pass(Integer.parseInt(words[1]));
            } else if (words[0].equals("close")) {
                // onClean is protected on the base class, so it is looked up there and opened up;
                // invoke still dispatches to the module's own override.
                Method onClean = UZModule.class.getDeclaredMethod("onClean");
                onClean.setAccessible(true);
                onClean.invoke(module);
            } else {
                final String method = words[0];
                // With no JSON the call gets empty arguments, and every result, tick or final
                // reply, is printed.
                UZModuleContext context = new UZModuleContext(new JSONObject(words.length > 1 ? words[1] : "{}"),
                        (result, finished) -> System.out.println(method + " -> " + result));
                NativeTimerMoudle.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
            }
        }
    }

    /** A second at a time: real time for in-process timers, the Android clock for alarms. */
    private void pass(int seconds) throws Exception {
        // Each second sleeps for real so that in-process timers tick, then moves the looper clock
        // the same amount for alarm timers.
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // Fires every due alarm in turn, delivers its broadcast, runs the services it started,
            // then peeks again, since a service may arm the next alarm; a 60 s repeating alarm
            // fired at T re-arms for T+60000, which is not yet due, so the loop ends.
            while (alarm != null && alarm.triggerAtTime <= SystemClock.elapsedRealtime()) {
                alarms.fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                Intent service;
                while ((service = shadowOf(app).getNextStartedService()) != null) {
                    Robolectric.buildService(TimerService.class, service).create().startCommand(0, 1);
                }
                alarm = alarms.peekNextScheduledAlarm();
            }
        }
    }
}
