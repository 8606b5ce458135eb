/*
 * Watches connectivity changes for a Qt app and reports each one to native code as a numeric
 * network class. The activity comes from QtNative at construction. initWithLong stores an opaque
 * long and registers the receiver, and each connectivity broadcast is classified and sent with
 * that long to runQml as a statusChanged event. unRegistReceiver detaches the receiver and returns
 * its argument unchanged.
 */
package fm.fmnetwork;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.qtproject.qt5.android.QtNative;

public final class NetStatus {

    /**
     * Classes sent to native code: -1 is no usable network, 0 is mobile of an unrecognised type, 1
     * is Wi-Fi, and 2 to 4 are mobile generations.
     */
    private final int NETWORK_CLASS_NONE = -1;
    private final int NETWORK_CLASS_UNKNOWN = 0;
    private final int NETWORK_CLASS_WIFI = 1;
    private final int NETWORK_CLASS_2_G = 2;
    private final int NETWORK_CLASS_3_G = 3;
    private final int NETWORK_CLASS_4_G = 4;

    /**
     * These match the TelephonyManager NETWORK_TYPE values, and being compile-time constants they
     * can serve as switch case labels.
     */
    private final int NETWORK_TYPE_UNKNOWN = 0;
    private final int NETWORK_TYPE_GPRS = 1;
    private final int NETWORK_TYPE_EDGE = 2;
    private final int NETWORK_TYPE_UMTS = 3;
    private final int NETWORK_TYPE_CDMA = 4;
    private final int NETWORK_TYPE_EVDO_0 = 5;
    private final int NETWORK_TYPE_EVDO_A = 6;
    private final int NETWORK_TYPE_1xRTT = 7;
    private final int NETWORK_TYPE_HSDPA = 8;
    private final int NETWORK_TYPE_HSUPA = 9;
    private final int NETWORK_TYPE_HSPA = 10;
    private final int NETWORK_TYPE_IDEN = 11;
    private final int NETWORK_TYPE_EVDO_B = 12;
    private final int NETWORK_TYPE_LTE = 13;
    private final int NETWORK_TYPE_EHRPD = 14;
    private final int NETWORK_TYPE_HSPAP = 15;
    private final int NETWORK_TYPE_GSM = 16;

    private Activity context;
    private long indicator;

    public NetStatus() {
        context = QtNative.activity();
    }

    private void initWithLong(long indicator) {
        this.indicator = indicator;
        registReceiver();
    }

    private void registReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Must follow registReceiver on the same instance, because unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    private String unRegistReceiver(String url) {
        context.unregisterReceiver(broadcastReceiver);
        return url;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                int status = getNetworkClass(context);
                // The class is sent as a decimal string: Wi-Fi gives "1" and no network gives
                // "-1".
                runQml("statusChanged", String.valueOf(status), indicator);

            }
        }
    };

    private int getNetworkClass(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int netWorkClass = NETWORK_CLASS_NONE;
        // A missing or unavailable network stays at -1. An active network that is neither Wi-Fi
        // nor mobile also stays at -1, not 0.
        if (info != null && info.isAvailable()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
                netWorkClass = NETWORK_CLASS_WIFI;
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Overload resolution picks the int version here, so LTE, type 13, yields 4.
                netWorkClass = getNetworkClass(tm.getNetworkType());
            }
        }
        return netWorkClass;
    }

    private int getNetworkClass(int networkType) {
        int netWorkClass = NETWORK_CLASS_UNKNOWN;
        switch (networkType) {
            case NETWORK_TYPE_GPRS:
            case NETWORK_TYPE_EDGE:
            case NETWORK_TYPE_CDMA:
            case NETWORK_TYPE_1xRTT:
            case NETWORK_TYPE_IDEN:
            case NETWORK_TYPE_GSM:
                netWorkClass = NETWORK_CLASS_2_G;
                break;
            case NETWORK_TYPE_UMTS:
            case NETWORK_TYPE_EVDO_0:
            case NETWORK_TYPE_EVDO_A:
            case NETWORK_TYPE_HSDPA:
            case NETWORK_TYPE_HSUPA:
            case NETWORK_TYPE_HSPA:
            case NETWORK_TYPE_EVDO_B:
            case NETWORK_TYPE_EHRPD:
            case NETWORK_TYPE_HSPAP:
                netWorkClass = NETWORK_CLASS_3_G;
                break;
            case NETWORK_TYPE_LTE:
                netWorkClass = NETWORK_CLASS_4_G;
                break;
            // Unlisted types, including any numbered above GSM's 16, report 0 even though a mobile
            // network is connected.
            default:
                netWorkClass = NETWORK_CLASS_UNKNOWN;
                break;
        }
        return netWorkClass;
    }

    // 回调到 Qt/QML 层
    private native void runQml(String event, String status, long indicator);
}
