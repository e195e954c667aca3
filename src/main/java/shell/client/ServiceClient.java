/*
 * Base for clients of one named module inside the magic shell service. On each shell change,
 * setShellService looks up the module binder by serviceName and converts it with toInterface into
 * remoteService. It then notifies the subclass through onShellChanged.
 */
package shell.client;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.magicshell.IMagicShellService;

import app.util.Logger;

public abstract class ServiceClient {
    static boolean debugEnabled;

    public final String serviceName;

    private IMagicShellService shellService;
    protected IInterface remoteService;
    boolean started = false;

    protected ServiceClient(String serviceName) {
        this(serviceName, true);
    }

    /**
     * With autoRegister true, registration runs before subclass field initializers; subclasses
     * needing their fields first pass false.
     */
    protected ServiceClient(String serviceName, boolean autoRegister) {
        this.serviceName = serviceName;
        if (autoRegister) {
            MagicShellClient.getInstance().registerModule(this);
        }
    }

    /**
     * Example: reqVersion 17 against a shell reporting 16 logs an error and returns false.
     */
    protected boolean checkVersion(String method, int reqVersion) {
        int version = MagicShellClient.getInstance().getServiceVersion();
        if (version >= reqVersion) {
            return true;
        }
        logError(method, "service module version too low, require version:" + reqVersion, null);
        return false;
    }

    void attach(Context context) {
    }

    /**
     * Logs only when debugEnabled is set; ex may be null.
     */
    protected void logError(String action, String error, Throwable ex) {
        if (debugEnabled) {
            Logger.debugCore("ShellClient", ex, "%s - %s error - %s", serviceName, action, error);
        }
    }

    protected abstract IInterface toInterface(IBinder b);

    protected void onShellChanged(IMagicShellService s) {

    }

    protected void onReady() {

    }

    final void setShellService(IMagicShellService s) {
        shellService = s;
        if (s == null) {
            remoteService = null;
        } else {
            try {
                IBinder b = s.getService(serviceName);
                // With no binder for serviceName this returns early: remoteService keeps its old
                // value and onShellChanged is skipped. After a RemoteException, onShellChanged
                // still runs with the old remoteService.
                if (b == null) {
                    return;
                }
                remoteService = toInterface(b);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        onShellChanged(s);
    }
}
