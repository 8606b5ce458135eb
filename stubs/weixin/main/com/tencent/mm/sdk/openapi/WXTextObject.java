// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a sign-in and share service not rebuilt here:
// a shared text object.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("text", text);
    }
}
