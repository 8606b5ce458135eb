// Replacement for the RongCloud IM SDK (io.rong.imlib.model), which can't be had here: whether a message
// asked for read receipts and who has answered; nothing here asks for them.
package io.rong.imlib.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ReadReceiptInfo {
    private boolean isReadReceiptMessage;
    private final List<String> respondUserIds = new ArrayList<>();

    public JSONObject toJSON() {
        try {
            // Always false, false and empty: there are no setters here, unlike the SDK class.
            return new JSONObject().put("isReadReceiptMessage", isReadReceiptMessage)
                    .put("hasRespond", !respondUserIds.isEmpty()).put("respondUserIdList", new JSONArray(respondUserIds));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
