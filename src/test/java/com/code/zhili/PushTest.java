/*
 * Drives the app's push handling under Robolectric by sending the push intents to the app's own
 * package and reading back what the app posted. An arriving push must show a notification on
 * channel "001" and stay kept in NotificationReceiver until hideNotify clears it. Push state
 * broadcasts must reach RongPushClient's Huawei error record only when their push type is HUAWEI.
 * Badge counts are routed through a fake launcher provider and must arrive only when ShadowBuild
 * reports a Huawei manufacturer. PushApi must pick Xiaomi or Huawei push from that manufacturer,
 * and it gets a Huawei token only once an HMS package is installed and initSDK has run.
 */
package com.code.zhili;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import fm.fmim.PushApi;

import io.rong.push.RongPushClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push receivers, PushApi with Xiaomi and Huawei push, and badges. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Every broadcast, system service, shared preference and package change below goes through
     * this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Setting the package limits delivery to this app's receivers. Robolectric queues delivery on
     * the main looper, so without idle() the asserts would run before any receiver had seen the
     * intent.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void arrivingPushesAreShownAndKeptUntilHidden() throws Exception {
        QmlHost.start();
        Bundle push = new Bundle();
        push.putString("senderName", "Bob");
        push.putString("pushContent", "see you at 8");
        push.putString("conversationType", "PRIVATE");
        push.putString("targetId", "bob");
        // The Bundle under "message" holds the sender, the content and the conversation fields
        // that the assertions below read back.
        broadcast(new Intent("io.rong.push.intent.MESSAGE_ARRIVED").putExtra("message", push));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the id the receiver is expected to post this push under.
        Notification shown = shadowOf(manager).getNotification(1);
        // Title and text are joined so one assertion checks both: the title must be senderName and
        // the text must be pushContent.
        assertEquals("Bob see you at 8", shown.extras.getString(Notification.EXTRA_TITLE) + " " + shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("001", shown.getChannelId());
        assertNotNull(manager.getNotificationChannel("001"));
        // getNotify returns the kept pushes as JSON strings; the first one must still name the
        // conversation it came from.
        JSONObject kept = new JSONObject(NotificationReceiver.getNotify(app).iterator().next());
        assertEquals("PRIVATE bob", kept.getString("conversationType") + " " + kept.getString("targetId"));

        broadcast(new Intent("io.rong.push.intent.MESSAGE_CLICKED").putExtra("message", push));
        NotificationReceiver.hideNotify(app);
        // A click followed by hideNotify must leave nothing posted.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void onlyHuaweiPushStatesGoToTheHuaweiErrorResolver() throws Exception {
        QmlHost.start();
        // A XIAOMI state must leave the Huawei error at 0 even though it carries a result code.
        broadcast(new Intent("io.rong.push.intent.THIRD_PARTY_PUSH_STATE").putExtra("pushType", "XIAOMI").putExtra("resultCode", 70000001L));
        assertEquals(0, RongPushClient.getLastHuaweiError());
        // The same broadcast with pushType HUAWEI must record its result code unchanged.
        broadcast(new Intent("io.rong.push.intent.THIRD_PARTY_PUSH_STATE").putExtra("pushType", "HUAWEI").putExtra("resultCode", 907135702L));
        assertEquals(907135702L, RongPushClient.getLastHuaweiError());
    }

    /** The Huawei launcher's badge provider. */
    public static class LauncherBadges extends DeviceProvider {
        /**
         * Collects the extras of every change_badge call in order; the badge test reads the first
         * entry.
         */
        static final List<Bundle> calls = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any other method is ignored, and null is returned in every case.
            if ("change_badge".equals(method)) {
                calls.add(extras);
            }
            return null;
        }
    }

    @Test
    public void badgesChangeOnHuaweiOnly() {
        // Registering under the Huawei launcher authority makes setBadgeNumber's provider call
        // land in LauncherBadges.
        Robolectric.setupContentProvider(LauncherBadges.class, "com.huawei.android.launcher.settings");
        ShadowBuild.setManufacturer("Xiaomi");
        NotificationReceiver.setBadgeNumber(3, app);
        assertTrue(LauncherBadges.calls.isEmpty());
        ShadowBuild.setManufacturer("HUAWEI");
        NotificationReceiver.setBadgeNumber(5, app);
        Bundle badge = LauncherBadges.calls.get(0);
        // The badge must name this app's package, MainActivity as the class and the count of 5.
        assertEquals("com.code.zhili com.code.zhili.MainActivity 5", badge.getString("package") + " " + badge.getString("class") + " "
                + badge.getInt("badgenumber"));
    }

    @Test
    public void xiaomiDevicesRegisterMiPush() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        // Before start the MiPush regId is empty; after start PushApi's client id must be
        // non-empty and equal to it.
        assertEquals("", com.xiaomi.mipush.sdk.MiPushClient.getRegId(app));
        QmlHost.start();
        PushApi push = new PushApi();
        assertEquals("xiaomi", push.getDeviceType());
        assertTrue(push.isMiui() && !push.isHuawei());
        assertFalse(push.getClientId().isEmpty());
        assertEquals(com.xiaomi.mipush.sdk.MiPushClient.getRegId(app), push.getClientId());
        // The app id must be stored in the "mipush" preferences under "appId".
        assertEquals("placeholder-xiaomi-id", app.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("appId", null));
    }

    @Test
    public void huaweiDevicesGetATokenThroughHms() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        // Clears the static id so a token left by an earlier run cannot make the empty-id check
        // pass or fail.
        PushApi.huaweiClientId = "";
        QmlHost.start();
        // Runs the start-up work first, so the lookup made without HMS has finished before the id
        // is checked for "".
        shadowOf(Looper.getMainLooper()).idle();
        PushApi push = new PushApi();
        assertEquals("huawei", push.getDeviceType());
        assertEquals("", push.getClientId());

        // Installing com.huawei.hwid makes HMS present; initSDK plus an idle looper must then
        // yield a 36-character id.
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        shadowOf(app.getPackageManager()).installPackage(hms);
        push.initSDK();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(36, push.getClientId().length());

        // Both values must follow the current manufacturer and not the one at construction: with
        // Samsung, both are "".
        ShadowBuild.setManufacturer("Samsung");
        assertEquals("", push.getDeviceType());
        assertEquals("", push.getClientId());
    }
}
