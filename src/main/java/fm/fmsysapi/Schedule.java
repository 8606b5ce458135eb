/*
 * Stores reminder entries in shared preferences and fires them from a background service.
 * addSchedule and removeSchedule edit a string set under the key "schedule". ScheduleService polls
 * that set once a second and, for each entry whose time is within two seconds of now, posts a
 * notification and vibrates. Entries are JSON strings with a millisecond "time" and a
 * "description", as runTask reads them; initWithLong, addSchedule and ScheduleReceiver each start
 * the service.
 */
package fm.fmsysapi;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Schedule {
    private long indicator;
    private Activity    context   = module.getActivity();

    private native void runQml(String action, String msg, long indicator);

    private void initWithLong(long indicator)
    {
        this.indicator = indicator;
        context.startService(new Intent(context, ScheduleService.class));
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("schedule", Context.MODE_PRIVATE);
    }

    /**
     * Entries are compared as whole strings, so adding the same text twice stores it once, and
     * removeSchedule needs the exact text.
     */
    private String addSchedule(String value) {
        context.startService(new Intent(context, ScheduleService.class));
        SharedPreferences sp = getSharedPreferences();
        // 复制一份再修改，否则修改不会被写入
        Set<String> schedules = new HashSet<>(sp.getStringSet("schedule", new HashSet<String>()));
        schedules.add(value);
        sp.edit().putStringSet("schedule", schedules).apply();
        return value;
    }

    private String removeSchedule(String value) {
        SharedPreferences sp = getSharedPreferences();
        // With no stored set there is nothing to remove.
        Set<String> schedules = sp.getStringSet("schedule", null);
        if(schedules != null && schedules.contains(value)) {
            schedules = new HashSet<>(schedules);
            schedules.remove(value);
            sp.edit().putStringSet("schedule", schedules).apply();
        }
        return value;
    }

    /**
     * Any broadcast delivered here just starts the service again; onStartCommand ignores starts
     * after the first.
     */
    public static class ScheduleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.startService(new Intent(context, ScheduleService.class));
        }
    }

    public static class ScheduleService extends Service {
        private Timer timer;

        @Override
        public IBinder onBind(Intent arg0) {
            return null;
        }

        //创建并启动一条通知
        private void showNitification(String msg) {
            // Notification.Builder.build needs API 16, so older systems get no notification; the
            // fixed id 0 makes each reminder replace the one before.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Intent              launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                PendingIntent       pi          = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification        notify      = new Notification.Builder(this).setAutoCancel(true).setContentText(msg).setTicker(msg).setContentIntent(pi).setContentTitle("日程提醒").setSmallIcon(android.R.drawable.ic_menu_day).setDefaults(Notification.DEFAULT_ALL).build();
                NotificationManager noficeManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                noficeManager.notify(0,notify);
            }
        }

        //振动
        private void vibrate() {
            final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            long[] patten = {100, 400, 100, 400};
            // 停止 开启 停止 开启
            vibrator.vibrate(patten, 0);
            // 从下标0开始循环振动，直到被取消
            final Timer timer = new Timer();
            // This one-shot timer stops the repeating vibration after 10000 ms and then cancels
            // its own thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    vibrator.cancel();
                    timer.cancel();
                }
            }, 10000);
        }

        //判断是否运行指定日程
        private void runTask() {
            // The set is read afresh on every tick, so additions and removals take effect within a
            // second.
            Set<String> data = getSharedPreferences("schedule", Context.MODE_PRIVATE).getStringSet("schedule", null);
            if(data != null) {
                // The try wraps the whole loop, so one entry that is not valid JSON or lacks a key
                // stops the remaining entries for that tick.
                try {
                    for (String str : data) {
                        JSONObject s = new JSONObject(str);
                        long time = s.getLong("time");
                        String description = s.getString("description");
                        // The window is 2000 ms on either side and ticks are 1000 ms apart, so an
                        // entry at time 10000 matches ticks at 8500, 9500, 10500 and 11500 and can
                        // fire up to four times.
                        if (System.currentTimeMillis() == time || Math.abs(System.currentTimeMillis() - time) < 2000) {
                            showNitification(description);
                            vibrate();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // addSchedule, initWithLong and ScheduleReceiver all start the service; only the first
            // start command makes the Timer.
            if (timer != null) {
                return START_REDELIVER_INTENT;
            }
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    runTask();
                }
            };
            // The first run is immediate, then every 1000 ms on the Timer's own thread.
            timer.schedule(timerTask, 0, 1000);
            return START_REDELIVER_INTENT;
        }
    }
}
