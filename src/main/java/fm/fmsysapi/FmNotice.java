/*
 * Shows each notice twice: as a banner added to the top of the window and as a system
 * notification. Both open the app's launcher activity with the payload in a "message" extra. A
 * counter kept in shared preferences gives each call a new number, which serves as both the
 * PendingIntent request code and the notification id. A Handler removes the banner after three
 * seconds, or on a click, where it also cancels that notification.
 */
package fm.fmsysapi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

/**
 * Class to make android notifications
 */
public class FmNotice {

    /**
     * Resolves a resource id by name and type within the package of module's activity;
     * Resources.getIdentifier returns 0 when nothing matches.
     */
    public static int getSource(String name, String type) {
        return module.getActivity().getResources().getIdentifier(name, type, module.getActivity().getPackageName());
    }

    public static void showNotification(final Context context, String title, String text, String payload, final boolean bsound, int icon) {


        SharedPreferences sp = context.getSharedPreferences("NotificationINFO", Context.MODE_PRIVATE);
        int n = 0;
        try {
            // The stored index is kept as a string and incremented, so "7" gives 8. A value that
            // fails to parse leaves n at 0.
            n = Integer.parseInt(sp.getString("NIndex", "0")) + 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // call already reads the new index.
        sp.edit().putString("NIndex", n + "").apply();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(context.getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Finds this package's launcher activity so that the intent can name an explicit
        // component; the first match is used.
        List<ResolveInfo> resolveinfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        ResolveInfo resolveinfo = resolveinfoList.get(0);

        ComponentName componentName = new ComponentName(resolveinfo.activityInfo.packageName, resolveinfo.activityInfo.name);
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        intent.putExtra("message", payload);
        // Because n is the request code, each notification gets its own PendingIntent. With a
        // shared code, FLAG_UPDATE_CURRENT would overwrite the payload of an earlier
        // notification's intent.
        final PendingIntent pi = PendingIntent.getActivity(context, n, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setPadding(25, 25, 25, 25);
        final WindowManager.LayoutParams windowManagerLayoutParams = new WindowManager.LayoutParams();
        windowManagerLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowManagerLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManagerLayoutParams.gravity = Gravity.TOP;
        windowManagerLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        // The window animation comes from a style resource looked up by name; if no such resource
        // exists, this is 0.
        windowManagerLayoutParams.windowAnimations = getSource("animationTranslucent", "style");
        windowManagerLayoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is a final copy of n so that the anonymous handler can cancel the matching
        // notification.
        final int finalN = n;
        // 16: hide the in-app banner; 17: hide it and cancel the system notification
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Message 16 is the three-second timeout. The getParent check skips removal when a
                // click has already taken the banner off the window.
                if (msg.what == 16) {
                    if (relativeLayout.getParent() != null)
                        windowManager.removeViewImmediate(relativeLayout);
                }
                // Message 17 comes from a click and cancels the system notification only if the
                // banner was still showing.
                if (msg.what == 17) {
                    if (relativeLayout.getParent() != null) {
                        windowManager.removeViewImmediate(relativeLayout);
                        notificationManager.cancel(finalN);
                    }
                }
            }
        };
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(17);
                // The banner click opens the same launcher intent that the system notification
                // carries.
                context.startActivity(intent);
            }
        });

        final ImageView knock = new ImageView(context);
        knock.setImageResource(icon);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(100, 100);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        knock.setLayoutParams(p);
        // The ids come from resources so that the RIGHT_OF, LEFT_OF and BELOW rules below can
        // refer to these sibling views.
        knock.setId(getSource("icon_id", "id"));
        knock.setScaleType(ImageView.ScaleType.FIT_XY);
        relativeLayout.addView(knock);

        final TextView time = new TextView(context);
        Calendar c = Calendar.getInstance();
        int h = c.get(Calendar.HOUR_OF_DAY);
        int mi = c.get(Calendar.MINUTE);
        // The hour and minute are zero-padded, so 9:05 shows as "09:05" and 14:30 as "14:30".
        String ti = ((h > 9) ? h : ("0" + h)) + ":" + ((mi > 9) ? mi : ("0" + mi));
        time.setText(ti);
        RelativeLayout.LayoutParams q = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        q.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        time.setLayoutParams(q);
        time.setId(getSource("time_id", "id"));
        time.setTextSize(17);
        relativeLayout.addView(time);

        final TextView titleTextView = new TextView(context);
        titleTextView.setText(title);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The title sits between the icon and the time and is cut off with an ellipsis when it
        // would overlap either one.
        titleParams.addRule(RelativeLayout.RIGHT_OF, knock.getId());
        titleParams.addRule(RelativeLayout.LEFT_OF, time.getId());
        titleTextView.setLayoutParams(titleParams);
        titleTextView.setId(getSource("title_id", "id"));
        titleTextView.setSingleLine();
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setTextSize(17);
        titleParams.setMargins(10, 0, 10, 0);
        relativeLayout.addView(titleTextView);
        TextView content = new TextView(context);
        content.setText(text);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RelativeLayout.RIGHT_OF, knock.getId());
        // The content line goes under the title and to the right of the icon.
        contentParams.addRule(RelativeLayout.BELOW, titleTextView.getId());
        content.setLayoutParams(contentParams);
        content.setSingleLine();
        content.setEllipsize(TextUtils.TruncateAt.END);
        content.setTextSize(15);
        contentParams.setMargins(10, 0, 0, 0);
        relativeLayout.addView(content);
        windowManager.addView(relativeLayout, windowManagerLayoutParams);
        // This posts the timeout that removes the banner after 3000 ms, unless a click has removed
        // it first.
        handler.sendEmptyMessageDelayed(16, 3000);

        Notification notification = new Notification.Builder(context).setAutoCancel(true).setContentTitle(title).setContentText(text)
                .setContentIntent(pi).setSmallIcon(icon).setWhen(System.currentTimeMillis())
                .build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // With bsound, DEFAULT_ALL adds the default sound to lights and vibration; without it,
        // only lights and vibration are used.
        notification.defaults = bsound ? Notification.DEFAULT_ALL : Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        // The id n matches the one held in finalN, which lets a banner click cancel exactly this
        // notification.
        notificationManager.notify(n, notification);
    }
}
