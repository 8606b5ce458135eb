/*
 * Bridges the Tencent SDK to native code for login, logout, user-info fetch, an install check and
 * sharing to QQ or Qzone, reporting each outcome through the native runQml method tagged with
 * indicator. The static init must store the Activity before initWithLong runs, since initSDK reads
 * it to create the Tencent instance from manifest meta-data. All the private string methods hand
 * their SDK calls one shared IUiListener, whose isLogin flag (set by login, cleared before each
 * share) decides whether a completion counts as a login. onActivityResult forwards activity
 * results to the SDK.
 */
package fm.fmqq;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.open.utils.HttpUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QQ {
    /**
     * Shared by all instances; set only by init and used for every SDK and package-manager call.
     */
    private static Activity context;
    /**
     * Opaque handle passed back unchanged with every runQml event.
     */
    private long indicator;
    private Tencent tencent;
    /**
     * Set by login and cleared by each share; the listener reads it to tell login completions from
     * share completions.
     */
    private boolean isLogin = false;
    private IUiListener iUiListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            // A login response's openid, access_token and expires_in are stored on the SDK
            // instance before logined is reported and the user-info request starts; a missing key
            // is only printed, and both steps still run.
            if(isLogin) {
                JSONObject jsonObject = (JSONObject) o;
                try {
                    tencent.setOpenId(jsonObject.getString("openid"));
                    tencent.setAccessToken(jsonObject.getString("access_token"), String.valueOf(jsonObject.getInt("expires_in")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runQml("logined", o.toString(), indicator);
                getUserInfo("");
            }else{
                // Share completions report the raw response as completed.
                runQml("completed", o.toString(), indicator);
            }
        }

        @Override
        public void onError(UiError uiError) {
            // Reports the SDK's error detail as errored; cancellation below reports an empty
            // value.
            runQml("errored", uiError.errorDetail, indicator);
        }

        @Override
        public void onCancel() {
            runQml("cancelled", "", indicator);
        }
    };

    /**
     * Stores the handle, then creates the SDK instance; init must have run first.
     */
    private void initWithLong(long indicator) {
        this.indicator = indicator;
        initSDK();
    }

    public static Activity init(Activity instance) {
        context = instance;
        return instance;
    }

    private void initSDK() {
        ApplicationInfo applicationInfo;
        try {
            // GET_META_DATA is needed for metaData to be filled; if the lookup fails, tencent
            // stays null.
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns a numeric QQAppId meta value into its decimal text.
            String appId = String.valueOf(applicationInfo.metaData.get("QQAppId"));
            tencent = Tencent.createInstance(appId, context.getApplicationContext());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "true" or "false" from a lookup of the client package; a lookup failure counts as
     * not installed. The argument is ignored.
     */
    private String isQQInstalled(String str) {
        boolean isInstall;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.tencent.mobileqq", PackageManager.GET_INTENT_FILTERS);
            isInstall = packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            isInstall = false;
            e.printStackTrace();
        }
        return String.valueOf(isInstall);
    }

    @SuppressWarnings("ConstantConditions")
    private String sendToZone(String str) {
        try {
            JSONObject data = new JSONObject(str);
            String type = data.getString("type");
            Bundle params = new Bundle();
            String title = "";
            if(data.has("title")) {
                title = data.getString("title");
            }
            String description = "";
            if(data.has("description")) {
                description = data.getString("description");
            }
            String preview = "http://";
            if(data.has("preview")) {
                preview = data.getString("preview");
            }
            JSONArray images;
            params.putInt("req_type", 0);
            if("text".equals(type)) {
                String url = "http://";
                if(data.has("url")) {
                    url = data.getString("url");
                }
                params.putString("summary", data.getString("text"));
                params.putString("title", title);
                params.putString("targetUrl", url);
                ArrayList<String> stringArrayList = new ArrayList<>();
                stringArrayList.add(preview);
                params.putStringArrayList("imageUrl", stringArrayList);
            }else if("image".equals(type)){
                images = data.getJSONArray("images");
                ArrayList<String> stringArrayList = new ArrayList<>();
                for (int i = 0; i < images.length(); i++) {
                    stringArrayList.add(i, images.getString(i));
                }
                String key = images.getString(0).contains("://") ? "imageUrl" : "imageLocalUrl";
                params.putStringArrayList(key, stringArrayList);
                params.putString("title", title);
                params.putString("summary", description);
                String url = "http://";
                if(data.has("url")){
                    url = data.getString("url");
                }
                params.putString("targetUrl", url);
            }else if("music".equals(type)) {
                // music and video send the same url as both targetUrl and audio_url.
                params.putString("targetUrl", data.getString("musicUrl"));
                params.putString("audio_url", data.getString("musicUrl"));
                params.putString("title", title);
                params.putString("summary", description);
                ArrayList<String> stringArrayList = new ArrayList<>();
                stringArrayList.add(preview);
                params.putStringArrayList("imageUrl", stringArrayList);
            }else if("video".equals(type)) {
                params.putString("targetUrl", data.getString("videoUrl"));
                params.putString("audio_url", data.getString("videoUrl"));
                params.putString("title", title);
                params.putString("summary", description);
                ArrayList<String> stringArrayList = new ArrayList<>();
                stringArrayList.add(preview);
                params.putStringArrayList("imageUrl", stringArrayList);
            }
            // Clear the flag so the listener reports completed rather than logined.
            isLogin = false;
            tencent.shareToQzone(context, params, iUiListener);
        } catch (JSONException e) {
            e.printStackTrace();
            runQml("errored", e.getMessage(), indicator);
        }
        return str;
    }

    @SuppressWarnings("ConstantConditions")
    private String sendToQQ(String str){
        try {
            JSONObject data = new JSONObject(str);
            String type = data.getString("type");
            String title = "";
            if(data.has("title")){
                title = data.getString("title");
            }
            String description = "";
            if(data.has("description")){
                description = data.getString("description");
            }
            String preview = "";
            if(data.has("preview")){
                preview = data.getString("preview");
            }
            Bundle params = new Bundle();
            if ("text".equals(type)) {
                String url = "http://";
                if (data.has("url")) {
                    url = data.getString("url");
                }
                params.putInt("req_type", 1);
                params.putString("summary", data.getString("text"));
                params.putString("title", title);
                params.putString("targetUrl", url);
                params.putString("imageUrl", preview);
            } else if ("image".equals(type)) {
                params.putInt("req_type", 5);
                JSONArray images = data.getJSONArray("images");
                // Only the first image is shared, and its scheme test picks imageUrl or
                // imageLocalUrl.
                String key = images.getString(0).contains("://") ? "imageUrl" : "imageLocalUrl";
                params.putString(key, images.getString(0));
                params.putString("title", title);
                params.putString("summary", description);
            } else if("music".equals(type)) {
                params.putInt("req_type", 2);
                params.putString("targetUrl", data.getString("musicUrl"));
                params.putString("audio_url", data.getString("musicUrl"));
                params.putString("title", title);
                params.putString("summary", description);
                params.putString("imageUrl", preview);
            }else if("video".equals(type)) {
                params.putInt("req_type", 2);
                params.putString("targetUrl", data.getString("videoUrl"));
                params.putString("audio_url", data.getString("videoUrl"));
                params.putString("title", title);
                params.putString("summary", description);
                params.putString("imageUrl", preview);
            }
            send(params, data);
        } catch (JSONException e) {
            e.printStackTrace();
            runQml("errored", e.getMessage(), indicator);
        }
        return str;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to the SDK, passing a null listener.
        Tencent.onActivityResultData(requestCode, resultCode, data, null);
    }

    //分享到QQ不会吊起登录操作
    private void send(Bundle params, JSONObject data) throws JSONException {
        // isToZone, when present, sets cflag to 1 for true and 2 for false; name sets appName.
        if(data.has("isToZone")){
            params.putInt("cflag", data.getBoolean("isToZone") ? 1 : 2);
        }
        if (data.has("name")) {
            params.putString("appName", data.getString("name"));
        }
        isLogin = false;
        tencent.shareToQQ(context, params, iUiListener);
    }

    /**
     * Runs the user_info GET on a new thread, using the app id, openid and token stored at login,
     * and reports userInfoArrived from that thread. Any failure is only printed, so no event is
     * sent. Returns the argument before the request ends.
     */
    private String getUserInfo(String str){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle params = new Bundle();
                    params.putString("oauth_consumer_key", tencent.getAppId());
                    params.putString("openid", tencent.getOpenId());
                    params.putString("access_token", tencent.getAccessToken());
                    JSONObject json = tencent.request("user/get_user_info", params, "GET");
                    runQml("userInfoArrived" , json.toString(), indicator);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (HttpUtils.NetworkUnavailableException e) {
                    e.printStackTrace();
                } catch (HttpUtils.HttpStatusException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return str;
    }

    private String logout(String str) {
        // Ends the SDK session; no event is reported.
        tencent.logout(context);
        return str;
    }

    private String login(String obj) {
        // Set the flag first so onComplete stores the token and fetches user info.
        isLogin = true;
        tencent.login(context, "all", iUiListener);
        return obj;
    }

    /**
     * Native receiver of each event's key, value and the stored indicator.
     */
    private native void runQml(String key, String value, long indicator);
}
