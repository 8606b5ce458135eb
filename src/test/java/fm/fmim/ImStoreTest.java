/*
 * Covers IM's local message store and what passes between users: media sends, recall, read
 * receipts, typing, blacklist, message and conversation queries, unread counts, drafts,
 * notification status and discussions. Each test gets fresh user names ann, bob and cat numbered
 * by a static run counter, because the local store is kept from one test to the next, and it
 * starts logged in as ann. Logging in as another user lets a test read what reached that user as
 * received events. Results are read as the last event of a given name, so repeated calls need no
 * clearing, and the stub ImServer injects group membership, typing and other connections directly.
 */
package fm.fmim;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.rong.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** IM: media messages, recall, receipts, typing, blacklist, the message and conversation store, discussions. */
@RunWith(RobolectricTestRunner.class)
public class ImStoreTest extends ImSession {
    /**
     * Incremented before each test; run 3, for example, gives ann3, bob3, cat3 and group g3.
     */
    private static int run;
    /** This test's users, new in each test since the local store outlives a test. */
    private String ann;
    private String bob;
    private String cat;

    @Before
    public void users() throws Exception {
        run++;
        ann = "ann" + run;
        bob = "bob" + run;
        cat = "cat" + run;
        // Tokens carry the display names Bob and Cat.
        ImServer.issueToken(bob, "Bob", null);
        ImServer.issueToken(cat, "Cat", null);
        login(ann);
    }

    /**
     * Returns the newest value for key and throws if there is none.
     */
    private static String last(String key) {
        List<String> found = QmlHost.values(key);
        return found.get(found.size() - 1);
    }

    /**
     * Sends a text and returns the new message id as a string, taken from the most recent
     * sendTextMsgCompleted, so it relies on this send succeeding.
     */
    private String text(String target, String type, String content) throws Exception {
        QmlHost.call(im, "sendTextMsg", "{\"target\":\"" + target + "\",\"content\":\"" + content + "\",\"type\":\"" + type
                + "\",\"pushContent\":\"\",\"pushData\":\"\"}");
        return String.valueOf(new JSONObject(last("sendTextMsgCompleted")).getInt("messageId"));
    }

    /**
     * Native graphics mode makes the PNG written below and the thumbnail read back real encoded
     * images with real sizes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mediaMessagesAreSavedSentAndReceivedAsTheirKind() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        File image = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 320x200 PNG source for the image send that must succeed.
            Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String to = "\"target\":\"" + bob + "\",\"type\":\"private\",\"pushContent\":\"\",\"pushData\":\"\"";
        // A missing source returns "" from the call and posts no event.
        assertEquals("", QmlHost.call(im, "sendImageMsg", "{\"source\":\"/none.png\",\"thumbnail\":\"" + dir + "/t/none.jpg\"," + to + "}"));
        File text = new File(dir, "photo.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        // A source that is not an image also returns ""; the single event so far is the "logined"
        // from login, so neither failed send emitted anything.
        assertEquals("", QmlHost.call(im, "sendImageMsg", "{\"source\":\"" + text + "\",\"thumbnail\":\"" + dir + "/t/text.jpg\"," + to + "}"));
        assertTrue(QtNative.events.size() == 1);
        QmlHost.call(im, "sendImageMsg", "{\"source\":\"" + image + "\",\"thumbnail\":\"" + dir + "/t/photo.jpg\"," + to + "}");
        Bitmap thumbnail = BitmapFactory.decodeFile(dir + "/t/photo.jpg");
        // For the 320x200 source the thumbnail must come out 160x100.
        assertEquals("160x100", thumbnail.getWidth() + "x" + thumbnail.getHeight());
        File file = new File(dir, "notes.txt");
        // An empty file serves for both the file send and the voice send.
        new FileOutputStream(file).close();
        QmlHost.call(im, "sendFileMsg", "{\"source\":\"" + file + "\"," + to + "}");
        QmlHost.call(im, "sendVoiceMsg", "{\"source\":\"" + file + "\",\"duration\":\"4\"," + to + "}");
        QmlHost.call(im, "sendRichMsg", "{\"title\":\"T\",\"content\":\"C\",\"imageUrl\":\"http://i.cn/1.png\",\"url\":\"http://u.cn\"," + to + "}");
        List<String> keys = new ArrayList<>();
        for (String[] event : QtNative.events) {
            keys.add(event[1]);
        }
        // Each media send must emit Saved, Progress and Completed in that order; the rich message
        // emits only Completed, and all events follow call order.
        assertEquals(Arrays.asList("logined", "sendImageMsgSaved", "sendImageMsgProgress", "sendImageMsgCompleted", "sendFileMsgSaved",
                "sendFileMsgProgress", "sendFileMsgCompleted", "sendVoiceMsgSaved", "sendVoiceMsgProgress", "sendVoiceMsgCompleted",
                "sendRichMsgCompleted"), keys);

        login(bob);
        // The first 7 characters of thumbnailUri are a prefix before the local thumbnail path,
        // which must equal the path given at send time.
        assertEquals(dir + "/t/photo.jpg", new JSONObject(last("receiveImageMsg")).getJSONObject("content").getString("thumbnailUri").substring(7));
        assertEquals("notes.txt", new JSONObject(last("receiveFileMsg")).getJSONObject("content").getString("name"));
        // The duration is sent as the string "4" and must arrive as the integer 4.
        assertEquals(4, new JSONObject(last("receiveVoiceMsg")).getJSONObject("content").getInt("duration"));
        assertEquals("T", new JSONObject(last("receiveRichMsg")).getJSONObject("content").getString("title"));
    }

    @Test
    public void recallsReceiptsAndTypingReachTheOtherUser() throws Exception {
        String sent = text(bob, "private", "oops");
        QmlHost.call(im, "recallMessage", sent);
        // There is no message 99999, so this recall must fail with MESSAGE_NOT_FOUND while the
        // real one completes with its id.
        QmlHost.call(im, "recallMessage", "99999");
        assertEquals(sent, last("recallMessageCompleted"));
        assertEquals("MESSAGE_NOT_FOUND", last("recallMessageError"));

        login(bob);
        // bob must see the recall, with ann as the operator.
        assertEquals(ann, new JSONObject(last("messageRecalled")).getString("operatorId"));
        // Ann's device, connected while Bob types
        final List<ImServer.Envelope> atAnn = new ArrayList<>();
        // Connects ann's device straight to the server and collects the envelopes it is sent.
        ImServer.connect(ann, atAnn::add);
        QmlHost.call(im, "sendTypingStatus", "{\"target\":\"" + ann + "\",\"type\":\"private\",\"contentType\":\"voice\"}");
        // A voice typing status must go out as a TYPING envelope with object name RC:VcMsg.
        assertEquals("TYPING RC:VcMsg", atAnn.get(0).kind + " " + atAnn.get(0).objectName);
        // Once ann is disconnected, the receipt sent next has to be kept until her next login.
        ImServer.disconnect(ann);
        // The timestamp goes out as a string and must arrive as a long.
        QmlHost.call(im, "sendReadReceiptMessage", "{\"target\":\"" + ann + "\",\"timestamp\":\"1700000000000\"}");
        ImServer.typing(ann, "PRIVATE", bob, "RC:TxtMsg");
        ImServer.typing(ann, "PRIVATE", bob, "RC:VcMsg");
        // The typing status for ann's text typing must come first and the one for voice second,
        // each with its own status string.
        assertEquals("对方正在输入", new JSONObject(QmlHost.values("typingStatusChanged").get(0)).getString("status"));
        assertEquals("对方正在讲话", new JSONObject(QmlHost.values("typingStatusChanged").get(1)).getString("status"));

        login(ann);
        JSONObject receipt = new JSONObject(last("readReceiptReceived"));
        // The receipt must name bob as the sender and carry the exact timestamp he sent.
        assertEquals(bob + " 1700000000000", receipt.getString("sender") + " " + receipt.getLong("time"));
    }

    @Test
    public void blacklistedUsersCannotSendToMe() throws Exception {
        QmlHost.call(im, "addToBlacklist", bob);
        QmlHost.call(im, "getBlacklistStatus", bob);
        QmlHost.call(im, "getBlacklist", "");
        assertEquals(bob, last("addToBlacklistCompleted"));
        // Once blacklisted, bob's status must read IN_BLACK_LIST and the list must hold only him.
        assertEquals("IN_BLACK_LIST", new JSONObject(last("getBlacklistStatusCompleted")).getString("status"));
        assertEquals("[" + bob + "]", last("getBlacklistCompleted"));
        login(bob);
        QmlHost.call(im, "sendTextMsg", "{\"target\":\"" + ann + "\",\"content\":\"hi\",\"type\":\"private\",\"pushContent\":\"\",\"pushData\":\"\"}");
        // bob's send to ann must be refused with REJECTED_BY_BLACKLIST.
        assertEquals("REJECTED_BY_BLACKLIST", new JSONObject(last("sendTextMsgError")).getString("errorMsg"));
        login(ann);
        QmlHost.call(im, "removeFromBlacklist", bob);
        QmlHost.call(im, "getBlacklistStatus", bob);
        assertEquals("NOT_IN_BLACK_LIST", new JSONObject(last("getBlacklistStatusCompleted")).getString("status"));
    }

    /**
     * Makes the call and parses the newest result for key as a JSON array.
     */
    private JSONArray messages(String call, String json, String key) throws Exception {
        QmlHost.call(im, call, json);
        return new JSONArray(last(key));
    }

    @Test
    public void theMessageStoreAnswersAndChanges() throws Exception {
        String first = text(bob, "private", "one");
        String second = text(bob, "private", "two");
        String third = text(bob, "private", "three");
        String conversation = "\"type\":\"private\",\"target\":\"" + bob + "\"";
        // With a count of 2 the latest messages come newest first: "three", then "two".
        JSONArray latest = messages("getLatestMessages", "{" + conversation + ",\"count\":\"2\"}", "getLatestMessagesCompleted");
        assertEquals("three two", latest.getJSONObject(0).getJSONObject("content").getString("content") + " "
                + latest.getJSONObject(1).getJSONObject("content").getString("content"));
        // History before the third message with a count of 5 yields only the two older ones,
        // newest first, so the first message sits at index 1.
        JSONArray older = messages("getHistoryMessages", "{" + conversation + ",\"messageId\":\"" + third + "\",\"count\":\"5\"}",
                "getHistoryMessagesCompleted");
        assertEquals(2, older.length());
        assertEquals(Integer.parseInt(first), older.getJSONObject(1).getInt("messageId"));

        // Sent status 50 must later read READ, and received status "1" must read "1".
        QmlHost.call(im, "setMessageSentStatus", "{\"messageId\":\"" + first + "\",\"status\":50}");
        QmlHost.call(im, "setMessageReceivedStatus", "{\"messageId\":\"" + first + "\",\"status\":\"1\"}");
        // An unknown id must fail with MESSAGE_NOT_FOUND.
        QmlHost.call(im, "setMessageSentStatus", "{\"messageId\":\"99999\",\"status\":50}");
        assertEquals("MESSAGE_NOT_FOUND", last("setMessageSentStatusError"));
        // Among the 3 latest, taken newest first, index 2 is the first message sent.
        JSONObject changed = messages("getLatestMessages", "{" + conversation + ",\"count\":\"3\"}", "getLatestMessagesCompleted").getJSONObject(2);
        assertEquals("READ 1", changed.getString("sentStatus") + " " + changed.getString("receivedStatus"));

        // A local insert with bob as sender becomes the newest message and counts as received.
        QmlHost.call(im, "insertMsgToLocal", "{\"target\":\"" + bob + "\",\"type\":\"private\",\"sender\":\"" + bob + "\",\"content\":\"local\"}");
        QmlHost.call(im, "deleteMessages", "[\"" + second + "\"]");
        latest = messages("getLatestMessages", "{" + conversation + ",\"count\":\"9\"}", "getLatestMessagesCompleted");
        assertEquals("local RECEIVE", latest.getJSONObject(0).getJSONObject("content").getString("content") + " "
                + latest.getJSONObject(0).getString("messageDirection"));
        // After "two" is deleted, three remain: "local", "three" and "one".
        assertEquals(3, latest.length());
        QmlHost.call(im, "clearMessages", "{" + conversation + "}");
        assertEquals(0, messages("getLatestMessages", "{" + conversation + ",\"count\":\"9\"}", "getLatestMessagesCompleted").length());

        // The group is joined on the server directly, so no create call is needed; bob then sends
        // ann a PART mention, using the key metionedType.
        ImServer.joinGroup("g" + run, "G", Arrays.asList(ann, bob, cat));
        login(bob);
        QmlHost.call(im, "sendTextMsg", "{\"target\":\"g" + run + "\",\"content\":\"@ann\",\"type\":\"group\",\"pushContent\":\"\","
                + "\"pushData\":\"\",\"metionedType\":\"PART\",\"users\":[\"" + ann + "\"],\"mentionedContent\":\"@ann\"}");
        // As bob, text() sends a second group message that mentions nobody.
        text("g" + run, "group", "no mention");
        login(ann);
        String group = "{\"type\":\"group\",\"target\":\"g" + run + "\"}";
        // Only the mention counts as an unread mentioned message, and marking the group read
        // clears it.
        assertEquals(1, messages("getUnreadMentionedMessages", group, "getUnreadMentionedMessagesCompleted").length());
        QmlHost.call(im, "markMsgReaded", group);
        assertEquals(0, messages("getUnreadMentionedMessages", group, "getUnreadMentionedMessagesCompleted").length());
    }

    @Test
    public void conversationsAndUnreadCountsFollowTheMessages() throws Exception {
        ImServer.joinGroup("g" + run, "G", Arrays.asList(ann, bob));
        login(bob);
        // bob sends ann two private messages and one group message.
        text(ann, "private", "hello");
        text(ann, "private", "again");
        text("g" + run, "group", "group hi");
        login(ann);
        QmlHost.call(im, "getMsgUnreadCounts", "");
        QmlHost.call(im, "getMsgUnreadCount", "{\"type\":\"private\",\"target\":\"" + bob + "\"}");
        QmlHost.call(im, "getMsgUnreadCountByType", "group");
        // Expected counts: 3 unread in all, 2 from bob in private and 1 of type group.
        assertEquals("3 2 1", last("getMsgUnreadCountsCompleted") + " " + new JSONObject(last("getMsgUnreadCountCompleted")).getInt("count")
                + " " + last("getMsgUnreadCountByTypeCompleted"));
        QmlHost.call(im, "markMsgReaded", "{\"type\":\"private\",\"target\":\"" + bob + "\"}");
        QmlHost.call(im, "getMsgUnreadCounts", "");
        // After the private conversation is marked read, only the group's 1 unread remains.
        assertEquals("1", last("getMsgUnreadCountsCompleted"));

        String conversation = "\"type\":\"private\",\"target\":\"" + bob + "\"";
        QmlHost.call(im, "setConversationToTop", "{" + conversation + ",\"isTop\":\"true\"}");
        QmlHost.call(im, "saveTextMessageDraft", "{" + conversation + ",\"content\":\"half a thought\"}");
        QmlHost.call(im, "setConversationNotificationStatus", "{" + conversation + ",\"status\":0}");
        QmlHost.call(im, "getConversationNotificationStatus", "{" + conversation + "}");
        // Notification status 0 must read DO_NOT_DISTURB.
        assertEquals("DO_NOT_DISTURB", new JSONObject(last("getConversationNotificationStatusCompleted")).getString("status"));
        // The "ghost" group never had messages; its notification status must fall back to NOTIFY.
        QmlHost.call(im, "getTextMessageDraft", "{\"type\":\"group\",\"target\":\"ghost\"}");
        QmlHost.call(im, "getConversationNotificationStatus", "{\"type\":\"group\",\"target\":\"ghost\"}");
        assertEquals("NOTIFY", new JSONObject(last("getConversationNotificationStatusCompleted")).getString("status"));
        QmlHost.call(im, "getConversationList", "");
        JSONArray list = new JSONArray(last("getConversationListCompleted"));
        JSONObject top = list.getJSONObject(0);
        // The pinned private conversation must come first, with its draft, its latest text "again"
        // and 0 unread.
        assertEquals(bob + " true half a thought again 0", top.getString("targetId") + " " + top.getBoolean("isTop") + " "
                + top.getString("draft") + " " + top.getJSONObject("latestMessage").getString("content") + " " + top.getInt("unreadMessageCount"));
        // Two conversations exist: the private one with bob and the group.
        assertEquals(2, list.length());
        QmlHost.call(im, "getConversationListByType", "group");
        assertEquals("g" + run, new JSONArray(last("getConversationListByTypeCompleted")).getJSONObject(0).getString("targetId"));
        QmlHost.call(im, "clearTextMessageDraft", "{" + conversation + "}");
        QmlHost.call(im, "getTextMessageDraft", "{" + conversation + "}");
        // Once cleared, the draft must be JSON null.
        assertTrue(new JSONObject(last("getTextMessageDraftCompleted")).isNull("draft"));

        QmlHost.call(im, "removeConversation", "{" + conversation + "}");
        QmlHost.call(im, "getConversation", "{" + conversation + "}");
        // After removal the private conversation must be reported as CONVERSATION_NOT_FOUND.
        assertEquals("CONVERSATION_NOT_FOUND", last("getConversationError"));
        // Clearing by type group removes the last conversation, which leaves an empty list.
        QmlHost.call(im, "clearConversations", "group");
        QmlHost.call(im, "getConversationList", "");
        assertEquals("[]", last("getConversationListCompleted"));
    }

    @Test
    public void discussionsAreMadeChangedAndReachTheirMembers() throws Exception {
        QmlHost.call(im, "createDiscussion", "{\"name\":\"Trip\",\"users\":[\"" + bob + "\"]}");
        // The new discussion's id is read back from the completion event.
        String id = new JSONObject(last("createDiscussionCompleted")).getString("discussionId");
        QmlHost.call(im, "addMemberToDiscussion", "{\"discussionId\":\"" + id + "\",\"users\":[\"" + cat + "\"]}");
        QmlHost.call(im, "setDiscussionName", "{\"discussionId\":\"" + id + "\",\"name\":\"Summer trip\"}");
        // cat is added and then removed, so the members must be ann and bob in that order, with
        // ann as creator.
        QmlHost.call(im, "removeMemberFromDiscussion", "{\"discussionId\":\"" + id + "\",\"userId\":\"" + cat + "\"}");
        QmlHost.call(im, "getDiscussion", id);
        JSONObject discussion = new JSONObject(last("getDiscussionCompleted"));
        assertEquals(ann + " Summer trip", discussion.getString("creatorId") + " " + discussion.getString("name"));
        assertEquals(new JSONArray(Arrays.asList(ann, bob)).toString(), discussion.getString("memberIds"));
        // Closing invites is what makes bob's later invite fail with INVITE_CLOSED.
        QmlHost.call(im, "setDiscussionInviteStatus", "{\"discussionId\":\"" + id + "\",\"status\":\"closed\"}");
        assertEquals(1, QmlHost.values("setDiscussionInviteStatusCompleted").size());
        text(id, "discussion", "plans?");

        login(bob);
        // bob must have received ann's discussion text by the time he logs in.
        assertEquals("plans?", new JSONObject(last("receiveTextMsg")).getString("content"));
        QmlHost.call(im, "addMemberToDiscussion", "{\"discussionId\":\"" + id + "\",\"users\":[\"" + cat + "\"]}");
        assertEquals("INVITE_CLOSED", last("addMemberToDiscussionError"));
        QmlHost.call(im, "quitDiscussion", id);
        QmlHost.call(im, "getDiscussion", id);
        // The quit result carries the discussion id, and a lookup afterwards must fail with
        // NOT_IN_DISCUSSION.
        assertEquals(id + " NOT_IN_DISCUSSION", last("quitDiscussionCompleted") + " " + last("getDiscussionError"));
    }
}
