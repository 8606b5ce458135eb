// Replacement for the RongCloud IM SDK's client (io.rong.imlib.RongIMClient), which can't be had here. It
// connects with a token that the in-process server (stubs.rong.ImServer) issued, sends through that
// server, and keeps the connected user's messages and conversations in a local store (in memory, one per
// user, for the life of the process). Callbacks run on the calling thread; received messages reach the
// listeners on the thread that delivered them.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.TypingMessage.TypingStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.RecallNotificationMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.rong.ImServer;

public class RongIMClient {

    public enum ErrorCode {
        UNKNOWN(-1, "unknown error"),
        NOT_CONNECTED(30001, "not connected"),
        TARGET_NOT_FOUND(ImServer.TARGET_NOT_FOUND, "target does not exist"),
        NOT_IN_DISCUSSION(ImServer.NOT_IN_DISCUSSION, "not in the discussion"),
        NOT_IN_GROUP(ImServer.NOT_IN_GROUP, "not in the group"),
        FORBIDDEN_IN_GROUP(ImServer.FORBIDDEN_IN_GROUP, "muted in the group"),
        NOT_IN_CHATROOM(ImServer.NOT_IN_CHATROOM, "not in the chat room"),
        REJECTED_BY_BLACKLIST(ImServer.REJECTED_BY_BLACKLIST, "rejected by the blacklist"),
        INVITE_CLOSED(ImServer.INVITE_CLOSED, "the discussion's invitations are closed"),
        MESSAGE_NOT_FOUND(ImServer.MESSAGE_NOT_FOUND, "no such message"),
        CONVERSATION_NOT_FOUND(34001, "no such conversation");

        /**
         * No getter for the code here; RongCloud's ErrorCode gives it through getValue().
         */
        private final int code;
        private final String message;

        ErrorCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public static ErrorCode valueOf(int code) {
            for (ErrorCode error : values()) {
                if (error.code == code) {
                    return error;
                }
            }
            return UNKNOWN;
        }
    }

    public enum BlacklistStatus {
        IN_BLACK_LIST, NOT_IN_BLACK_LIST
    }

    public enum DiscussionInviteStatus {
        OPENED, CLOSED
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public abstract static class GetBlacklistCallback extends ResultCallback<String[]> {
    }

    public abstract static class CreateDiscussionCallback extends ResultCallback<String> {
    }

    public abstract static class SendImageMessageCallback {
        public abstract void onAttached(Message message);

        public abstract void onError(Message message, ErrorCode errorCode);

        public abstract void onSuccess(Message message);

        public abstract void onProgress(Message message, int progress);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            NETWORK_UNAVAILABLE, CONNECTED, CONNECTING, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT, TOKEN_INCORRECT
        }

        void onChanged(ConnectionStatus connectionStatus);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public interface OnRecallMessageListener {
        boolean onMessageRecalled(Message message, RecallNotificationMessage recallNotificationMessage);
    }

    public interface ReadReceiptListener {
        void onReadReceiptReceived(Message message);

        void onMessageReceiptRequest(Conversation.ConversationType type, String targetId, String messageUId);

        void onMessageReceiptResponse(Conversation.ConversationType type, String targetId, String messageUId, HashMap<String, Long> respondUserIdList);
    }

    public interface TypingStatusListener {
        void onTypingStatusChanged(Conversation.ConversationType type, String targetId, Collection<TypingStatus> typingStatusSet);
    }

    /** One user's messages and conversations. */
    private static final class Store {
        final Map<Integer, Message> messages = new LinkedHashMap<>();
        final Map<String, Conversation> conversations = new LinkedHashMap<>();
    }

    private static final RongIMClient instance = new RongIMClient();
    private static final Map<String, Store> stores = new HashMap<>();
    private static int lastMessageId;
    private static OnReceiveMessageListener receiveListener;
    private static ConnectionStatusListener statusListener;
    private static OnRecallMessageListener recallListener;
    private static ReadReceiptListener receiptListener;
    private static TypingStatusListener typingListener;
    private static ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private static String currentUserId;

    public static RongIMClient getInstance() {
        return instance;
    }

    /**
     * Does nothing here; the RongCloud SDK must be initialized with the app key before connect.
     */
    public static void init(Context context, String appKey) {
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public static void setOnRecallMessageListener(OnRecallMessageListener listener) {
        recallListener = listener;
    }

    public static void setReadReceiptListener(ReadReceiptListener listener) {
        receiptListener = listener;
    }

    public static void setTypingStatusListener(TypingStatusListener listener) {
        typingListener = listener;
    }

    private static void changeStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        status = newStatus;
        if (statusListener != null) {
            statusListener.onChanged(newStatus);
        }
    }

    /** Connects as the user the server issued that token to; messages waiting for it come after onSuccess. */
    public static RongIMClient connect(String token, ConnectCallback callback) {
        final String userId = ImServer.userOfToken(token);
        if (userId == null) {
            changeStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
            callback.onTokenIncorrect();
            return instance;
        }
        if (currentUserId != null) {
            ImServer.disconnect(currentUserId);
        }
        currentUserId = userId;
        // CONNECTED is set within this call; the RongCloud SDK connects over the network
        // asynchronously.
        changeStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        callback.onSuccess(userId);
        ImServer.connect(userId, new ImServer.Session() {
            @Override
            public void deliver(ImServer.Envelope envelope) {
                instance.receive(userId, envelope);
            }
        });
        return instance;
    }

    public void logout() {
        if (currentUserId != null) {
            ImServer.disconnect(currentUserId);
            currentUserId = null;
        }
        changeStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    private static synchronized Store store() {
        Store store = stores.get(currentUserId);
        if (store == null) {
            stores.put(currentUserId, store = new Store());
        }
        return store;
    }

    private static String key(Conversation.ConversationType type, String target) {
        return type.name() + "/" + target;
    }

    private static synchronized Conversation conversation(Conversation.ConversationType type, String target) {
        Store store = store();
        Conversation conversation = store.conversations.get(key(type, target));
        if (conversation == null) {
            store.conversations.put(key(type, target), conversation = new Conversation(type, target));
        }
        return conversation;
    }

    /** Keeps the message in the store with a new id and makes it its conversation's latest. */
    private static synchronized Message keep(Message message) {
        message.setMessageId(++lastMessageId);
        store().messages.put(message.getMessageId(), message);
        conversation(message.getConversationType(), message.getTargetId()).setLatest(message);
        return message;
    }

    private static boolean mentionsMe(MessageContent content) {
        MentionedInfo mentioned = content.getMentionedInfo();
        return mentioned != null && (mentioned.getType() == MentionedInfo.MentionedType.ALL
                || mentioned.getMentionedUserIdList() != null && mentioned.getMentionedUserIdList().contains(currentUserId));
    }

    private void receive(String userId, ImServer.Envelope envelope) {
        if (!userId.equals(currentUserId)) {
            return;
        }
        Conversation.ConversationType type = Conversation.ConversationType.valueOf(envelope.type);
        if (envelope.kind == ImServer.Envelope.Kind.TYPING) {
            if (typingListener != null) {
                typingListener.onTypingStatusChanged(type, envelope.target,
                        Collections.singletonList(new TypingStatus(envelope.objectName)));
            }
            return;
        }
        if (envelope.kind == ImServer.Envelope.Kind.RECEIPT) {
            Message receipt = Message.obtain(envelope.target, type, RecallNotificationMessage.obtain(envelope.from, envelope.sentTime, null));
            receipt.setSenderUserId(envelope.from);
            receipt.setSentTime(envelope.sentTime);
            if (receiptListener != null) {
                receiptListener.onReadReceiptReceived(receipt);
            }
            return;
        }
        if (envelope.kind == ImServer.Envelope.Kind.RECALL) {
            Message recalled = null;
            synchronized (RongIMClient.class) {
                for (Message message : store().messages.values()) {
                    if (envelope.uid.equals(message.getUId())) {
                        recalled = message;
                    }
                }
            }
            RecallNotificationMessage notice = RecallNotificationMessage.obtain(envelope.from, envelope.sentTime, envelope.objectName);
            if (recalled != null) {
                recalled.setContent(notice);
            }
            if (recallListener != null && recalled != null) {
                recallListener.onMessageRecalled(recalled, notice);
            }
            return;
        }
        Message message = Message.obtain(envelope.target, type, MessageContent.decode(envelope.objectName, envelope.content));
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        message.setSenderUserId(envelope.from);
        message.setSentTime(envelope.sentTime);
        message.setReceivedTime(System.currentTimeMillis());
        message.setSentStatus(Message.SentStatus.SENT);
        message.setUId(envelope.uid);
        synchronized (RongIMClient.class) {
            keep(message);
            Conversation conversation = conversation(type, envelope.target);
            conversation.setUnreadMessageCount(conversation.getUnreadMessageCount() + 1);
            if (mentionsMe(message.getContent())) {
                conversation.setMentionedCount(conversation.getMentionedCount() + 1);
            }
        }
        if (receiveListener != null) {
            // left is always 0 here, as each envelope comes alone; the RongCloud SDK passes the
            // count of messages still to come in a batch.
            receiveListener.onReceived(message, 0);
        }
    }

    /** Sends a kept message through the server; fills in its uid and time, or marks it failed. */
    private ErrorCode transmit(Message message) {
        if (currentUserId == null) {
            message.setSentStatus(Message.SentStatus.FAILED);
            return ErrorCode.NOT_CONNECTED;
        }
        try {
            ImServer.Envelope envelope = ImServer.send(currentUserId, message.getConversationType().name(), message.getTargetId(),
                    message.getObjectName(), message.getContent().encode());
            message.setUId(envelope.uid);
            message.setSentTime(envelope.sentTime);
            message.setSentStatus(Message.SentStatus.SENT);
            return null;
        } catch (ImServer.Refused refused) {
            message.setSentStatus(Message.SentStatus.FAILED);
            return ErrorCode.valueOf(refused.code);
        }
    }

    private static Message outgoing(Message message) {
        message.setSenderUserId(currentUserId);
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSentTime(System.currentTimeMillis());
        return keep(message);
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent,
                            String pushData, IRongCallback.ISendMessageCallback callback) {
        // pushContent and pushData are dropped here and in the other sends; RongCloud uses them
        // for the receiver's offline push notification.
        send(outgoing(Message.obtain(targetId, type, content)), callback);
    }

    /** Attaches the kept message, uploads a media message's file in one step, then sends it. */
    private void send(Message message, IRongCallback.ISendMessageCallback callback) {
        callback.onAttached(message);
        if (callback instanceof IRongCallback.ISendMediaMessageCallback) {
            ((IRongCallback.ISendMediaMessageCallback) callback).onProgress(message, 100);
        }
        ErrorCode error = transmit(message);
        if (error == null) {
            callback.onSuccess(message);
        } else {
            callback.onError(message, error);
        }
    }

    public void sendImageMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent,
                                 String pushData, SendImageMessageCallback callback) {
        Message message = outgoing(Message.obtain(targetId, type, content));
        callback.onAttached(message);
        // Progress jumps straight to 100; the RongCloud SDK reports it in steps while the image
        // uploads.
        callback.onProgress(message, 100);
        ErrorCode error = transmit(message);
        if (error == null) {
            callback.onSuccess(message);
        } else {
            callback.onError(message, error);
        }
    }

    public void sendMediaMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMediaMessageCallback callback) {
        send(outgoing(message), callback);
    }

    public synchronized void getMessage(int messageId, ResultCallback<Message> callback) {
        Message message = store().messages.get(messageId);
        if (message == null) {
            callback.onError(ErrorCode.MESSAGE_NOT_FOUND);
        } else {
            callback.onSuccess(message);
        }
    }

    public void recallMessage(Message message, String pushContent, ResultCallback<RecallNotificationMessage> callback) {
        try {
            if (currentUserId == null || message.getUId() == null) {
                throw new ImServer.Refused(ImServer.MESSAGE_NOT_FOUND);
            }
            long time = ImServer.recall(currentUserId, message.getUId());
            RecallNotificationMessage notice = RecallNotificationMessage.obtain(currentUserId, time, message.getObjectName());
            message.setContent(notice);
            callback.onSuccess(notice);
        } catch (ImServer.Refused refused) {
            callback.onError(ErrorCode.valueOf(refused.code));
        }
    }

    public void sendReadReceiptMessage(Conversation.ConversationType type, String targetId, long timestamp) {
        try {
            ImServer.readReceipt(currentUserId, targetId, timestamp);
        } catch (ImServer.Refused refused) {
            refused.printStackTrace();
        }
    }

    public void sendTypingStatus(Conversation.ConversationType type, String targetId, String typingContentType) {
        try {
            ImServer.typing(currentUserId, type.name(), targetId, typingContentType);
        } catch (ImServer.Refused refused) {
            refused.printStackTrace();
        }
    }

    // blacklist

    public void addToBlacklist(String userId, OperationCallback callback) {
        ImServer.block(currentUserId, userId);
        callback.onSuccess();
    }

    public void removeFromBlacklist(String userId, OperationCallback callback) {
        ImServer.unblock(currentUserId, userId);
        callback.onSuccess();
    }

    public void getBlacklistStatus(String userId, ResultCallback<BlacklistStatus> callback) {
        callback.onSuccess(ImServer.blacklist(currentUserId).contains(userId) ? BlacklistStatus.IN_BLACK_LIST : BlacklistStatus.NOT_IN_BLACK_LIST);
    }

    public void getBlacklist(GetBlacklistCallback callback) {
        callback.onSuccess(ImServer.blacklist(currentUserId).toArray(new String[0]));
    }

    // the message store

    private static synchronized List<Message> messagesOf(Conversation.ConversationType type, String targetId) {
        List<Message> found = new ArrayList<>();
        for (Message message : store().messages.values()) {
            if (message.getConversationType() == type && message.getTargetId().equals(targetId)) {
                found.add(message);
            }
        }
        return found;
    }

    /** Makes the conversation's latest message the newest one still kept. */
    private static synchronized void refreshLatest(Conversation.ConversationType type, String targetId) {
        Conversation conversation = store().conversations.get(key(type, targetId));
        if (conversation != null) {
            List<Message> left = messagesOf(type, targetId);
            conversation.setLatest(left.isEmpty() ? null : left.get(left.size() - 1));
        }
    }

    public synchronized void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        for (int id : messageIds) {
            Message removed = store().messages.remove(id);
            if (removed != null) {
                refreshLatest(removed.getConversationType(), removed.getTargetId());
            }
        }
        callback.onSuccess(true);
    }

    public synchronized void clearMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        for (Message message : messagesOf(type, targetId)) {
            store().messages.remove(message.getMessageId());
        }
        refreshLatest(type, targetId);
        callback.onSuccess(true);
    }

    public synchronized void setMessageReceivedStatus(int messageId, Message.ReceivedStatus receivedStatus, ResultCallback<Boolean> callback) {
        Message message = store().messages.get(messageId);
        if (message == null) {
            callback.onError(ErrorCode.MESSAGE_NOT_FOUND);
            return;
        }
        message.setReceivedStatus(receivedStatus);
        callback.onSuccess(true);
    }

    public synchronized void setMessageSentStatus(int messageId, Message.SentStatus sentStatus, ResultCallback<Boolean> callback) {
        Message message = store().messages.get(messageId);
        if (message == null) {
            callback.onError(ErrorCode.MESSAGE_NOT_FOUND);
            return;
        }
        message.setSentStatus(sentStatus);
        callback.onSuccess(true);
    }

    public synchronized void insertMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                                           MessageContent content, ResultCallback<Message> callback) {
        Message message = Message.obtain(targetId, type, content);
        message.setSenderUserId(senderUserId);
        message.setMessageDirection(senderUserId != null && senderUserId.equals(currentUserId)
                ? Message.MessageDirection.SEND : Message.MessageDirection.RECEIVE);
        message.setSentTime(System.currentTimeMillis());
        callback.onSuccess(keep(message));
    }

    /** Newest first, at most count. */
    private static List<Message> newest(List<Message> messages, int count) {
        List<Message> result = new ArrayList<>(messages);
        Collections.reverse(result);
        return result.subList(0, Math.max(0, Math.min(count, result.size())));
    }

    public synchronized void getLatestMessages(Conversation.ConversationType type, String targetId, int count, ResultCallback<List<Message>> callback) {
        callback.onSuccess(newest(messagesOf(type, targetId), count));
    }

    /** The count messages before oldestMessageId (-1: from the newest), newest first. */
    public synchronized void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count,
                                                ResultCallback<List<Message>> callback) {
        List<Message> older = new ArrayList<>();
        for (Message message : messagesOf(type, targetId)) {
            if (oldestMessageId < 0 || message.getMessageId() < oldestMessageId) {
                older.add(message);
            }
        }
        callback.onSuccess(newest(older, count));
    }

    public synchronized void getUnreadMentionedMessages(Conversation.ConversationType type, String targetId, ResultCallback<List<Message>> callback) {
        List<Message> mentioned = new ArrayList<>();
        for (Message message : messagesOf(type, targetId)) {
            if (message.getMessageDirection() == Message.MessageDirection.RECEIVE && !message.getReceivedStatus().isRead()
                    && mentionsMe(message.getContent())) {
                mentioned.add(message);
            }
        }
        callback.onSuccess(mentioned);
    }

    // conversations

    private static synchronized List<Conversation> conversations(Conversation.ConversationType... types) {
        List<Conversation> found = new ArrayList<>();
        for (Conversation conversation : store().conversations.values()) {
            if (types.length == 0 || Arrays.asList(types).contains(conversation.getConversationType())) {
                found.add(conversation);
            }
        }
        Collections.sort(found, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                if (a.isTop() != b.isTop()) {
                    return a.isTop() ? -1 : 1;
                }
                return Long.compare(Math.max(b.getSentTime(), b.getReceivedTime()), Math.max(a.getSentTime(), a.getReceivedTime()));
            }
        });
        return found;
    }

    public void getConversationList(ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        callback.onSuccess(conversations(types));
    }

    public synchronized void getConversation(Conversation.ConversationType type, String targetId, ResultCallback<Conversation> callback) {
        Conversation conversation = store().conversations.get(key(type, targetId));
        if (conversation == null) {
            callback.onError(ErrorCode.CONVERSATION_NOT_FOUND);
        } else {
            callback.onSuccess(conversation);
        }
    }

    public synchronized void clearConversations(ResultCallback callback, Conversation.ConversationType... types) {
        for (Conversation conversation : conversations(types)) {
            for (Message message : messagesOf(conversation.getConversationType(), conversation.getTargetId())) {
                store().messages.remove(message.getMessageId());
            }
            store().conversations.remove(key(conversation.getConversationType(), conversation.getTargetId()));
        }
        callback.onSuccess(true);
    }

    public synchronized void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        callback.onSuccess(store().conversations.remove(key(type, targetId)) != null);
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop, ResultCallback<Boolean> callback) {
        conversation(type, targetId).setTop(isTop);
        callback.onSuccess(true);
    }

    public synchronized void getTextMessageDraft(Conversation.ConversationType type, String targetId, ResultCallback<String> callback) {
        Conversation conversation = store().conversations.get(key(type, targetId));
        callback.onSuccess(conversation == null ? null : conversation.getDraft());
    }

    public void saveTextMessageDraft(Conversation.ConversationType type, String targetId, String content, ResultCallback<Boolean> callback) {
        conversation(type, targetId).setDraft(content);
        callback.onSuccess(true);
    }

    public void clearTextMessageDraft(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        conversation(type, targetId).setDraft(null);
        callback.onSuccess(true);
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  Conversation.ConversationNotificationStatus notificationStatus,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        conversation(type, targetId).setNotificationStatus(notificationStatus);
        callback.onSuccess(notificationStatus);
    }

    public synchronized void getConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                               ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        Conversation conversation = store().conversations.get(key(type, targetId));
        callback.onSuccess(conversation == null ? Conversation.ConversationNotificationStatus.NOTIFY : conversation.getNotificationStatus());
    }

    // unread counts

    private static int unread(List<Conversation> conversations) {
        int count = 0;
        for (Conversation conversation : conversations) {
            count += conversation.getUnreadMessageCount();
        }
        return count;
    }

    public void getTotalUnreadCount(ResultCallback<Integer> callback) {
        callback.onSuccess(unread(conversations()));
    }

    public synchronized void getUnreadCount(Conversation.ConversationType type, String targetId, ResultCallback<Integer> callback) {
        Conversation conversation = store().conversations.get(key(type, targetId));
        callback.onSuccess(conversation == null ? 0 : conversation.getUnreadMessageCount());
    }

    public void getUnreadCount(ResultCallback<Integer> callback, Conversation.ConversationType... types) {
        callback.onSuccess(unread(conversations(types)));
    }

    public synchronized void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        for (Message message : messagesOf(type, targetId)) {
            message.getReceivedStatus().setRead();
        }
        Conversation conversation = conversation(type, targetId);
        conversation.setUnreadMessageCount(0);
        conversation.setMentionedCount(0);
        callback.onSuccess(true);
    }

    // discussions and chat rooms

    /** A request to the server that it may refuse. */
    private interface Request {
        void send() throws ImServer.Refused;
    }

    private static void operate(OperationCallback callback, Request request) {
        try {
            request.send();
            callback.onSuccess();
        } catch (ImServer.Refused refused) {
            callback.onError(ErrorCode.valueOf(refused.code));
        }
    }

    public void createDiscussion(String name, List<String> userIdList, CreateDiscussionCallback callback) {
        callback.onSuccess(ImServer.createDiscussion(currentUserId, name, userIdList));
    }

    public void addMemberToDiscussion(String discussionId, List<String> userIdList, OperationCallback callback) {
        operate(callback, () -> ImServer.addToDiscussion(discussionId, currentUserId, userIdList));
    }

    public void removeMemberFromDiscussion(String discussionId, String userId, OperationCallback callback) {
        operate(callback, () -> ImServer.removeFromDiscussion(discussionId, currentUserId, userId));
    }

    public void quitDiscussion(String discussionId, OperationCallback callback) {
        operate(callback, () -> ImServer.quitDiscussion(discussionId, currentUserId));
    }

    public void getDiscussion(String discussionId, ResultCallback<Discussion> callback) {
        try {
            List<String> fields = ImServer.discussion(discussionId, currentUserId);
            callback.onSuccess(new Discussion(discussionId, fields.get(0), fields.get(1), fields.subList(3, fields.size())));
        } catch (ImServer.Refused refused) {
            callback.onError(ErrorCode.valueOf(refused.code));
        }
    }

    public void setDiscussionName(String discussionId, String name, OperationCallback callback) {
        operate(callback, () -> ImServer.renameDiscussion(discussionId, currentUserId, name));
    }

    public void setDiscussionInviteStatus(String discussionId, DiscussionInviteStatus status, OperationCallback callback) {
        operate(callback, () -> ImServer.setDiscussionInviteOpen(discussionId, currentUserId, status == DiscussionInviteStatus.OPENED));
    }

    public void quitChatRoom(String chatRoomId, OperationCallback callback) {
        operate(callback, () -> ImServer.quitChatRoom(chatRoomId, currentUserId));
    }
}
