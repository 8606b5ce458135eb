// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a sign-in and share service not rebuilt here:
// a shared music object.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
    public String musicUrl;
    /**
     * The real object also has the low-band URLs; here there are none.
     */
    public String musicDataUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("musicUrl", musicUrl);
        bundle.putString("musicDataUrl", musicDataUrl);
    }
}
