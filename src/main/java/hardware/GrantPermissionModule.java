package hardware;

import app.message.PooledPair;
import app.message.CallFactory;
import app.message.KeyedObjectRunner;
import app.message.BinaryRunner;
import app.message.PoolableObject;
import app.message.PooledEmptyArgs;

import app.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.app.Releasable;
import ashy.earl.common.task.MessageLoop;

import shell.client.MagicShellClient;
import shell.client.PackageModule;
import shell.client.UserIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Single instance. start posts the permission check to the background loop, and the result comes
 * back through didCheckPermissionTask.
 */
public class GrantPermissionModule extends Releasable {
    private static GrantPermissionModule instance;
    private final MessageLoop taskManager = App.getBgTask();
    private final MagicShellClient shell = MagicShellClient.getInstance();
    private boolean permissionsRequested = false;
    private ArrayList pendingPermissions = new ArrayList();
    private Activity activity = null;
    /**
     * Fetched at construction, so App.requireContext() must succeed on the first getInstance call.
     */
    private final PackageManager packageManager = App.requireContext().getPackageManager();

    private GrantPermissionModule() {
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null when nothing is missing or everything got granted. Otherwise it returns the
     * non-dangerous list once the shell stops connecting.
     */
    private List findUngrantedPermissions() {
        try {
            String packageName = App.getPackageName();
            PackageInfo packageInfo = this.packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            List permissionsToGrant = new ArrayList();
            Context context = App.requireContext();
            PackageManager pm = this.packageManager;
            for (String p : packageInfo.requestedPermissions) {
                if (!hasPermission(context, p)) {
                    try {
                        PermissionInfo permInfo = pm.getPermissionInfo(p, 0);
                        // The whole protectionLevel value is compared. Permissions the system does
                        // not know are skipped.
                        if (permInfo.protectionLevel != PermissionInfo.PROTECTION_NORMAL) {
                            permissionsToGrant.add(p);
                        }
                    } catch (PackageManager.NameNotFoundException ignore) {
                    }
                }
            }

            // Dangerous permissions are split into removeList so they are granted before the rest.
            List removeList = new ArrayList();
            for (Object permission : permissionsToGrant) {
                String p = (String) permission;

                try {
                    PermissionInfo permissionInfo = pm.getPermissionInfo(p, 0);
                    if (permissionInfo.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
                        removeList.add(p);
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            permissionsToGrant.removeAll(removeList);
            // Having nothing to grant gives the same null result as a full success.
            boolean noNeedCheck = permissionsToGrant.isEmpty() && removeList.isEmpty();
            if (noNeedCheck) {
                return null;
            }
            Logger.errorFormat("app", "%s~ need %s and %s", new Object[]{"GrantPermissionModule", removeList, permissionsToGrant});
            long waitStart = SystemClock.uptimeMillis();

            // Each pass waits up to 5 s for the shell and retries failures after 100 ms. Passes
            // stop with an exception once 20 s have elapsed since the first wait.
            while (shell.waitForConnected(5000L)) {
                if (SystemClock.uptimeMillis() - waitStart > 20000L) {
                    throw new RuntimeException("Wait for MagicShell timeout!");
                }

                // Any failure restarts from the dangerous list. Permissions already granted are
                // skipped, so retries do not repeat them.
                String fail = this.grantViaShell(removeList);
                if (fail != null) {
                    Logger.errorFormat("app", "%s~ Can't grant %s using shell!", new Object[]{"GrantPermissionModule", fail});
                    SystemClock.sleep(100L);
                    continue;
                }

                fail = this.grantViaShell(permissionsToGrant);
                if (fail == null) {
                    Logger.debugFormat("app", "%s~ all permissions granted...", new Object[]{"GrantPermissionModule"});
                    return null;
                }
                Logger.errorFormat("app", "%s~ Can't grant %s using shell!", new Object[]{"GrantPermissionModule", fail});
                SystemClock.sleep(100L);
            }
            // Reached only when waitForConnected returns false. These permissions then go to
            // requestPermissions.
            return permissionsToGrant;
        } catch (Throwable error) {
            // Checked exceptions such as NameNotFoundException leave unchanged through the task.
            throw sneakyThrow(error);
        }
    }

    /**
     * Either an error, permissions still missing, or done. Only the last case clears the activity
     * and releases.
     */
    private void onPermissionsChecked(List permissionsToGrant, Throwable error) {
        if (error != null) {
            error.printStackTrace();
            Logger.errorFormat("app", "%s~ grant permission failed!", new Object[]{"GrantPermissionModule"});
        } else if (permissionsToGrant != null && !permissionsToGrant.isEmpty()) {
            // The pending list is replaced, not merged with earlier entries.
            this.pendingPermissions.clear();
            this.pendingPermissions.addAll(permissionsToGrant);
            this.requestPermissions();
        } else {
            this.activity = null;
            Logger.debugFormat("app", "%s~ init finish...", new Object[]{"GrantPermissionModule"});
            this.release();
        }
    }

    public static GrantPermissionModule getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (GrantPermissionModule.class) {
                if (instance == null) {
                    instance = new GrantPermissionModule();
                }

                return instance;
            }
        }
    }

    /**
     * Returns the first permission that could not be granted, or null. A grant counts only if the
     * shell call succeeds and the recheck passes.
     */
    private String grantViaShell(List permissions) {
        String packageName = App.getPackageName();
        PackageModule pm = PackageModule.getInstance();
        Context context = App.requireContext();
        for (Object permission : permissions) {
            String p = (String) permission;
            if (!hasPermission(context, p)) {
                boolean granted = pm.grantRuntimePermission(packageName, p, UserIds.getUserId()) && hasPermission(context, p);
                if (granted) {
                    Logger.debugFormat("app", "%s~ permission %s granted", new Object[]{"GrantPermissionModule", p});
                } else {
                    return p;
                }
            }
        }
        return null;
    }

    private void requestPermissions() {
        // Even with every condition met, this only logs an error, and the pending permissions
        // remain.
        if (!this.permissionsRequested && this.activity != null && !this.pendingPermissions.isEmpty()) {
            String[] requestList = new String[this.pendingPermissions.size()];
            this.pendingPermissions.toArray(requestList);

            Log.e("app", "requestPermissions not supported!!!");
        }
    }


    @Override
    protected void onRelease() {
        // The shell is installed before posting because the check waits on its connection.
        shell.install(App.requireContext());
        taskManager.post(CallFactory.newKeyedObjectTask(checkPermissionTask, this)
                .wrapWithArg(didCheckPermissionTask, this));
    }

    /**
     * Same work as onRelease: install the shell and post the check.
     */
    public void start() {
        this.onRelease();
    }

    // 以非受检方式重新抛出受检异常（如 getPackageInfo 的 NameNotFoundException）
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original Throwable is thrown unchanged. The return type only
        // lets callers write "throw".
        throw (T) thrown;
    }

    private static final KeyedObjectRunner checkPermissionTask = new KeyedObjectRunner(GrantPermissionModule.class, "checkPermission") {
        public List run(GrantPermissionModule context, PooledEmptyArgs args) {
            return context.findUngrantedPermissions();
        }

        @Override
        public Object run(Object target, PoolableObject args) {
            return run((GrantPermissionModule) target, (PooledEmptyArgs) args);
        }
    };

    /**
     * The callback reads the permission list from args.first and the error from args.second.
     */
    private static final BinaryRunner didCheckPermissionTask = new BinaryRunner(GrantPermissionModule.class, "didCheckPermission") {
        public Void run(GrantPermissionModule context, PooledPair args) {
            List permissionList = (List) args.first;
            Throwable error = (Throwable) args.second;
            context.onPermissionsChecked(permissionList, error);
            return null;
        }

        @Override
        public Object run(Object target, PoolableObject args) {
            return run((GrantPermissionModule) target, (PooledPair) args);
        }
    };
}
