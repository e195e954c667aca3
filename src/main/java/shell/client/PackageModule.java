// Client of the shell service's "package" module: grants runtime permissions through the shell.
package shell.client;

import android.os.IBinder;

import app.ipc.IPackageManagerModule;

/**
 * Single per-process client for the "package" module. The module's binder has no grant call, so
 * grants go through "pm grant" run by RuntimeModule.
 */
public class PackageModule extends ServiceClient {
    private static PackageModule instance;

    private PackageModule() {
        super("package");
    }

    /**
     * Double-checked lazy singleton, like the other modules.
     */
    public static PackageModule getInstance() {
        if (PackageModule.instance != null) {
            return PackageModule.instance;
        }
        synchronized (PackageModule.class) {
            if (PackageModule.instance == null) {
                PackageModule.instance = new PackageModule();
            }
        }
        return PackageModule.instance;
    }

    /**
     * True when the grant command ran; callers check the permission again themselves.
     */
    public boolean grantRuntimePermission(String packageName, String permission, int userId) {
        // Builds one command line for sh -c; userId 10 gives "pm grant --user 10 " followed by the
        // package and the permission, which the shell splits on spaces.
        String result = RuntimeModule.getInstance()
                .runShell("pm grant --user " + userId + " " + packageName + " " + permission);
        // Only a null result, meaning runShell failed, counts as failure; any output returns true,
        // including an error printed by pm.
        if (result == null) {
            logError("grantRuntimePermission", permission, null);
            return false;
        }
        return true;
    }

    @Override
    protected IPackageManagerModule toInterface(IBinder binder) {
        return IPackageManagerModule.Stub.asInterface(binder);
    }
}
