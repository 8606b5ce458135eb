// Stand-in for the X5 browser kernel's QbSdk (com.tencent.smtt.sdk), a renderer that is not rebuilt here:
// there is no kernel to load, so initialisation only reports that the views are ready.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    /**
     * Calls both callbacks at once and always passes false, since no X5 kernel is ever loaded.
     */
    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
