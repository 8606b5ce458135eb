// Stand-in for the Qt host's QML side (Qt is not rebuilt here): a Robolectric run that starts
// MainActivity and the servers of stubs/, then reads the calls file named by the system property "calls". Each line
// "<plugin class> <method> <argument to end of line>" creates that plug-in once (no-argument
// constructor, then initWithLong), calls the method by name and prints what it returned;
// "wait <ms>" runs the main looper and background work that long. Every runQml prints as it comes
// (QtNative.qmlEvent). Tests use its helpers to drive the plug-ins the same way.
package org.qtproject.qt5.android;

import android.content.Intent;
import android.os.Looper;

import com.code.zhili.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.RuntimeEnvironment;

import stubs.rong.RestFront;
import stubs.weixin.OAuthServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QmlHost {
    private static long handles;

    /** Starts MainActivity as Android does when the app is launched. */
    public static ActivityController<MainActivity> start() throws Exception {
        return start(null);
    }

    /**
     * Starts MainActivity with that launch intent in what stands for a new process: the splash dialog
     * that the plug-ins keep in a static field belongs to an earlier activity, so it is dropped.
     */
    public static ActivityController<MainActivity> start(Intent launch) throws Exception {
        QtNative.events.clear();
        Field splash = Class.forName("fm.fmsysapi.SplashScreen").getDeclaredField("screenView");
        splash.setAccessible(true);
        splash.set(null, null);
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Creates a plug-in as the host does: its no-argument constructor, then initWithLong. */
    public static Object create(String className) throws Exception {
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        Object plugin = constructor.newInstance();
        Method init = plugin.getClass().getDeclaredMethod("initWithLong", long.class);
        init.setAccessible(true);
        init.invoke(plugin, ++handles);
        return plugin;
    }

    /** Calls the plug-in's String method(String) by name, private or not (or its String method()). */
    public static String call(Object plugin, String method, String argument) throws Exception {
        Method m;
        try {
            m = plugin.getClass().getDeclaredMethod(method, String.class);
        } catch (NoSuchMethodException e) {
            m = plugin.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            return String.valueOf(m.invoke(plugin));
        }
        m.setAccessible(true);
        return String.valueOf(m.invoke(plugin, argument));
    }

    /** The events so far, each "<Plugin> <key> <value>", joined by "|". */
    public static String events() {
        StringBuilder seen = new StringBuilder();
        synchronized (QtNative.events) {
            for (String[] event : QtNative.events) {
                seen.append(seen.length() == 0 ? "" : "|").append(String.join(" ", event));
            }
        }
        return seen.toString();
    }

    /** The values of the events with that key, in order. */
    public static List<String> values(String key) {
        List<String> found = new ArrayList<>();
        for (String[] event : QtNative.events.toArray(new String[0][])) {
            if (event[1].equals(key)) {
                found.add(event[2]);
            }
        }
        return found;
    }

    /** Runs the main looper and lets background threads work for that many milliseconds. */
    public static void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until an event with that key has come, at most that many milliseconds. */
    public static boolean waitForEvent(String key, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (String[] event : QtNative.events.toArray(new String[0][])) {
                if (event[1].equals(key)) {
                    return true;
                }
            }
            waitFor(20);
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        OAuthServer.start();
        RestFront.start(RuntimeEnvironment.getApplication());
        start();
        Map<String, Object> plugins = new HashMap<>();
        try (BufferedReader calls = new BufferedReader(new FileReader(System.getProperty("calls")))) {
            for (String line; (line = calls.readLine()) != null; ) {
                String[] parts = line.trim().split(" ", 3);
                if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                    continue;
                }
                if (parts[0].equals("wait")) {
                    waitFor(Long.parseLong(parts[1]));
                    continue;
                }
                if (!plugins.containsKey(parts[0])) {
                    plugins.put(parts[0], create(parts[0]));
                }
                String result = call(plugins.get(parts[0]), parts[1], parts.length > 2 ? parts[2] : "");
                System.out.println("return " + parts[0] + "." + parts[1] + " " + result);
            }
        }
        waitFor(100);
    }
}
