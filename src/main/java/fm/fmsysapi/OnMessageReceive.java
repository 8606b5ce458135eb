/*
 * Routes pushed messages either to a system notification or to native code, chosen by the
 * foreground state in module.mAppStatue. onReceive parses the "message" extra as JSON and reads
 * its fields through getObjectValue, while onNewIntent handles the intent that reopens the app.
 * Native code must call initCallback first; until then both native paths drop the message.
 */
package fm.fmsysapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class OnMessageReceive extends BroadcastReceiver {

    public static boolean bInitCallback = false;

    public static void initCallback() {
        System.out.println("已经注册了");
        bInitCallback = true;
    }

    public static void onNewIntent(Intent intent) {
        try {
            String strMsg = intent.getStringExtra("message");

            // A missing extra makes strMsg null, so equals throws and the catch only prints it.
            if (!strMsg.equals("") && bInitCallback) {
                onClickNotice(strMsg);
            }
        } catch(Exception e) {
            System.out.println(e);
        }
    }

    /**
     * getString throws on an absent key, so the empty catch leaves def as the result.
     */
    public String getObjectValue(JSONObject obj_msg, String key, String def)
    {
        try {
            def = obj_msg.getString(key);
        }
        catch(Exception e)
        {

        }
        return def;
    }

    /**
     * getSource(ctx, "icon", ".R$drawable") reads the static int field icon of the package's
     * R$drawable class by reflection; any failure gives 0.
     */
    public static int getSource(Context context, String img, String classPath) {
        int id_icon = 0;
        try {
            Class r = Class.forName(context.getPackageName() + classPath);
            Field field = r.getField(img);
            field.setAccessible(true);
            id_icon = field.getInt(null);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return id_icon;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String msg = intent.getStringExtra("message");
            System.out.println("message:" + msg);

            JSONObject obj_msg = new JSONObject(msg);

            boolean bSound = false;
            String sound = getObjectValue(obj_msg, "sound", "");
            System.out.println("sound:" + sound);
            // Null, empty or the text "null" all mean no sound.
            if (sound == null || sound.equals("null") || sound.equals("")) {
                bSound = false;
            } else {
                bSound = true;
            }
            // State 1 or -1 shows a notification; only while active (0) does the text go to native
            // code.
            if (module.mAppStatue != 0) {
                String title = getObjectValue(obj_msg, "title", "");
                String description = getObjectValue(obj_msg, "description", "");
                String text = getObjectValue(obj_msg, "text", "");
                FmNotice.showNotification(context, title, description, text, bSound, getSource(context, "icon", ".R$drawable"));
            } else {
                if (bInitCallback) {
                    String text = getObjectValue(obj_msg, "text", "");
                    onUMessage(text);
                }
            }
        } catch(Exception e) {
            System.out.println(e);
        }
    }


    public static native void onUMessage(String msg);
    public static native void onClickNotice(String msg);
}
