// Stand-in for the QQ SDK's Tencent (com.tencent.tauth), a sign-in and share service not rebuilt here.
// Login and share hand the request to the QQ app (com.tencent.mobileqq) for a result when it is
// installed, else tell the listener of the error; onActivityResultData gives the QQ app's answer
// (extras "response", JSON text, or "error_code" with "error_msg" and "error_detail") to the listener of
// that request; request("user/get_user_info") answers from the open id and token this object holds.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.open.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    private static final Map<Integer, IUiListener> listeners = new HashMap<>();
    private final String appId;
    private String openId;
    private String accessToken;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        // expiresIn is dropped here; the QQ SDK keeps it as the token's expiry.
        this.accessToken = accessToken;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Bundle request = new Bundle();
        request.putString("scope", scope);
        return toQQ(activity, "login", request, REQUEST_LOGIN, listener);
    }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        toQQ(activity, "shareToQQ", params, REQUEST_QQ_SHARE, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        toQQ(activity, "shareToQzone", params, REQUEST_QZONE_SHARE, listener);
    }

    private int toQQ(Activity activity, String action, Bundle params, int requestCode, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Login fails here with -6 when QQ is missing; the QQ SDK's login falls back to a web
            // page instead.
            listener.onError(new UiError(-6, "QQ is not installed", "QQ is not installed"));
            return -1;
        }
        listeners.put(requestCode, listener);
        Intent intent = new Intent(QQ_PACKAGE + "." + action).setPackage(QQ_PACKAGE)
                .putExtra("appid", appId).putExtras(params);
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        IUiListener waiting = listeners.remove(requestCode);
        if (listener == null) {
            listener = waiting;
        }
        if (listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (data.hasExtra("error_code")) {
            listener.onError(new UiError(data.getIntExtra("error_code", -1), data.getStringExtra("error_msg"),
                    data.getStringExtra("error_detail")));
        } else {
            try {
                listener.onComplete(new JSONObject(data.getStringExtra("response")));
            } catch (JSONException | NullPointerException e) {
                listener.onError(new UiError(-4, "bad response", String.valueOf(e.getMessage())));
            }
        }
        return true;
    }

    public JSONObject request(String graphPath, Bundle params, String httpMethod)
            throws java.io.IOException, JSONException, HttpUtils.NetworkUnavailableException, HttpUtils.HttpStatusException {
        // Only this path is answered, with no network; the QQ SDK sends every path to QQ's open
        // API over HTTP.
        if (!"user/get_user_info".equals(graphPath)) {
            throw new HttpUtils.HttpStatusException("http status code error:404");
        }
        if (openId == null || accessToken == null || !openId.equals(params.getString("openid"))
                || !accessToken.equals(params.getString("access_token"))) {
            throw new HttpUtils.HttpStatusException("http status code error:401");
        }
        // QQ's get_user_info also returns the nickname and avatars, which this answer lacks.
        return new JSONObject().put("ret", 0).put("msg", "").put("openid", openId).put("appid", appId);
    }
}
