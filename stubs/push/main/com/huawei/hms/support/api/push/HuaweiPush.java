// Stand-in for Huawei Mobile Services push (com.huawei.hms), a push service not rebuilt here: a token request on a connected client
// sends the app a new token in the broadcast com.huawei.android.push.intent.REGISTRATION (extra
// "device_token"), which its PushReceiver turns into onToken.
package com.huawei.hms.support.api.push;

import android.content.Intent;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.util.UUID;

public class HuaweiPush {
    public static final Api PUSH_API = new Api("HuaweiPush.API");

    public static class HuaweiPushApi {

        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            if (!client.isConnected()) {
                return new PendingResult<>(new TokenResult(907135000));
            }
            // The token is a new random UUID on each call, unlike the real service's device token.
            client.getContext().sendBroadcast(new Intent(PushReceiver.ACTION_TOKEN).setPackage(client.getContext().getPackageName())
                    .putExtra("device_token", UUID.randomUUID().toString()));
            return new PendingResult<>(new TokenResult(0));
        }
    }
}
