/*
 * Robolectric tests that drive the fmsysapi plugins the way the Qt host does. QmlHost.start()
 * brings up MainActivity, QmlHost.create builds a plugin by class name, and QmlHost.call invokes
 * one of its methods with a string argument, usually JSON. Results come back as signals. They are
 * read either from QtNative.events, where each entry holds the signal name at index 1 and its
 * payload at index 2, or from QmlHost.events(), which joins them as "Class signal payload"
 * separated by "|" and keeps them for the whole test. Plugins that work on their own threads or
 * timers are checked after QmlHost.waitFor pauses, so each assertion asks only for what must have
 * happened within that time.
 */
package fm.fmsysapi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.code.zhili.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** AudioRecorder, Visualizer, Schedule, TouchEvent and Permissions driven as the host does. */
@RunWith(RobolectricTestRunner.class)
public class SysApiTest {

    /**
     * Counts the signals named key so far, walking an array copy of the list because the
     * recorder's sampling thread may still be adding events while the test counts.
     */
    private static int count(String key) {
        int n = 0;
        for (String[] event : QtNative.events.toArray(new String[0][])) {
            n += event[1].equals(key) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void microphoneLevelsArriveUntilStopFromOneThread() throws Exception {
        // Collects every thread that reads from the fake microphone. It is synchronized because
        // reads happen on the plugin's sampling thread, and its size shows how many readers ran.
        final Set<Thread> readers = Collections.synchronizedSet(new HashSet<Thread>());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                readers.add(Thread.currentThread());
                // Every sample is 100, and the first level asserted below, 40.0, equals
                // 20·log10(100).
                Arrays.fill(audioData, (short) 100);
                return sizeInShorts;
            }
        });
        QmlHost.start();
        Object recorder = QmlHost.create("fm.fmsysapi.AudioRecorder");
        QmlHost.call(recorder, "startDetectMIC", "");
        // A second start while already sampling must not add a reader; the check that only one
        // thread ever read comes after the stop.
        QmlHost.call(recorder, "startDetectMIC", "");
        QmlHost.waitFor(350);
        QmlHost.call(recorder, "stopDetectMIC", "");
        QmlHost.waitFor(200);
        // Counted after the stop has settled, so the later check can show the count no longer
        // grows.
        int arrived = count("decibelArrived");
        assertTrue(arrived >= 2);
        assertEquals("AudioRecorder decibelArrived 40.0", QmlHost.events().split("\\|")[0]);
        assertEquals(1, readers.size());
        // Another 300 ms with no new level shows that the stop ended sampling for good.
        QmlHost.waitFor(300);
        assertEquals(arrived, count("decibelArrived"));

        // A start right after a stop leaves one thread sampling.
        QmlHost.call(recorder, "startDetectMIC", "");
        QmlHost.waitFor(150);
        QmlHost.call(recorder, "stopDetectMIC", "");
        QmlHost.call(recorder, "startDetectMIC", "");
        QmlHost.waitFor(350);
        // Cleared only after the restart has settled, so the set holds just the threads still
        // reading in the next 300 ms; a reader left over from the stopped run would make its size
        // 2.
        readers.clear();
        QmlHost.waitFor(300);
        assertEquals(1, readers.size());
        QmlHost.call(recorder, "stopDetectMIC", "");
        QmlHost.waitFor(200);
    }

    /**
     * Reads the plugin's private visualizer field by reflection. It stays null until a capture is
     * started, and it still holds the last Visualizer after closeWave.
     */
    private static android.media.audiofx.Visualizer visualizerOf(Object plugin) throws Exception {
        Field field = plugin.getClass().getDeclaredField("visualizer");
        field.setAccessible(true);
        return (android.media.audiofx.Visualizer) field.get(plugin);
    }

    /** The device's capture limits, which Robolectric leaves to the native library. */
    @Implements(android.media.audiofx.Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        /**
         * Gives a capture size range of 128 to 1024, which Visualizer.getCaptureSizeRange
         * otherwise reports per device, so the plugin sees plausible bounds.
         */
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        /**
         * The rate is in millihertz, as Visualizer.getMaxCaptureRate reports it, so 20000 means 20
         * captures a second.
         */
        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    @Test
    @Config(shadows = DeviceVisualizer.class)
    public void waveAndFftCapturesArriveUntilClosed() throws Exception {
        QmlHost.start();
        Object wave = QmlHost.create("fm.fmsysapi.Visualizer");
        // Without isFrequency the call creates no Visualizer at all, as the null check below
        // shows.
        QmlHost.call(wave, "getWaveData", "{\"path\":\"a.mp3\"}");
        assertNull(visualizerOf(wave));

        QmlHost.call(wave, "getWaveData", "{\"path\":\"a.mp3\",\"isFrequency\":false}");
        ShadowVisualizer.VisualizerSource output = new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // A waveform of all 7s, so the payload, printed as a list, starts with "[7, 7, ".
                Arrays.fill(waveform, (byte) 7);
                return 0;
            }

            @Override
            public int getFft(byte[] fft) {
                for (int i = 0; i < fft.length; i++) {
                    // Even bytes are 3 and odd bytes are 4, so each (3, 4) pair has a magnitude of
                    // hypot(3, 4) = 5.
                    fft[i] = (byte) (i % 2 == 0 ? 3 : 4);
                }
                return 0;
            }
        };
        ShadowVisualizer shadow = Shadow.extract(visualizerOf(wave));
        shadow.setSource(output);
        // Runs the capture listener at once. The signal is read right after with no wait, so it
        // must be sent on this thread.
        shadow.triggerDataCapture();
        String[] first = QtNative.events.get(0);
        assertEquals("waveDataArrived", first[1]);
        assertTrue(first[2].startsWith("[7, 7, "));
        QmlHost.call(wave, "closeWave", "");
        android.media.audiofx.Visualizer closed = visualizerOf(wave);
        // closeWave disables the capture but keeps the object in the field.
        assertFalse(closed.getEnabled());

        // Starting a new capture releases the closed engine, which makes the Robolectric
        // Visualizer throw IllegalStateException on later use.
        QmlHost.call(wave, "getWaveData", "{\"path\":\"a.mp3\",\"isFrequency\":true}");
        try {
            closed.getEnabled();
            fail("the closed capture's engine was not released");
        } catch (IllegalStateException released) {
            // expected
        }
        // The new capture has a new Visualizer, so its shadow needs the source set again.
        shadow = Shadow.extract(visualizerOf(wave));
        shadow.setSource(output);
        shadow.triggerDataCapture();
        String[] fft = QtNative.events.get(1);
        assertEquals("fftDataArrived", fft[1]);
        // |im| of the first pair, then hypot(3, 4) for each later pair, and a last 0.
        assertTrue(fft[2].startsWith("[4, 5, 5, "));
        assertTrue(fft[2].endsWith(", 5, 0]"));
    }

    /**
     * Counts live threads whose names start with "Timer-", as java.util.Timer names its threads by
     * default; comparing counts before and after shows how many the service added.
     */
    private static int timerThreads() {
        int n = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            n += thread.getName().startsWith("Timer-") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void schedulesAreKeptAndRemindWhenDue() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object schedule = QmlHost.create("fm.fmsysapi.Schedule");
        // Creating the plugin on its own starts ScheduleService.
        assertEquals(Schedule.ScheduleService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Application app = RuntimeEnvironment.getApplication();
        // The package is set so that the boot broadcast goes to this app, and idling the main
        // looper delivers it; the app's receiver then starts the service again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Schedule.ScheduleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // However often the service is started, one Timer polls.
        Schedule.ScheduleService service = org.robolectric.Robolectric.buildService(Schedule.ScheduleService.class).create().get();
        // The baseline is taken after create, so the difference counts only Timers started by
        // onStartCommand; three starts must add exactly one.
        int timers = timerThreads();
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(null, 0, 2);
        service.onStartCommand(null, 0, 3);
        assertEquals(timers + 1, timerThreads());

        // One entry is due a minute from now and one is due now, and each is stored as its exact
        // JSON string.
        String later = "{\"time\":" + (System.currentTimeMillis() + 60000) + ",\"description\":\"later\"}";
        String due = "{\"time\":" + System.currentTimeMillis() + ",\"description\":\"Dentist\"}";
        QmlHost.call(schedule, "addSchedule", later);
        QmlHost.call(schedule, "addSchedule", due);
        SharedPreferences preferences = activity.getSharedPreferences("schedule", Context.MODE_PRIVATE);
        // Both entries sit as a string set under the key "schedule", in the preferences file of
        // the same name.
        assertEquals(new HashSet<>(Arrays.asList(later, due)), preferences.getStringSet("schedule", null));

        // Waits over a second so the Timer has polled and found the entry that is due now.
        QmlHost.waitFor(1100);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(manager).getNotification(0);
        // The title is the fixed text 日程提醒, a schedule reminder, and the text is the due entry's
        // description.
        assertEquals("日程提醒", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dentist", reminder.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Removal matches the whole JSON string, so only that entry leaves the set.
        QmlHost.call(schedule, "removeSchedule", due);
        assertEquals(Collections.singleton(later), preferences.getStringSet("schedule", null));
        // Removes the last entry, leaving the set empty.
        QmlHost.call(schedule, "removeSchedule", later);
    }

    /**
     * Builds one ACTION_MOVE event with three samples per pointer: from at 0 ms and mid at 8 ms as
     * history, and to at 16 ms as the current position. Pointer ids equal their index, and each
     * row of a point array is {x, y}.
     */
    private static MotionEvent move(float[][] from, float[][] mid, float[][] to) {
        int pointers = from.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[][] samples = new MotionEvent.PointerCoords[3][pointers];
        float[][][] points = {from, mid, to};
        for (int p = 0; p < pointers; p++) {
            properties[p] = new MotionEvent.PointerProperties();
            properties[p].id = p;
            for (int s = 0; s < 3; s++) {
                samples[s][p] = new MotionEvent.PointerCoords();
                samples[s][p].x = points[s][p][0];
                samples[s][p].y = points[s][p][1];
            }
        }
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, pointers, properties, samples[0], 0, 0, 1, 1, 0, 0, 0, 0);
        event.addBatch(8, samples[1], 0);
        event.addBatch(16, samples[2], 0);
        return event;
    }

    @Test
    public void gesturesOnTheWrappedWindowReachQml() throws Exception {
        MainActivity activity = QmlHost.start().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        // An extra child, which shows that the plugin rebuilds the decor so it ends with a single
        // child.
        decor.addView(new View(activity));
        QmlHost.create("fm.fmsysapi.TouchEvent");
        // After create, the decor holds only the plugin's RootView, with the original content
        // moved inside it.
        assertEquals(1, decor.getChildCount());
        ViewGroup root = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(root.getClass().getName().endsWith("TouchEvent$RootView"));
        assertSame(root, content.getParent());

        // A 5 px move from (0, 0) to (3, 4) gives no signal, while the 50 px move below does.
        root.dispatchTouchEvent(move(new float[][]{{0, 0}}, new float[][]{{1, 1}}, new float[][]{{3, 4}}));
        assertEquals("", QmlHost.events());
        root.dispatchTouchEvent(move(new float[][]{{0, 0}}, new float[][]{{1, 1}}, new float[][]{{30, 40}}));
        JSONObject moved = new JSONObject(QtNative.events.get(0)[2]);
        assertEquals("moved", QtNative.events.get(0)[1]);
        // deltaX is 30 − 0, and velocityY is 40 px over 16 ms, or 2500 px/s.
        assertEquals(30, moved.getDouble("deltaX"), 1e-3);
        assertEquals(40 / 0.016, moved.getDouble("velocityY"), 1);

        // Two fingers 100 px apart on the same row; each row of the array is one pointer.
        float[][] apart = {{200, 100}, {100, 100}};
        root.dispatchTouchEvent(move(apart, apart, new float[][]{{240, 100}, {100, 100}}));
        assertEquals("zoomed", QtNative.events.get(1)[1]);
        // The first finger moves to x = 240, so the gap grows from 100 to 140 and the scale is 140
        // / 100 = 1.4.
        assertEquals(1.4, new JSONObject(QtNative.events.get(1)[2]).getDouble("scale"), 1e-6);
        root.dispatchTouchEvent(move(apart, apart, new float[][]{{200, 110}, {100, 100}}));
        assertEquals("rotated", QtNative.events.get(2)[1]);
        // Raising the first finger by 10 px tilts the line between the fingers by atan2(10, 100).
        assertEquals(Math.atan2(10, 100), new JSONObject(QtNative.events.get(2)[2]).getDouble("radian"), 1e-6);
        // Turning past the angle of pi is a small turn too.
        float[][] leftOf = {{0, 101}, {100, 100}};
        // Measured from the second finger to the first, the line's angle goes from pi − atan2(1,
        // 100) to −pi + atan2(10, 100). The raw difference is near −2pi, and only bringing it back
        // into (−pi, pi] gives the expected atan2(10, 100) + atan2(1, 100).
        root.dispatchTouchEvent(move(leftOf, leftOf, new float[][]{{0, 90}, {100, 100}}));
        assertEquals(Math.atan2(10, 100) + Math.atan2(1, 100), new JSONObject(QtNative.events.get(3)[2]).getDouble("radian"), 1e-6);
        // Exactly four signals: the small move sent none, and each gesture sent only its own kind.
        assertEquals(4, QtNative.events.size());
    }

    @Test
    public void permissionsAreGrantedDeniedOrNeedRationale() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Application app = RuntimeEnvironment.getApplication();
        Object permissions = QmlHost.create("fm.fmsysapi.Permissions");
        // Back from the settings page before any request: nothing to check again.
        QmlHost.call(permissions, "startSettings", "");
        shadowOf(activity).getNextStartedActivity();
        // Request code 1 comes back with nothing requested yet, and no signal follows.
        activity.getFragmentManager().findFragmentByTag("Permissions").onActivityResult(1, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("", QmlHost.events());
        // With VIBRATE already granted, checkPermissions answers at once, and the payload after
        // "granted" is empty.
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        QmlHost.call(permissions, "checkPermissions", "[\"android.permission.VIBRATE\"]");
        assertEquals("Permissions granted ", QmlHost.events());

        String asked = "[\"android.permission.ACCESS_FINE_LOCATION\",\"android.permission.READ_CONTACTS\"]";
        QmlHost.call(permissions, "checkPermissions", asked);
        // Missing permissions are asked for in one system request, in the order given.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS),
                Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        Permissions.PermissionFragment fragment = (Permissions.PermissionFragment) activity.getFragmentManager().findFragmentByTag("Permissions");
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS};
        // 0 and -1 are the values of PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        int granted = 0, denied = -1;
        fragment.onRequestPermissionsResult(1, both, new int[]{granted, granted});
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        fragment.onRequestPermissionsResult(1, both, new int[]{denied, granted});
        fragment.onRequestPermissionsResult(1, both, new int[]{granted, denied});
        // An empty result, as from a cancelled request, adds no signal. The four events below are
        // one from the VIBRATE check and one for each of the three results above.
        fragment.onRequestPermissionsResult(1, both, new int[0]);
        assertEquals("Permissions granted |Permissions granted |Permissions denied [android.permission.ACCESS_FINE_LOCATION]"
                + "|Permissions shouldShowRationale [android.permission.READ_CONTACTS]", QmlHost.events());

        QmlHost.call(permissions, "showDialog", "");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's message ends with the permissions of the last request.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("[android.permission.ACCESS_FINE_LOCATION, android.permission.READ_CONTACTS]"));
        // Confirming opens the app's details page in Settings and dismisses the dialog; idling the
        // main looper runs the work the click posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.code.zhili", settings.getDataString());
        assertFalse(dialog.isShowing());

        // startSettings opens the same page directly, with no dialog.
        QmlHost.call(permissions, "startSettings", "");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
