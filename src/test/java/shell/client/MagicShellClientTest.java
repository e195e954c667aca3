// Test: MagicShellClient binds a stand-in shell service, reaches state 3 and carries a setProperty to its module.
package shell.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
public class MagicShellClientTest {
    /** The shell service's "system_properties" module: records each property set. */
    private static class StandInProperties extends Binder {
        final List<String> set = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != 1) {
                return false;
            }
            data.enforceInterface("ashy.earl.magicshell.module.ISystemPropertiesModule");
            set.add(data.readString() + "=" + data.readString());
            reply.writeNoException();
            reply.writeInt(1);
            return true;
        }
    }

    /** The shell service's root binder: 1 is getVersion, 2 is getService(module). */
    private static class StandInShell extends Binder {
        final StandInProperties properties = new StandInProperties();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("ashy.earl.magicshell.IMagicShellService");
            if (code == 1) {
                reply.writeNoException();
                reply.writeInt(17);
                return true;
            }
            if (code == 2) {
                String module = data.readString();
                reply.writeNoException();
                reply.writeStrongBinder("system_properties".equals(module) ? properties : null);
                return true;
            }
            return false;
        }
    }

    @Test
    public void readyShellCarriesSetPropertyToItsModule() {
        Application app = RuntimeEnvironment.getApplication();
        StandInShell shell = new StandInShell();
        ComponentName component = new ComponentName(MagicShellClient.SHELL_PACKAGE, MagicShellClient.SHELL_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindService(component, shell);
        PackageInfo info = new PackageInfo();
        info.packageName = MagicShellClient.SHELL_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MagicShellClient.SHELL_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);

        SystemPropertiesModule properties = SystemPropertiesModule.getInstance();
        List<Integer> states = new ArrayList<>();
        boolean[] ran = new boolean[1];
        MagicShellClient client = MagicShellClient.getInstance();
        client.addStateListener(states::add);
        MagicShellClient.runWhenReady(() -> ran[0] = true);
        // MApplication installed the client at start, before the shell app came: the system tells
        // the program that the package was added.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MagicShellClient.SHELL_PACKAGE)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(2, 3), states);
        assertEquals(3, client.getState());
        assertEquals(17, client.getServiceVersion());
        assertTrue(ran[0]);
        assertTrue(client.waitForConnected(100));
        assertTrue(properties.setProperty("persist.usbota", "1"));
        assertEquals(List.of("persist.usbota=1"), shell.properties.set);
    }
}
