// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a sign-in and share service not rebuilt here:
// the share request (type 2) with its message and scene, and the WeChat app's answer.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class SendMessageToWX {

    /**
     * Lacks the real class's scene constants, so callers set scene as a bare int.
     */
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("scene", scene);
            bundle.putString("title", message.title);
            bundle.putString("description", message.description);
            message.mediaObject.serialize(bundle);
        }
    }

    public static class Resp extends BaseResp {
        @Override
        public int getType() {
            return 2;
        }
    }
}
