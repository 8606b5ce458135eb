/*
 * Bridges a Qt/QML native layer to the RongCloud IM client on Android: the private entry points
 * take a JSON string, call RongIMClient or a RongCloud server HTTP endpoint, and report back
 * asynchronously by calling the native runQml with a signal name, a payload string and the stored
 * indicator handle. The static init(Activity) must run first, because initWithLong and the HTTP
 * signer read the stored activity. initWithLong then stores the handle, initialises the SDK and
 * installs the message, recall, receipt and typing listeners. Server calls are signed by setHeader
 * from manifest metadata. JSONData and JSONVector wrap org.json so that lookups never throw, which
 * lets every entry point read optional keys without try blocks. A lifecycle flag decides whether
 * an incoming message also raises a local notification.
 */
package fm.fmim;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;

import com.code.zhili.NotificationReceiver;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.TypingMessage.TypingStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.imlib.model.UserInfo;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.push.RongPushClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IM
{
    /**
     * Native callback into the QML side: sign is the signal name (for example
     * "sendTextMsgCompleted"), jsonArray is the payload, which is JSON or plain text depending on
     * the caller, and handle must be the indicator value. Every result, error and incoming event
     * in this class leaves through this single method.
     */
    private native void runQml(String sign,String jsonArray,long handle);
    /**
     * Opaque handle stored by initWithLong and passed back unchanged on every runQml call;
     * listeners that fire before initWithLong has run would pass 0.
     */
    private long indicator;
    /**
     * Written only by the activity lifecycle callbacks registered in initSDK and read by the
     * receive listener; true after the latest event was an onActivityStopped, false after an
     * onActivityStarted.
     */
    private boolean isRunInbackground=false;
    /**
     * Set in the connect onSuccess callback of login and attached to every outgoing message; it
     * stays null until a connection has succeeded, so messages sent before that carry no user
     * info.
     */
    private UserInfo currentUserInfo;

    /**
     * JSONArray subclass whose getters swallow JSONException and return a default instead (false,
     * 0, 0.0, "", an empty wrapper or a bare Object), so callers can read missing or mistyped
     * indices without try blocks. Nested arrays and objects come back as JSONVector and JSONData
     * copies, which keeps getJSONVector and getJSONData casts valid.
     */
    private static class JSONVector extends JSONArray
    {
        public JSONVector(){
            super();
        }
        private JSONVector(String json) throws JSONException {
            super(json);
        }
        /**
         * Parses the text into a new wrapper; malformed or null input prints the stack trace and
         * yields an empty array, so callers always get a non-null JSONVector of length 0 or more.
         */
        static JSONVector toJSONVector(String Json)
        {
            JSONVector item;
            try
            {
                item=new JSONVector(Json);
            }
            catch (JSONException e)
            {
                item=new JSONVector();
                e.printStackTrace();
            }
            return item;
        }
        /**
         * Static factory for an empty wrapper; the method name matches the class name but it is a
         * method, called as JSONVector.JSONVector().
         */
        static JSONVector JSONVector()
        {
            return new JSONVector();
        }
        @Override
        public String toString()
        {
            return super.toString();
        }
        /**
         * An out-of-range index or a value that org.json cannot coerce to a boolean gives false;
         * the string "true" is coerced by org.json and gives true.
         */
        @Override
        public boolean getBoolean(int index)
        {
            boolean item=false;
            try
            {
                item=super.getBoolean(index);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return item;
        }
        /**
         * Missing or non-numeric entries give 0, so a caller cannot tell an absent value from a
         * real zero.
         */
        @Override
        public int getInt(int index)
        {
            int item=0;
            try
            {
                item=super.getInt(index);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return item;
        }
        @Override
        public double getDouble(int index)
        {
            double item=0;
            try
            {
                item=super.getDouble(index);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return item;
        }
        @Override
        public long getLong(int index)
        {
            long item=0;
            try
            {
                item=super.getLong(index);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return item;
        }
        /**
         * Returns "" for a missing index; org.json coerces numbers and booleans to their text, so
         * [12] read at index 0 gives "12", which deleteMessages relies on before parseInt.
         */
        @Override
        public String getString(int index)
        {
            String item="";
            try
            {
                item=super.getString(index);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return item;
        }
        /**
         * Serialises the nested array and re-parses it into a fresh JSONVector, so the result is a
         * copy: writes into it do not change this array. On failure an empty JSONVector is
         * returned, never null.
         */
        @Override
        public JSONArray getJSONArray(int index)
        {
            JSONArray item;
            try
            {
                item=JSONVector.toJSONVector(super.getJSONArray(index).toString());
            }
            catch (JSONException e)
            {
                item=JSONVector.JSONVector();
                e.printStackTrace();
            }
            return item;
        }
        /**
         * Same copy-by-reparse as getJSONArray, producing a JSONData; a missing or non-object
         * entry yields a new empty JSONData rather than throwing.
         */
        @Override
        public JSONObject getJSONObject(int index)
        {
            JSONObject item;
            try
            {
                item=JSONData.toJSONData(super.getJSONObject(index).toString());
            }
            catch (JSONException e)
            {
                item=new JSONData();
                e.printStackTrace();
            }
            return item;
        }
        /**
         * The cast cannot fail because getJSONArray above always returns a JSONVector, both on
         * success and on error.
         */
        public JSONVector getJSONVector(int index)
        {
            return (JSONVector)this.getJSONArray(index);
        }
        public JSONData getJSONData(int index)
        {
            return (JSONData)this.getJSONObject(index);
        }
        /**
         * A missing index returns a new plain Object rather than null, so toString on the result
         * works but prints an object identity string instead of JSON.
         */
        @Override
        public Object get(int index)
        {
            Object item;
            try
            {
                item=super.get(index);
            }
            catch (JSONException e)
            {
                item=new Object();
                e.printStackTrace();
            }
            return item;
        }
        /**
         * On JSONException (for example a negative index) this returns a new empty JSONVector
         * instead of this array, so a chained put after a failure writes into that throwaway
         * array.
         */
        @Override
        public JSONArray put(int index, boolean value)
        {
            JSONArray item;
            try
            {
                item=super.put(index,value);
            }
            catch (JSONException e)
            {
                item=new JSONVector();
                e.printStackTrace();
            }
            return item;
        }
        /**
         * org.json rejects NaN and infinite doubles with JSONException; here that becomes a
         * printed stack trace and an empty array returned instead of this.
         */
        @Override
        public JSONArray put(int index, double value)
        {
            JSONArray item;
            try
            {
                item=super.put(index,value);
            }
            catch (JSONException e)
            {
                item=new JSONVector();
                e.printStackTrace();
            }
            return item;
        }
        @Override
        public JSONArray put(int index, int value)
        {
            JSONArray item;
            try
            {
                item=super.put(index,value);
            }
            catch (JSONException e)
            {
                item=new JSONVector();
                e.printStackTrace();
            }
            return item;
        }
        @Override
        public JSONArray put(int index, long value)
        {
            JSONArray item;
            try
            {
                item=super.put(index,value);
            }
            catch (JSONException e)
            {
                item=new JSONVector();
                e.printStackTrace();
            }
            return item;
        }
        /**
         * Same failure rule as the other indexed puts: the value is not stored and a fresh empty
         * JSONVector is returned.
         */
        @Override
        public JSONArray put(int index, Object value)
        {
            JSONArray item;
            try
            {
                item=super.put(index,value);
            }
            catch (JSONException e)
            {
                item=new JSONVector();
                e.printStackTrace();
            }
            return item;
        }
    }
    /**
     * JSONObject counterpart of JSONVector: every keyed getter returns a default ("" for strings,
     * 0 for numbers, false for booleans, empty wrappers for containers) when the key is missing or
     * mistyped. The entry points rely on this to read optional keys such as "pushContent" without
     * checking has() first.
     */
    private static class JSONData extends JSONObject
    {
        public JSONData(){
            super();
        }
        private JSONData(String json) throws JSONException {
            super(json);
        }
        /**
         * Malformed or null text yields an empty JSONData, so every entry point proceeds with all
         * fields reading as defaults instead of failing on bad input.
         */
        static JSONData toJSONData(String json)
        {
            JSONData item;
            try
            {
                item=new JSONData(json);
            }
            catch (JSONException e)
            {
                item=new JSONData();
                e.printStackTrace();
            }
            return item;
        }
        @Override
        public String toString()
        {
            return super.toString();
        }
        /**
         * Missing key or non-boolean value gives false; org.json accepts the strings "true" and
         * "false" as booleans as well.
         */
        @Override
        public boolean getBoolean(String name)
        {
            boolean item=false;
            try
            {
                item=super.getBoolean(name);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return item;
        }
        /**
         * Used by setMessageSentStatus and setConversationNotificationStatus; a missing "status"
         * gives 0, which is then handed straight to the SDK's setValue.
         */
        @Override
        public int getInt(String name)
        {
            int item=0;
            try
            {
                item=super.getInt(name);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return item;
        }
        @Override
        public double getDouble(String name)
        {
            double item=0;
            try
            {
                item=super.getDouble(name);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return item;
        }
        @Override
        public long getLong(String name)
        {
            long item=0;
            try
            {
                item=super.getLong(name);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return item;
        }
        /**
         * Returns "" for a missing key; numbers and booleans are returned as their text, so
         * {"timestamp":123} read here gives "123" for the later Long.parseLong.
         */
        @Override
        public String getString(String name)
        {
            String item="";
            try
            {
                item=super.getString(name);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return item;
        }
        /**
         * Returns a re-parsed JSONVector copy, or an empty JSONVector when the key is missing, so
         * loops over "users" simply run zero times when no list was sent.
         */
        @Override
        public JSONArray getJSONArray(String name)
        {
            JSONArray item;
            try
            {
                item=JSONVector.toJSONVector(super.getJSONArray(name).toString());
            }
            catch (JSONException e)
            {
                item=new JSONVector();
                e.printStackTrace();
            }
            return item;
        }
        /**
         * Safe cast because getJSONArray above returns a JSONVector on every path.
         */
        public JSONVector getJSONVector(String name)
        {
            return (JSONVector)this.getJSONArray(name);
        }
        /**
         * A missing key or non-object value gives an empty JSONData; otherwise a reparsed copy, so
         * changes to the result do not reach this object.
         */
        @Override
        public JSONObject getJSONObject(String name)
        {
            JSONObject item;
            try
            {
                item=JSONData.toJSONData(super.getJSONObject(name).toString());
            }
            catch (JSONException e)
            {
                item=new JSONData();
                e.printStackTrace();
            }
            return item;
        }
        /**
         * Safe cast because getJSONObject above returns a JSONData on every path.
         */
        public JSONData getJSONData(String name)
        {
            return (JSONData)this.getJSONObject(name);
        }
        /**
         * Missing keys give a new plain Object, not null; receiveMsg calls toString on the
         * "content" value obtained this way.
         */
        @Override
        public Object get(String name)
        {
            Object item;
            try
            {
                item=super.get(name);
            }
            catch (JSONException e)
            {
                item=new Object();
                e.printStackTrace();
            }
            return item;
        }
        /**
         * On failure a new empty JSONData is returned in place of this, so the value is silently
         * dropped and chaining continues on the throwaway object.
         */
        @Override
        public JSONObject put(String name, boolean value)
        {
            JSONObject item;
            try
            {
                item=super.put(name,value);
            }
            catch (JSONException e)
            {
                item=new JSONData();
                e.printStackTrace();
            }
            return item;
        }
        /**
         * org.json rejects NaN and infinite values here; the put is skipped and an empty JSONData
         * comes back.
         */
        @Override
        public JSONObject put(String name, double value)
        {
            JSONObject item;
            try
            {
                item=super.put(name,value);
            }
            catch (JSONException e)
            {
                item=new JSONData();
                e.printStackTrace();
            }
            return item;
        }
        @Override
        public JSONObject put(String name, int value)
        {
            JSONObject item;
            try
            {
                item=super.put(name,value);
            }
            catch (JSONException e)
            {
                item=new JSONData();
                e.printStackTrace();
            }
            return item;
        }
        @Override
        public JSONObject put(String name, long value)
        {
            JSONObject item;
            try
            {
                item=super.put(name,value);
            }
            catch (JSONException e)
            {
                item=new JSONData();
                e.printStackTrace();
            }
            return item;
        }
        /**
         * Passing an enum or other non-JSON object stores the object itself; when serialised,
         * org.json writes its toString text as a JSON string, which is how message and
         * conversation enums reach QML.
         */
        @Override
        public JSONObject put(String name, Object value)
        {
            JSONObject item;
            try
            {
                item=super.put(name,value);
            }
            catch (JSONException e)
            {
                item=new JSONData();
                e.printStackTrace();
            }
            return item;
        }
    }

    /**
     * Plain holder for a friend-request record with JSON serialisation through getJsonObject; it
     * is not used by the entry points in this class.
     */
    private class Friends {
        /**
         * 用户ID
         */
        String userId;
        /**
         * 好友
         */
        String friend;
        /**
         * 理由
         */
        String reason;
        /**
         * 标签
         */
        String groups;
        /**
         * 备注
         */
        String remark;
        /**
         * 获取用户ID
         */
        String getUserId() {
            return userId;
        }
        /**
         * 设置用户ID
         */
        void setUserId(String userId) {
            this.userId = userId;
        }
        /**
         * 获取好友
         */
        String getFriend() {
            return friend;
        }
        /**
         * 设置好友
         */
        void setFriend(String friend) {
            this.friend = friend;
        }
        /**
         * 获取理由
         */
        String getReason() {
            return reason;
        }
        /**
         * 设置理由
         */
        void setReason(String reason) {
            this.reason = reason;
        }
        /**
         * 获取标签
         */
        String getGroups() {
            return groups;
        }
        /**
         * 设置标签
         */
        void setGroups(String groups) {
            this.groups = groups;
        }
        /**
         * 获取备注
         */
        String getRemark() {
            return remark;
        }
        /**
         * 设置备注
         */
        void setRemark(String remark) {
            this.remark = remark;
        }
        @Override
        public String toString()
        {
            return getJsonObject().toString();
        }
        /**
         * Each field is written as its own key; a null field is removed rather than stored,
         * because org.json's put with a null value removes the key.
         */
        JSONData getJsonObject()
        {
            JSONData item=new JSONData();
            item.put("userId",this.getUserId());
            item.put("friend",this.getFriend());
            item.put("reason",this.getReason());
            item.put("groups",this.getGroups());
            item.put("remark",this.getRemark());
            return item;
        }
    }
    /**
     * Plain holder for a group record, serialised the same way as Friends; groupMember and
     * groupMaster are stored as single strings.
     */
    private class Groups{
        /**
         * 群组的ID
         */
        String groupId;
        /**
         * 群名称
         */
        String groupName;
        /**
         * 群成员Id
         */
        String groupMember;
        /**
         * 群管理者
         */
        String groupMaster;
        /**
         * 获取群组的ID
         */
        String getGroupId() {
            return groupId;
        }
        /**
         * 设置群组的Id
         */
        void setGroupId(String groupId) {
            this.groupId = groupId;
        }
        /**
         * 获取群名称
         */
        String getGroupName() {
            return groupName;
        }
        /**
         * 设置群名称
         */
        void setGroupName(String groupName) {
            this.groupName = groupName;
        }
        /**
         * 获取群用户成员
         */
        String getGroupMember() {
            return groupMember;
        }
        /**
         * 设置群用户成员
         */
        void setGroupMember(String groupMember) {
            this.groupMember = groupMember;
        }
        /**
         * 获取群管理
         */
        String getGroupMaster() {
            return groupMaster;
        }
        /**
         * 设置群管理员
         */
        void setGroupMaster(String groupMaster) {
            this.groupMaster = groupMaster;
        }
        @Override
        public String toString()
        {
            return this.getJsonObject().toString();
        }
        JSONData getJsonObject()
        {
            JSONData item=new JSONData();
            item.put("groupId",this.getGroupId());
            item.put("groupName",this.getGroupName());
            item.put("groupMember",this.getGroupMember());
            item.put("groupMaster",this.getGroupMaster());
         return item;
        }
    }
    /**
     * Holder for a user record with two JSON views: getJsonObject includes the password field,
     * getPublicJsonObject leaves it out.
     */
    private class Users{
        /**
         * 用户Id
         */
        private String userId;
        /**
         * 用户名称
         */
        private String userName;
        /**
         * 用户密码
         */
        private String userPass;
        /**
         * 用户头像地址
         */
        private String portrait;
        /**
         * 用户登录信息
         */
        private String token;
        /**
         * 获取用户ID
         */
        String getUserId() {
            return userId;
        }
        /**
         * 设置用户ID
         */
        void setUserId(String userId) {
            this.userId = userId;
        }
        /**
         * 获取用户名称
         */
        String getUserName() {
            return userName;
        }
        /**
         * 设置用户名称
         */
        void setUserName(String userName) {
            this.userName = userName;
        }
        /**
         * 获取用户密码
         */
        String getUserPass() {
            return userPass;
        }
        /**
         * 设置用户密码
         */
        void setUserPass(String userPass) {
            this.userPass = userPass;
        }
        /**
         * 获取用户头像地址
         */
        String getPortrait() {
            return portrait;
        }
        /**
         * 设置用户头像地址
         */
        void setPortrait(String portrait) {
            this.portrait = portrait;
        }
        /**
         * 获取用户登录信息
         */
        String getToken() {
            return token;
        }
        /**
         * 设置用户登录信息
         */
        void setToken(String token) {
            this.token = token;
        }
        @Override
        public String toString()
        {
            return this.getJsonObject().toString();
        }
        /**
         * Full view including userPass; use getPublicJsonObject for anything sent onward.
         */
        JSONData getJsonObject()
        {
            JSONData item=new JSONData();
            item.put("userId",this.getUserId());
            item.put("userPass",this.getUserPass());
            item.put("userName",this.getUserName());
            item.put("portrait",this.getPortrait());
            item.put("token",this.getToken());
            return item;
        }
        String toPublicString()
        {
            return this.getPublicJsonObject().toString();
        }
        /**
         * Same as getJsonObject minus userPass; the token is still included.
         */
        JSONData getPublicJsonObject()
        {
            JSONData item=new JSONData();
            item.put("userId",this.getUserId());
            item.put("userName",this.getUserName());
            item.put("portrait",this.getPortrait());
            item.put("token",this.getToken());
            return item;
        }
    }
    /**
     * Stores the handle before initSDK so that any listener firing during SDK setup already has
     * the indicator for runQml. Requires init(Activity) to have run, otherwise initSDK
     * dereferences a null context.
     */
    private void initWithLong(long arg) {indicator=arg;initSDK();}
    //初始化
    private static Activity context;
    /**
     * Must be called before initWithLong and before any HTTP-backed entry point, since those read
     * context without a null check; it returns the same activity it was given.
     */
    @SuppressWarnings("unused")
    public static Activity init(Activity activity) {
        context=activity;
        return activity;
    }
    /**
     * Returns whatever init last stored, or null before init has run.
     */
    public static Activity instance() {
        return context;
    }
    /**
     * Initialises the push client and the IM client only in the app's main process or the separate
     * push process, so other processes of the same package skip SDK setup. The lifecycle callbacks
     * are registered in every process, and only through the activity's Application.
     */
    private void initSDK()
    {
        // Process names are compared exactly: the package name matches the main process, and the
        // literal push process name matches the SDK push service process.
        if (context.getApplicationInfo().packageName.equals(getCurProcessName(context.getApplicationContext())) || "io.rong.push".equals(getCurProcessName(context.getApplicationContext())))
        {
            try
            {
                // GET_META_DATA is required, otherwise metaData would not be populated with the
                // manifest keys read below.
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Manifest keys are read as they stand and missing keys fall back to ""; the two
                // values are passed to registerMiPush in the order the SDK call takes them.
                String miAppKey = info.metaData.getString("MiAppId", "");
                String miAppSecret = info.metaData.getString("MiAppKey", "");
                // Push registration happens before RongIMClient.init, so the push channel is set
                // up before the client starts.
                RongPushClient.registerMiPush(context, miAppKey, miAppSecret);
                String appKey = info.metaData.getString("RongYunAppKey", "");
                // The app key comes from the "RongYunAppKey" manifest entry, the same key
                // setHeader sends to the server API.
                RongIMClient.init(context.getApplicationContext(),appKey);
                // Listeners are installed right after init and before any connect call in login,
                // so no incoming message or recall event is missed.
                receiveMsg();
                setListener();
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        // Registered unconditionally; the flag it drives is read by the receive listener to choose
        // whether to raise a local notification.
        context.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
            @Override
            public void onActivityStarted(Activity activity) {
                // Any activity becoming visible marks the app as foreground; with several
                // activities the flag follows the most recent start or stop event.
                isRunInbackground=false;
            }
            @Override
            public void onActivityResumed(Activity activity) {
            }
            @Override
            public void onActivityPaused(Activity activity) {
            }
            @Override
            public void onActivityStopped(Activity activity) {
                // Any activity stopping marks the app as background, which makes receiveMsg also
                // show a system notification for each incoming message.
                isRunInbackground=true;
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
    /**
     * Accepts {"userId","userName","token"?}. When "token" is absent the token is fetched
     * synchronously over HTTP on the calling thread via getToken and added to the JSON, which then
     * becomes the "logined" payload. It returns the input unchanged; the connection result arrives
     * later through "logined" or "loginFailed".
     */
    private String login(String jsonToken)
    {
        final JSONData json=JSONData.toJSONData(jsonToken);
        final String userid=json.getString("userId");
        final String username=json.getString("userName");
        final String userToken;
        if (json.has("token"))
        {
            userToken=json.getString("token");
        }
        else
        {
            // getToken returns "" on any HTTP or IO failure, so an unreachable server leads to
            // connect being called with an empty token and a "loginFailed" signal from the SDK
            // callback.
            userToken=getToken(userid,username,null);
            json.put("token",userToken);
        }
        // Only the main process connects; in the push process login still fetches the token but
        // never calls connect, so no signal is emitted there.
        if (context.getApplicationInfo().packageName.equals(getCurProcessName(context.getApplicationContext())))
        {
            // The SDK reports three outcomes: a rejected token and other errors both map to
            // "loginFailed", and success to "logined".
            RongIMClient.connect(userToken, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect()
                {runQml("loginFailed","Token Incorrect",indicator);}
                @Override
                public void onSuccess(String s)
                {
                    // The user info is built from the id returned by connect, the user name from
                    // the login JSON and a fixed portrait address; it is then attached to every
                    // outgoing message.
                    currentUserInfo=new UserInfo(s,username,Uri.parse("http://cdn.duitang.com/uploads/item/201403/18/20140318161818_QaVEj.thumb.700_0.jpeg"));
                    runQml("logined",json.toString(),indicator);
                    // Notifications stored by NotificationReceiver while the app was not connected
                    // are replayed to QML one signal per item, after "logined" so the QML side
                    // already knows the user.
                    for (String item:NotificationReceiver.getNotify(context)){runQml("notificationMessageArrived",item,indicator);}
                    // Cleared after replay so the same notifications are not delivered again on
                    // the next login.
                    NotificationReceiver.clearNotify(context);
                }
                @Override
                public void onError(RongIMClient.ErrorCode errorCode)
                {runQml("loginFailed",errorCode.getMessage(),indicator);}
            });
        }
        // Returns the original text, not the JSON with the fetched token; QML receives the token
        // only through the "logined" payload.
        return jsonToken;
    }
    /**
     * Finds the current process by matching its pid against the running app processes; returns ""
     * when no entry matches, which makes both comparisons in initSDK false and skips SDK setup.
     */
    private String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }
    /**
     * Installs the single incoming-message listener. Each message is flattened into one JSON
     * object with envelope fields plus a type-specific "content", sent to QML under a per-type
     * signal, and, while the app is in the background, also passed on for a possible local
     * notification.
     */
    private void receiveMsg() {
        //设置消息监听
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int i) {
                MessageContent content=message.getContent();
                JSONData d=new JSONData();
                // When the sender attached user info, its name replaces senderUserId in the local
                // variable that is later passed to showNotify, while the JSON still carries the
                // raw sender id under "senderUserId".
                UserInfo senderUserInfo=content.getUserInfo();
                String senderUserId=message.getSenderUserId();
                if (senderUserInfo!=null){
                    senderUserId=senderUserInfo.getName();
                    d.put("senderUserName",senderUserInfo.getName());
                    d.put("senderUserPortraitUri",senderUserInfo.getPortraitUri());
                }
                d.put("uId",message.getUId());
                d.put("senderUserId",message.getSenderUserId());
                d.put("sentTime",message.getSentTime());
                d.put("sentStatus",message.getSentStatus());
                ReadReceiptInfo r=message.getReadReceiptInfo();
                // Read receipt info is optional; the key is written only when the SDK supplies it,
                // so QML must treat "readReceiptInfo" as possibly absent.
                if(r!=null){d.put("readReceiptInfo",r.toJSON());}
                d.put("messageId",message.getMessageId());
                d.put("messageDirection",message.getMessageDirection());
                d.put("mentionInfo",content.getJsonMentionInfo());
                d.put("userInfo",content.getJSONUserInfo());
                d.put("conversationType",message.getConversationType());
                d.put("objectName",message.getObjectName());
                // The order of names matches bit positions: flag 1 to READ, 2 to LISTENED, 4 to
                // DOWNLOADED, 8 to RETRIEVED, 16 to MULTIPLERECEIVE.
                String[] statusNames={"READ","LISTENED","DOWNLOADED","RETRIEVED","MULTIPLERECEIVE"};
                // 接收状态标志位转换为下标
                int index=(int)(Math.log(message.getReceivedStatus().getFlag())/Math.log(2));
                // Any flag of 32 or more gives a log of 5 or higher and is clamped to
                // MULTIPLERECEIVE; a flag with several bits maps by its highest bit, for example 5
                // gives log2 of 2.32, truncated to 2, which is DOWNLOADED.
                index = (index > 4) ? 4 : index;
                // A flag of 0 gives log(0) = -Infinity, which casts to Integer.MIN_VALUE; this
                // clamp keeps the index valid even though the next line returns "UNREAD" in that
                // case.
                index = (index < 0 ) ? 0 : index;
                // A flag of 0 sets none of the bits, so the message is still unread.
                d.put("receivedStatus",message.getReceivedStatus().getFlag()==0?"UNREAD":statusNames[index]);
                d.put("receivedTime",message.getReceivedTime());
                d.put("target",message.getTargetId());
                // Each known content type gets its own signal and content shape; text is stored as
                // a plain string under "content", the other types as a nested object.
                if (content instanceof TextMessage)
                {
                    TextMessage _item=(TextMessage) content;
                    d.put("extra",_item.getExtra());
                    d.put("content",_item.getContent());
                    runQml("receiveTextMsg",d.toString(),indicator);
                }
                else if (content instanceof ImageMessage)
                {
                    ImageMessage _item=(ImageMessage) content;
                    JSONData c=new JSONData();
                    c.put("thumbnailUri",_item.getThumUri());
                    c.put("remoteUri",_item.getRemoteUri());
                    c.put("localUri",_item.getLocalUri());
                    d.put("extra",_item.getExtra());
                    d.put("content",c);
                    runQml("receiveImageMsg",d.toString(),indicator);
                }
                else if (content instanceof VoiceMessage)
                {
                    VoiceMessage _item=(VoiceMessage) content;
                    JSONData c=new JSONData();
                    c.put("duration",_item.getDuration());
                    c.put("uri",_item.getUri().toString());
                    d.put("extra",_item.getExtra());
                    d.put("content",c);
                    runQml("receiveVoiceMsg",d.toString(),indicator);
                }
                else if (content instanceof FileMessage)
                {
                    FileMessage _item=(FileMessage) content;
                    JSONData c=new JSONData();
                    c.put("fileUrl",_item.getFileUrl());
                    c.put("name",_item.getName());
                    c.put("size",_item.getSize());
                    c.put("localPath",_item.getLocalPath());
                    c.put("type",_item.getType());
                    d.put("extra",_item.getExtra());
                    d.put("content",c);
                    runQml("receiveFileMsg",d.toString(),indicator);
                }
                else if (content instanceof RichContentMessage)
                {
                    RichContentMessage _item=(RichContentMessage) content;
                    JSONData c=new JSONData();
                    c.put("content",_item.getContent());
                    c.put("imageUrl",_item.getImgUrl());
                    c.put("title",_item.getTitle());
                    c.put("url",_item.getUrl());
                    d.put("extra",_item.getExtra());
                    d.put("content",c);
                    runQml("receiveRichMsg",d.toString(),indicator);
                }
                else if (content instanceof LocationMessage)
                {
                    LocationMessage _item=(LocationMessage) content;
                    JSONData c=new JSONData();
                    c.put("imageUri",_item.getImgUri().toString());
                    c.put("latitude",_item.getLat());
                    c.put("longitude",_item.getLng());
                    c.put("poi",_item.getPoi());
                    d.put("extra",_item.getExtra());
                    d.put("content",c);
                    runQml("receiveLocationMsg",d.toString(),indicator);
                }
                else
                {
                    // Unrecognised content types are only printed and produce no signal, but still
                    // reach the background notification step below.
                    System.out.println(message.getSenderUserId()+message.getExtra()+message.getObjectName());
                }
                // Notification lookup happens only while the app is in the background; in the
                // foreground QML alone receives the message.
                if(isRunInbackground)
                {
                    JSONObject json=new JSONObject();
                    try
                    {
                        json.put("target",message.getTargetId());
                        json.put("type",message.getConversationType());
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // The type value is the conversation type enum's JSON text, which is why the
                    // callee compares against upper-case names; the content passed on is the
                    // nested content or the plain text string.
                    getConversationNotificationStatusToShow(json.toString(),senderUserId,d.get("content").toString(),d.toString());
                }
                return true;
            }
        });
    }
    /**
     * Static so it can be reached without an instance; it reads only the static context. Data must
     * be JSON with "target" and an upper-case "type"; unknown types fall back to GROUP. A
     * notification is raised only when the SDK reports the conversation's notification status as
     * NOTIFY, and errors are ignored.
     */
    public static void getConversationNotificationStatusToShow(String Data,final String senderUserId,final String content,final String jData)
    {
        final JSONData json=JSONData.toJSONData(Data);
        json.getString("type");
        String target=json.getString("target");
        // Upper-case names are matched here, unlike the lower-case "discussion"/"private" keys the
        // QML-facing methods accept, because this input comes from the SDK enum text written in
        // receiveMsg.
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        String type=json.getString("type");
        if ("DISCUSSION".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("CHATROOM".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("PRIVATE".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("SYSTEM".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        RongIMClient.getInstance().getConversationNotificationStatus(conversationType, target, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
            @Override
            public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus)
            {
                json.put("status",conversationNotificationStatus+"");
                // The status is compared by its text form, so any status other than NOTIFY (for
                // example a muted conversation) shows nothing.
                if("NOTIFY".equals(conversationNotificationStatus+""))
                {
                    NotificationReceiver.showNotify(context,senderUserId,content,jData);
                }
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {}
        });
    }
    /**
     * 系统消息
     */
    private void sendSystemMsg(final String target,final MessageContent messageContent,final String pushContent,final String pushData)
    {
        // Runs on a new thread because it performs a blocking HTTP POST; the completion or error
        // signal is emitted from that thread, not from the caller's.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // Each known content type is encoded with the SDK's own encode() and labelled
                    // with its RC object name; for any other type content, type and the signal
                    // infix all stay "", giving signals named "sendMsgCompleted" or
                    // "sendMsgError".
                    String content="";
                    String type="";
                    String _messageType="";
                    if (messageContent instanceof TextMessage)
                    {
                        TextMessage item=(TextMessage) messageContent;
                        content=new String(item.encode());
                        type="RC:TxtMsg";
                        _messageType="Text";
                    }
                    else if (messageContent instanceof FileMessage)
                    {
                        FileMessage item=(FileMessage) messageContent;
                        content=new String(item.encode());
                        type="RC:FileMsg";
                        _messageType="File";
                    }
                    else if (messageContent instanceof ImageMessage)
                    {
                        ImageMessage item=(ImageMessage) messageContent;
                        content=new String(item.encode());
                        type="RC:ImgMsg";
                        _messageType="Image";
                    }
                    else if (messageContent instanceof LocationMessage)
                    {
                        LocationMessage item=(LocationMessage) messageContent;
                        content=new String(item.encode());
                        type="RC:LBSMsg";
                        _messageType="Location";
                    }
                    else if (messageContent instanceof RichContentMessage)
                    {
                        RichContentMessage item=(RichContentMessage) messageContent;
                        content=new String(item.encode());
                        type="RC:ImgTextMsg";
                        _messageType="Rich";
                    }
                    else if (messageContent instanceof VoiceMessage)
                    {
                        VoiceMessage item=(VoiceMessage) messageContent;
                        content=new String(item.encode());
                        type="RC:VcMsg";
                        _messageType="Voice";
                    }
                    // The form body is built from this JSON, so every key here becomes a POST
                    // parameter; the sender is the currently connected user, which is null before
                    // login.
                    JSONObject json=new JSONObject();
                    json.put("toUserId",target);
                    json.put("fromUserId",RongIMClient.getInstance().getCurrentUserId());
                    json.put("objectName",type);
                    // Sent as the integer 1 for both flags, which encode() turns into the text
                    // "1".
                    json.put("isPersisted",1);
                    json.put("isCounted",1);
                    json.put("pushContent",pushContent);
                    json.put("pushData",pushData);
                    json.put("content",content);
                    // Builds "key=value&" pairs with URL-encoded values; iteration order follows
                    // the JSONObject's key order and the body keeps a trailing "&".
                    String arg="";
                    Iterator it=json.keys();
                    while (it.hasNext())
                    {
                        String key=(String)it.next();
                        arg+=(key+"="+encode(json.get(key))+"&");
                    }
                    URL url=new URL("https://api.cn.ronghub.com/message/system/publish.json");
                    HttpURLConnection connection=(HttpURLConnection)url.openConnection();
                    // Signs the request and switches it to a POST with output enabled; this must
                    // come before getOutputStream, which would otherwise open the connection with
                    // default settings.
                    setHeader(connection,url.getHost());
                    OutputStream output = connection.getOutputStream();
                    output.write(arg.getBytes());
                    output.flush();
                    output.close();
                    ByteArrayOutputStream returncode=new ByteArrayOutputStream();
                    int len=0;
                    byte[] bytes=new byte[1024];
                    // Only HTTP 200 counts as success; the response body is read and printed but
                    // not parsed, so an API-level error code inside a 200 body is still reported
                    // as completed.
                    if(connection.getResponseCode()==200)
                    {
                        InputStream inputStream=connection.getInputStream();
                        while ((len=inputStream.read(bytes))>0){returncode.write(bytes,0,len);}
                        returncode.close();
                        inputStream.close();
                        String backstr=returncode.toString();
                        System.out.println(backstr);
                        // The completion payload is the request JSON, not the server response.
                        runQml("send"+_messageType+"MsgCompleted",json.toString(),indicator);
                    }
                    else {runQml("send"+_messageType+"MsgError",connection.getResponseMessage(),indicator);}
                }
                catch (MalformedURLException e){ e.printStackTrace();}
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    /**
     * 发送文本消息
     */
    private String sendTextMsg(String str){
        JSONData array = JSONData.toJSONData(str);
        String target=array.getString("target");
        String content=array.getString("content");
        String pushContent=array.getString("pushContent");
        String pushData=array.getString("pushData");
        final TextMessage item=TextMessage.obtain(content);
        // Attaches the logged-in user's info; null when login has not yet succeeded.
        item.setUserInfo(currentUserInfo);
        // The key is spelled "metionedType" as QML sends it; "ALL" mentions everyone with a null
        // id list, any other value mentions only the ids in "users", which become an empty list
        // when that key is missing.
        if (array.has("metionedType"))
        {
            MentionedInfo.MentionedType type= MentionedInfo.MentionedType.PART;
            String t=array.getString("metionedType");
            String mentionedContent=array.getString("mentionedContent");
            List<String> userIdList=null;
            if ("ALL".equals(t))
            {
                type= MentionedInfo.MentionedType.ALL;
            }
            else
            {
                JSONVector usersArr=array.getJSONVector("users");
                userIdList=new ArrayList<>();
                for (int i=0;i<usersArr.length();i++)
                {
                    userIdList.add(usersArr.getString(i));
                }
            }
            MentionedInfo mentionedInfo=new MentionedInfo(type,userIdList,mentionedContent);
            item.setMentionedInfo(mentionedInfo);
        }
        // The "extra" marker lets receivers tell message origins apart; the other senders use
        // "image", "file", "voice", "rich" and "friend".
        item.setExtra("text");
        // GROUP is the fallback for any unrecognised or missing type, so a typo in "type" sends to
        // a group with that target id.
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        String type=array.getString("type");
        if ("discussion".equals(type))
        {
             conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
             conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
             conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            // The system path does not wait for a result; its outcome comes later from the
            // background thread in sendSystemMsg.
            sendSystemMsg(target,item,pushContent,pushData);
            return str;
        }
        RongIMClient.getInstance().sendMessage(conversationType, target, item, pushContent, pushData, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {}
            @Override
            public void onSuccess(Message message) {
                // The local message id assigned by the SDK is added to the request JSON so QML can
                // match the result to the message it sent.
                array.put("messageId",message.getMessageId());
                runQml("sendTextMsgCompleted", array.toString(), indicator);}
            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                array.put("messageId",message.getMessageId());
                array.put("errorMsg",errorCode+"");
                runQml("sendTextMsgError", array.toString(), indicator);
            }});
        return "";
    }
    /**
     * 发送图片消息
     */
    private String sendImageMsg(String str){
        try {
            final JSONData array = JSONData.toJSONData(str);
            final File source = new File(array.getString("source"));
            final File thumbnail = new File(array.getString("thumbnail"));
            Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
            String type=array.getString("type");
            if ("discussion".equals(type))
            {
                conversationType = Conversation.ConversationType.DISCUSSION;
            }
            else if ("chatroom".equals(type))
            {
                conversationType = Conversation.ConversationType.CHATROOM;
            }
            else if ("private".equals(type))
            {
                conversationType = Conversation.ConversationType.PRIVATE;
            }
            final String target=array.getString("target");
            String pushContent=array.getString("pushContent");
            String pushData=array.getString("pushData");
            //判断文件是否存在
            if (!source.exists()){return "";}
            File path = thumbnail.getParentFile();
            // Creates the thumbnail's parent directories so the FileOutputStream below can open
            // the file.
            if (!path.exists()) { path.mkdirs(); }
            Bitmap sBitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
            if (sBitmap == null){return "";}
            // 对原始图片按照比例，进行指定宽度的缩放
            Matrix matrix = new Matrix();
            RectF sRect = new RectF(0, 0, sBitmap.getWidth(), sBitmap.getHeight());
            RectF tRect = new RectF(0, 0, 160, 160);
            // CENTER scaling picks the smaller of the two ratios; for example a 1600x1200 source
            // gives min(160/1600, 160/1200) = 0.1, so the thumbnail is 160x120.
            matrix.setRectToRect(sRect, tRect, Matrix.ScaleToFit.CENTER);
            // createBitmap with a matrix sizes the result from the transformed bounds, so only the
            // scale from setRectToRect affects the output size and the centring offset is dropped.
            Bitmap tBitmap = Bitmap.createBitmap(sBitmap, 0, 0, sBitmap.getWidth(), sBitmap.getHeight(), matrix, true);
            // 保存进行缩放的图片
            FileOutputStream outputStream = new FileOutputStream(thumbnail);
            tBitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
            outputStream.close();
            // The message takes the thumbnail as its first argument and the full source image as
            // its second.
            final ImageMessage item=ImageMessage.obtain(Uri.fromFile(thumbnail),Uri.fromFile(source));
            item.setUserInfo(currentUserInfo);
            if (array.has("metionedType"))
            {
                MentionedInfo.MentionedType mtype= MentionedInfo.MentionedType.PART;
                String t=array.getString("metionedType");
                String mentionedContent=array.getString("mentionedContent");
                List<String> userIdList=null;
                if ("ALL".equals(t))
                {
                    mtype= MentionedInfo.MentionedType.ALL;
                }
                else
                {
                    JSONVector usersArr=array.getJSONVector("users");
                    userIdList=new ArrayList<>();
                    for (int i=0;i<usersArr.length();i++)
                    {
                        userIdList.add(usersArr.getString(i));
                    }
                }
                MentionedInfo mentionedInfo=new MentionedInfo(mtype,userIdList,mentionedContent);
                item.setMentionedInfo(mentionedInfo);
            }
            item.setExtra("image");
            // Unlike the text sender, the system check happens after the thumbnail has been
            // written, so the thumbnail file is created even for system sends.
            if ("system".equals(type)) {
                sendSystemMsg(target,item,pushContent,pushData);
                return str;
            }
            RongIMClient.getInstance().sendImageMessage(conversationType, target, item, pushContent, pushData, new RongIMClient.SendImageMessageCallback()
            {
                // onAttached fires once the SDK has stored the message locally, before upload; QML
                // receives the stored message plus the original request as "sendImageMsgSaved".
                @Override
                public void onAttached(Message message)
                {
                    List<Message> temp=new ArrayList<>();
                    temp.add(message);
                    JSONVector arraySave=dealMessageList(temp);
                    if(arraySave!=null)
                    {
                        JSONData json=new JSONData();
                        json.put("message",arraySave.get(0));
                        json.put("send",array);
                        runQml("sendImageMsgSaved",json.toString(),indicator);
                    }
                }

                @Override
                public void onError(Message message, RongIMClient.ErrorCode errorCode)
                {
                    JSONData json=new JSONData();
                    json.put("error",errorCode+"");
                    List<Message> temp=new ArrayList<>();
                    temp.add(message);
                    // The single message is converted through dealMessageList and taken back out
                    // at index 0, so error, progress and success payloads share the stored-message
                    // shape.
                    json.put("message",dealMessageList(temp).get(0));
                    json.put("send",array);
                    runQml("sendImageMsgError",json.toString(),indicator);
                }

                @Override
                public void onSuccess(Message message)
                {
                    List<Message> temp=new ArrayList<>();
                    temp.add(message);
                    JSONVector arraySave=dealMessageList(temp);
                    if(arraySave!=null)
                    {
                        JSONData json=new JSONData();
                        json.put("message",arraySave.get(0));
                        json.put("send",array);
                        runQml("sendImageMsgCompleted",json.toString(),indicator);
                    }
                }

                // Upload progress arrives repeatedly; the percentage is sent as a string under
                // "progress" together with the message and the original request.
                @Override
                public void onProgress(Message message, int i)
                {
                    JSONData json=new JSONData();
                    List<Message> temp=new ArrayList<>();
                    temp.add(message);
                    json.put("message",dealMessageList(temp).get(0));
                    json.put("progress",i+"");
                    json.put("send",array);
                    runQml("sendImageMsgProgress",json.toString(),indicator);
                }
            });
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 发送文件消息
     */
    private String sendFileMsg(final String str){
        final JSONData array = JSONData.toJSONData(str);
        String source=array.getString("source");
        final File file = new File(source);
        if (!file.exists()){return "";}
        final FileMessage item=FileMessage.obtain(Uri.fromFile(file));
        item.setUserInfo(currentUserInfo);
        item.setName(file.getName());
        // File.length() returns the size in bytes, which becomes the message's declared size.
        item.setSize(file.length());
        item.setExtra("file");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        String type=array.getString("type");
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        String target=array.getString("target");
        String pushContent=array.getString("pushContent");
        String pushData=array.getString("pushData");
        if (array.has("metionedType"))
        {
            MentionedInfo.MentionedType mtype= MentionedInfo.MentionedType.PART;
            String t=array.getString("metionedType");
            String mentionedContent=array.getString("mentionedContent");
            List<String> userIdList=null;
            if ("ALL".equals(t))
            {
                mtype= MentionedInfo.MentionedType.ALL;
            }
            else
            {
                JSONVector usersArr=array.getJSONVector("users");
                userIdList=new ArrayList<>();
                for (int i=0;i<usersArr.length();i++)
                {
                    userIdList.add(usersArr.getString(i));
                }
            }
            MentionedInfo mentionedInfo=new MentionedInfo(mtype,userIdList,mentionedContent);
            item.setMentionedInfo(mentionedInfo);
        }
        if("system".equals(type))
        {
            sendSystemMsg(target,item,pushContent,pushData);
            return str;
        }
        // Media messages are sent as a full Message built from target, type and content, which the
        // SDK then uploads before delivery.
        RongIMClient.getInstance().sendMediaMessage(Message.obtain(target, conversationType, item), pushContent, pushData, new IRongCallback.ISendMediaMessageCallback()
        {
            @Override
            public void onProgress(Message message, int i)
            {
                JSONData json=new JSONData();
                List<Message> temp=new ArrayList<>();
                temp.add(message);
                json.put("message",dealMessageList(temp).get(0));
                json.put("progress",i+"");
                json.put("send",array);
                runQml("sendFileMsgProgress",json.toString(),indicator);
            }

            // Cancellation produces no signal, so QML sees no final event for a cancelled upload.
            @Override
            public void onCanceled(Message message)
            {
            }

            @Override
            public void onAttached(Message message)
            {
                List<Message> temp=new ArrayList<>();
                temp.add(message);
                JSONVector arraySave=dealMessageList(temp);
                if (arraySave!=null)
                {
                    JSONData json=new JSONData();
                    json.put("message",arraySave.get(0));
                    json.put("send",array);
                    runQml("sendFileMsgSaved",json.toString(),indicator);
                }
            }

            @Override
            public void onSuccess(Message message)
            {
                List<Message> temp=new ArrayList<>();
                temp.add(message);
                JSONVector arraySave=dealMessageList(temp);
                if (arraySave!=null)
                {
                    JSONData json=new JSONData();
                    json.put("message",arraySave.get(0));
                    json.put("send",array);
                    runQml("sendFileMsgCompleted",json.toString(),indicator);
                }
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode)
            {
                JSONData json=new JSONData();
                json.put("error",errorCode+"");
                List<Message> temp=new ArrayList<>();
                temp.add(message);
                json.put("message",dealMessageList(temp).get(0));
                json.put("send",array);
                runQml("sendFileMsgError",json.toString(),indicator);
            }
        });
        return "";
    }
    /**
     * 发送语音消息
     */
    private String sendVoiceMsg(String str){
        final JSONData array = JSONData.toJSONData(str);
        String source=array.getString("source");
        int duration=Integer.parseInt(array.getString("duration"));
        final File file = new File(source);
        if (!file.exists()){return "";}
        // The duration is passed to the SDK as given, with no unit conversion.
        final VoiceMessage item=VoiceMessage.obtain(Uri.fromFile(file), duration);
        item.setUserInfo(currentUserInfo);
        item.setExtra("voice");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        String type=array.getString("type");
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        String target=array.getString("target");
        String pushContent=array.getString("pushContent");
        String pushData=array.getString("pushData");
        if (array.has("metionedType"))
        {
            MentionedInfo.MentionedType mtype= MentionedInfo.MentionedType.PART;
            String t=array.getString("metionedType");
            String mentionedContent=array.getString("mentionedContent");
            List<String> userIdList=null;
            if ("ALL".equals(t))
            {
                mtype= MentionedInfo.MentionedType.ALL;
            }
            else
            {
                JSONVector usersArr=array.getJSONVector("users");
                userIdList=new ArrayList<>();
                for (int i=0;i<usersArr.length();i++)
                {
                    userIdList.add(usersArr.getString(i));
                }
            }
            MentionedInfo mentionedInfo=new MentionedInfo(mtype,userIdList,mentionedContent);
            item.setMentionedInfo(mentionedInfo);
        }
        if("system".equals(type))
        {
            sendSystemMsg(target,item,pushContent,pushData);
            return str;
        }
        RongIMClient.getInstance().sendMediaMessage(Message.obtain(target, conversationType, item), pushContent, pushData, new IRongCallback.ISendMediaMessageCallback()
        {
            @Override
            public void onProgress(Message message, int i)
            {
                JSONData json=new JSONData();
                List<Message> temp=new ArrayList<>();
                temp.add(message);
                json.put("message",dealMessageList(temp).get(0));
                json.put("progress",i+"");
                json.put("send",array);
                runQml("sendVoiceMsgProgress",json.toString(),indicator);
            }

            // As with files, a cancelled voice upload emits nothing.
            @Override
            public void onCanceled(Message message)
            {
            }

            @Override
            public void onAttached(Message message)
            {
                List<Message> temp=new ArrayList<>();
                temp.add(message);
                JSONVector arraySave=dealMessageList(temp);
                if (arraySave!=null)
                {
                    JSONData json=new JSONData();
                    json.put("message",arraySave.get(0));
                    json.put("send",array);
                    runQml("sendVoiceMsgSaved",json.toString(),indicator);
                }
            }

            @Override
            public void onSuccess(Message message)
            {
                List<Message> temp=new ArrayList<>();
                temp.add(message);
                JSONVector arraySave=dealMessageList(temp);
                if(arraySave!=null)
                {
                    JSONData json=new JSONData();
                    json.put("message",arraySave.get(0));
                    json.put("send",array);
                    runQml("sendVoiceMsgCompleted",json.toString(),indicator);
                }
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode)
            {
                JSONData json=new JSONData();
                json.put("error",errorCode+"");
                List<Message> temp=new ArrayList<>();
                temp.add(message);
                json.put("message",dealMessageList(temp).get(0));
                json.put("send",array);
                runQml("sendVoiceMsgError",json.toString(),indicator);
            }
        });
        return "";
    }
    /**
     * 发送图文消息
     *
     */
    private String sendRichMsg(String str){
        final JSONData array = JSONData.toJSONData(str);
        String target=array.getString("target");
        String content=array.getString("content");
        String pushContent=array.getString("pushContent");
        String pushData=array.getString("pushData");
        String title=array.getString("title");
        String imageUrl=array.getString("imageUrl");
        String url=array.getString("url");
        final RichContentMessage item=RichContentMessage.obtain(title,content,imageUrl,url);
        item.setUserInfo(currentUserInfo);
        item.setExtra("rich");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        String type=array.getString("type");
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        if (array.has("metionedType"))
        {
            MentionedInfo.MentionedType mtype= MentionedInfo.MentionedType.PART;
            String t=array.getString("metionedType");
            String mentionedContent=array.getString("mentionedContent");
            List<String> userIdList=null;
            if ("ALL".equals(t))
            {
                mtype= MentionedInfo.MentionedType.ALL;
            }
            else
            {
                JSONVector usersArr=array.getJSONVector("users");
                userIdList=new ArrayList<>();
                for (int i=0;i<usersArr.length();i++)
                {
                    userIdList.add(usersArr.getString(i));
                }
            }
            MentionedInfo mentionedInfo=new MentionedInfo(mtype,userIdList,mentionedContent);
            item.setMentionedInfo(mentionedInfo);
        }
        if("system".equals(type))
        {
            sendSystemMsg(target,item,pushContent,pushData);
            return str;
        }
        RongIMClient.getInstance().sendMessage(conversationType, target, item, pushContent, pushData, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {}
            @Override
            public void onSuccess(Message message) {
                runQml("sendRichMsgCompleted", array.toString(), indicator);}
            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                // Unlike sendTextMsg, the error code object itself is stored, so it is serialised
                // through its toString text.
                array.put("errorMsg",errorCode);
                runQml("sendRichMsgError", array.toString(), indicator);
            }});
        return "";
    }
    /**
     * 撤回消息
     */
    private String recallMessage(final String msgId)
    {
        int _msgId=Integer.parseInt(msgId);
        RongIMClient.getInstance().getMessage(_msgId, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                // An empty push content is passed with the recall, and success reports the
                // original id string back to QML.
                RongIMClient.getInstance().recallMessage(message, "", new RongIMClient.ResultCallback<RecallNotificationMessage>() {
                    @Override
                    public void onSuccess(RecallNotificationMessage recallNotificationMessage) {
                        runQml("recallMessageCompleted",msgId,indicator);
                    }
                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        runQml("recallMessageError",errorCode+"",indicator);
                    }
                });
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                runQml("recallMessageError", errorCode + "", indicator);
            }
        });
        return "";
    }
    /**
     * Registers the recall, read receipt and typing listeners; called once from initSDK right
     * after SDK init, each call replacing any listener set before.
     */
    private void setListener()
    {
        RongIMClient.setOnRecallMessageListener(new RongIMClient.OnRecallMessageListener() {
            @Override
            public boolean onMessageRecalled(Message message, RecallNotificationMessage recallNotificationMessage) {
                // Only the operator and recall time are forwarded; the recalled message itself is
                // not included, so QML cannot tell from this payload which message was recalled.
                JSONData json=new JSONData();
                json.put("operatorId",recallNotificationMessage.getOperatorId());
                json.put("time",recallNotificationMessage.getRecallTime());
                runQml("messageRecalled", json.toString(), indicator);
                return true;
            }
        });
        RongIMClient.setReadReceiptListener(new RongIMClient.ReadReceiptListener() {
            @Override
            public void onReadReceiptReceived(Message message) {
                JSONData json=new JSONData();
                json.put("type",message.getConversationType());
                json.put("target",message.getTargetId());
                json.put("time",message.getSentTime());
                json.put("sender",message.getSenderUserId());
                runQml("readReceiptReceived", json.toString(), indicator);
            }

            // Group receipt request and response events are accepted but not forwarded to QML.
            @Override
            public void onMessageReceiptRequest(Conversation.ConversationType conversationType, String s, String s1) {

            }

            @Override
            public void onMessageReceiptResponse(Conversation.ConversationType conversationType, String s, String s1, HashMap<String, Long> hashMap) {

            }
        });
        RongIMClient.setTypingStatusListener(new RongIMClient.TypingStatusListener() {
            @Override
            public void onTypingStatusChanged(Conversation.ConversationType conversationType, String s, Collection<TypingStatus> typingStatuses) {
                // Only the first typing status in the collection is reported, and an empty
                // collection sends nothing.
                int count = typingStatuses.size();
                if (count > 0) {
                    Iterator iterator = typingStatuses.iterator();
                    TypingStatus status = (TypingStatus) iterator.next();
                    String objectName = status.getTypingContentType();
                    // The object names to compare against are read from each message class's
                    // MessageTag annotation, so they match whatever names the SDK uses for text
                    // and voice.
                    MessageTag textTag = TextMessage.class.getAnnotation(MessageTag.class);
                    MessageTag voiceTag = VoiceMessage.class.getAnnotation(MessageTag.class);
                    JSONData json=new JSONData();
                    json.put("target",s);
                    json.put("type",conversationType+"");
                    // The status texts are user-facing Chinese strings meaning "the other side is
                    // typing" and "the other side is speaking"; any other content type sends an
                    // empty status.
                    if (objectName.equals(textTag.value()))
                    {json.put("status","对方正在输入");}
                    else if (objectName.equals(voiceTag.value()))
                    {json.put("status","对方正在讲话");}
                    else {json.put("status","");}
                    runQml("typingStatusChanged", json.toString(), indicator);
                }
            }
        });
    }
    /**
     * 发送已读消息
     */
    private String sendReadReceiptMessage(String str)
    {
        JSONData array = JSONData.toJSONData(str);
        String target=array.getString("target");
        long timestamp=Long.parseLong(array.getString("timestamp"));
        RongIMClient.getInstance().sendReadReceiptMessage(Conversation.ConversationType.PRIVATE,target,timestamp);
        return "";
    }
    /**
     * 添加到黑名单
     */
    private String addToBlacklist(final String userId){
        RongIMClient.getInstance().addToBlacklist(userId, new RongIMClient.OperationCallback()
        {
            @Override
            public void onSuccess()
            {runQml("addToBlacklistCompleted",userId,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("addToBlacklistError", errorCode+"", indicator);}
        });
        return "";
    }
    /**
     * 从黑名单中移除
     */
    private String removeFromBlacklist(final String userId){
        RongIMClient.getInstance().removeFromBlacklist(userId, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess()
            {runQml("removeFromBlacklistCompleted",userId,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("removeFromBlacklistError",errorCode+"",indicator);}
        });
        return "";
    }
    /**
     * 获取用户在黑名单中的状态
     */
    private String getBlacklistStatus(final String userId){
        RongIMClient.getInstance().getBlacklistStatus(userId, new RongIMClient.ResultCallback<RongIMClient.BlacklistStatus>() {
            @Override
            public void onSuccess(RongIMClient.BlacklistStatus blacklistStatus)
            {
                JSONData json=new JSONData();
                json.put("target",userId);
                json.put("status",blacklistStatus);
                runQml("getBlacklistStatusCompleted",json.toString(), indicator);
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getBlacklistStatusError",errorCode+"", indicator);}
        });
        return "";
    }
    /**
     * 获取黑名单
     */
    private String getBlacklist(String ph){
        RongIMClient.getInstance().getBlacklist(new RongIMClient.GetBlacklistCallback() {
            @Override
            public void onSuccess(String[] strings)
            {
                runQml("getBlacklistCompleted",Arrays.toString(strings),indicator);
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {
                runQml("getBlacklistError",errorCode+"",indicator);
            }
        });
        return "";
    }
    /**
     * 删除消息 Id
     */
    private String deleteMessages(final String messageIds)
    {
        final JSONVector array = JSONVector.toJSONVector(messageIds);
        int[] arr=new int[array.length()];
        for (int i=0;i<arr.length;i++)
        {
            arr[i]=Integer.parseInt(array.getString(i));
        }
        RongIMClient.getInstance().deleteMessages(arr, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean)
            {runQml("deleteMessagesCompleted",messageIds,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("deleteMessagesError", errorCode+"", indicator);}
        });
        return "";
    }
    /**
     * 删除会话所有消息
     */
    private String clearMessages(final String str){
        JSONData array = JSONData.toJSONData(str);
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        String type=array.getString("type");
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        String target=array.getString("target");
        RongIMClient.getInstance().clearMessages(conversationType, target, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean)
            {runQml("clearMessagesCompleted",str,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("clearMessagesError", errorCode+"", indicator);}
        });
        return "";
    }
    /**
     * 设置消息接收状态
     */
    private String setMessageReceivedStatus(final String str){
        JSONData array = JSONData.toJSONData(str);
        int messageId=Integer.parseInt(array.getString("messageId"));
        int status=Integer.parseInt(array.getString("status"));
        Message.ReceivedStatus receivedStatus=new Message.ReceivedStatus(status);
        RongIMClient.getInstance().setMessageReceivedStatus(messageId, receivedStatus, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean)
            {runQml("setMessageReceivedStatusCompleted",str,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("setMessageReceivedStatusError", errorCode+"", indicator);}
        });
        return "";
    }
    /**
     * 设置消息发送状态
     */
    private String setMessageSentStatus(final String str){
        JSONData array = JSONData.toJSONData(str);
        int messageId=Integer.parseInt(array.getString("messageId"));
        int status=array.getInt("status");
        Message.SentStatus sentStatus= Message.SentStatus.setValue(status);
        RongIMClient.getInstance().setMessageSentStatus(messageId, sentStatus, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean)
            {runQml("setMessageSentStatusCompleted",str,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("setMessageSentStatusError", errorCode+"", indicator);}
        });
        return "";
    }
    /*
    *解析消息体
    */
    private JSONData dealMessageContent(MessageContent content)
    {
        JSONData json=new JSONData();
        if (content instanceof TextMessage)
        {
            TextMessage _item=(TextMessage) content;
            json.put("extra",_item.getExtra());
            json.put("content",_item.getContent());
        }
        else if (content instanceof ImageMessage)
        {
            ImageMessage _item=(ImageMessage) content;
            JSONData c=new JSONData();
            c.put("thumbnailUri",_item.getThumUri());
            c.put("remoteUri",_item.getRemoteUri());
            c.put("localUri",_item.getLocalUri());
            json.put("extra",_item.getExtra());
            json.put("content",c);
        }
        else if (content instanceof VoiceMessage)
        {
            VoiceMessage _item=(VoiceMessage) content;
            JSONData c=new JSONData();
            c.put("duration",_item.getDuration());
            c.put("uri",_item.getUri().toString());
            json.put("extra",_item.getExtra());
            json.put("content",c);
        }
        else if (content instanceof FileMessage)
        {
            FileMessage _item=(FileMessage) content;
            JSONData c=new JSONData();
            c.put("fileUrl",_item.getFileUrl());
            c.put("name",_item.getName());
            c.put("size",_item.getSize());
            c.put("localPath",_item.getLocalPath());
            c.put("type",_item.getType());
            json.put("extra",_item.getExtra());
            json.put("content",c);
        }
        else if (content instanceof RichContentMessage)
        {
            RichContentMessage _item=(RichContentMessage) content;
            JSONData c=new JSONData();
            c.put("content",_item.getContent());
            c.put("imageUrl",_item.getImgUrl());
            c.put("title",_item.getTitle());
            c.put("url",_item.getUrl());
            json.put("extra",_item.getExtra());
            json.put("content",c);
        }
        else if (content instanceof LocationMessage)
        {
            LocationMessage _item=(LocationMessage) content;
            JSONData c=new JSONData();
            c.put("imageUri",_item.getImgUri().toString());
            c.put("latitude",_item.getLat());
            c.put("longitude",_item.getLng());
            c.put("poi",_item.getPoi());
            json.put("extra",_item.getExtra());
            json.put("content",c);
        }
        return json;
    }
    /*
    *解析消息
    */
    private JSONVector dealMessageList(List<Message> messages){
        JSONVector arraySave = new JSONVector();
        for (Message message : messages) {
            MessageContent content = message.getContent();
            JSONData item = new JSONData();
            item.put("uId", message.getUId());
            item.put("senderUserId", message.getSenderUserId());
            item.put("sentTime", message.getSentTime());
            item.put("sentStatus", message.getSentStatus());
            ReadReceiptInfo r = message.getReadReceiptInfo();
            if(r!=null){item.put("readReceiptInfo", r.toJSON());}
            item.put("messageId", message.getMessageId());
            item.put("messageDirection", message.getMessageDirection());
            item.put("mentionInfo", content.getJsonMentionInfo());
            item.put("userInfo", content.getJSONUserInfo());
            item.put("conversationType", message.getConversationType());
            item.put("objectName", message.getObjectName());
            item.put("receivedStatus", message.getReceivedStatus());
            item.put("receivedTime", message.getReceivedTime());
            item.put("target", message.getTargetId());
            item.put("content",dealMessageContent(content));
            arraySave.put(item);
        }
        return arraySave;
    }
    /**
     * Serialises conversations into one array and emits it under the given signal, so the caller
     * chooses the completion name; an empty list still emits "[]".
     */
    private void dealConversationList(List<Conversation> conversations,String signal)
    {
        JSONVector array=new JSONVector();
        for (Conversation conversation : conversations) {
            JSONData item = new JSONData();
            item.put("conversationType",conversation.getConversationType());
            item.put("conversationTitle",conversation.getConversationTitle());
            item.put("draft",conversation.getDraft());
            MessageContent latestMessage=conversation.getLatestMessage();
            item.put("latestMessage",dealMessageContent(latestMessage));
            item.put("latestMessageId",conversation.getLatestMessageId());
            // The mention count is reduced to a boolean; the exact number is not passed to QML.
            item.put("hasUnreadMentioned",conversation.getMentionedCount()>0);
            item.put("objectName",conversation.getObjectName());
            item.put("receivedStatus",conversation.getReceivedStatus());
            item.put("receivedTime",conversation.getReceivedTime());
            item.put("senderUserId",conversation.getSenderUserId());
            item.put("sentStatus",conversation.getSentStatus());
            item.put("sentTime",conversation.getSentTime());
            item.put("targetId", conversation.getTargetId());
            item.put("isTop",conversation.isTop());
            item.put("unreadMessageCount",conversation.getUnreadMessageCount());
            array.put(item);
        }
        runQml(signal,array.toString(),indicator);
    }
    /**
     * 获取会话列表
     */
    private String getConversationList(String notUse) {
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations)
            {
                dealConversationList(conversations,"getConversationListCompleted");
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getConversationListError", errorCode+"", indicator);}
        });
        return "";
    }
    /**
     * 获取会话列表_根据类型
     */
    private String getConversationListByType(String type){
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations)
            {
                dealConversationList(conversations,"getConversationListByTypeCompleted");

            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getConversationListByTypeError", errorCode+"", indicator);}
        },conversationType);
        return "";
    }
    /**
     * 获取会话_根据类型_根据目标
     */
    private String getConversation(String str){
        JSONData array = JSONData.toJSONData(str);
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        String type=array.getString("type");
        String target=array.getString("target");
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        RongIMClient.getInstance().getConversation(conversationType, target, new RongIMClient.ResultCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation)
            {
                // Wrapped in a one-element list so the single conversation shares the list
                // serialisation and arrives as a one-element array.
                List<Conversation> temp=new ArrayList<>();
                temp.add(conversation);
                dealConversationList(temp,"getConversationCompleted");
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getConversationError", errorCode+"", indicator);}
        });
        return "";
    }
    /**
     * 删除会话_根据类型
     */
    private String clearConversations(final String type){
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        RongIMClient.getInstance().clearConversations(new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o)
            {runQml("clearConversationsCompleted",type,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("clearConversationsError", errorCode+"", indicator);}
        },conversationType);
        return "";
    }
    /**
     * 删除会话_根据类型_根据目标
     */
    private String removeConversation(String str){
        final JSONData array = JSONData.toJSONData(str);
        String type=array.getString("type");
        String target=array.getString("target");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        RongIMClient.getInstance().removeConversation(conversationType, target, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean)
            {runQml("removeConversationCompleted",str,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("removeConversationError", errorCode+"", indicator);}
        });
        return "";
    }
    /**
     * 设置会话消息置顶
     */
    private String setConversationToTop(final String str){
        JSONData array = JSONData.toJSONData(str);
        String target=array.getString("target");
        // Only the exact text "true" turns pinning on; a JSON boolean true also works because
        // getString turns it into "true", while "1" or "yes" unpin.
        boolean isTop="true".equals(array.getString("isTop"));
        String type=array.getString("type");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        RongIMClient.getInstance().setConversationToTop(conversationType, target, isTop, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean)
            {runQml("setConversationToTopCompleted",str,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("setConversationToTopError", errorCode+"", indicator);}
        });
        return "";
    }
    /**
     * 获取会话草稿
     * */
    private String getTextMessageDraft(String str){
        final JSONData array=JSONData.toJSONData(str);
        String target=array.getString("target");
        String type=array.getString("type");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        RongIMClient.getInstance().getTextMessageDraft(conversationType, target, new RongIMClient.ResultCallback<String>() {
            @Override
            public void onSuccess(String s)
            {
                // The draft is added to a copy of the request JSON; a conversation without a draft
                // reports whatever the SDK returns for it.
                array.put("draft",s);
                runQml("getTextMessageDraftCompleted",array.toString(),indicator);
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getTextMessageDraftError", errorCode+"", indicator);}
        });
        return "";
    }
    /**
     * 保存会话草稿
     * */
    private String saveTextMessageDraft(String str){
        final JSONData array=JSONData.toJSONData(str);
        String target=array.getString("target");
        String type=array.getString("type");
        String content=array.getString("content");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        RongIMClient.getInstance().saveTextMessageDraft(conversationType,target,content,new RongIMClient.ResultCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean aBoolean)
            {
                runQml("saveTextMessageDraftCompleted",str,indicator);
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {
                runQml("saveTextMessageDraftError",errorCode+"",indicator);
            }
        });
        return "";
    }
    /**
     * 删除会话草稿
     * */
    private String clearTextMessageDraft(String str){
        final JSONData array=JSONData.toJSONData(str);
        String target=array.getString("target");
        String type=array.getString("type");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        RongIMClient.getInstance().clearTextMessageDraft(conversationType,target,new RongIMClient.ResultCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean aBoolean)
            {
                runQml("clearTextMessageDraftCompleted",str,indicator);
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {
                runQml("clearTextMessageDraftError",errorCode+"",indicator);
            }
        });
        return "";
    }
    /**
    *设置消息提醒状态
     */
    private String setConversationNotificationStatus(String str)
    {
        final JSONData array=JSONData.toJSONData(str);
        String target=array.getString("target");
        String type=array.getString("type");
        int status=array.getInt("status");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        Conversation.ConversationNotificationStatus _status=Conversation.ConversationNotificationStatus.setValue(status);
        RongIMClient.getInstance().setConversationNotificationStatus(conversationType, target, _status, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
            @Override
            public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus)
            {runQml("setConversationNotificationStatusCompleted",conversationNotificationStatus+"",indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("setConversationNotificationStatusError", errorCode+"" ,indicator);}
        });
        return "";
    }
    /**
     * 获取会话消息提醒状态
     */
    private String getConversationNotificationStatus(String str)
    {
        final JSONData array=JSONData.toJSONData(str);
        String target=array.getString("target");
        String type=array.getString("type");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        // The status is added as text (for example NOTIFY) to the request JSON, so QML receives
        // target, type and status together.
        RongIMClient.getInstance().getConversationNotificationStatus(conversationType, target, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
            @Override
            public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus)
            {
                array.put("status",conversationNotificationStatus+"");
                runQml("getConversationNotificationStatusCompleted",array.toString(),indicator);
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getConversationNotificationStatusError", errorCode+"" ,indicator);}
        });
        return "";
    }
    /**
     * 向对方发送正在输入状态
     */
    private String sendTypingStatus(String str)
    {
        final JSONData array=JSONData.toJSONData(str);
        String target=array.getString("target");
        String type=array.getString("type");
        String typingContentType=array.getString("contentType");
        // Short names map to RC object names; any other value, including "file", is passed through
        // unchanged as the content type.
        if ("text".equals(typingContentType)) {typingContentType= "RC:TxtMsg";}
        else if ("image".equals(typingContentType)) {typingContentType= "RC:ImgMsg";}
        else if ("voice".equals(typingContentType)) {typingContentType= "RC:VcMsg";}
        else if ("rich".equals(typingContentType)) {typingContentType="RC:ImgTextMsg";}
        else if ("location".equals(typingContentType)) {typingContentType="RC:LBSMsg";}
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        // Fire-and-forget: no signal is emitted, and QML learns nothing about delivery.
        RongIMClient.getInstance().sendTypingStatus(conversationType,target,typingContentType);
        return "";
    }
    /**
     * 断开与融云服务器的连接
     */
    private String logout(String str){
        RongIMClient.getInstance().logout();
        return "";
    }
    /**
     * 创建讨论组
     */
    private String createDiscussion(final String str){
        // Reads {"name","users"}; each user entry is converted with toString, so numeric ids
        // become their text. On success the new discussion id is added under "discussionId" and
        // the full request is echoed back.
        final JSONData content=JSONData.toJSONData(str);
        final String name=content.getString("name");
        JSONVector array=content.getJSONVector("users");
        List<String> arraySave=new ArrayList<>();
        for (int i=0;i<array.length();i++){
            arraySave.add(array.get(i).toString());
        }
        RongIMClient.getInstance().createDiscussion(name, arraySave, new RongIMClient.CreateDiscussionCallback() {
            @Override
            public void onSuccess(String s) {
                content.put("discussionId",s);
                runQml("createDiscussionCompleted",content.toString(),indicator);
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                runQml("createDiscussionError",errorCode+"",indicator);
            }
        });
        return "";
    }
    /**
     * 添加讨论组成员
     */
    private String addMemberToDiscussion(final String str){
        JSONData content=JSONData.toJSONData(str);
        String s=content.getString("discussionId");
        JSONVector array=content.getJSONVector("users");
        List<String> arraySave=new ArrayList<>();
        for (int i=0;i<array.length();i++){
            arraySave.add(array.get(i).toString());
        }
        RongIMClient.getInstance().addMemberToDiscussion(s, arraySave, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess()
            {runQml("addMemberToDiscussionCompleted",str,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("addMemberToDiscussionError",errorCode+"",indicator);}
        });
        return "";
    }
    /**
     * 删除讨论组成员
     */
    private String removeMemberFromDiscussion(final String str){
        JSONData content=JSONData.toJSONData(str);
        String s=content.getString("discussionId");
        String u=content.getString("userId");
        RongIMClient.getInstance().removeMemberFromDiscussion(s, u, new RongIMClient.OperationCallback() {

            @Override
            public void onSuccess()
            {runQml("removeMemberFromDiscussionCompleted",str,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("removeMemberFromDiscussionError", errorCode+"" ,indicator);}
        });
        return "";
    }
    /**
     * 退出讨论组
     */
    private String quitDiscussion(final String str){
        RongIMClient.getInstance().quitDiscussion(str, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess()
            {runQml("quitDiscussionCompleted",str,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("quitDiscussionError",errorCode+"",indicator);}
        });
        return "";
    }
    /**
     * 获取讨论组
     */
    private String getDiscussion(String str){
        RongIMClient.getInstance().getDiscussion(str, new RongIMClient.ResultCallback<Discussion>() {
            @Override
            public void onSuccess(Discussion discussion) {
                JSONData item=new JSONData();
                item.put("discussionId",discussion.getId());
                item.put("creatorId",discussion.getCreatorId());
                item.put("name",discussion.getName());
                JSONVector temp=new JSONVector();
                // The member ids are written as one JSON-encoded string, not as a nested array, so
                // QML has to parse "memberIds" a second time.
                for (String ph : discussion.getMemberIdList()){temp.put(ph);}
                item.put("memberIds",temp.toString());
                runQml("getDiscussionCompleted",item.toString(),indicator);
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getDiscussionError",errorCode+"",indicator);}
        });
        return "";
    }
    /**
     * 设置讨论组名称
     */
    private String setDiscussionName(String str){
        final JSONData content=JSONData.toJSONData(str);
        String discussion=content.getString("discussionId");
        String name=content.getString("name");
        RongIMClient.getInstance().setDiscussionName(discussion, name, new RongIMClient.OperationCallback()
        {
            @Override
            public void onSuccess()
            {runQml("setDiscussionNameCompleted",str,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("setDiscussionNameError", errorCode+"", indicator);}
        });
        return "";
    }
    /**
     * 设置讨论组邀请状态
     */
    private String setDiscussionInviteStatus(String str){
        // Any status text other than "closed", including a missing one, opens invitations.
        JSONData content=JSONData.toJSONData(str);
        String discussion=content.getString("discussionId");
        String _status=content.getString("status");
        RongIMClient.DiscussionInviteStatus status= RongIMClient.DiscussionInviteStatus.OPENED;
        if ("closed".equals(_status)){status= RongIMClient.DiscussionInviteStatus.CLOSED;}
        RongIMClient.getInstance().setDiscussionInviteStatus(discussion, status, new RongIMClient.OperationCallback()
        {
            @Override
            public void onSuccess()
            {runQml("setDiscussionInviteStatusCompleted",str,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("setDiscussionInviteStatusError", errorCode+"", indicator);}
        });
        return "";
    }
    /**
     * 创建聊天室
     */
    private String createChatRoom(String jsonStr){
        try
        {
            URL url=new URL("https://api.cn.ronghub.com/chatroom/create.json");
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();
            JSONData content=JSONData.toJSONData(jsonStr);
            String Id=content.getString("chatroomId");
            String Name=content.getString("chatroomName");

            setHeader(connection, url.getHost());
            // The id goes inside the parameter name: id "r1" and name "Room A" give
            // "chatroom[r1]=Room+A", since URLEncoder encodes spaces as "+" and the brackets stay
            // literal.
            String _arr="chatroom["+encode(Id)+"]="+encode(Name);
            OutputStream output = connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            if(connection.getResponseCode()==200){runQml("createChatRoomCompleted", jsonStr, indicator);}
            else {runQml("createChatRoomError", connection.getResponseMessage(), indicator);}
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 加入聊天室
     */
    private String joinChatRoom(String jsonStr){
        try
        {
            URL url=new URL("https://api.cn.ronghub.com/chatroom/join.json");
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();
            JSONData content=JSONData.toJSONData(jsonStr);
            String s=content.getString("chatroomId");
            JSONVector a=content.getJSONVector("users");

            setHeader(connection, url.getHost());
            String _arr="chatroomId="+encode(s);
            int i=0,len=a.length();
            // One userId parameter per user; a missing "users" array sends only the chatroomId.
            while (i<len)
            {_arr+=("&userId="+encode(a.getString(i)));i++;}
            OutputStream output = connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            if(connection.getResponseCode()==200){runQml("joinChatRoomCompleted", jsonStr, indicator);}
            else {runQml("joinChatRoomError", connection.getResponseMessage(), indicator);}
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 退出聊天室
     */
    private String quitChatRoom(final String str){
        // The argument is the bare chat room id, echoed back on success.
        RongIMClient.getInstance().quitChatRoom(str, new RongIMClient.OperationCallback()
        {

            @Override
            public void onSuccess()
            {
                runQml("quitChatRoomCompleted",str,indicator);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {
                runQml("quitChatRoomError",errorCode+"",indicator);
            }
        });
        return "";
    }
    /**
     * 销毁聊天室
     */
    private String dismissChatRoom(String str){
        try {
            URL url = new URL("https://api.cn.ronghub.com/chatroom/destroy.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            setHeader(connection, url.getHost());
            String _arr = "chatroomId=" + encode(str);
            OutputStream output = connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            if (connection.getResponseCode() == 200) {
                runQml("dismissChatRoomCompleted", str, indicator);
            } else {
                runQml("dismissChatRoomError", connection.getResponseMessage(), indicator);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Takes the bare chat room id and blocks on the server call; on HTTP 200 only the "chatRooms"
     * array from the response body is forwarded, which is empty if the body lacks that key.
     */
    private String queryChatRoom(String jsonStr){
        try
        {
            URL url=new URL("https://api.cn.ronghub.com/chatroom/query.json");
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();
            setHeader(connection, url.getHost());
            String _arr="chatroomId="+encode(jsonStr);
            OutputStream output = connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            if(connection.getResponseCode()==200)
            {
                ByteArrayOutputStream returncode=new ByteArrayOutputStream();
                InputStream inputStream=connection.getInputStream();
                byte[] bytes=new byte[1024];
                int len=0;
                while ((len=inputStream.read(bytes))>0){returncode.write(bytes,0,len);}
                returncode.close();
                inputStream.close();
                String backStr=returncode.toString();
                JSONData json=JSONData.toJSONData(backStr);
                JSONVector arr=json.getJSONVector("chatRooms");//获取聊天室信息
                runQml("queryChatRoomCompleted",arr.toString(),indicator);
            }
            else {runQml("queryChatRoomError", connection.getResponseMessage(), indicator);}
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Takes the bare chat room id and sends fixed count and order parameters with it. The reply is
     * reduced to {"total","users"}, where total is kept as text.
     */
    private String queryChatRoomMembers(String jsonStr){
        try
        {
            URL url=new URL("https://api.cn.ronghub.com/chatroom/user/query.json");
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();
            setHeader(connection, url.getHost());
            String _arr="chatroomId="+encode(jsonStr)+"&count=500&order=1";
            OutputStream output = connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            if(connection.getResponseCode()==200)
            {
                ByteArrayOutputStream returncode=new ByteArrayOutputStream();
                InputStream inputStream=connection.getInputStream();
                byte[] bytes=new byte[1024];
                int len=0;
                while ((len=inputStream.read(bytes))>0){returncode.write(bytes,0,len);}
                returncode.close();
                inputStream.close();
                String backStr=returncode.toString();
                JSONData json=JSONData.toJSONData(backStr);
                JSONVector arr=json.getJSONVector("users");//获取成员信息
                JSONData content=new JSONData();
                content.put("total",json.getString("total"));
                content.put("users",arr);
                runQml("queryChatRoomMembersCompleted",content.toString(),indicator);
            }
            else {runQml("queryChatRoomMembersError", connection.getResponseMessage(), indicator);}
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 获取所有会话未读消息数
     */
    private String getMsgUnreadCounts(String str)
    {
        RongIMClient.getInstance().getTotalUnreadCount(new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer)
            {runQml("getMsgUnreadCountsCompleted",integer+"",indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getMsgUnreadCountsError",errorCode+"",indicator);}
        });
        return "";
    }
    /**
     * 获取单个会话未读消息数
     */
    private String getMsgUnreadCount(String value)
    {
        JSONData array=JSONData.toJSONData(value);
        String userId=array.getString("target");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        String type=array.getString("type");
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        // The count is added to the request JSON, so QML gets target, type and count in one
        // payload.
        RongIMClient.getInstance().getUnreadCount(conversationType, userId, new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer)
            {
                array.put("count",integer);
                runQml("getMsgUnreadCountCompleted",array.toString(),indicator);
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getMsgUnreadCountError",errorCode+"",indicator);}
        });
        return "";
    }
    /**
     * 设置消息为已读
     */
    private String markMsgReaded(String value)
    {
        JSONData array=JSONData.toJSONData(value);
        final String userId=array.getString("target");
        String type=array.getString("type");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        RongIMClient.getInstance().clearMessagesUnreadStatus(conversationType, userId, new RongIMClient.ResultCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean aBoolean)
            {runQml("markMsgReadedCompleted",value,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("markMsgReadedError",errorCode+"",indicator);}
        });
        return "";
    }
    /**
     * 获取某类会话未读消息数
     */
    private String getMsgUnreadCountByType(String type)
    {
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        RongIMClient.getInstance().getUnreadCount(new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer)
            {runQml("getMsgUnreadCountByTypeCompleted",integer+"",indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getMsgUnreadCountByTypeError",errorCode+"",indicator);}
        },conversationType);
        return "";
    }
    /**
     * 连接状态监听器，以获取连接相关状态
     */
    private String setConnectionStatusListener(String value)
    {
        RongIMClient.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(ConnectionStatus connectionStatus)
            {runQml("connectionStatusChanged",connectionStatus+"",indicator);}
        });
        return "";
    }
    /**
     * 获取当前连接的状态
     */
    private String getCurrentConnectionStatus(String str)
    {return (RongIMClient.getInstance().getCurrentConnectionStatus()+"");}
    /**
     * 获取当前用户 ID
     */
    private String getCurrentUserId()
    {return (RongIMClient.getInstance().getCurrentUserId());}
    /**
     * 向本地会话中插入一条消息
     */
    private String insertMsgToLocal(final String str)
    {
        JSONData array=JSONData.toJSONData(str);
        String target=array.getString("target");
        String type=array.getString("type");
        String sender =array.getString("sender");
        String content=array.getString("content");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        MessageContent messageContent=TextMessage.obtain(content);
        RongIMClient.getInstance().insertMessage(conversationType, target, sender, messageContent, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message)
            {runQml("insertMsgToLocalCompleted",str,indicator);}
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("insertMsgToLocalError",errorCode+"",indicator);}
        });
        return "";
    }
    /**
     * 根据会话类型和 id 获取消息
     */
    private String getLatestMessages(String str)
    {
        final JSONData array=JSONData.toJSONData(str);
        String target=array.getString("target");
        String type=array.getString("type");
        // "count" is parsed from text; a missing value throws NumberFormatException before the SDK
        // is called.
        int count=Integer.parseInt(array.getString("count"));
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        RongIMClient.getInstance().getLatestMessages(conversationType, target, count, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages)
            {
                JSONVector arraySave=dealMessageList(messages);
                if (arraySave!=null){runQml("getLatestMessagesCompleted",arraySave.toString(),indicator);}
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getLatestMessagesError",errorCode+"",indicator);}
        });
        return "";
    }
    /**
     * 根据消息 Id 和会话类型和 id 获取历史消息
     */
    private String getHistoryMessages(String str)
    {
        final JSONData array=JSONData.toJSONData(str);
        String type=array.getString("type");
        String target=array.getString("target");
        int count=Integer.parseInt(array.getString("count"));
        final int messageId=Integer.parseInt(array.getString("messageId"));
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        RongIMClient.getInstance().getHistoryMessages(conversationType, target, messageId, count, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages)
            {
                JSONVector arraySave=dealMessageList(messages);
                if (arraySave!=null){runQml("getHistoryMessagesCompleted",arraySave.toString(),indicator);}
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getHistoryMessagesError",errorCode+"",indicator);}
        });
        return "";
    }
    /**
     * 根据会话类型和 id 获取未读的 @ 了自己的消息
     */
    private String getUnreadMentionedMessages(String str)
    {
        final JSONData array=JSONData.toJSONData(str);
        String target=array.getString("target");
        String type=array.getString("type");
        Conversation.ConversationType conversationType = Conversation.ConversationType.GROUP;
        if ("discussion".equals(type))
        {
            conversationType = Conversation.ConversationType.DISCUSSION;
        }
        else if ("chatroom".equals(type))
        {
            conversationType = Conversation.ConversationType.CHATROOM;
        }
        else if ("private".equals(type))
        {
            conversationType = Conversation.ConversationType.PRIVATE;
        }
        else if ("system".equals(type))
        {
            conversationType = Conversation.ConversationType.SYSTEM;
        }
        RongIMClient.getInstance().getUnreadMentionedMessages(conversationType, target, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages)
            {
                JSONVector arraySave=dealMessageList(messages);
                if (arraySave!=null){runQml("getUnreadMentionedMessagesCompleted",arraySave.toString(),indicator);}
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {runQml("getUnreadMentionedMessagesError",errorCode+"",indicator);}
        });
        return "";
    }
    //处理群组创建和添加成员数据
    private String dealMembers(String arr, JSONVector arraySave, String group_master) throws UnsupportedEncodingException
    {
        int i=-1,len=arraySave.length();
        while (i<len)
        {
            if (i>-1) {String item = arraySave.getString(i); arr += ("&userId=" + encode(item));}
            else {arr+=("&userId="+encode(group_master));}
            i++;
        }
        return arr;
    }
    /**
     * 创建群组
     */
    private String createGroup(String jsonStr)
    {
        try
        {
            JSONData content=JSONData.toJSONData(jsonStr);
            String groupId=content.getString("groupId");
            String groupName=content.getString("groupName");
            String group_master=getCurrentUserId();
            JSONVector arraySave=content.getJSONVector("users");

            URL url=new URL("https://api.cn.ronghub.com/group/create.json");
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();
            setHeader(connection, url.getHost());
            String arr="groupId="+encode(groupId)+"&groupName="+encode(groupName);
            OutputStream output = connection.getOutputStream();
            // The output stream is already open at this point, but the body is only written after
            // the member list has been appended.
            arr=dealMembers(arr,arraySave,group_master);
            output.write(arr.getBytes());
            output.flush();
            output.close();
            if(connection.getResponseCode()==200){runQml("createGroupCompleted", content.toString(), indicator);}
            else {runQml("createGroupError", connection.getResponseMessage(), indicator);}
        }
        catch (IOException e) {e.printStackTrace();}
        return "";
    }
    /**
     * 加入群组
     * 将用户加入指定群组，用户将可以收到该群的消息。
     */
    private String joinGroup(String jsonStr)
    {
        try
        {
            JSONData content = JSONData.toJSONData(jsonStr);
            String groupId=content.getString("groupId");
            String groupName=content.getString("groupName");
            String group_master=getCurrentUserId();
            JSONVector arraySave=content.getJSONVector("users");

            URL url=new URL("https://api.cn.ronghub.com/group/join.json");
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();
            setHeader(connection, url.getHost());
            String arr="groupId="+encode(groupId)+"&groupName="+encode(groupName);
            OutputStream output = connection.getOutputStream();
            arr=dealMembers(arr,arraySave,group_master);
            output.write(arr.getBytes());
            output.flush();
            output.close();
            if(connection.getResponseCode()==200){runQml("joinGroupCompleted", content.toString(), indicator);}
            else {runQml("joinGroupError", connection.getResponseMessage(), indicator);}
        }
        catch (IOException e) {e.printStackTrace();}
        return "";
    }
    /**
     * 将用户踢出群组
     */
    private String kickedGroupMember(String jsonStr)
    {
        try
        {
            JSONData json=JSONData.toJSONData(jsonStr);
            String group_id=json.getString("groupId");
            JSONVector arrUser=json.getJSONVector("users");

            // Removal uses the quit endpoint with the listed users, the same endpoint quitGroup
            // uses for the current user.
            URL url = new URL("https://api.cn.ronghub.com/group/quit.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            setHeader(connection, url.getHost());
            String _arr = "groupId=" + encode(group_id);
            int i=0,len=arrUser.length();
            while (i<len)
            {
                JSONData item=arrUser.getJSONData(i);
                _arr+=("&userId=" + encode(item.getString("userId")));
                i++;
            }
            OutputStream output = connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            if (connection.getResponseCode() == 200) {
                runQml("kickedGroupMemberCompleted", json.toString(), indicator);
            } else {
                runQml("kickedGroupMemberError", connection.getResponseMessage(), indicator);
            }
        }
        catch (IOException e) {e.printStackTrace();}
        return "";
    }
    /**
     * 退出群
     */
    private String quitGroup(String jsonStr)
    {
        try
        {
            JSONData json=JSONData.toJSONData(jsonStr);
            String group_id=json.getString("groupId");
            URL url = new URL("https://api.cn.ronghub.com/group/quit.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            setHeader(connection, url.getHost());
            String _arr = "groupId=" + encode(group_id) + "&userId=" + encode(getCurrentUserId());
            OutputStream output = connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            if (connection.getResponseCode() == 200) {
                runQml("quitGroupCompleted", jsonStr, indicator);
            } else {
                runQml("quitGroupError", connection.getResponseMessage(), indicator);
            }
        } catch (IOException e) {e.printStackTrace();}
        return "";
    }
    /**
     * 解散群
     */
    private String dismissGroup(String jsonStr)
    {
        try {
            JSONData json=JSONData.toJSONData(jsonStr);
            String group_id=json.getString("groupId");
            URL url = new URL("https://api.cn.ronghub.com/group/dismiss.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            setHeader(connection, url.getHost());
            String _arr = "groupId=" + encode(group_id) + "&userId=" + encode(getCurrentUserId());
            OutputStream output = connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            if (connection.getResponseCode() == 200) {
                runQml("dismissGroupCompleted", json.toString(), indicator);
            } else {
                runQml("dismissGroupError", connection.getResponseMessage(), indicator);
            }
        } catch (IOException e) {e.printStackTrace();}
        return "";
    }
    /**
     * 设置群信息
     */
    private String setGroupsInfo(String jsonStr){
        try {
            JSONData json=JSONData.toJSONData(jsonStr);
            String group_id=json.getString("groupId");
            String group_name=json.getString("groupName");
            URL url = new URL("https://api.cn.ronghub.com/group/refresh.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            setHeader(connection, url.getHost());
            String _arr = "groupId=" + encode(group_id) + "&groupName=" + encode(group_name);
            OutputStream output = connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            if (connection.getResponseCode() == 200) {
                runQml("setGroupsInfoCompleted", json.toString(), indicator);
            } else {
                runQml("setGroupsInfoError", connection.getResponseMessage(), indicator);
            }
        } catch (IOException e) {e.printStackTrace();}
        return "";
    }
    /**
     * 将某些用户加入指定群组的禁言列表。
     */
    private String mutedGroupMembers(String jsonStr){
        try
        {
            JSONData json=JSONData.toJSONData(jsonStr);
            String group_id=json.getString("groupId");
            JSONVector users=json.getJSONVector("users");
            String minute=json.getString("minute");

            URL url = new URL("https://api.cn.ronghub.com/group/user/gag/add.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            setHeader(connection, url.getHost());
            String _arr = "groupId=" + encode(group_id)+"&minute="+encode(minute);
            int i=0,len=users.length();
            while (i<len)
            {
                String item=users.getString(i);
                _arr+=("&userId=" + encode(item));
                i++;
            }
            OutputStream output = connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            if (connection.getResponseCode() == 200) {
                runQml("mutedGroupMembersCompleted", jsonStr, indicator);
            } else {
                runQml("mutedGroupMembersError", connection.getResponseMessage(), indicator);
            }
        }
        catch (IOException e) {e.printStackTrace();}
        return "";
    }
    /**
     * 将群用户从禁言列表中移除。
     */
    private String removeMutedGroupMembers(String jsonStr)
    {
        try
        {
            URL url=new URL("https://api.cn.ronghub.com/group/user/gag/rollback.json");
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();
            setHeader(connection, url.getHost());
            JSONData json=JSONData.toJSONData(jsonStr);
            String group_id=json.getString("groupId");
            JSONVector users=json.getJSONVector("users");
            String _arr="groupId="+encode(group_id);
            int i=0,len=users.length();
            while (i<len)
            {String item=users.getString(i);_arr+=("&userId="+encode(item));i++;}
            OutputStream output = connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            if(connection.getResponseCode()==200){runQml("removeMutedGroupMembersCompleted", group_id, indicator);}
            else {runQml("removeMutedGroupMembersError", connection.getResponseMessage(), indicator);}
        }
        catch (IOException e) {e.printStackTrace();}
        return "";
    }
    /**
     * 获取群禁言用户列表。
     */
    private String listMutedGroupMembers(String value)
    {
        try
        {
            URL url = new URL("https://api.cn.ronghub.com/group/user/gag/list.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            setHeader(connection, url.getHost());
            String _arr = "groupId=" + encode(value);
            OutputStream output = connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            if (connection.getResponseCode() == 200)
            {
                ByteArrayOutputStream returncode=new ByteArrayOutputStream();
                InputStream inputStream=connection.getInputStream();
                byte[] bytes=new byte[1024];
                int len=0;
                while ((len=inputStream.read(bytes))>0){returncode.write(bytes,0,len);}
                returncode.close();
                inputStream.close();
                String backStr=returncode.toString();
                JSONData json=JSONData.toJSONData(backStr);
                String code=json.getString("code");
                if ("200".equals(code))
                {
                    JSONVector array=json.getJSONVector("users");
                    runQml("listMutedGroupMembersCompleted",array.toString(),indicator);
                }
                else
                {
                    // When the body code is not 200 the HTTP status message is sent, which is the
                    // text of a 200 response rather than the API error.
                    runQml("listMutedGroupMembersError", connection.getResponseMessage(), indicator);
                }
            }
            else
            {
                runQml("listMutedGroupMembersError", connection.getResponseMessage(), indicator);
            }
        }
        catch (IOException e) {e.printStackTrace();}
        return "";
    }
    //表单参数编码
    private static String encode(Object value) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(String.valueOf(value),"UTF-8");
    }
    /**
     * Prepares a signed form POST: Signature is the lower-case hex SHA-1 of the app secret, the
     * nonce and the millisecond timestamp concatenated, all taken from manifest metadata and the
     * clock. Must run before the caller opens the output stream. On missing metadata it only
     * prints the trace, leaving the connection as a default GET.
     */
    private void setHeader(HttpURLConnection connection, String targetUrl) throws ProtocolException
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String appKey=info.metaData.getString("RongYunAppKey","");
            // Math.random() is in [0,1), so the nonce is an integer from 1 to 1000.
            String nonce=(int)(Math.random()*1000+1)+"";
            String timestamp=(new Date().getTime())+"";
            String appSecret=info.metaData.getString("RongYunAppSecret","");
            // Concatenation order matters: secret, then nonce, then timestamp, matching the order
            // the request headers carry the parts.
            String signature=getSha1(appSecret+nonce+timestamp);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // The Host header is set to the bare host name taken from the URL.
            connection.setRequestProperty("Host",targetUrl);
            connection.setRequestProperty("App-Key",appKey);
            connection.setRequestProperty("Nonce",nonce);
            connection.setRequestProperty("Timestamp",timestamp);
            connection.setRequestProperty("Signature",signature);
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        }
        catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
    }
    /**
     * 注册用户
     */
    private String regist(String jsonToken)
    {
        final JSONData json=JSONData.toJSONData(jsonToken);
        String userName=json.getString("userName");
        String userId=json.getString("userId");
        // A missing portrait becomes null so getToken substitutes its default image address.
        String portrait=json.has("portrait")?json.getString("portrait"):null;
        final String userToken=getToken(userId,userName,portrait);
        if(userToken.length()<1){runQml("registerError","can not get token",indicator);}
        else
        {
            json.put("token",userToken);
            runQml("registerCompleted",json.toString(),indicator);
        }
        return jsonToken;
    }
    /**
     * 发送好友消息
     */
    private String sendFriendMsg(String jsonStr)
    {
        final JSONData json = JSONData.toJSONData(jsonStr);
        String target = json.getString("target");
        String remark = json.getString("remark");
        final String content=remark+"请求添加您为好友";
        json.put("content", content);
        TextMessage item = TextMessage.obtain(json.toString());
        item.setExtra("friend");
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, target, item, content, jsonStr, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {}
            @Override
            public void onSuccess(Message message) {
                json.put("messageId", message.getMessageId());
                runQml("sendFriendMsgCompleted", json.toString(), indicator);
            }
            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                // The error code object is stored directly, so it serialises as its text.
                json.put("errorMsg", errorCode);
                json.put("messageId", message.getMessageId());
                runQml("sendFriendMsgError", json.toString(), indicator);
            }
        });
        return "";
    }
    /**
     * Same transport as sendFriendMsg, but the added text means "has agreed to add you as a
     * friend"; success echoes the JSON without a message id.
     */
    private String operateFriendMsg(String jsonStr) {
        final JSONData json = JSONData.toJSONData(jsonStr);
        String target = json.getString("target");
        String remark = json.getString("remark");
        final String content = remark + "已同意添加您为好友";
        json.put("content", content);
        TextMessage item = TextMessage.obtain(json.toString());
        item.setExtra("friend");
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, target, item, content, jsonStr, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {}

            @Override
            public void onSuccess(Message message) {
                runQml("operateFriendMsgCompleted", json.toString(), indicator);
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode){
                json.put("errorMsg", errorCode);
                runQml("operateFriendMsgError", json.toString(), indicator);
            }
        });
        return "";
    }
    /**
     * Requests a user token from the server on the calling thread, signed by setHeader. A null
     * portrait is replaced by a fixed default image address. Returns the "token" field of a 200
     * response, or "" for any other status, an IO failure or a body without that field.
     */
    private String getToken(String userId,String username,String portrait)
    {
        try {
            URL url=new URL("https://api.cn.ronghub.com/user/getToken.json");
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();
            setHeader(connection,url.getHost());
            String _arr="userId="+encode(userId)+"&name="+encode(username)+"&portraitUri="+encode(portrait==null?"http://cdn.duitang.com/uploads/item/201403/18/20140318161818_QaVEj.thumb.700_0.jpeg":portrait);
            OutputStream output=connection.getOutputStream();
            output.write(_arr.getBytes());
            output.flush();
            output.close();
            ByteArrayOutputStream returncode=new ByteArrayOutputStream();
            int len=0;
            byte[] bytes=new byte[1024];
            if(connection.getResponseCode()==200){
                final InputStream inputStream=connection.getInputStream();
                // Reads the whole body in 1 KB chunks; the loop stops when read returns -1 at end
                // of stream.
                while ((len=inputStream.read(bytes))>0){returncode.write(bytes,0,len);}
                returncode.close();
                inputStream.close();
                String backstr=returncode.toString();
                final JSONData json=JSONData.toJSONData(backstr);
                return json.getString("token");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Returns the 40-character lower-case hex SHA-1 of the UTF-8 bytes, or "" for null or empty
     * input and on any exception.
     */
    private String getSha1(String str){
        if (null==str||0==str.length()){return "";}
        char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9', 'a','b','c','d','e','f'};
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("SHA1");
            mdTemp.update(str.getBytes("UTF-8"));
            byte[] md = mdTemp.digest();
            int j = md.length;
            char buf[] = new char[j*2];
            int k = 0;
            for (byte byte0:md) {
                // The byte is sign-extended to int before shifting, and the mask keeps only the
                // high nibble: byte 0xA3 (-93) becomes 0xFFFFFFA3, which >>> 4 gives 0x0FFFFFFA,
                // and & 0xf gives 0xA, so 'a' is written.
                buf[k++] = hexDigits[byte0 >>> 4 & 0xf];
                // The low nibble of the same byte follows; 0xA3 & 0xf is 3, so the pair for that
                // byte is "a3".
                buf[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
