/*
 * Receives the SDK's callback intent when created and hands it to a freshly created API object,
 * with this activity as the event handler. Requests are ignored. An authorization response is
 * rebroadcast inside the app as an intent, and the activity then closes for every response type.
 */
package com.code.zhili.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import fm.fmweixin.Weixin;

/**
 * 微信登陆后的回调Activity
 */
public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Read once per instance. The same value selects the API object and forms the broadcast
     * action, so receivers must listen for the package name plus "." plus this value.
     */
    private final String appid = Weixin._appid;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object is not kept. handleIntent reports back through onReq or onResp on this
        // activity.
        IWXAPI api = WXAPIFactory.createWXAPI(this, appid);
        api.handleIntent(getIntent(), this);
    }

    public void onReq(final BaseReq baseReq) {
        switch (baseReq.getType()) {
            default:
                break;
        }
    }

    /**
     * 将 SendAuth.Resp 的结果以广播发出，然后关闭
     *
     * @param baseResp
     */
    public void onResp(final BaseResp baseResp) {
        switch (baseResp.getType()) {
            // SendAuth 回调
            case 1:
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;

                Intent intent = new Intent(getPackageName() + "." + appid);
                // Restricting the intent to this package keeps the broadcast inside the app.
                intent.setPackage(getPackageName());
                intent.putExtra("state", resp.state);
                intent.putExtra("resultUrl", resp.resultUrl);
                intent.putExtra("userName", resp.userName);
                intent.putExtra("token", resp.token);
                intent.putExtra("errCode", resp.errCode);
                intent.putExtra("errStr", resp.errStr);
                // Receivers get a ready boolean that is true only when errCode equals ERR_OK.
                // Every other code, including cancellation, gives false.
                intent.putExtra("success", resp.errCode == BaseResp.ErrCode.ERR_OK);
                intent.putExtra("transaction", resp.transaction);
                sendBroadcast(intent);
                break;
        }
        // Runs after the switch for every response type, including ones it ignores, so the
        // activity always closes.
        finish();
    }
}
