/*
 * Checks that a NetStatus made through QmlHost raises one statusChanged event per connectivity
 * broadcast, carrying an integer class for the active network, and no events after
 * unRegistReceiver. Before each broadcast the shadow ConnectivityManager and TelephonyManager are
 * set up, and the main looper is idled so the receiver runs before the next change.
 */
package fm.fmnetwork;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** NetStatus reports the current network and each change until it unregisters. */
@RunWith(RobolectricTestRunner.class)
public class NetStatusTest {

    @Test
    public void reportsTheNetworkClassOnEachChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Wi-Fi is active before the object exists; the sticky broadcast hands it the current
        // state as soon as it registers.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The system keeps the last connectivity broadcast sticky.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        QmlHost.start();
        Object status = QmlHost.create("fm.fmnetwork.NetStatus");
        shadowOf(Looper.getMainLooper()).idle();

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // With Wi-Fi first and no network last, the expected log maps these to Wi-Fi 1, EDGE 2,
        // HSPAP 3, LTE 4 and UNKNOWN 0, with no active network giving -1.
        int[] types = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyManager.NETWORK_TYPE_UNKNOWN};
        for (int type : types) {
            shadowOf(connectivity).setActiveNetworkInfo(mobile);
            shadowOf(telephony).setNetworkType(type);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, the last broadcast adds nothing, so the log holds six entries, not
        // seven.
        QmlHost.call(status, "unRegistReceiver", "");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NetStatus statusChanged 1|NetStatus statusChanged 2|NetStatus statusChanged 3|NetStatus statusChanged 4"
                + "|NetStatus statusChanged 0|NetStatus statusChanged -1", QmlHost.events());
    }
}
