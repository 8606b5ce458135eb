// Stand-in for RongCloud push (io.rong.push), a push service not rebuilt here: a receiver that turns the push service's broadcast
// (actions io.rong.push.intent.MESSAGE_ARRIVED, MESSAGE_CLICKED and THIRD_PARTY_PUSH_STATE; extras "pushType",
// the notification's fields under "message", and "action" and "resultCode" for a state) into the calls
// that the app's receivers override.
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.rong.push.PushType;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
    public static final String ACTION_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";
    public static final String ACTION_STATE = "io.rong.push.intent.THIRD_PARTY_PUSH_STATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("pushType");
        PushType pushType = type == null ? PushType.RONG : PushType.valueOf(type);
        PushNotificationMessage message = new PushNotificationMessage(intent.getBundleExtra("message"));
        if (ACTION_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, pushType, message);
        } else if (ACTION_CLICKED.equals(intent.getAction())) {
            onNotificationMessageClicked(context, pushType, message);
        } else if (ACTION_STATE.equals(intent.getAction())) {
            onThirdPartyPushState(pushType, intent.getStringExtra("action"), intent.getLongExtra("resultCode", 0));
        }
    }

    public boolean onNotificationMessageArrived(Context context, PushNotificationMessage message) {
        return false;
    }

    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage message) {
        return false;
    }

    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage message) {
        return onNotificationMessageArrived(context, message);
    }

    public boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage message) {
        return onNotificationMessageClicked(context, message);
    }

    public void onThirdPartyPushState(PushType pushType, String action, long resultCode) {
    }
}
