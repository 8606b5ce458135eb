// Stand-in for RongCloud push (io.rong.push), a push service not rebuilt here: registration with the Xiaomi channel is kept and
// Huawei's errors are only recorded, since no push service runs here.
package io.rong.push;

import android.content.Context;

public class RongPushClient {
    private static String miAppId;
    private static long lastHuaweiError;

    public static void registerMiPush(Context context, String appId, String appKey) {
        miAppId = appId;
    }

    public static String getMiAppId() {
        return miAppId;
    }

    public static void resolveHWPushError(Context context, long errorCode) {
        lastHuaweiError = errorCode;
    }

    public static long getLastHuaweiError() {
        return lastHuaweiError;
    }
}
