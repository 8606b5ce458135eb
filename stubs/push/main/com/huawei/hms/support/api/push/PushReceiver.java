// Stand-in for Huawei Mobile Services push (com.huawei.hms), a push service not rebuilt here: a receiver that turns the push service's
// broadcasts into calls: REGISTRATION ("device_token") into onToken, RECEIVE ("msg_data" bytes and
// "device_token") into onPushMsg, PUSH_STATE ("push_state") into onPushState, and an event (the name of an
// Event in "event") into onEvent.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_STATE = "com.huawei.intent.action.PUSH_STATE";
    public static final String ACTION_EVENT = "com.huawei.android.push.intent.CLICK";

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_TOKEN.equals(action)) {
            onToken(context, intent.getStringExtra("device_token"));
        } else if (ACTION_MESSAGE.equals(action)) {
            onPushMsg(context, intent.getByteArrayExtra("msg_data"), intent.getStringExtra("device_token"));
        } else if (ACTION_STATE.equals(action)) {
            onPushState(context, intent.getBooleanExtra("push_state", false));
        } else if (ACTION_EVENT.equals(action)) {
            onEvent(context, Event.valueOf(intent.getStringExtra("event")), intent.getExtras());
        }
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onToken(Context context, String token) {
    }

    public void onPushMsg(Context context, byte[] message, String token) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
