/*
 * Checks that IM's group, mute, chat room and friend request calls change the stub server's state
 * and report back to the host as events. ImSession gives each test a fresh server and IM object;
 * this class then issues tokens for bob and cat and logs in as ann. Each call passes its argument
 * through QmlHost.call and reads results back with QmlHost.values by event name, and event lists
 * are cleared wherever only one call's events may be counted. Server state is checked directly
 * through ImServer. A REST front restarted with another secret must make both a write call and a
 * read call fail with Unauthorized.
 */
package fm.fmim;

import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.rong.ImServer;
import stubs.rong.RestFront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** IM: groups, chat rooms, mutes and friend requests through the server API. */
@RunWith(RobolectricTestRunner.class)
public class ImServerApiTest extends ImSession {

    @Before
    public void users() throws Exception {
        // bob and cat need tokens so they can be added to groups and rooms and later log in.
        for (String user : new String[]{"bob", "cat"}) {
            ImServer.issueToken(user, user, null);
        }
        login("ann");
    }

    /** Sends a text to the group; returns the error, or "" when it was sent. */
    private String sayInGroup(String text) throws Exception {
        // Clearing first means any sendTextMsgError seen belongs to this send alone.
        QtNative.events.clear();
        QmlHost.call(im, "sendTextMsg", "{\"target\":\"g1\",\"content\":\"" + text + "\",\"type\":\"group\",\"pushContent\":\"\",\"pushData\":\"\"}");
        List<String> errors = QmlHost.values("sendTextMsgError");
        // Success is signalled only by the absence of an error event; otherwise the first error's
        // errorMsg is returned.
        return errors.isEmpty() ? "" : new JSONObject(errors.get(0)).getString("errorMsg");
    }

    @Test
    public void groupsAreMadeAndChangedOnTheServer() throws Exception {
        // Only bob is listed, yet the server must hold ann and bob, so the creator is added as a
        // member.
        QmlHost.call(im, "createGroup", "{\"groupId\":\"g1\",\"groupName\":\"Friends\",\"users\":[\"bob\"]}");
        assertEquals(1, QmlHost.values("createGroupCompleted").size());
        assertEquals(Arrays.asList("ann", "bob"), ImServer.groupMembers("g1"));
        assertEquals("", sayInGroup("hello group"));
        QmlHost.call(im, "joinGroup", "{\"groupId\":\"g1\",\"groupName\":\"Friends\",\"users\":[\"cat\"]}");
        // Kick takes users as objects with userId, while join and create take plain id strings.
        QmlHost.call(im, "kickedGroupMember", "{\"groupId\":\"g1\",\"users\":[{\"userId\":\"bob\"}]}");
        QmlHost.call(im, "setGroupsInfo", "{\"groupId\":\"g1\",\"groupName\":\"Old friends\"}");
        assertEquals(Arrays.asList("ann", "cat"), ImServer.groupMembers("g1"));
        assertEquals("Old friends", ImServer.groupName("g1"));
        // Each of the three calls must complete exactly once.
        assertEquals("1 1 1", QmlHost.values("joinGroupCompleted").size() + " " + QmlHost.values("kickedGroupMemberCompleted").size() + " "
                + QmlHost.values("setGroupsInfoCompleted").size());

        QmlHost.call(im, "quitGroup", "{\"groupId\":\"g1\"}");
        assertEquals(1, QmlHost.values("quitGroupCompleted").size());
        // Once ann has quit, her group send must fail with NOT_IN_GROUP.
        assertEquals("NOT_IN_GROUP", sayInGroup("still here?"));
        QmlHost.call(im, "dismissGroup", "{\"groupId\":\"g1\"}");
        assertEquals(1, QmlHost.values("dismissGroupCompleted").size());

        login("bob");
        // bob's first received text is the one sent while he was a member, so it still reaches him
        // at login after the group was dismissed.
        assertEquals("hello group", new JSONObject(QmlHost.values("receiveTextMsg").get(0)).getString("content"));
    }

    @Test
    public void mutedMembersCannotSpeakUntilTheMuteIsRemoved() throws Exception {
        QmlHost.call(im, "createGroup", "{\"groupId\":\"g1\",\"groupName\":\"Friends\",\"users\":[\"bob\"]}");
        // Mutes ann herself for 10 minutes, so her own next send must be refused.
        QmlHost.call(im, "mutedGroupMembers", "{\"groupId\":\"g1\",\"users\":[\"ann\"],\"minute\":10}");
        assertEquals("FORBIDDEN_IN_GROUP", sayInGroup("let me talk"));
        QmlHost.call(im, "listMutedGroupMembers", "g1");
        JSONArray muted = new JSONArray(QmlHost.values("listMutedGroupMembersCompleted").get(0));
        assertEquals("ann", muted.getJSONObject(0).getString("userId"));
        // time is an absolute expiry in milliseconds; a 10-minute mute must end after now plus 9
        // minutes, which leaves a minute's slack for the run itself.
        assertTrue(muted.getJSONObject(0).getLong("time") > System.currentTimeMillis() + 9 * 60000);
        QmlHost.call(im, "removeMutedGroupMembers", "{\"groupId\":\"g1\",\"users\":[\"ann\"]}");
        assertEquals(1, QmlHost.values("removeMutedGroupMembersCompleted").size());
        // After the mute is removed, the same send succeeds and returns "".
        assertEquals("", sayInGroup("thanks"));
    }

    @Test
    public void chatRoomsAreMadeQueriedAndLeft() throws Exception {
        QmlHost.call(im, "createChatRoom", "{\"chatroomId\":\"r1\",\"chatroomName\":\"Lobby\"}");
        // ann adds herself and bob, so the member total is 2 with bob second.
        QmlHost.call(im, "joinChatRoom", "{\"chatroomId\":\"r1\",\"users\":[\"ann\",\"bob\"]}");
        QmlHost.call(im, "queryChatRoom", "r1");
        JSONObject room = new JSONArray(QmlHost.values("queryChatRoomCompleted").get(0)).getJSONObject(0);
        // The room comes back in an array with the fields chrmId and name.
        assertEquals("r1 Lobby", room.getString("chrmId") + " " + room.getString("name"));
        QmlHost.call(im, "queryChatRoomMembers", "r1");
        JSONObject members = new JSONObject(QmlHost.values("queryChatRoomMembersCompleted").get(0));
        assertEquals(2, members.getInt("total"));
        assertEquals("bob", members.getJSONArray("users").getJSONObject(1).getString("id"));

        MessageContent text = TextMessage.obtain("hi lobby");
        // Injects a message from bob into the room on the server side, giving the object name
        // taken from the content and the encoded body.
        ImServer.send("bob", "CHATROOM", "r1", MessageContent.objectNameOf(text), text.encode());
        JSONObject received = new JSONObject(QmlHost.values("receiveTextMsg").get(0));
        // ann must receive it as a CHATROOM message with the room as target and bob as sender.
        assertEquals("CHATROOM r1 bob", received.getString("conversationType") + " " + received.getString("target") + " "
                + received.getString("senderUserId"));

        QmlHost.call(im, "quitChatRoom", "r1");
        // The quit result carries only the room id.
        assertEquals("[r1]", QmlHost.values("quitChatRoomCompleted").toString());
        // After ann quits, only bob is left in the room.
        assertEquals(Collections.singleton("bob"), ImServer.chatRoomMembers("r1").keySet());
        QmlHost.call(im, "dismissChatRoom", "r1");
        // Clearing the events means the query after dismissal is the only one counted; its result
        // must be an empty array, printed as "[[]]".
        QtNative.events.clear();
        QmlHost.call(im, "queryChatRoom", "r1");
        assertEquals("[[]]", QmlHost.values("queryChatRoomCompleted").toString());
    }

    @Test
    public void friendRequestsAndAcceptancesReachTheTarget() throws Exception {
        QmlHost.call(im, "sendFriendMsg", "{\"target\":\"bob\",\"remark\":\"Ann\"}");
        // The request send must report a positive messageId.
        assertTrue(new JSONObject(QmlHost.values("sendFriendMsgCompleted").get(0)).getInt("messageId") > 0);
        QmlHost.call(im, "operateFriendMsg", "{\"target\":\"bob\",\"remark\":\"Ann\"}");
        assertEquals(1, QmlHost.values("operateFriendMsgCompleted").size());
        login("bob");
        List<String> received = QmlHost.values("receiveTextMsg");
        JSONObject request = new JSONObject(received.get(0));
        assertEquals("friend", request.getString("extra"));
        // The request's content is itself JSON, and its text is built from the remark "Ann";
        // received.get(1) is the acceptance built the same way.
        assertEquals("Ann请求添加您为好友", new JSONObject(request.getString("content")).getString("content"));
        assertEquals("Ann已同意添加您为好友", new JSONObject(new JSONObject(received.get(1)).getString("content")).getString("content"));
    }

    @Test
    public void aWrongSignatureIsRefused() throws Exception {
        // With a different secret the REST front no longer accepts the requests IM signs.
        RestFront.start("placeholder-rong-key", "another-secret");
        QmlHost.call(im, "createGroup", "{\"groupId\":\"g1\",\"groupName\":\"Friends\",\"users\":[\"bob\"]}");
        // The error payload is the plain string Unauthorized, for the write call and for the read
        // call alike.
        assertEquals("[Unauthorized]", QmlHost.values("createGroupError").toString());
        QmlHost.call(im, "listMutedGroupMembers", "g1");
        assertEquals("[Unauthorized]", QmlHost.values("listMutedGroupMembersError").toString());
    }
}
