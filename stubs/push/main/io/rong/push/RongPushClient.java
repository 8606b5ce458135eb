// Stand-in for RongCloud push (io.rong.push), a push service not rebuilt here: no push service runs here, so registering
// with the Xiaomi channel does nothing and Huawei's errors are only recorded.
package io.rong.push;

import android.content.Context;

public class RongPushClient {
    private static long lastHuaweiError;

    public static void registerMiPush(Context context, String appId, String appKey) {
    }

    public static void resolveHWPushError(Context context, long errorCode) {
        lastHuaweiError = errorCode;
    }

    public static long getLastHuaweiError() {
        return lastHuaweiError;
    }
}
