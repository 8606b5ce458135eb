// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a sign-in and share service not rebuilt here:
// a shared file object.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXFileObject implements WXMediaMessage.IMediaObject {
    /**
     * Carries only the path; the real object also has fileData.
     */
    public String filePath;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("filePath", filePath);
    }
}
