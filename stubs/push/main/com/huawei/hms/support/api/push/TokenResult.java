// Stand-in for Huawei Mobile Services push (com.huawei.hms), a push service not rebuilt here: the answer to a token request; the token
// itself reaches the app's PushReceiver through onToken.
package com.huawei.hms.support.api.push;

public class TokenResult {
    public TokenResult(int statusCode) {
    }
}
