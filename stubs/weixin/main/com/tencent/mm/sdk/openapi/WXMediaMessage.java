// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a sign-in and share service not rebuilt here:
// a shared message: its title, description and media object.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXMediaMessage {
    public String title;
    public String description;
    public IMediaObject mediaObject;

    /**
     * Has only serialize; the real interface also has type, unserialize and checkArgs.
     */
    public interface IMediaObject {
        void serialize(Bundle bundle);
    }
}
