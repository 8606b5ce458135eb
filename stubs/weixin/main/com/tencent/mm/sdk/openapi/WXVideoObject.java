// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a sign-in and share service not rebuilt here:
// a shared video object.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    /**
     * The real object also has videoLowBandUrl; here there is none.
     */
    public String videoUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("videoUrl", videoUrl);
    }
}
