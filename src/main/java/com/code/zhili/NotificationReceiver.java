/*
 * Handles callbacks from the Rong push client and posts local notifications. showNotify builds a
 * notification suited to the SDK level and makes a tap open the app's launch activity with
 * pushData as an extra. It records pushData in a private preferences set, which getNotify reads
 * and clearNotify empties, and hideNotify cancels the app's notifications. setBadgeNumber writes
 * an icon badge only on Huawei devices, through the Huawei launcher's content provider, and the
 * Rong arrival and click callbacks return true without further work.
 */
package com.code.zhili;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import fm.fmim.IM;

import io.rong.push.PushType;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends PushMessageReceiver {

    /**
     * Copies each field of the push message into a JSON object and returns its text; if a put
     * throws, the stack trace is printed and the fields added before it are still returned.
     */
    private String dealNotificationMessage(PushNotificationMessage message) {
        JSONObject object = new JSONObject();
        try {
            object.put("conversationType", message.getConversationType());
            object.put("extra", message.getExtra());
            object.put("objectName", message.getObjectName());
            object.put("pushId", message.getPushId());
            object.put("pushContent", message.getPushContent());
            object.put("pushData", message.getPushData());
            object.put("pushFlag", message.getPushFlag());
            object.put("pushTitle", message.getPushTitle());
            object.put("receivedTime", message.getReceivedTime());
            object.put("senderId", message.getSenderId());
            object.put("senderName", message.getSenderName());
            object.put("senderPortrait", message.getSenderPortrait());
            object.put("targetId", message.getTargetId());
            object.put("targetUserName", message.getTargetUserName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }



    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage message) {
        System.out.println("-------------------0000000000000");
        return true;
    }


    @Override
    public boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage message) {
        return true;
    }

    /**
     * Requires the package to have a launch activity, since its intent carries pushData and
     * becomes the tap action; title and content are shown exactly as given.
     */
    public static void showNotify(Context context,String title,String content,String pushData){
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification nm;
        // From API 16 the builder is used; older releases fill the bare Notification fields, which
        // carry only the title as ticker, the time and the icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // The small icon is looked up by name at run time, so a drawable named zl_icon must
            // exist in the app package; getIdentifier returns 0 when none is found.
            Notification.Builder builder = new Notification.Builder(context)
                    .setAutoCancel(true)
                    .setContentText(content)//通知的内容
                    .setContentTitle(title)//通知的标题
                    .setWhen(System.currentTimeMillis())//通知产生的时间，会在通知信息里显示
                    .setSmallIcon(context.getResources().getIdentifier("zl_icon", "drawable", context.getPackageName()))//通知的小图标
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setTicker(title+":"+content)
                    .setPriority(Notification.PRIORITY_HIGH);
            // From API 26 a notification is only shown through a channel; creating channel 001
            // again on later calls does not make a second channel.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String CHANNEL_ID = "001";// The id of the channel.
                CharSequence name = "my_channel";// The user-visible name of the channel.
                // On API 26 and above the channel's default importance governs, so the builder's
                // high priority only applies on older releases.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);

                builder.setChannelId(CHANNEL_ID);
                nm=builder.build();
            }else{
                nm=builder.build();
            }
        } else {
            nm = new Notification();
            nm.defaults = Notification.DEFAULT_ALL;
            nm.tickerText = title;//通知的标题
            nm.when = System.currentTimeMillis();//通知产生的时间，会在通知信息里显示
            nm.icon = context.getResources().getIdentifier("zl_icon", "drawable", context.getPackageName());
        }

        PackageManager packageManager = context.getPackageManager();
        Intent it = packageManager.getLaunchIntentForPackage(context.getPackageName());
        it.putExtra("message",pushData);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping opens the app with the latest pushData.
        PendingIntent pi = PendingIntent.getActivity(context, 1, it, PendingIntent.FLAG_UPDATE_CURRENT);

        nm.contentIntent = pi;


        // pushData is stored before posting; because it goes into a set, an identical string sent
        // twice is kept once.
        addNotify(context, pushData);
        // The id is always 1, so each call replaces the previous notification instead of adding
        // another.
        notificationManager.notify(1, nm);//发出通知
    }
    /**
     * Cancels every notification of the app, not only id 1, and leaves the stored message set
     * untouched.
     */
    public static void hideNotify(Context context){
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    public static SharedPreferences getSharedPreferences(Context context){
        return context.getSharedPreferences("imNotify",Context.MODE_PRIVATE);
    }

    /**
     * Yields an empty set when nothing is stored; copy it before changing it, as addNotify does.
     */
    public static Set<String> getNotify(Context context){
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        Set<String> data = sharedPreferences.getStringSet("message", new HashSet<>());
        return data;
    }

    public static void addNotify(Context context, String message){
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // Copy the stored set; the instance returned by getStringSet must not be modified
        Set<String> data = new HashSet<>(sharedPreferences.getStringSet("message", new HashSet<>()));
        data.add(message);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following getNotify sees the new message.
        sharedPreferences.edit().putStringSet("message",data).apply();
    }

    /**
     * Clears every key in the imNotify file, not only the message set.
     */
    public static void clearNotify(Context context){
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        sharedPreferences.edit().clear().apply();
    }


    /**
     * Only Huawei results are passed to Rong's resolveHWPushError, with IM.instance() as the
     * context; other push types reach just the superclass.
     */
    @Override
    public void onThirdPartyPushState(PushType pushType, String action, long resultCode) {
        super.onThirdPartyPushState(pushType, action, resultCode);
            if(pushType==PushType.HUAWEI){
                RongPushClient.resolveHWPushError(IM.instance(), resultCode);
            }
    }

    /**
     * 设置角标
     * @param extra 角标数字
     * @param context 设置角标的上下文
     */
    public static void setBadgeNumber(int extra,Context context) {
        // On any other maker this does nothing, and the boolean from setHuaweiBadge is not used.
        if (isHuawei()){
            setHuaweiBadge(extra,context);
        }
    }
    /**
     * 判断是否是华为设备
     * @return true:是 false:否
     */
    public static boolean isHuawei(){
        // Case is ignored, so HUAWEI and Huawei both match.
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }
    /**
     * 华为设备设置角标
     *
     * @param count   要设置的数字
     * @param context 设置角标的上下文
     */

    private static boolean setHuaweiBadge(int count, Context context) {
        try {
            String launcherClassName = getLauncherClassName(context);
            // Without a launcher class the badge cannot be addressed, so the provider is not
            // called.
            if (TextUtils.isEmpty(launcherClassName)) {
                return false;
            }
            Bundle bundle = new Bundle();
            bundle.putString("package", context.getPackageName());
            bundle.putString("class", launcherClassName);
            bundle.putInt("badgenumber", count);
            // The launcher's change_badge method reads the package, launcher class and count from
            // the extras bundle; any exception from the call is printed and reported as false.
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);
            return  true;
        } catch (Exception ignore) {
            ignore.printStackTrace();
            return false;
        }
    }
    /**
     *  获取当前launcher的类名
     *
     * @param context 上下文对象
     * @return launcher 类名，没有时为空字符串
     */

    private static String getLauncherClassName(Context context) {
        ComponentName component = getLauncherComponentName(context);
        if (component == null) {
            return "";
        }
        return component.getClassName();
    }
    /**
     *  获取当前launcher 类名和包名
     *
     * @param context 上下文对象
     * @return launcher 组件，没有时为 null
     */

    private static ComponentName getLauncherComponentName(Context context) {
        ComponentName component = null;
        PackageManager packageManager = context.getPackageManager();
        // The launch intent from the package manager names the launcher activity explicitly, so
        // its component holds both package and class.
        Intent launcherIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if (launcherIntent != null) {
            component = launcherIntent.getComponent();
        }
        return component;
    }
}
