/*
 * Static wrappers over AppOpsManager. Each call fetches the service from the given Context.
 */
package app.ops;

import android.app.AppOpsManager;
import android.content.Context;

/**
 * App-op checks behind the permission helpers: the op of a permission, and its mode for a uid or
 * a package (0 allowed).
 */
public final class AppOpsHelper {
    private AppOpsHelper() {
    }

    /** The app op guarding permission, or null when it has none. */
    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    public static int checkOpForUid(Context context, int uid, String op, String pkg) {
        // Unlike checkOp, a uid or package mismatch gives MODE_ERRORED instead of throwing.
        return context.getSystemService(AppOpsManager.class).checkOpNoThrow(op, uid, pkg);
    }

    public static int checkOpForPackage(Context context, String op, String pkg) {
        // This records a proxied use of the op for pkg instead of only reading its mode.
        return context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, pkg);
    }
}
