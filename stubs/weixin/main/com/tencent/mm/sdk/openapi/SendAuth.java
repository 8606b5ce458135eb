// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a sign-in and share service not rebuilt here:
// the sign-in request (type 1) and the WeChat app's answer with a code in "code".
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("scope", scope);
            bundle.putString("state", state);
        }
    }

    public static class Resp extends BaseResp {
        public String token;
        public String state;
        public String resultUrl;
        public String userName;

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            token = bundle.getString("code");
            state = bundle.getString("state");
            resultUrl = bundle.getString("url");
            userName = bundle.getString("userName");
        }
    }
}
