/*
 * Drives the QQ class through QmlHost with Robolectric as the device. installQQ marks the QQ
 * package installed, and every call that opens QQ shows up as an activity started for result.
 * receiveResult then feeds QQ's reply back. The assertions read the events sent to the host from
 * QtNative.events, treating index 1 as the event name and index 2 as its payload, so each step
 * must run in the order written.
 */
package fm.fmqq;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.code.zhili.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QQ driven as the host does, with the QQ app played through activity results. */
@RunWith(RobolectricTestRunner.class)
public class QQTest {

    /**
     * Only the package name is registered in the shadow package manager, which is enough to turn
     * isQQInstalled from false to true.
     */
    private static void installQQ(Activity activity) {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(activity.getPackageManager()).installPackage(qq);
    }

    @Test
    public void loginGivesTheAnswerThenTheUserInfo() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object qq = QmlHost.create("fm.fmqq.QQ");
        // With no QQ on the device, login must fail at once with an errored event instead of
        // starting an activity.
        assertEquals("false", QmlHost.call(qq, "isQQInstalled", ""));
        QmlHost.call(qq, "login", "");
        assertEquals("QQ errored QQ is not installed", QmlHost.events());

        installQQ(activity);
        assertEquals("true", QmlHost.call(qq, "isQQInstalled", ""));
        // Clears the not-installed error so that event 0 below is the first event of the real
        // login.
        QtNative.events.clear();
        QmlHost.call(qq, "login", "");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", asked.intent.getPackage());
        String answer = "{\"openid\":\"QQ-OPEN-1\",\"access_token\":\"T1\",\"expires_in\":7776000}";
        // The answer goes back under the response extra. A logined event and then a
        // userInfoArrived event are expected, and both carry its openid.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("response", answer));
        // userInfoArrived is awaited rather than checked at once, since it may come later than
        // logined.
        assertTrue(QmlHost.waitForEvent("userInfoArrived", 3000));
        assertEquals("logined", QtNative.events.get(0)[1]);
        assertEquals("QQ-OPEN-1", new JSONObject(QtNative.events.get(0)[2]).getString("openid"));
        assertEquals("QQ-OPEN-1", new JSONObject(QtNative.events.get(1)[2]).getString("openid"));

        QmlHost.call(qq, "login", "");
        asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        QmlHost.call(qq, "login", "");
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // An OK result with error extras still fails: event 3 is expected as errored, with
        // error_detail as its payload rather than error_msg.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("error_code", -1).putExtra("error_msg", "denied").putExtra("error_detail", "user denied"));
        assertEquals("cancelled", QtNative.events.get(2)[1]);
        assertEquals("errored user denied", QtNative.events.get(3)[1] + " " + QtNative.events.get(3)[2]);

        // After logout, getUserInfo must send nothing. 300 ms are given for a late event, and the
        // count must stay at the four recorded so far.
        QmlHost.call(qq, "logout", "");
        QmlHost.call(qq, "getUserInfo", "");
        QmlHost.waitFor(300);
        assertEquals(4, QtNative.events.size());
    }

    @Test
    public void sharesHandTheBundleToQQAndReportItsAnswer() throws Exception {
        MainActivity activity = QmlHost.start().get();
        installQQ(activity);
        Object qq = QmlHost.create("fm.fmqq.QQ");
        // Each case holds a method, its JSON argument and space-separated key=value pairs that
        // must appear among the extras of the Intent handed to QQ. Keys not listed are not
        // checked.
        String[][] cases = {
                {"sendToQQ", "{\"type\":\"text\",\"text\":\"hi\",\"title\":\"T\",\"url\":\"http://a.cn\",\"isToZone\":true,\"name\":\"Z\"}",
                        "req_type=1 summary=hi title=T targetUrl=http://a.cn cflag=1 appName=Z"},
                {"sendToQQ", "{\"type\":\"image\",\"images\":[\"/sd/a.png\",\"/sd/b.png\"],\"description\":\"D\"}",
                        "req_type=5 imageLocalUrl=/sd/a.png summary=D"},
                {"sendToQQ", "{\"type\":\"music\",\"musicUrl\":\"http://m.cn/1.mp3\",\"preview\":\"http://p.cn/1.png\"}",
                        "req_type=2 audio_url=http://m.cn/1.mp3 imageUrl=http://p.cn/1.png"},
                {"sendToQQ", "{\"type\":\"video\",\"videoUrl\":\"http://v.cn/1.mp4\",\"isToZone\":false}",
                        "req_type=2 targetUrl=http://v.cn/1.mp4 cflag=2"},
                {"sendToZone", "{\"type\":\"text\",\"text\":\"hi\"}", "req_type=0 summary=hi targetUrl=http:// imageUrl=[http://]"},
                {"sendToZone", "{\"type\":\"image\",\"images\":[\"http://i.cn/1.png\"]}", "req_type=0 imageUrl=[http://i.cn/1.png]"},
                {"sendToZone", "{\"type\":\"music\",\"musicUrl\":\"http://m.cn/2.mp3\"}", "audio_url=http://m.cn/2.mp3"},
                {"sendToZone", "{\"type\":\"video\",\"videoUrl\":\"http://v.cn/2.mp4\",\"title\":\"V\"}", "targetUrl=http://v.cn/2.mp4 title=V"},
        };
        for (String[] c : cases) {
            QmlHost.call(qq, c[0], c[1]);
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            Bundle sent = asked.intent.getExtras();
            for (String pair : c[2].split(" ")) {
                String[] kv = pair.split("=", 2);
                Object value = sent.get(kv[0]);
                // A List extra prints as [a, b], and the expectations are split on spaces.
                // Removing the space after each comma keeps such a list as one token. The failure
                // message names the case and the key.
                assertEquals(c[1] + " " + kv[0], kv[1], value instanceof java.util.List ? value.toString().replace(", ", ",") : String.valueOf(value));
            }
            // Every share is answered with the same success reply, so each case must add exactly
            // one event.
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("response", "{\"ret\":0}"));
        }
        assertEquals(cases.length, QtNative.events.size());
        assertEquals("QQ completed {\"ret\":0}", QmlHost.events().split("\\|")[0]);

        // Inputs that lack the field their type needs, or lack the type itself, must start no
        // activity for either method.
        for (String missing : Arrays.asList("{\"type\":\"text\"}", "{\"type\":\"image\",\"images\":[]}", "{\"type\":\"music\"}", "{\"title\":\"no type\"}")) {
            QmlHost.call(qq, "sendToQQ", missing);
            QmlHost.call(qq, "sendToZone", missing);
            assertNull(missing, shadowOf(activity).getNextStartedActivityForResult());
        }
    }
}
