// Client of the shell service's "settings" module: writes secure settings, here the enabled accessibility services.
package shell.client;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Single per-process client for the "settings" module. Targets select the settings table.
 */
public class SettingsModule extends ServiceClient {
    /**
     * Table selectors passed to the module's getSetting and putSetting; only TARGET_SECURE is used
     * here.
     */
    public static final int TARGET_SYSTEM = 0;
    public static final int TARGET_SECURE = 1;
    public static final int TARGET_GLOBAL = 2;

    private static SettingsModule instance;

    private SettingsModule() {
        super("settings");
    }

    public static SettingsModule getInstance() {
        if (SettingsModule.instance != null) {
            return SettingsModule.instance;
        }
        synchronized (SettingsModule.class) {
            if (SettingsModule.instance == null) {
                SettingsModule.instance = new SettingsModule();
            }
        }
        return SettingsModule.instance;
    }

    /**
     * Adds the service to (or removes it from) the enabled accessibility services of this user and
     * turns accessibility on when enabling.
     */
    public boolean setAccessibilityServiceEnabled(Context context, boolean enabled, Class serviceClass) {
        // Read once into a local; a missing service gives false.
        app.ipc.SettingsModule s = (app.ipc.SettingsModule) this.remoteService;
        if (s == null) {
            logError("setAccessibilityServiceEnabled", "service not available!", null);
            return false;
        }
        // Gives the full package/class form, and list entries are matched against it by exact
        // string equality.
        String component = new ComponentName(context, serviceClass).flattenToString();
        int userId = UserIds.getUserId();
        try {
            String current = s.getSetting(userId, TARGET_SECURE, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            StringBuilder sb = new StringBuilder();
            boolean found = false;
            // A null or empty current value leaves the list empty, so enabling writes just the
            // component and disabling writes an empty string.
            if (!TextUtils.isEmpty(current)) {
                // Empty pieces are dropped, so "a::b" is rewritten as "a:b". Example with
                // component X: disabling turns "a:X:b" into "a:b", enabling leaves "a:X:b" as it
                // is, and enabling turns "a" into "a:X".
                for (String item : current.split(":")) {
                    if (item.isEmpty()) {
                        continue;
                    }
                    if (item.equals(component)) {
                        found = true;
                        if (!enabled) {
                            continue;
                        }
                    }
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(item);
                }
            }
            // Appended only when absent, so enabling twice adds no duplicate.
            if (enabled && !found) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(component);
            }
            // The list is written first; if that write fails, ACCESSIBILITY_ENABLED is not
            // touched.
            if (!s.putSetting(userId, TARGET_SECURE, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, sb.toString())) {
                return false;
            }
            // Disabling leaves ACCESSIBILITY_ENABLED as it is, even when the list ends up empty.
            // Enabling returns the result of setting it to "1".
            return !enabled || s.putSetting(userId, TARGET_SECURE, Settings.Secure.ACCESSIBILITY_ENABLED, "1");
        } catch (RemoteException ex) {
            logError("setAccessibilityServiceEnabled", component, ex);
            return false;
        }
    }

    @Override
    protected app.ipc.SettingsModule toInterface(IBinder binder) {
        return app.ipc.SettingsModule.Stub.asInterface(binder);
    }
}
