// Replacement for the RongCloud IM SDK (io.rong.message), which can't be had here: a rich message: a title, text, an image address and a link.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag("RC:ImgTextMsg")
public class RichContentMessage extends MessageContent {
    private String title;
    private String content;
    private String imgUrl;
    private String url;

    public static RichContentMessage obtain(String title, String content, String imgUrl, String url) {
        RichContentMessage message = new RichContentMessage();
        message.title = title;
        message.content = content;
        message.imgUrl = imgUrl;
        message.url = url;
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected void write(JSONObject json) throws JSONException {
        // The keys are the same as the SDK's rich message, less its extra string, which is neither
        // written nor read here.
        json.put("title", title).put("content", content).put("imageUri", imgUrl).put("url", url);
    }

    @Override
    protected void read(JSONObject json) throws JSONException {
        title = json.optString("title", null);
        content = json.optString("content", null);
        imgUrl = json.optString("imageUri", null);
        url = json.optString("url", null);
    }
}
