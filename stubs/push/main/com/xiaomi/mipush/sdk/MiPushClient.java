// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk), a push service not rebuilt here: registering gives the app a
// registration id, kept in the app's preferences; before that the id is empty.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.UUID;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        if (getRegId(context).isEmpty()) {
            // Made locally at once; Xiaomi's SDK fetches the id asynchronously from its servers.
            context.getSharedPreferences("mipush", Context.MODE_PRIVATE).edit()
                    .putString("regId", UUID.randomUUID().toString()).putString("appId", appId).apply();
        }
    }

    public static String getRegId(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("regId", "");
    }
}
