// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a sign-in and share service not rebuilt here:
// a shared image object.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    /**
     * Carries only the path; the real object also has imageData.
     */
    public String imagePath;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("imagePath", imagePath);
    }
}
