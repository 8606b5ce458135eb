// Stand-in for Qt's org.qtproject.qt5.android.QtNative (the Qt host is not rebuilt here): it holds the
// activity that QtActivity sets, and receives every event that the plug-ins send to QML through the JNI
// bridge stubs/qt/qmlbridge.c, printing it and keeping it for tests.
package org.qtproject.qt5.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QtNative {
    private static Activity activity;
    /** Each event as {plugin, key, value}, in the order they came. */
    public static final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());

    public static Activity activity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        QtNative.activity = activity;
    }

    /** Called by qmlbridge.c for each native method of the plug-ins. */
    public static void qmlEvent(String plugin, String key, String value) {
        System.out.println("runQml " + plugin + " " + key + " " + value);
        events.add(new String[]{plugin, key, value});
    }
}
