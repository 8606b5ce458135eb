// Replacement for the RongCloud IM SDK (io.rong.message), which can't be had here: a voice message: the recording and its length in seconds.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag("RC:VcMsg")
public class VoiceMessage extends MessageContent {
    private Uri uri;
    private int duration;

    public static VoiceMessage obtain(Uri uri, int duration) {
        VoiceMessage message = new VoiceMessage();
        message.uri = uri;
        message.duration = duration;
        return message;
    }

    public Uri getUri() {
        return uri;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    protected void write(JSONObject json) throws JSONException {
        // The recording goes as a local path; the SDK's voice message carries the audio itself.
        json.put("uri", text(uri)).put("duration", duration);
    }

    @Override
    protected void read(JSONObject json) throws JSONException {
        uri = uri(json, "uri");
        duration = json.optInt("duration");
    }
}
