/*
 * Connects a Qt/QML app to the Weixin SDK and the Weixin OAuth web endpoints, reporting results
 * back through the native runQml callback. initWithLong must run first: it stores the indicator
 * and calls initSDK, which reads the app id and secret from manifest metadata, creates the SDK
 * handle and registers the broadcast receiver. The send methods each take a JSON string, build one
 * kind of media message and return "true" or "false". Login is a chain: sendAuthority asks for a
 * code, the receiver gets it, getToken exchanges it on a background thread, and getUserInfo runs
 * on another thread, reading the openid field that getToken wrote.
 */
package fm.fmweixin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXEmojiObject;
import com.tencent.mm.sdk.openapi.WXFileObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt5.android.QtNative;

public class Weixin {
    /**
     * Activity taken from QtNative at construction; used for the package manager, the package name
     * and receiver registration.
     */
    private Activity context;
    private IWXAPI iwxapi;
    /**
     * Static, so every instance shares the id last read by initSDK; it forms part of the receiver
     * action and of every OAuth URL.
     */
    public static String _appid;
    /**
     * Written by the getToken and refreshToken threads and read by the getUserInfo thread when it
     * builds its URL, so it holds the openid from the latest token response.
     */
    private String openid;
    public static String _secret;
    /**
     * Passed unchanged with every runQml call so the native side can match callbacks to this
     * instance; set only in initWithLong.
     */
    private long indicator;
    /**
     * Event keys used by this class: codeArrived, accessTokenArrived, refreshTokenArrived and
     * userInfoArrived; the value is a code or a raw JSON body.
     */
    private native void runQml(String key,String value,long indicator);
    /**
     * Must be called before any other method, because iwxapi stays null until initSDK has run.
     */
    private void initWithLong(long indicator) {
        this.indicator=indicator;
        initSDK();
    }
    public Weixin() {
        context= QtNative.activity();
    }

    private void initSDK() {
        try {
            // GET_META_DATA is needed for metaData to be filled; without it the two lookups below
            // have no Bundle to read.
            ApplicationInfo appInfo=context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            _appid=appInfo.metaData.getString("WeixinAppId");
            _secret=appInfo.metaData.getString("WeixinAppSecret");
            iwxapi= WXAPIFactory.createWXAPI(context.getApplicationContext(),_appid);
            iwxapi.registerApp(_appid);
            // The action is the package name plus "." plus the app id, e.g.
            // "com.example.app.wx123"; the sender of the login result must broadcast exactly this
            // action. If the package lookup throws, nothing after it runs and iwxapi stays null.
            context.registerReceiver(receiver,new IntentFilter(context.getPackageName()+"."+_appid));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is ignored; the reply is "true" or "false".
     */
    private String isWXInstalled(String msg) {
        return getBooleanString(iwxapi.isWXAppInstalled());
    }

    /**
     * Starts login and returns its argument unchanged; the outcome is not reported here but
     * arrives later through the receiver as a code.
     */
    private String sendAuthority(String msg) {
        SendAuth.Req req=new SendAuth.Req();
        req.scope="snsapi_userinfo";
        req.state="fmweixin";
        req.transaction=getTransaction("authority");
        iwxapi.sendReq(req);
        return msg;
    }

    private String sendWebPage(String msg) {
        try {
            JSONObject object=new JSONObject(msg);
            WXWebpageObject wxWebpageObject=new WXWebpageObject();
            wxWebpageObject.webpageUrl=object.getString("url");
            WXMediaMessage wxMediaMessage=new WXMediaMessage();
            wxMediaMessage.mediaObject=wxWebpageObject;
            wxMediaMessage.title=wxWebpageObject.webpageUrl;
            wxMediaMessage.description=wxMediaMessage.title;
            if (object.has("title")) {
                wxMediaMessage.title=object.getString("title");
            }
            if (object.has("description")) {
                wxMediaMessage.description=object.getString("description");
            }
            SendMessageToWX.Req req=new SendMessageToWX.Req();
            req.message=wxMediaMessage;
            req.transaction=getTransaction("webPage");
            // Read after the message is built, but still before sendReq, so a missing scene fails
            // without sending anything.
            req.scene=object.getInt("scene");
            return getBooleanString(iwxapi.sendReq(req));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getBooleanString(false);
    }
    /**
     * Same pattern as sendWebPage, with "path" as the required emoji path and default title.
     */
    private String sendEmoji(String msg) {
        try {
            JSONObject object=new JSONObject(msg);
            WXEmojiObject wxEmojiObject=new WXEmojiObject();
            wxEmojiObject.emojiPath=object.getString("path");
            WXMediaMessage wxMediaMessage=new WXMediaMessage();
            wxMediaMessage.mediaObject=wxEmojiObject;
            wxMediaMessage.title=wxEmojiObject.emojiPath;
            wxMediaMessage.description=wxMediaMessage.title;
            if (object.has("title")) {
                wxMediaMessage.title=object.getString("title");
            }
            if (object.has("description")) {
                wxMediaMessage.description=object.getString("description");
            }
            SendMessageToWX.Req req=new SendMessageToWX.Req();
            req.message=wxMediaMessage;
            req.transaction=getTransaction("emoji");
            req.scene=object.getInt("scene");
            return getBooleanString(iwxapi.sendReq(req));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getBooleanString(false);
    }
    /**
     * Same pattern as sendWebPage, with "path" as the required file path and default title.
     */
    private String sendFile(String msg) {
        try {
            JSONObject object=new JSONObject(msg);
            WXFileObject wxFileObject=new WXFileObject();
            wxFileObject.filePath=object.getString("path");
            WXMediaMessage wxMediaMessage=new WXMediaMessage();
            wxMediaMessage.mediaObject=wxFileObject;
            wxMediaMessage.title=wxFileObject.filePath;
            wxMediaMessage.description=wxMediaMessage.title;
            if (object.has("title")) {
                wxMediaMessage.title=object.getString("title");
            }
            if (object.has("description")) {
                wxMediaMessage.description=object.getString("description");
            }
            SendMessageToWX.Req req=new SendMessageToWX.Req();
            req.message=wxMediaMessage;
            req.transaction=getTransaction("file");
            req.scene=object.getInt("scene");
            return getBooleanString(iwxapi.sendReq(req));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getBooleanString(false);
    }

    /**
     * Same pattern with "url" as the video URL; String.valueOf gives the same "true"/"false" as
     * getBooleanString.
     */
    private String sendVideo(String msg) {
        try {
            JSONObject object=new JSONObject(msg);
            WXVideoObject videoObject=new WXVideoObject();
            videoObject.videoUrl=object.getString("url");
            WXMediaMessage wxMediaMessage=new WXMediaMessage();
            wxMediaMessage.mediaObject=videoObject;
            wxMediaMessage.description=videoObject.videoUrl;
            wxMediaMessage.title=videoObject.videoUrl;
            if (object.has("title")) {
                wxMediaMessage.title=object.getString("title");
            }
            if (object.has("description")) {
                wxMediaMessage.description=object.getString("description");
            }
            SendMessageToWX.Req req=new SendMessageToWX.Req();
            req.message=wxMediaMessage;
            req.scene=object.getInt("scene");
            req.transaction=getTransaction("video");
            return String.valueOf(iwxapi.sendReq(req));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return String.valueOf(false);
    }

    /**
     * Only "scene" is required here. "path" and "url" are both optional; when both are given, the
     * url branch runs second, so the URL becomes the default title and description. When neither
     * is given and no title is passed, title and description stay unset.
     */
    private String sendMusic(String msg) {
        try {
            JSONObject object=new JSONObject(msg);
            WXMusicObject wxMusicObject=new WXMusicObject();
            WXMediaMessage wxMediaMessage=new WXMediaMessage();
            wxMediaMessage.mediaObject=wxMusicObject;
            if (object.has("path")) {
                // The path is taken as relative to external storage: "music/a.mp3" becomes a file
                // URI for that storage root followed by /music/a.mp3.
                String sdpath=
                        Environment.getExternalStorageDirectory().getAbsolutePath();
                File file=new File
                        (sdpath+ File.separator + object.getString("path"));
                wxMusicObject.musicDataUrl= Uri.fromFile(file).toString();
                wxMediaMessage.title=wxMusicObject.musicDataUrl;
                wxMediaMessage.description=wxMediaMessage.title;
            }
            if (object.has("url")) {
                wxMusicObject.musicUrl=object.getString("url");
                wxMediaMessage.title=wxMusicObject.musicUrl;
                wxMediaMessage.description=wxMediaMessage.title;
            }
            if (object.has("title")) {
                wxMediaMessage.title=object.getString("title");
            }
            if (object.has("description")) {
                wxMediaMessage.description=object.getString("description");
            }
            SendMessageToWX.Req req=new SendMessageToWX.Req();
            req.message=wxMediaMessage;
            req.transaction=getTransaction("music");
            req.scene=object.getInt("scene");
            return String.valueOf(iwxapi.sendReq(req));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return String.valueOf(false);
    }

    /**
     * Converts to the "true"/"false" strings that every send method returns.
     */
    private String getBooleanString(boolean msg) {
        return String.valueOf(msg);
    }

    /**
     * Builds a transaction id from a prefix and the current time in milliseconds: "text" at time
     * 1234 gives "text_1234". Two calls with the same prefix in the same millisecond get the same
     * id.
     */
    private String getTransaction(String msg) {
        return msg+"_"+System.currentTimeMillis();
    }

    /**
     * Needs "message" and "scene". Both are read before any object is built, so a missing key
     * fails at once and returns "false". Title and description default to the text itself.
     */
    private String sendText(String msg) {
        try {
            JSONObject jsonObject=new JSONObject(msg);
            String text=jsonObject.getString("message");
            int scene=jsonObject.getInt("scene");
            WXTextObject textObject=new WXTextObject();
            textObject.text=text;
            WXMediaMessage wxMediaMessage=new WXMediaMessage();
            wxMediaMessage.mediaObject=textObject;
            wxMediaMessage.title=text;
            if (jsonObject.has("title")) {
                wxMediaMessage.title=jsonObject.getString("title");
            }
            wxMediaMessage.description=text;
            if (jsonObject.has("description")) {
                wxMediaMessage.description=jsonObject.getString("description");
            }
            SendMessageToWX.Req req=new SendMessageToWX.Req();
            req.message=wxMediaMessage;
            req.transaction=getTransaction("text");
            req.scene=scene;
            return String.valueOf(iwxapi.sendReq(req));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return String.valueOf(false);
    }

    /**
     * Same pattern as sendWebPage, with "path" as the required image path and default title.
     */
    private String sendImage(String msg) {
        try {
            JSONObject jsonObject=new JSONObject(msg);
            WXImageObject imageObject=new WXImageObject();
            WXMediaMessage message=new WXMediaMessage();
            message.mediaObject=imageObject;
            imageObject.imagePath=jsonObject.getString("path");
            message.title=imageObject.imagePath;
            message.description=imageObject.imagePath;
            if (jsonObject.has("title")) {
                message.title=jsonObject.getString("title");
            }
            if (jsonObject.has("description")) {
                message.description=jsonObject.getString("description");
            }
            SendMessageToWX.Req req=new SendMessageToWX.Req();
            req.message=message;
            req.transaction=getTransaction("image");
            req.scene=jsonObject.getInt("scene");
            return String.valueOf(iwxapi.sendReq(req));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getBooleanString(false);
    }
    /**
     * Returns the token at once; the request runs on a new thread, so runQml is called from that
     * thread and not from the caller's.
     */
    private String refreshToken(final String freshToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url=new URL("https://api.weixin.qq.com/sns/oauth2/refresh_token?" +
                            "appid="+_appid+"&grant_type=refresh_token&refresh_token="+freshToken);
                    URLConnection urlConnection=url.openConnection();
                    urlConnection.connect();
                    InputStream inputStream=urlConnection.getInputStream();
                    byte[] bytes=new byte[8192];
                    int number=0;
                    ByteArrayOutputStream stringBuffer=new ByteArrayOutputStream();
                    // read returns -1 at end of stream, which ends the loop; with an 8192-byte
                    // buffer it never returns 0.
                    while ((number=inputStream.read(bytes))>0) {
                        stringBuffer.write(bytes,0,number);
                    }
                    inputStream.close();
                    // The raw body is forwarded before it is parsed, so QML also receives error
                    // bodies. If the body is not JSON, the parse below throws only after
                    // forwarding.
                    runQml("refreshTokenArrived",stringBuffer.toString("UTF-8"),indicator);
                    // optString keeps the previous openid when the response has none, so an error
                    // reply does not clear it.
                    openid=new JSONObject(stringBuffer.toString("UTF-8")).optString("openid",openid);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return freshToken;
    }

    /**
     * Exchanges the login code for an access token on a background thread and returns the code at
     * once.
     */
    private String getToken(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url=new URL("https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                            +_appid+"&secret="+_secret+"&code="+code
                            +"&grant_type=authorization_code");
                    URLConnection urlConnection=url.openConnection();
                    urlConnection.connect();
                    InputStream inputStream=urlConnection.getInputStream();
                    byte[] bytes=new byte[8192];
                    int number=0;
                    ByteArrayOutputStream stringBuffer=new ByteArrayOutputStream();
                    while ((number=inputStream.read(bytes))>0) {
                        stringBuffer.write(bytes,0,number);
                    }
                    inputStream.close();
                    JSONObject jsonObject=new JSONObject(stringBuffer.toString("UTF-8"));
                    // getString throws when the response has no access_token, as in an error
                    // reply. Neither accessTokenArrived nor getUserInfo then runs.
                    final String access_token=jsonObject.getString("access_token");
                    // Set before getUserInfo is started so that its thread reads this response's
                    // openid.
                    openid=jsonObject.optString("openid");
                    runQml("accessTokenArrived",jsonObject.toString(),indicator);
                    // Starts a third thread; the full order of events is codeArrived,
                    // accessTokenArrived, then userInfoArrived.
                    getUserInfo(access_token);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return code;
    }

    /**
     * Only IOException is caught, since the body is not parsed; it is forwarded verbatim even when
     * it is an error reply.
     */
    private String getUserInfo(final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url=new URL("https://api.weixin.qq.com/sns/userinfo?access_token="+
                            token+"&openid="+openid);
                    URLConnection urlConnection=url.openConnection();
                    urlConnection.connect();
                    InputStream inputStream=urlConnection.getInputStream();
                    byte[] bytes=new byte[8192];
                    int number=0;
                    ByteArrayOutputStream stringBuffer=new ByteArrayOutputStream();
                    while ((number=inputStream.read(bytes))>0) {
                        stringBuffer.write(bytes,0,number);
                    }
                    inputStream.close();
                    runQml("userInfoArrived",stringBuffer.toString("UTF-8"),indicator);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return token;
    }

    /**
     * Handles the login result broadcast: it acts only when the action matches the one registered
     * in initSDK and the "success" extra is true. Otherwise the broadcast is ignored.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((context.getPackageName()+"."+_appid).equals(intent.getAction())
                    &&intent.getBooleanExtra("success",false)) {
                // The "token" extra carries the authorization code that getToken exchanges.
                String code=intent.getStringExtra("token");
                runQml("codeArrived",code,indicator);
                getToken(code);
            }
        }
    };
}
