// Replacement for the RongCloud IM SDK (io.rong.imlib), which can't be had here: one user's typing status
// in a conversation, with the object name of the kind of message being typed.
package io.rong.imlib.TypingMessage;

public class TypingStatus {
    private final String userId;
    private final String typingContentType;
    private final long sentTime;

    public TypingStatus(String userId, String typingContentType, long sentTime) {
        this.userId = userId;
        this.typingContentType = typingContentType;
        this.sentTime = sentTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getTypingContentType() {
        return typingContentType;
    }

    public long getSentTime() {
        return sentTime;
    }
}
