// Replacement for the RongCloud IM SDK (io.rong.message), which can't be had here: a location message: a point, its name and a map image.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag("RC:LBSMsg")
public class LocationMessage extends MessageContent {
    private double lat;
    private double lng;
    private String poi;
    private Uri imgUri;

    public static LocationMessage obtain(double lat, double lng, String poi, Uri imgUri) {
        LocationMessage message = new LocationMessage();
        message.lat = lat;
        message.lng = lng;
        message.poi = poi;
        message.imgUri = imgUri;
        return message;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getPoi() {
        return poi;
    }

    public Uri getImgUri() {
        return imgUri;
    }

    @Override
    protected void write(JSONObject json) throws JSONException {
        // The map image goes as Uri text, which is a path on the sender's device; the SDK's
        // location message carries the image data itself.
        json.put("latitude", lat).put("longitude", lng).put("poi", poi).put("imgUri", text(imgUri));
    }

    @Override
    protected void read(JSONObject json) throws JSONException {
        lat = json.optDouble("latitude");
        lng = json.optDouble("longitude");
        poi = json.optString("poi", null);
        imgUri = uri(json, "imgUri");
    }
}
