// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk), a push service not rebuilt here: there is no push log file to turn off.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class Logger {

    public static void disablePushFileLog(Context context) {
    }
}
