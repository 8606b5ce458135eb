// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a sign-in and share service not rebuilt here:
// a shared webpage object.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("webpageUrl", webpageUrl);
    }
}
