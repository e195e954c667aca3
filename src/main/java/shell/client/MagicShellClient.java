// The one client of the magic shell service app: binds it and hands its IMagicShellService to every registered module.
package shell.client;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.magicshell.IMagicShellService;

import app.util.RemoteServiceClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Single per-process client of the shell service. Modules registered here get the service through
 * setShellService each time it connects (state 3) and null when it is lost.
 */
public class MagicShellClient extends RemoteServiceClient {
    /** The shell service app; the code names only its binder descriptor, ashy.earl.magicshell.IMagicShellService. */
    public static final String SHELL_PACKAGE = "ashy.earl.magicshell";
    public static final String SHELL_SERVICE = "ashy.earl.magicshell.MagicShellService";

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static MagicShellClient instance;

    /**
     * Modules in registration order; registerModule keeps this list free of duplicates.
     */
    private final List<ServiceClient> modules = new ArrayList<>();
    /**
     * Runnables waiting for a connect; onStateChanged empties it.
     */
    private final List<Runnable> pendingReady = new ArrayList<>();
    private Context context;
    /**
     * Written only by dispatchShell and null while disconnected; runWhenReady tests it to decide
     * between running and queueing.
     */
    private IMagicShellService shellService;
    private int serviceVersion = 0;

    private MagicShellClient() {
        super(SHELL_PACKAGE, SHELL_SERVICE, "MagicShellClient");
    }

    /**
     * Double-checked: the fast path skips the lock once the instance exists.
     */
    public static MagicShellClient getInstance() {
        if (MagicShellClient.instance != null) {
            return MagicShellClient.instance;
        }
        synchronized (MagicShellClient.class) {
            if (MagicShellClient.instance == null) {
                MagicShellClient.instance = new MagicShellClient();
            }
        }
        return MagicShellClient.instance;
    }

    /**
     * Runs r at once when the shell is connected, otherwise on the main loop once it connects.
     */
    public static void runWhenReady(Runnable r) {
        MagicShellClient client = getInstance();
        // The test and the enqueue share the client's lock, but r runs outside it on the caller's
        // thread, so r may call back into the client.
        synchronized (client) {
            if (client.shellService == null) {
                client.pendingReady.add(r);
                return;
            }
        }
        r.run();
    }

    /**
     * Binds the shell service; later calls do nothing.
     */
    public void install(Context context) {
        List<ServiceClient> attached;
        // The context check and the module snapshot happen under the lock, so only the first call
        // attaches. Modules are attached outside it and before bind, so each has a context before
        // any service arrives.
        synchronized (this) {
            if (this.context != null) {
                return;
            }
            this.context = context.getApplicationContext();
            attached = new ArrayList<>(modules);
        }
        for (ServiceClient module : attached) {
            module.attach(this.context);
        }
        bind(context);
    }

    public void addStateListener(StateListener listener) {
        addListener(listener);
    }

    /**
     * A module registered while the shell is connected gets the service at once.
     */
    public void registerModule(ServiceClient module) {
        IMagicShellService s;
        Context ctx;
        synchronized (this) {
            // Duplicates, by equals, are ignored. The current service and context are copied under
            // the lock and delivered outside it.
            if (modules.contains(module)) {
                return;
            }
            modules.add(module);
            s = shellService;
            ctx = context;
        }
        if (ctx != null) {
            module.attach(ctx);
        }
        if (s != null) {
            module.setShellService(s);
        }
    }

    /** The version the connected shell service reported; 0 before the first connect. */
    public synchronized int getServiceVersion() {
        return serviceVersion;
    }

    /** Waits up to timeoutMs for the shell service; false when it is still not connected. */
    public boolean waitForConnected(long timeoutMs) {
        return getService(timeoutMs) != null;
    }

    @Override
    protected IInterface toInterface(IBinder obj) throws RemoteException {
        return IMagicShellService.MagicShellServiceStub.asInterface(obj);
    }

    /** Called when the service is lost: modules drop it. */
    @Override
    protected void onServiceBound() {
        // Clearing shellService also makes runWhenReady queue again until the next connect.
        dispatchShell(null);
    }

    @Override
    protected void onStateChanged(int newState) {
        // Only state 3 is acted on; losing the service is handled by onServiceBound.
        if (newState != 3) {
            return;
        }
        IMagicShellService s = (IMagicShellService) getService(0);
        // If no service is available yet, nothing is dispatched and queued runnables stay queued.
        if (s == null) {
            return;
        }
        // Stays 0 when getVersion throws, so getServiceVersion can report 0 while connected.
        int version = 0;
        try {
            version = s.getVersion();
        } catch (Exception ex) {
            // getVersion rethrows a RemoteException unchecked
            ex.printStackTrace();
        }
        synchronized (this) {
            serviceVersion = version;
        }
        // Dispatch comes first, so queued runnables find the modules already holding the service
        // and new runWhenReady calls run at once.
        dispatchShell(s);
        List<Runnable> ready;
        synchronized (this) {
            // Copied and cleared under the lock, then run outside it, so each queued runnable runs
            // once.
            ready = new ArrayList<>(pendingReady);
            pendingReady.clear();
        }
        for (Runnable r : ready) {
            r.run();
        }
    }

    private void dispatchShell(IMagicShellService s) {
        List<ServiceClient> targets;
        synchronized (this) {
            // The field update and the snapshot share one lock; modules are called outside it.
            shellService = s;
            targets = new ArrayList<>(modules);
        }
        for (ServiceClient module : targets) {
            module.setShellService(s);
        }
    }
}
