/*
 * Combines a platform permission check with an app-op check and returns -1, 0 or -2. The
 * permission is mapped to an app-op through AppOpsHelper. The op mode is then checked either for
 * the caller's own uid or by package name.
 */
package app.compat;

import android.content.Context;

import app.util4.PackageMatcher;
import app.ops.AppOpsHelper;

public abstract class PermissionCompat
{

    public PermissionCompat()
    {
    }

    public static int checkPermission(Context context, String permission, int pid, int uid, String pkg)
    {
        // A platform denial (-1) short-circuits, so the op is only consulted for permissions the
        // platform already grants.
        if(context.checkPermission(permission, pid, uid) == -1)
            return -1;
        String op = AppOpsHelper.permissionToOp(permission);
        // Permissions with no matching op count as granted on the platform result alone.
        if(op == null)
            return 0;
        if(pkg == null)
        {
            // With no package given, the first package sharing the uid is checked; a uid with no
            // packages is treated as denied.
            String pkgs[] = context.getPackageManager().getPackagesForUid(uid);
            if(pkgs == null || pkgs.length <= 0)
                return -1;
            pkg = pkgs[0];
        }
        int mode;
        int myuid = android.os.Process.myUid();
        String mypkg = context.getPackageName();
        // The own package is checked by uid, any other package by name
        if(myuid == uid && PackageMatcher.equal(mypkg, pkg))
            mode = AppOpsHelper.checkOpForUid(context, uid, op, pkg);
        else
            mode = AppOpsHelper.checkOpForPackage(context, op, pkg);
        // Any op mode other than 0 is reported as -2, which keeps it distinct from a platform
        // denial.
        if(mode == 0)
            return 0;
        else
            return -2;
    }

    public static int checkSelfPermission(Context context, String permission)
    {
        return checkPermission(context, permission, android.os.Process.myPid(), android.os.Process.myUid(), context.getPackageName());
    }
}
