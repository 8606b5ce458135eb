/*
 * Receives Huawei push callbacks, each override first calling the superclass handler. onToken
 * keeps the issued token in PushApi's static huaweiClientId, which PushApi.getClientId returns on
 * Huawei devices. onPushMsg decodes the payload as UTF-8 and parses it as JSON, printing the stack
 * trace when either step fails, and the other callbacks only print or return.
 */
package com.code.zhili;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;

import fm.fmim.PushApi;

import org.json.JSONObject;

public class HuaweiPushReceiver extends PushReceiver {
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        switch(event )
        {
            default:
                return;
        }
    }

    @Override
    public void onToken(Context context, String token) {
        super.onToken(context, token);
        PushApi.huaweiClientId = token;
    }

    @Override
    public void onPushMsg(Context context, byte[] pushMsg, String token){
        super.onPushMsg(context,pushMsg,token);
        System.out.println("-098765434567890-========");
        try {
            JSONObject jsonObj = new JSONObject();
            String temp = new String(pushMsg, "UTF-8");
            jsonObj.put("data",temp);
            new JSONObject(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        super.onPushState(context, pushState);
        System.out.println("-11111111111-");
    }
}
