// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a sign-in and share service not rebuilt here:
// a shared emoji object.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {
    /**
     * Carries only the path; the real object also has emojiData.
     */
    public String emojiPath;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("emojiPath", emojiPath);
    }
}
