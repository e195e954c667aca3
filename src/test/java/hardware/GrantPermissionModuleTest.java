// Test: GrantPermissionModule.start() grants the manifest's ungranted dangerous permission through the shell's "pm grant", then releases its dependents.
package hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import ashy.earl.common.app.Releasable;
import safeparcel.ParcelWriter;
import shell.client.MagicShellClient;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Binders registered for the shell service answer the module, and the runtime binder grants the
 * permission inside Robolectric when it sees "pm grant". The test then checks three results
 * together: the dependent was released, exactly one command was sent, and the permission is now
 * granted.
 */
@RunWith(RobolectricTestRunner.class)
public class GrantPermissionModuleTest {
    /**
     * Defined as dangerous in the test body; the expected command ends with this name and the last
     * check asks for it.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /** The shell's "runtime" module: runs "pm grant" as the system would (grants the permission) and answers with the process's output pipe. */
    private static class StandInRuntime extends Binder {
        /**
         * Filled on the thread that calls into the binder and read by the polling test, hence a
         * copy-on-write list.
         */
        final List<String> commands = new CopyOnWriteArrayList<>();
        final Application app;

        StandInRuntime(Application app) {
            this.app = app;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Any other code returns false, so the caller's transaction is reported as not
            // handled.
            if (code != 1) {
                return false;
            }
            // Fails the call unless the caller wrote this interface token first, so a client of
            // another interface gets no answer.
            data.enforceInterface("ashy.earl.magicshell.module.IRuntimeModule");
            // A binder argument comes before the command array; it is read and dropped so the next
            // read lands on the array.
            data.readStrongBinder();
            String[] argv = data.createStringArray();
            // Only the third argument is taken as the command line.
            String cmd = argv[2];
            String[] words = cmd.split(" ");
            if (cmd.startsWith("pm grant ")) {
                // The permission is the last word: for "pm grant --user 0 pkg P", words ends with
                // P, which Robolectric then marks granted.
                shadowOf(app).grantPermissions(words[words.length - 1]);
            }
            // Recorded after the grant: the test reads both once it sees the command.
            commands.add(cmd);
            try {
                // The write end is closed at once, so whoever reads the returned end sees end of
                // stream with no output.
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                pipe[1].close();
                reply.writeNoException();
                // A 1 before the object marks the result as present.
                reply.writeInt(1);
                int begin = ParcelWriter.beginObject(reply);
                // Field 1 holds the pipe's read end and field 4 the int 42.
                ParcelWriter.writeParcelable(reply, 1, pipe[0], 0);
                ParcelWriter.writeInt(reply, 4, 42);
                ParcelWriter.endObject(reply, begin);
                // The reply carries its own copy, as binder sends a duplicate.
                pipe[0].close();
            } catch (IOException ex) {
                // onTransact cannot throw IOException, so a failed pipe is rethrown unchecked.
                throw new RuntimeException(ex);
            }
            return true;
        }
    }

    /** The shell service's root binder: 1 is getVersion, 2 is getService(module). */
    private static class StandInShell extends Binder {
        /**
         * Made once, so every getService for "runtime" returns this same binder and the test reads
         * its commands list.
         */
        final StandInRuntime runtime;

        StandInShell(Application app) {
            runtime = new StandInRuntime(app);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("ashy.earl.magicshell.IMagicShellService");
            reply.writeNoException();
            // Code 1 answers 17. Every other code is taken as getService and reads a module name,
            // with null for any name but "runtime".
            if (code == 1) {
                reply.writeInt(17);
            } else {
                reply.writeStrongBinder("runtime".equals(data.readString()) ? runtime : null);
            }
            return true;
        }
    }

    /** Waits for the module, as IotGateway does. */
    private static class Dependent extends Releasable {
        /**
         * volatile: onRelease may run on a thread other than the one polling it.
         */
        volatile boolean released;

        Dependent(Releasable dependency) {
            // Registered before start(), so the module's release reaches this object.
            dependOn(dependency);
        }

        @Override
        protected void onRelease() {
            released = true;
        }
    }

    @Test
    public void startGrantsDangerousPermissionThenReleasesDependents() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        StandInShell shell = new StandInShell(app);
        ComponentName component = new ComponentName(MagicShellClient.SHELL_PACKAGE, MagicShellClient.SHELL_SERVICE);
        // The program's bindService for the shell component now receives StandInShell directly.
        shadowOf(app).setComponentNameAndServiceForBindService(component, shell);
        PackageInfo info = new PackageInfo();
        info.packageName = MagicShellClient.SHELL_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MagicShellClient.SHELL_PACKAGE;
        // The package is installed and the ACTION_PACKAGE_ADDED broadcast idled through, so any
        // receiver watching for the shell package runs before the module starts.
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MagicShellClient.SHELL_PACKAGE)));
        shadowOf(Looper.getMainLooper()).idle();

        // The platform's definition of the permission, which Robolectric lacks.
        PermissionInfo storage = new PermissionInfo();
        storage.name = STORAGE;
        storage.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(app.getPackageManager()).addPermissionInfo(storage);

        GrantPermissionModule module = GrantPermissionModule.getInstance();
        Dependent dependent = new Dependent(module);
        module.start();
        // Ten-second deadline; each pass advances Robolectric's clock by 10 ms and sleeps 5 ms of
        // real time for the module's threads.
        long end = System.currentTimeMillis() + 10000;
        // MApplication has started the module at boot already: start() checks again.
        while ((!dependent.released || shell.runtime.commands.isEmpty()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }

        assertTrue(dependent.released);
        // Exactly one command in the list: a repeated or extra command fails the test.
        assertEquals(List.of("pm grant --user 0 com.dorsazo.hardware " + STORAGE), shell.runtime.commands);
        // The grant comes only from the runtime binder, so this proves the module's command
        // reached it.
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkPermission(STORAGE, Process.myPid(), Process.myUid()));
    }
}
