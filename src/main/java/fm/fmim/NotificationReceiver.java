/*
 * Packs a push notification's fields into a JSON string and can post a high-priority system
 * notification that reopens the app with that JSON attached. Every posted JSON string is kept in a
 * private preferences set named imNotify until clearNotify empties it. The arrival callback passes
 * the sender name, content and JSON to a showNotify in another package, and both callbacks return
 * true.
 */
package fm.fmim;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

//系统消息回调的处理方法
public class NotificationReceiver extends PushMessageReceiver {
    /**
     * Puts each getter's value under a fixed key. A JSONException stops the remaining puts, so the
     * returned string may hold only the earlier fields. A null value leaves its key out, since put
     * with null removes the mapping.
     */
    private String dealNotificationMessage(final PushNotificationMessage msg) {
        // 将推送通知的各字段转为 JSON 字符串
        JSONObject json = new JSONObject();
        try {
            json.put("conversationType", msg.getConversationType()); // 产生通知的会话类型。
            json.put("extra", msg.getExtra());
            json.put("objectName", msg.getObjectName()); // 产生通知的消息类型。
            json.put("pushId", msg.getPushId()); // 产生通知的推送 id。
            json.put("pushContent", msg.getPushContent()); // 产生通知的推送内容。
            json.put("pushData", msg.getPushData());
            json.put("pushFlag", msg.getPushFlag());
            json.put("pushTitle", msg.getPushTitle()); // 通知标题。
            json.put("receivedTime", msg.getReceivedTime()); // 通知接收的时间
            json.put("senderId", msg.getSenderId()); // 产生通知的用户 Id。
            json.put("senderName", msg.getSenderName()); // 产生通知的用户名称。
            json.put("senderPortrait", msg.getSenderPortrait()); // 产生通知的用户头像。
            json.put("targetId", msg.getTargetId());
            json.put("targetUserName", msg.getTargetUserName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }



    @Override
    public boolean onNotificationMessageArrived(Context context, final PushNotificationMessage msg) {
        //收到的消息通知
        com.code.zhili.NotificationReceiver.showNotify(context, msg.getSenderName(), msg.getPushContent(), dealNotificationMessage(msg));
        return true;
    }
    @Override
    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage msg) {
        return true;
    }

    /**
     * 显示通知
     */
    public static void showNotify(Context context, String title, String msg, String data){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        //定义通知栏展现的内容信息
        Notification myNotify;
        // API 16 and up use the builder. Older devices get a bare Notification whose ticker text
        // is the title alone, so the message text is not shown on them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setAutoCancel(true)//点击后让通知将消失

                    .setContentText(msg)//显示内容
                    .setContentTitle(title)//标题
                    .setWhen(System.currentTimeMillis())//发送时间
                    .setSmallIcon(context.getResources().getIdentifier("zl_icon","drawable", context.getPackageName()))//小图标
                    .setDefaults(Notification.DEFAULT_ALL)//设置灯光，声音，震动效果，
                    .setTicker(title + ":" + msg)
                    .setPriority(Notification.PRIORITY_HIGH);//将优先级设置为高
            myNotify = builder.build();
        } else {
            myNotify = new Notification();
            myNotify.defaults = Notification.DEFAULT_ALL;
            myNotify.tickerText = title;
            myNotify.when = System.currentTimeMillis();
            myNotify.icon = context.getResources().getIdentifier("zl_icon","drawable", context.getPackageName());
        }

        //将你定义好的Intent 转换为 PendingIntent 供系统使用
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("message", data);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, and notify id 1 replaces the shown notification. Only the latest message stays
        // visible and clickable, while addNotify keeps every data string.
        PendingIntent contentIntent= PendingIntent.getActivity(context,1,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        myNotify.contentIntent=contentIntent;
        addNotify(context, data);
        //将 myNotify 这个变量 交给 manager 去管理
        notificationManager.notify(1, myNotify);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("imNotify", Context.MODE_PRIVATE);
    }

    public static Set<String> getNotify(Context context) {
        return getSharedPreferences(context).getStringSet("message", new HashSet<String>());
    }

    public static void addNotify(Context context, String msg) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // 复制一份再修改，getStringSet 返回的集合不能直接改
        Set<String> list = new HashSet<String>(sharedPreferences.getStringSet("message", new HashSet<String>()));
        list.add(msg);

        // apply writes to disk in the background. Because the value is a set, an identical JSON
        // string that arrives twice is stored once.
        sharedPreferences.edit().putStringSet("message", list).apply();
    }

    public static void clearNotify(Context context) {
        // clear drops every key in the imNotify file, not just the message key.
        getSharedPreferences(context).edit().clear().apply();
    }
}
