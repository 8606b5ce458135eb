// Replacement for the RongCloud IM SDK (io.rong.message), which can't be had here: an image message: the thumbnail and the image on this device, and
// the image's address once it is uploaded.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag("RC:ImgMsg")
public class ImageMessage extends MessageContent {
    private Uri thumUri;
    private Uri localUri;
    private Uri remoteUri;

    public static ImageMessage obtain(Uri thumUri, Uri localUri) {
        ImageMessage message = new ImageMessage();
        message.thumUri = thumUri;
        message.localUri = localUri;
        return message;
    }

    public Uri getThumUri() {
        return thumUri;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public Uri getRemoteUri() {
        return remoteUri;
    }

    @Override
    protected void write(JSONObject json) throws JSONException {
        // The thumbnail goes as Uri text, which is a path on the sender's device; the SDK's image
        // message carries the thumbnail data.
        json.put("thumUri", text(thumUri)).put("localUri", text(localUri)).put("remoteUri", text(remoteUri));
    }

    @Override
    protected void read(JSONObject json) throws JSONException {
        thumUri = uri(json, "thumUri");
        localUri = uri(json, "localUri");
        remoteUri = uri(json, "remoteUri");
    }
}
