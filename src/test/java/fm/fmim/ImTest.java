/*
 * Drives the IM object through QmlHost.call with JSON strings and checks the events it raises.
 * Events are read either as the pipe-joined log from QmlHost.events(), where each entry reads "IM
 * name payload", or as per-key payload lists from QmlHost.values. ImServer is used alongside to
 * issue tokens, build groups, discussions and chat rooms, and send messages as other users, while
 * RestFront.stop takes the REST front down to force a registration failure. The im object, the
 * login helper and controller are inherited from ImSession. Tests that log in a second user first
 * clear QtNative.events, so only that session's events are counted.
 */
package fm.fmim;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.rong.ImServer;
import stubs.rong.RestFront;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IM driven as the host does, against the in-process IM server and its REST front. */
@RunWith(RobolectricTestRunner.class)
public class ImTest extends ImSession {
    /**
     * The Robolectric application, used to send broadcasts into the app and to reach its
     * NotificationManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The payload of the last event with that key. */
    private static JSONObject last(String key) throws Exception {
        // Takes the final element, so when an event was raised several times the newest payload
        // wins. A key that was never raised gives an empty list, and get(-1) then throws
        // IndexOutOfBoundsException instead of returning null.
        List<String> found = QmlHost.values(key);
        // The payload must be a JSON object; any other text makes the constructor throw
        // JSONException.
        return new JSONObject(found.get(found.size() - 1));
    }

    @Test
    public void registerGivesTheServersToken() throws Exception {
        // The token in the registerCompleted payload must resolve back to ann on the server, which
        // proves it was fetched from there and not made up locally.
        QmlHost.call(im, "regist", "{\"userId\":\"ann\",\"userName\":\"Ann\",\"portrait\":\"http://p.cn/a.png\"}");
        JSONObject registered = last("registerCompleted");
        assertEquals("ann", ImServer.userOfToken(registered.getString("token")));
        // With the REST front down no token can be fetched. The second regist therefore raises
        // registerError, which is entry 1 in the log, right after the first registerCompleted.
        RestFront.stop();
        QmlHost.call(im, "regist", "{\"userId\":\"bob\",\"userName\":\"Bob\"}");
        assertEquals("IM registerError can not get token", QmlHost.events().split("\\|")[1]);
    }

    @Test
    public void loginConnectsAndReplaysKeptPushes() throws Exception {
        // Registered before anything else so that connecting and logging out show up as
        // connectionStatusChanged events in the log.
        QmlHost.call(im, "setConnectionStatusListener", "");
        Bundle push = new Bundle();
        push.putString("senderName", "Bob");
        push.putString("pushContent", "hello");
        // A push arriving while nobody is logged in; setPackage keeps the broadcast inside this
        // app.
        app.sendBroadcast(new Intent("io.rong.push.intent.MESSAGE_ARRIVED").setPackage(app.getPackageName()).putExtra("message", push));
        // Idling the main looper delivers the broadcast. The resulting notification has id 1 and
        // takes its title from senderName.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Bob", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        String token = ImServer.issueToken("ann", "Ann", null);
        QmlHost.call(im, "login", "{\"userId\":\"ann\",\"userName\":\"Ann\",\"token\":\"" + token + "\"}");
        // Login raises three events in this order: CONNECTED, logined, then the kept push replayed
        // as notificationMessageArrived carrying its original pushContent.
        String[] events = QmlHost.events().split("\\|");
        assertEquals("IM connectionStatusChanged CONNECTED", events[0]);
        assertTrue(events[1].startsWith("IM logined {"));
        assertEquals("hello", new JSONObject(events[2].substring("IM notificationMessageArrived ".length())).getString("pushContent"));
        // Once replayed, the kept pushes are cleared, so a later login has nothing left to replay.
        assertEquals(0, NotificationReceiver.getNotify(app).size());
        assertEquals("CONNECTED", QmlHost.call(im, "getCurrentConnectionStatus", ""));
        QmlHost.call(im, "logout", "");
        assertEquals("DISCONNECTED", QmlHost.call(im, "getCurrentConnectionStatus", ""));
        // Logout adds entry 3, after the three entries raised by login.
        assertEquals("IM connectionStatusChanged DISCONNECTED", QmlHost.events().split("\\|")[3]);

        login("bob");
        assertEquals("bob", QmlHost.call(im, "getCurrentUserId", ""));
        // The logined payload carries bob's own token, not ann's from before.
        assertEquals("bob", ImServer.userOfToken(last("logined").getString("token")));
        // A token the server never issued yields exactly one loginFailed, whose payload is "Token
        // Incorrect".
        QmlHost.call(im, "login", "{\"userId\":\"eve\",\"userName\":\"Eve\",\"token\":\"forged\"}");
        assertEquals("[Token Incorrect]", QmlHost.values("loginFailed").toString());
    }

    @Test
    public void textMessagesReachEachKindOfConversation() throws Exception {
        // Bob and cat need tokens on the server before they can be group members or message
        // targets; ann gets hers through login.
        ImServer.issueToken("bob", "Bob", null);
        ImServer.issueToken("cat", "Cat", null);
        login("ann");
        ImServer.joinGroup("g1", "Friends", java.util.Arrays.asList("ann", "bob", "cat"));
        String discussion = ImServer.createDiscussion("ann", "Plans", java.util.Collections.singletonList("bob"));
        ImServer.createChatRoom("r1", "Lobby");
        ImServer.joinChatRoom("r1", java.util.Arrays.asList("ann", "bob"));

        // A private send with push text and data; the completion payload carries a positive
        // messageId.
        QmlHost.call(im, "sendTextMsg", "{\"target\":\"bob\",\"content\":\"hi bob\",\"type\":\"private\",\"pushContent\":\"p\",\"pushData\":\"d\"}");
        assertTrue(last("sendTextMsgCompleted").getInt("messageId") > 0);
        // Group sends can mention everyone (ALL) or, with PART, only the ids listed in users.
        QmlHost.call(im, "sendTextMsg", "{\"target\":\"g1\",\"content\":\"hi all\",\"type\":\"group\",\"pushContent\":\"\",\"pushData\":\"\","
                + "\"metionedType\":\"ALL\",\"mentionedContent\":\"@all\"}");
        QmlHost.call(im, "sendTextMsg", "{\"target\":\"g1\",\"content\":\"hi cat\",\"type\":\"group\",\"pushContent\":\"\",\"pushData\":\"\","
                + "\"metionedType\":\"PART\",\"users\":[\"cat\"],\"mentionedContent\":\"@cat\"}");
        QmlHost.call(im, "sendTextMsg", "{\"target\":\"" + discussion + "\",\"content\":\"plan\",\"type\":\"discussion\",\"pushContent\":\"\",\"pushData\":\"\"}");
        QmlHost.call(im, "sendTextMsg", "{\"target\":\"r1\",\"content\":\"lobby\",\"type\":\"chatroom\",\"pushContent\":\"\",\"pushData\":\"\"}");
        // "nobody" was never given a token, so this sixth send fails with TARGET_NOT_FOUND and
        // only five complete.
        QmlHost.call(im, "sendTextMsg", "{\"target\":\"nobody\",\"content\":\"?\",\"type\":\"private\",\"pushContent\":\"\",\"pushData\":\"\"}");
        assertEquals(5, QmlHost.values("sendTextMsgCompleted").size());
        assertEquals("TARGET_NOT_FOUND", last("sendTextMsgError").getString("errorMsg"));

        // Bob was away: the private, group and discussion messages wait for him; the chat room's do not.
        QtNative.events.clear();
        login("bob");
        List<String> received = QmlHost.values("receiveTextMsg");
        // Four messages wait for bob: the private one, the two group ones and the discussion one.
        assertEquals(4, received.size());
        JSONObject first = new JSONObject(received.get(0));
        // In a private conversation the target seen by the receiver is the sender, ann, not bob
        // himself.
        assertEquals("hi bob PRIVATE ann ann", first.getString("content") + " " + first.getString("conversationType") + " "
                + first.getString("target") + " " + first.getString("senderUserId"));
        assertEquals("ann", first.getString("senderUserName"));
        assertEquals("UNREAD", first.getString("receivedStatus"));
        // Entry 1 is the @all group message, which keeps its mention type ALL.
        JSONObject mentioned = new JSONObject(received.get(1));
        assertEquals("GROUP g1 ALL", mentioned.getString("conversationType") + " " + mentioned.getString("target") + " "
                + mentioned.getJSONObject("mentionInfo").getString("type"));
    }

    @Test
    public void systemMessagesGoThroughTheServerApi() throws Exception {
        ImServer.issueToken("bob", "Bob", null);
        login("ann");
        // A system-type send takes the server API path, and its completion arrives asynchronously,
        // hence the wait of up to 3000 ms.
        QmlHost.call(im, "sendTextMsg", "{\"target\":\"bob\",\"content\":\"notice\",\"type\":\"system\",\"pushContent\":\"pc\",\"pushData\":\"pd\"}");
        assertTrue(QmlHost.waitForEvent("sendTextMsgCompleted", 3000));
        assertEquals("ann", last("sendTextMsgCompleted").getString("fromUserId"));
        QtNative.events.clear();
        login("bob");
        // Bob receives the message as a SYSTEM conversation whose target is the sender, ann.
        JSONObject received = last("receiveTextMsg");
        assertEquals("SYSTEM ann notice", received.getString("conversationType") + " " + received.getString("target") + " "
                + received.getString("content"));
    }

    private static void sendAs(String from, String to, MessageContent content) throws Exception {
        // Always uses a PRIVATE conversation. The message is passed on as its registered object
        // name plus its encoded bytes, as a client would send it.
        ImServer.send(from, "PRIVATE", to, MessageContent.objectNameOf(content), content.encode());
    }

    @Test
    public void eachKindOfMessageIsReceivedAndNotifiedInTheBackground() throws Exception {
        ImServer.issueToken("bob", "Bob", null);
        login("ann");
        // Cleared after login so that last() sees only the six messages below.
        QtNative.events.clear();
        sendAs("bob", "ann", TextMessage.obtain("yo"));
        sendAs("bob", "ann", ImageMessage.obtain(Uri.parse("file:///t.jpg"), Uri.parse("file:///i.jpg")));
        sendAs("bob", "ann", VoiceMessage.obtain(Uri.parse("file:///v.amr"), 3));
        FileMessage file = FileMessage.obtain(Uri.parse("file:///doc.pdf"));
        file.setSize(42);
        sendAs("bob", "ann", file);
        sendAs("bob", "ann", RichContentMessage.obtain("T", "C", "http://i.cn/1.png", "http://u.cn"));
        sendAs("bob", "ann", LocationMessage.obtain(31.2, 121.5, "Bund", Uri.parse("http://m.cn/1.png")));
        // Each content type raises its own receive event. Text carries its content as a string;
        // the other types nest it as a JSON object.
        assertEquals("yo", last("receiveTextMsg").getString("content"));
        // The image comes back with the second Uri given to obtain as its localUri.
        assertEquals("file:///i.jpg", last("receiveImageMsg").getJSONObject("content").getString("localUri"));
        assertEquals(3, last("receiveVoiceMsg").getJSONObject("content").getInt("duration"));
        // The file name is the last segment of the Uri, and the size is the 42 set above.
        assertEquals("doc.pdf 42", last("receiveFileMsg").getJSONObject("content").getString("name") + " "
                + last("receiveFileMsg").getJSONObject("content").getLong("size"));
        assertEquals("http://u.cn", last("receiveRichMsg").getJSONObject("content").getString("url"));
        assertEquals("Bund", last("receiveLocationMsg").getJSONObject("content").getString("poi"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the activity is in the foreground, none of the six messages posts a notification.
        assertEquals(0, shadowOf(manager).size());
        // Pausing and stopping the activity puts the app in the background, so the next message
        // posts notification 1 with the sender id bob as its title.
        controller.pause().stop();
        sendAs("bob", "ann", TextMessage.obtain("are you there?"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // Clears the notifications so the size check after muting starts from zero.
        manager.cancelAll();
        // Status 0 mutes the private conversation with bob, so the following message posts
        // nothing.
        QmlHost.call(im, "setConversationNotificationStatus", "{\"type\":\"private\",\"target\":\"bob\",\"status\":0}");
        sendAs("bob", "ann", TextMessage.obtain("quiet please"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());
    }
}
