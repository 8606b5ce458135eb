// Replacement for the RongCloud IM SDK (io.rong.imlib.model), which can't be had here: one conversation of
// the connected user's local store, with what its list shows.
package io.rong.imlib.model;

public class Conversation {

    /**
     * Fewer types than the SDK's enum, which also has public-service, push-service and other
     * conversation types.
     */
    public enum ConversationType {
        NONE, PRIVATE, DISCUSSION, GROUP, CHATROOM, CUSTOMER_SERVICE, SYSTEM
    }

    public enum ConversationNotificationStatus {
        DO_NOT_DISTURB, NOTIFY;

        public static ConversationNotificationStatus setValue(int value) {
            return value == 0 ? DO_NOT_DISTURB : NOTIFY;
        }
    }

    private final ConversationType conversationType;
    private final String targetId;
    private String conversationTitle;
    private String draft;
    private boolean top;
    private ConversationNotificationStatus notificationStatus = ConversationNotificationStatus.NOTIFY;
    private Message latest;
    private int unreadMessageCount;
    private int mentionedCount;

    public Conversation(ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.conversationTitle = targetId;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public ConversationNotificationStatus getNotificationStatus() {
        return notificationStatus;
    }

    public void setNotificationStatus(ConversationNotificationStatus notificationStatus) {
        this.notificationStatus = notificationStatus;
    }

    /** Sets the latest message, from which the list's message fields come. */
    public void setLatest(Message latest) {
        this.latest = latest;
    }

    /**
     * This and the other latest-message getters read the one Message given to setLatest, whereas
     * the SDK's Conversation stores each latest-message field on its own with its own setter.
     */
    public MessageContent getLatestMessage() {
        return latest == null ? null : latest.getContent();
    }

    public int getLatestMessageId() {
        return latest == null ? -1 : latest.getMessageId();
    }

    public String getObjectName() {
        return latest == null ? null : latest.getObjectName();
    }

    public Message.ReceivedStatus getReceivedStatus() {
        return latest == null ? null : latest.getReceivedStatus();
    }

    public long getReceivedTime() {
        return latest == null ? 0 : latest.getReceivedTime();
    }

    public String getSenderUserId() {
        return latest == null ? null : latest.getSenderUserId();
    }

    public Message.SentStatus getSentStatus() {
        return latest == null ? null : latest.getSentStatus();
    }

    public long getSentTime() {
        return latest == null ? 0 : latest.getSentTime();
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public int getMentionedCount() {
        return mentionedCount;
    }

    public void setMentionedCount(int mentionedCount) {
        this.mentionedCount = mentionedCount;
    }
}
