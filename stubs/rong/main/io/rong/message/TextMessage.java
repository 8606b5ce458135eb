// Replacement for the RongCloud IM SDK (io.rong.message), which can't be had here: a text message.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag("RC:TxtMsg")
public class TextMessage extends MessageContent {
    /**
     * Only the content is kept here; the SDK's text message also carries an extra string.
     */
    private String content;

    public static TextMessage obtain(String content) {
        TextMessage message = new TextMessage();
        message.content = content;
        return message;
    }

    public String getContent() {
        return content;
    }

    @Override
    protected void write(JSONObject json) throws JSONException {
        json.put("content", content);
    }

    @Override
    protected void read(JSONObject json) throws JSONException {
        content = json.optString("content", null);
    }
}
