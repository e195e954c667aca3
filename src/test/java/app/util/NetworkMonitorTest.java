/*
 * Checks NetworkMonitor's listener against connectivity broadcasts. The test sets the active
 * network in the ConnectivityManager shadow, sends CONNECTIVITY_ACTION and drains the main looper
 * so the receiver runs. The disconnected state is reported first; then two broadcasts for the same
 * Wi-Fi connection yield a single event, so only changes are reported.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkBackOnWifiIsReportedOnce() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<String> events = new ArrayList<>();
        NetworkMonitor.getInstance().addListener((connected, type, extra) -> events.add(connected + ":" + type));
        // A null active network is reported as disconnected, with a null type.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The same state is sent twice, and the expected list holds one true event, so the
        // duplicate is dropped.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The type name is taken from the shadow's network info rather than written out.
        assertEquals(List.of("false:null", "true:" + cm.getActiveNetworkInfo().getTypeName()), events);
        assertEquals(true, NetworkMonitor.getInstance().isConnected());
    }
}
