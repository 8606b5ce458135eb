// Replacement for the RongCloud IM SDK (io.rong.message), which can't be had here: what replaces a recalled message: who recalled it and when.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag("RC:RcNtf")
public class RecallNotificationMessage extends MessageContent {
    private String operatorId;
    private long recallTime;
    /**
     * This is written and read through JSON but never exposed, unlike the SDK class, which has
     * getOriginalObjectName.
     */
    private String originalObjectName;

    public static RecallNotificationMessage obtain(String operatorId, long recallTime, String originalObjectName) {
        RecallNotificationMessage message = new RecallNotificationMessage();
        message.operatorId = operatorId;
        message.recallTime = recallTime;
        message.originalObjectName = originalObjectName;
        return message;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public long getRecallTime() {
        return recallTime;
    }

    @Override
    protected void write(JSONObject json) throws JSONException {
        json.put("operatorId", operatorId).put("recallTime", recallTime).put("originalObjectName", originalObjectName);
    }

    @Override
    protected void read(JSONObject json) throws JSONException {
        operatorId = json.optString("operatorId", null);
        recallTime = json.optLong("recallTime");
        originalObjectName = json.optString("originalObjectName", null);
    }
}
