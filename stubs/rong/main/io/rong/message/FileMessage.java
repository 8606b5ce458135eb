// Replacement for the RongCloud IM SDK (io.rong.message), which can't be had here: a file message: the file on this device, its name, size and type,
// and its address once it is uploaded.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag("RC:FileMsg")
public class FileMessage extends MessageContent {
    private Uri localPath;
    private Uri fileUrl;
    private String name;
    private long size;
    private String type;

    /**
     * The file is never read here, so size stays 0 until setSize is called; the SDK's obtain takes
     * the size from the file itself.
     */
    public static FileMessage obtain(Uri localPath) {
        FileMessage message = new FileMessage();
        message.localPath = localPath;
        String last = localPath.getLastPathSegment();
        message.name = last;
        message.type = last != null && last.contains(".") ? last.substring(last.lastIndexOf('.') + 1) : "";
        return message;
    }

    public Uri getLocalPath() {
        return localPath;
    }

    public Uri getFileUrl() {
        return fileUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    @Override
    protected void write(JSONObject json) throws JSONException {
        json.put("localPath", text(localPath)).put("fileUrl", text(fileUrl)).put("name", name).put("size", size).put("type", type);
    }

    @Override
    protected void read(JSONObject json) throws JSONException {
        localPath = uri(json, "localPath");
        fileUrl = uri(json, "fileUrl");
        name = json.optString("name", null);
        size = json.optLong("size");
        type = json.optString("type", null);
    }
}
