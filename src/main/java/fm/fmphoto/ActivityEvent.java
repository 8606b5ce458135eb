/*
 * Routes lifecycle and result events to plain methods on subclasses. The events arrive as
 * broadcasts with action TAG, guarded by PERMISSION. A sender puts a method name in the "method"
 * extra and its arguments in the "args" bundle, and onReceive looks that method up by reflection
 * and calls it. init must run before any instance is built, because the constructor registers
 * through the static context; onDestroy unregisters the instance. ActivityReceiver is a one-shot
 * listener for a single request code, registered by startActivityForResult.
 */
package fm.fmphoto;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import java.lang.reflect.Method;

public class ActivityEvent extends BroadcastReceiver {

    /**
     * Set by init and used both to register every instance and to unregister it in onDestroy; it
     * stays null until init runs.
     */
    private static Context context;
    public static final String TAG = ActivityEvent.class.getName();
    /** A signature permission of the app, so only the app itself can send these broadcasts. */
    public static final String PERMISSION = "com.code.zhili.permission.ACTIVITY_EVENT";

    static void init(Context context) {
        ActivityEvent.context = context;
    }

    /**
     * Registration happens at construction, so an instance receives events from the moment it
     * exists until onDestroy runs.
     */
    public ActivityEvent() {
        context.registerReceiver(this, new IntentFilter(TAG), PERMISSION, null);
    }

    /**
     * 注册结果广播接收器,并通过 fragment 启动 activity 等待结果
     */
    protected static void startActivityForResult(@NonNull Fragment currentfragment, ActivityReceiver activityReceiver) {
        // A null receiver means nothing is registered or launched; otherwise the receiver is
        // registered on the fragment's activity before the launch and removes itself once its
        // request code is answered.
        if (activityReceiver != null) {
            currentfragment.getActivity().registerReceiver(activityReceiver, new IntentFilter(ActivityEvent.TAG), PERMISSION, null);
            currentfragment.startActivityForResult(activityReceiver.intent, activityReceiver.requestCode);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (TAG.equals(intent.getAction())) {
            // 按广播中的方法名反射调用对应的生命周期方法
            String method = intent.getStringExtra("method");
            if (method != null && !method.isEmpty()) {
                invoke(method, intent.getBundleExtra("args"));
            }
        }
    }

    /**
     * Lifecycle hooks, empty by default, for subclasses to override; invoke reaches them by the
     * name carried in the broadcast.
     */
    public void onCreate() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onNewIntent(Intent newIntent) {

    }

    public void onStart() {
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {
    }

    /**
     * Overrides must keep this call, or the instance stays registered on the static context.
     */
    public void onDestroy() {
        context.unregisterReceiver(this);
    }

    /**
     * Parameters are boxed because invoke matches methods by the runtime classes of bundle values,
     * which are Integer, not int.
     */
    public void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
    }

    public void onKeyDown(KeyEvent event) {
    }

    private void invoke(String method, Bundle args) {
        try {
            // Argument names default to all bundle keys; a "keys" string array, when present,
            // replaces them and fixes the parameter order, since key set order is not defined.
            String[] names = args == null ? new String[0] : args.keySet().toArray(new String[0]);
            if (names.length > 0) {
                String[] keys = args.getStringArray("keys");
                if (keys != null) {
                    names = keys;
                }
            }

            Object[] values = new Object[names.length];
            Class[] classes = new Class[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = args.get(names[i]);
                if (values[i] != null && values[i] instanceof Intent) {
                    ((Intent) values[i]).setExtrasClassLoader(this.getClass().getClassLoader());
                }
                // A null value is typed as Intent, so a null can fill only an Intent parameter;
                // e.g. requestCode=1, resultCode=0, data=null give (Integer, Integer, Intent) and
                // reach onActivityResult.
                classes[i] = values[i] == null ? Intent.class : values[i].getClass();
            }

            Method it = this.getClass().getMethod(method, classes);
            // Any failure, such as no matching public method, is swallowed and the broadcast is
            // dropped.
            it.invoke(this, values);
        } catch (Throwable ignored) {
        }
    }


    /**
     * Holds the intent to launch and the request code it waits for; broadcasts carrying other
     * request codes are ignored.
     */
    public static abstract class ActivityReceiver extends BroadcastReceiver {
        private Intent intent;
        private int requestCode;


        public ActivityReceiver(@NonNull Intent intent, int requestCode) {
            super();
            this.intent = intent;
            this.requestCode = requestCode;
        }

        public final void onReceive(Context context, Intent intent) {
            if (TAG.equals(intent.getAction())) {
                Bundle bundle = intent.getBundleExtra("args");
                // Missing values read as -1; the match on requestCode decides whether this
                // receiver consumes the broadcast.
                int requestCode = bundle.getInt("requestCode", -1);
                if (this.requestCode == requestCode) {
                    int resultCode = bundle.getInt("resultCode", -1);
                    Intent data = bundle.getParcelable("intent");
                    if (data != null) {
                        data.setExtrasClassLoader(getClass().getClassLoader());
                    }
                    onActivityResult(requestCode, resultCode, data);
                    // 移除广播
                    context.unregisterReceiver(this);
                }
            }
        }

        protected abstract void onActivityResult(Integer requestCode, Integer resultCode, Intent data);
    }


}
