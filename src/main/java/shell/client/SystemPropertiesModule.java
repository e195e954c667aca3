// Client of the shell service's "system_properties" module: sets system properties the app can't set itself.
package shell.client;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;

/**
 * Single per-process client for the "system_properties" module. Reading needs no shell, so getInt
 * reads the property in this process.
 */
public class SystemPropertiesModule extends ServiceClient {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SystemPropertiesModule instance;

    private SystemPropertiesModule() {
        super("system_properties");
    }

    /**
     * Returns the existing instance without locking; only when none exists does it lock the class
     * and check again, so concurrent first calls still build one client.
     */
    public static SystemPropertiesModule getInstance() {
        if (SystemPropertiesModule.instance != null) {
            return SystemPropertiesModule.instance;
        }
        synchronized (SystemPropertiesModule.class) {
            if (SystemPropertiesModule.instance == null) {
                SystemPropertiesModule.instance = new SystemPropertiesModule();
            }
        }
        return SystemPropertiesModule.instance;
    }

    /**
     * Static and local: reads the property in this process without the shell service, returning
     * def when the key is unset.
     */
    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    public boolean setProperty(String name, String val) {
        // remoteService comes from ServiceClient and is cast to the module's IPC interface; null
        // means there is no service to call.
        app.ipc.SystemPropertiesModule s = (app.ipc.SystemPropertiesModule) this.remoteService;
        if (s == null) {
            logError("setProperty", "service not available!", null);
            return false;
        }
        try {
            // False covers a refusal by the module, a missing service, and a RemoteException,
            // which is logged with the property name.
            return s.setProperty(name, val);
        } catch (RemoteException ex) {
            logError("setProperty", name, ex);
            return false;
        }
    }

    /**
     * Wraps the binder the base class receives into the module's IPC proxy.
     */
    @Override
    protected app.ipc.SystemPropertiesModule toInterface(IBinder binder) {
        return app.ipc.SystemPropertiesModule.Stub.asInterface(binder);
    }
}
