// Replacement for the RongCloud IM SDK (io.rong.imlib), which can't be had here: a typing status in a
// conversation, with the object name of the kind of message being typed.
package io.rong.imlib.TypingMessage;

/**
 * Carries only the content type, while the SDK's TypingStatus also holds the typing user's id and
 * the sent time.
 */
public class TypingStatus {
    private final String typingContentType;

    public TypingStatus(String typingContentType) {
        this.typingContentType = typingContentType;
    }

    public String getTypingContentType() {
        return typingContentType;
    }
}
