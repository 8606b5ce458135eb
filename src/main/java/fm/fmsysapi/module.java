/*
 * Holds the host Activity and passes its lifecycle events and intents on to the other classes of
 * the package. init must run first, because other classes read getActivity when they are built.
 * onResume and onPause keep mAppStatue, which OnMessageReceive reads, and runNative is the
 * reflective entry through which native code calls the string-in, string-out methods.
 */
package fm.fmsysapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.StrictMode;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class module {

    private static Activity m_instance;
    public static int mAppStatue = -1; // 0: active 1: inactive  -1:initialize
    public static native void runQml(String action, String msg);

    public static Activity getActivity() {
        return m_instance;
    }

    public static Context getContext() {
        // Throws NullPointerException if init has not run.
        return m_instance.getApplicationContext();
    }

    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // The default scale of 100 keeps the division defined when the extra is missing;
                // level 45 of scale 100 gives 0.45.
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                System.out.println("电量：" + (float) level / scale);
                FmPhoneTools.batteryLevel = (float) level / scale;
            }
        }
    };


    public static void init(Activity instance) {
        m_instance = instance;

        /** 显示启动页 **/
        SplashScreen.show(instance);

        Intent i = instance.getIntent();
        // 获取传过来的参数
        FmPhoneTools.OPENURl = i.getDataString();

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The sticky intent this call returns is ignored, and levels arrive through onReceive;
        // destroy undoes this registration.
        instance.registerReceiver(batteryReceiver, filter);

        // 重置VM策略，允许通过Intent传递file://类型的Uri
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        FmFileTools.ActivityResult(requestCode, resultCode, data);
    }

    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        return FmKeyCallback.onKeyDown(keyCode, event);
    }

    public static void destroy() {
        m_instance.unregisterReceiver(batteryReceiver);
    }

    public static void onResume() {
        mAppStatue = 0;
    }

    public static void onPause() {
        mAppStatue = 1;
    }

    public static void onNewIntent(Intent intent) {
        FmPhoneTools.OPENURl = intent.getDataString();
        OnMessageReceive.onNewIntent(intent);
    }

    /**
     * Finds funcName(String) on the class named by path, private methods included. It then invokes
     * that method on the object returned by a no-argument static method named newInstance, which
     * the class itself must declare.
     */
    public static String runNative(String path, String funcName, String value) {
        String result = "";
        try {

            Class<?> clazz = Class.forName(path);
            if (clazz != null) {
                Method method = clazz.getDeclaredMethod(funcName, String.class);
                if (method != null) {
                    method.setAccessible(true);
                    Object classObject = clazz.getDeclaredMethod("newInstance").invoke(null);

                    if(classObject != null) {
                        Object msg = method.invoke(classObject,value);
                        // The result stays "" when the class or a method cannot be found. A null
                        // return from the method throws NullPointerException here; that exception
                        // is not among those caught, so it reaches the caller.
                        result = msg.toString();
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        System.out.println(funcName + "--运行在Java中-------" + result);

        return result;
    }

}
