/*
 * Robolectric tests for the Weixin plugin, with the WeChat app played by intents and a local
 * OAuthServer that issues codes and tokens. A share returns "false" and starts nothing until a
 * package named com.tencent.mm is installed. After that, each share starts an activity in that
 * package whose extras carry the request fields. For sign-in, the plugin sends an auth request,
 * and the test then builds WXEntryActivity with the answer WeChat would send. The plugin trades
 * that code with the server for tokens and then the user, and each step shows up as a signal in
 * QtNative.events. The server is started before QmlHost and stopped after every test.
 */
package fm.fmweixin;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.code.zhili.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.weixin.OAuthServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weixin driven as the host does, with the WeChat app played by intents and the OAuth server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeixinTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Object weixin;

    @Before
    public void start() throws Exception {
        OAuthServer.start();
        QmlHost.start();
        weixin = QmlHost.create("fm.fmweixin.Weixin");
    }

    @After
    public void stop() {
        OAuthServer.stop();
    }

    /**
     * Registering just a PackageInfo named com.tencent.mm is enough for isWXInstalled to report
     * true.
     */
    private void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    @Test
    public void sharesGoToTheWeChatAppWithTheirFields() throws Exception {
        String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
        String[][] cases = {
                {"sendText", "{\"message\":\"hi\",\"scene\":0}", "scene=0 title=hi description=hi text=hi"},
                {"sendImage", "{\"path\":\"/sd/a.png\",\"scene\":1,\"title\":\"T\"}", "scene=1 title=T description=/sd/a.png imagePath=/sd/a.png"},
                {"sendMusic", "{\"path\":\"m.mp3\",\"url\":\"http://m.cn/1\",\"scene\":0}",
                        "title=http://m.cn/1 musicUrl=http://m.cn/1 musicDataUrl=file://" + sd + "/m.mp3"},
                {"sendVideo", "{\"url\":\"http://v.cn/1\",\"scene\":2,\"description\":\"D\"}", "scene=2 title=http://v.cn/1 description=D videoUrl=http://v.cn/1"},
                {"sendWebPage", "{\"url\":\"http://w.cn\",\"scene\":1}", "title=http://w.cn webpageUrl=http://w.cn"},
                {"sendEmoji", "{\"path\":\"/sd/e.gif\",\"scene\":0}", "title=/sd/e.gif emojiPath=/sd/e.gif"},
                {"sendFile", "{\"path\":\"/sd/f.pdf\",\"scene\":0,\"title\":\"F\"}", "title=F description=/sd/f.pdf filePath=/sd/f.pdf"},
        };
        assertEquals("false", QmlHost.call(weixin, "isWXInstalled", ""));
        for (String[] c : cases) {
            // Before install, every share fails and launches nothing; otherwise the started
            // activities read in the loop below would be these instead.
            assertEquals(c[0], "false", QmlHost.call(weixin, c[0], c[1]));
        }
        installWeChat();
        assertEquals("true", QmlHost.call(weixin, "isWXInstalled", ""));
        for (String[] c : cases) {
            assertEquals(c[0], "true", QmlHost.call(weixin, c[0], c[1]));
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals("com.tencent.mm", sent.getPackage());
            Bundle request = sent.getExtras();
            // Every share is request type 2, while the sign-in request is type 1.
            assertEquals(2, request.getInt("type"));
            for (String pair : c[2].split(" ")) {
                String[] kv = pair.split("=", 2);
                // String.valueOf lets int extras such as scene compare as text.
                assertEquals(c[0] + " " + kv[0], kv[1], String.valueOf(request.get(kv[0])));
            }
        }
        // With only a scene, no share has its content and each returns false; sendMusic fails
        // without a path.
        for (String method : new String[]{"sendText", "sendImage", "sendVideo", "sendWebPage", "sendEmoji", "sendFile"}) {
            assertEquals(method, "false", QmlHost.call(weixin, method, "{\"scene\":0}"));
        }
        assertEquals("false", QmlHost.call(weixin, "sendMusic", "{\"url\":\"http://m.cn/1\"}"));
        // None of the rejected calls started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Plays WeChat's answer to sign-in: type 1, with the errCode, the code and the state
     * "fmweixin" that the request carried.
     */
    private static Intent answer(int errCode, String code) {
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("type", 1).putExtra("errCode", errCode).putExtra("code", code).putExtra("state", "fmweixin");
    }

    @Test
    public void signInTradesTheCodeForTokensAndTheUser() throws Exception {
        installWeChat();
        QmlHost.call(weixin, "sendAuthority", "");
        Bundle request = shadowOf(app).getNextStartedActivity().getExtras();
        assertEquals("1 snsapi_userinfo fmweixin", request.getInt("type") + " " + request.getString("scope") + " " + request.getString("state"));

        // A non-zero errCode, here -2, ends sign-in with no signal; idling the main looper lets
        // any posted work run first.
        Robolectric.buildActivity(WXEntryActivity.class, answer(-2, null)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", QmlHost.events());

        // The server ties the code to an openid and a nickname, which the later signals must echo.
        String code = OAuthServer.issueCode("wx-open-7", "Lily");
        Robolectric.buildActivity(WXEntryActivity.class, answer(0, code)).setup();
        // Token and user lookups run in the background against the server, so the test waits up to
        // 5 s for the last signal, then checks the order: codeArrived, accessTokenArrived,
        // userInfoArrived.
        assertTrue(QmlHost.waitForEvent("userInfoArrived", 5000));
        assertEquals("Weixin codeArrived " + code, QmlHost.events().split("\\|")[0]);
        JSONObject tokens = new JSONObject(QtNative.events.get(1)[2]);
        assertEquals("accessTokenArrived wx-open-7", QtNative.events.get(1)[1] + " " + tokens.getString("openid"));
        assertEquals("Lily", new JSONObject(QtNative.events.get(2)[2]).getString("nickname"));

        // refreshToken takes the raw refresh token, not JSON, and must yield an access token
        // different from the first.
        QmlHost.call(weixin, "refreshToken", tokens.getString("refresh_token"));
        assertTrue(QmlHost.waitForEvent("refreshTokenArrived", 5000));
        JSONObject refreshed = new JSONObject(QtNative.events.get(3)[2]);
        assertTrue(refreshed.getString("access_token").length() > 0 && !refreshed.getString("access_token").equals(tokens.getString("access_token")));

        // a code is good once
        QtNative.events.clear();
        // The replayed code still signals codeArrived, but after 500 ms nothing else has arrived,
        // so the spent code got no tokens.
        Robolectric.buildActivity(WXEntryActivity.class, answer(0, code)).setup();
        QmlHost.waitFor(500);
        assertEquals("Weixin codeArrived " + code, QmlHost.events());
    }
}
