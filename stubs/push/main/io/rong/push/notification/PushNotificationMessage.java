// Stand-in for RongCloud push (io.rong.push), a push service not rebuilt here: one push notification, read from the extras of the
// push service's broadcast (each getter's name without "get", first letter lower case).
package io.rong.push.notification;

import android.os.Bundle;

import io.rong.imlib.model.Conversation;

/**
 * Each getter reads its key from the Bundle given at construction (a null Bundle counts as empty),
 * so a missing key gives null, or 0 for getReceivedTime.
 */
public class PushNotificationMessage {
    private final Bundle fields;

    public PushNotificationMessage(Bundle fields) {
        this.fields = fields == null ? new Bundle() : fields;
    }

    public Conversation.ConversationType getConversationType() {
        String type = fields.getString("conversationType");
        return type == null ? null : Conversation.ConversationType.valueOf(type);
    }

    public String getExtra() {
        return fields.getString("extra");
    }

    public String getObjectName() {
        return fields.getString("objectName");
    }

    public String getPushId() {
        return fields.getString("pushId");
    }

    public String getPushContent() {
        return fields.getString("pushContent");
    }

    public String getPushData() {
        return fields.getString("pushData");
    }

    public String getPushFlag() {
        return fields.getString("pushFlag");
    }

    public String getPushTitle() {
        return fields.getString("pushTitle");
    }

    public long getReceivedTime() {
        return fields.getLong("receivedTime");
    }

    public String getSenderId() {
        return fields.getString("senderId");
    }

    public String getSenderName() {
        return fields.getString("senderName");
    }

    public String getSenderPortrait() {
        return fields.getString("senderPortrait");
    }

    public String getTargetId() {
        return fields.getString("targetId");
    }

    public String getTargetUserName() {
        return fields.getString("targetUserName");
    }
}
