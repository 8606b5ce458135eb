// Replacement for the RongCloud IM SDK (io.rong.imlib.model), which can't be had here: what a message
// carries. encode() is the JSON of its fields, which is what travels to the server; decode turns it back
// into the message class that its object name stands for.
package io.rong.imlib.model;

import android.net.Uri;

import io.rong.imlib.MessageTag;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class MessageContent {
    /**
     * Only these classes can come back from decode; a message type that the SDK would know through
     * registration gives null here.
     */
    private static final Class<?>[] KINDS = {TextMessage.class, ImageMessage.class, VoiceMessage.class, FileMessage.class,
            RichContentMessage.class, LocationMessage.class, RecallNotificationMessage.class};

    private UserInfo userInfo;
    private MentionedInfo mentionedInfo;
    private String extra;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public MentionedInfo getMentionedInfo() {
        return mentionedInfo;
    }

    public void setMentionedInfo(MentionedInfo mentionedInfo) {
        this.mentionedInfo = mentionedInfo;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public JSONObject getJsonMentionInfo() {
        if (mentionedInfo == null) {
            return null;
        }
        try {
            return new JSONObject().put("type", mentionedInfo.getType().name())
                    .put("userIdList", mentionedInfo.getMentionedUserIdList() == null ? null : new JSONArray(mentionedInfo.getMentionedUserIdList()))
                    .put("mentionedContent", mentionedInfo.getMentionedContent());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject getJSONUserInfo() {
        if (userInfo == null) {
            return null;
        }
        try {
            return new JSONObject().put("id", userInfo.getUserId()).put("name", userInfo.getName())
                    .put("portrait", userInfo.getPortraitUri() == null ? null : userInfo.getPortraitUri().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON of this message's own fields. */
    protected abstract void write(JSONObject json) throws JSONException;

    /** Reads this message's own fields back. */
    protected abstract void read(JSONObject json) throws JSONException;

    /**
     * Concrete here, building JSON through write() and adding the shared fields; in the SDK,
     * encode is abstract and each message class produces its own bytes.
     */
    public byte[] encode() {
        try {
            JSONObject json = new JSONObject();
            write(json);
            json.put("extra", extra).put("user", getJSONUserInfo()).put("mentionedInfo", getJsonMentionInfo());
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String objectNameOf(MessageContent content) {
        return content.getClass().getAnnotation(MessageTag.class).value();
    }

    /** The message that encode() wrote under that object name, or null for an unknown one. */
    public static MessageContent decode(String objectName, byte[] data) {
        try {
            // The SDK has no such lookup, and each message class there rebuilds itself from the
            // bytes in its own constructor.
            for (Class<?> kind : KINDS) {
                if (kind.getAnnotation(MessageTag.class).value().equals(objectName)) {
                    MessageContent content = (MessageContent) kind.getDeclaredConstructor().newInstance();
                    JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    content.read(json);
                    content.extra = json.isNull("extra") ? null : json.getString("extra");
                    JSONObject user = json.optJSONObject("user");
                    if (user != null) {
                        content.userInfo = new UserInfo(user.getString("id"), user.optString("name", null),
                                user.isNull("portrait") ? null : Uri.parse(user.getString("portrait")));
                    }
                    JSONObject mentioned = json.optJSONObject("mentionedInfo");
                    if (mentioned != null) {
                        List<String> users = null;
                        JSONArray ids = mentioned.optJSONArray("userIdList");
                        if (ids != null) {
                            users = new ArrayList<>();
                            for (int i = 0; i < ids.length(); i++) {
                                users.add(ids.getString(i));
                            }
                        }
                        content.mentionedInfo = new MentionedInfo(MentionedInfo.MentionedType.valueOf(mentioned.getString("type")),
                                users, mentioned.optString("mentionedContent", null));
                    }
                    return content;
                }
            }
            return null;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Uri uri(JSONObject json, String key) {
        return json.isNull(key) ? null : Uri.parse(json.optString(key));
    }

    protected static String text(Uri uri) {
        return uri == null ? null : uri.toString();
    }
}
