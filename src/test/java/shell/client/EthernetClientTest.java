// Test: the shell "ethernet" module's onInterfaceStatus("eth0",2) reaches an EthernetClient listener as onConnectStateChanged("eth0",2) on the main loop.
package shell.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EthernetClientTest {
    /** The shell's "ethernet" module: keeps the listener registered for a port (code 9). */
    private static class StandInEthernet extends Binder {
        volatile IBinder listener;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Returning false leaves every other code unhandled. The client is expected to use
            // only the register call on this module.
            if (code != 9) {
                return false;
            }
            // enforceInterface throws when the caller's token differs, so the client must write
            // exactly this descriptor first.
            data.enforceInterface("ashy.earl.magicshell.module.IEthernetManagerModule");
            listener = data.readStrongBinder();
            // The int sent after the listener binder is read only to keep the parcel's order; its
            // value is ignored.
            data.readInt();
            // The client's proxy reads the exception header before anything else, so it must be
            // written even though there is no result.
            reply.writeNoException();
            return true;
        }
    }

    /** The shell service's root binder: 1 is getVersion, 2 is getService(module). */
    private static class StandInShell extends Binder {
        final StandInEthernet ethernet = new StandInEthernet();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Every code must carry the service descriptor. The no-exception header is written
            // before the result because the proxy reads it first.
            data.enforceInterface("ashy.earl.magicshell.IMagicShellService");
            reply.writeNoException();
            if (code == 1) {
                reply.writeInt(17);
            } else {
                // Any code other than 1 is handled as getService. A module name other than
                // "ethernet" gets a null binder.
                reply.writeStrongBinder("ethernet".equals(data.readString()) ? ethernet : null);
            }
            return true;
        }
    }

    @Test
    public void interfaceStatusReachesListenerOnMainLoop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInShell shell = new StandInShell();
        ComponentName component = new ComponentName(MagicShellClient.SHELL_PACKAGE, MagicShellClient.SHELL_SERVICE);
        // Robolectric answers the client's bindService for this component with the shell binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component, shell);
        PackageInfo info = new PackageInfo();
        info.packageName = MagicShellClient.SHELL_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MagicShellClient.SHELL_PACKAGE;
        // Installing the package makes the shell app present, so the client's package check
        // succeeds.
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MagicShellClient.SHELL_PACKAGE)));
        // Idling the main looper delivers the broadcast and the service connection callback, so
        // the client is connected before a listener is added.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> events = new ArrayList<>();
        EthernetClient.getInstance().addListener(new EthernetClient.EthernetListener() {
            public void onAvailabilityChanged(String iface, boolean isAvailable) {
                events.add("availability " + iface);
            }

            public void onConnectStateChanged(String iface, int stateCode) {
                // The event records whether the callback ran on the main looper. This is the
                // thread switch the test checks.
                events.add("connect " + iface + " " + stateCode + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
            }

            public void onEnableChanged(String iface, boolean isEnabled) {
                events.add("enable " + iface);
            }

            public void onLinkStateChanged(String iface, boolean isUp) {
                events.add("link " + iface);
            }
        });
        IBinder listener = shell.ethernet.listener;
        assertNotNull(listener);

        // The shell calls back on a binder thread: code 8 is onInterfaceStatus(iface, status).
        Thread binderThread = new Thread(() -> {
            Parcel data = Parcel.obtain();
            // The token must match the listener's descriptor, or its onTransact rejects the call.
            data.writeInterfaceToken("ashy.earl.magicshell.module.IEthernetServiceListener");
            data.writeString("eth0");
            data.writeInt(2);
            try {
                // A one-way call has no reply, so null is passed for the reply parcel.
                listener.transact(8, data, null, IBinder.FLAG_ONEWAY);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            // The parcel is recycled only after transact has returned, since the listener reads it
            // during the call.
            data.recycle();
        });
        binderThread.start();
        // join makes sure the callback has been posted before the looper runs. Without the idle
        // that follows, events would still be empty.
        binderThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        // There is exactly one event: status 2 passes through unchanged as the state code, and no
        // other listener method fires.
        assertEquals(List.of("connect eth0 2 main=true"), events);
    }
}
