/*
 * Gives app code a listener-based view of a remote ethernet module reached through the magic shell
 * service. While at least one EthernetListener is added, syncListening keeps one binder stub
 * registered with the remote module, and removing the last listener unregisters it. Binder
 * callbacks on that stub post pooled tasks to the main message loop. There a static BinaryRunner
 * unpacks the interface name and value, and a dispatch method fans the event out to a snapshot of
 * the listeners. The other public methods are synchronous calls on remoteService that return a
 * fallback value when the service is absent or the call fails.
 */
package shell.client;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.magicshell.IMagicShellService;

import ethernet.EthernetConfig;
import app.ipc.IEthernetManagerModule;
import app.ipc.IEthernetServiceListener;
import app.message.BinaryRunner;
import app.message.CallFactory;
import app.message.PoolableObject;
import app.message.PooledPair;
import app.message.ReflectiveCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EthernetClient extends ServiceClient {
    /**
     * Called on the main message loop; for service events that carry no interface, the interface
     * name is the literal "eth0".
     */
    public interface EthernetListener {
        void onAvailabilityChanged(String iface, boolean isAvailable);

        void onConnectStateChanged(String iface, int stateCode);

        void onEnableChanged(String iface, boolean isEnabled);

        void onLinkStateChanged(String iface, boolean isUp);
    }

    /**
     * Turns a posted (iface, boolean) pair into a dispatchEnable call; run does the casts so the
     * generic task code can invoke it with an untyped target and arguments, and runBinary reads
     * args.first as the interface name and args.second as the boxed flag.
     */
    private static final BinaryRunner enableEvent =
            new BinaryRunner(EthernetClient.class, "onEnableChanged") {
                public Void runBinary(EthernetClient instance,
                                      PooledPair args) {
                    instance.dispatchEnable(
                            (String) args.first, ReflectiveCall.unboxBoolean((Boolean) args.second));
                    return null;
                }

                @Override
                public Object run(Object target, PoolableObject args) {
                    return runBinary((EthernetClient) target, (PooledPair) args);
                }
            };
    /**
     * Same unpacking as enableEvent, routed to dispatchAvailability.
     */
    private static final BinaryRunner availabilityEvent =

            new BinaryRunner(EthernetClient.class, "onAvailabilityChanged") {
                public Void runBinary(EthernetClient instance,
                                      PooledPair args) {
                    instance.dispatchAvailability(
                            (String) args.first, ReflectiveCall.unboxBoolean((Boolean) args.second));
                    return null;
                }

                @Override
                public Object run(Object target, PoolableObject args) {
                    return runBinary((EthernetClient) target, (PooledPair) args);
                }
            };
    private static final BinaryRunner linkStateEvent =
            new BinaryRunner(EthernetClient.class, "onLinkStateChanged") {
                public Void runBinary(EthernetClient instance,
                                      PooledPair args) {
                    instance.dispatchLinkState(
                            (String) args.first, ReflectiveCall.unboxBoolean((Boolean) args.second));
                    return null;
                }

                @Override
                public Object run(Object target, PoolableObject args) {
                    return runBinary((EthernetClient) target, (PooledPair) args);
                }
            };

    /**
     * Same pattern, but the second value is an Integer unboxed for dispatchConnectState.
     */
    private static final BinaryRunner connectStateEvent =
            new BinaryRunner(EthernetClient.class, "onConnectStateChanged") {
                public Void runBinary(EthernetClient instance,
                                      PooledPair args) {
                    instance.dispatchConnectState(
                            (String) args.first, ReflectiveCall.unboxInteger((Integer) args.second));
                    return null;
                }

                @Override
                public Object run(Object target, PoolableObject args) {
                    return runBinary((EthernetClient) target, (PooledPair) args);
                }
            };

    private static EthernetClient instance;

    /**
     * Holds EthernetListener objects and allows duplicates, so a listener added twice is called
     * twice per event. syncListening uses its emptiness to decide whether the remote registration
     * stays.
     */
    private final List listeners = new ArrayList();
    /**
     * Main message loop; every dispatch runs here rather than on the binder thread that invoked
     * eventListener.
     */
    private final MessageLoop taskExecutor = App.getMainTask();

    /**
     * The single stub handed to the remote module; each callback only posts a task. Several
     * callbacks share one event: onErrorCode and onInterfaceStatus become connect-state events,
     * onInterfaceAdded and onLinkChanged become availability events, and onEnabledChanged,
     * onDhcpChanged and onInterfaceRemoved become enable events.
     */
    private final IEthernetServiceListener.Stub eventListener =

            new IEthernetServiceListener.Stub() {

                @Override
                public void onErrorCode(int errorCode) {
                    taskExecutor.post(
                            CallFactory.newBinaryTaskWithArgs(connectStateEvent,
                                    EthernetClient.this, "eth0", errorCode));
                }

                @Override
                public void onInterfaceStatus(String iface, int state) {
                    taskExecutor.post(
                            CallFactory.newBinaryTaskWithArgs(connectStateEvent,
                                    EthernetClient.this, iface, state));
                }

                @Override
                public void onInterfaceAdded(String iface, boolean client) {
                    taskExecutor.post(
                            CallFactory.newBinaryTaskWithArgs(availabilityEvent,
                                    EthernetClient.this, iface, client));
                }

                @Override
                public void onInterfaceUpdated(String iface, boolean up) {
                    taskExecutor.post(
                            CallFactory.newBinaryTaskWithArgs(linkStateEvent,
                                    EthernetClient.this, iface, up));
                }

                @Override
                public void onLinkChanged(boolean enabled) {
                    taskExecutor.post(
                            CallFactory.newBinaryTaskWithArgs(availabilityEvent,
                                    EthernetClient.this, "eth0", enabled));
                }

                @Override
                public void onEnabledChanged(boolean enabled) {
                    taskExecutor.post(
                            CallFactory.newBinaryTaskWithArgs(enableEvent,
                                    EthernetClient.this, "eth0", enabled));
                }

                @Override
                public void onDhcpChanged(boolean enabled) {
                    taskExecutor.post(
                            CallFactory.newBinaryTaskWithArgs(enableEvent,
                                    EthernetClient.this, "eth0", enabled));
                }

                @Override
                public void onInterfaceRemoved(String iface, boolean client) {
                    taskExecutor.post(
                            CallFactory.newBinaryTaskWithArgs(enableEvent,
                                    EthernetClient.this, iface, client));
                }
            };

    /**
     * True while eventListener counts as registered remotely; only syncListening sets it, and it
     * is cleared when the shell goes away.
     */
    private boolean listening;

    private EthernetClient() {
        super("ethernet", false);
        // Registering here instead of passing true to the superclass makes registration happen
        // after this class's field initializers, so listeners, taskExecutor and eventListener
        // already exist.
        MagicShellClient.getInstance().registerModule(this);
    }

    // Registers the service listener while there are listeners, unregisters it otherwise.
    private boolean syncListening(IEthernetManagerModule s) {
        if (this.listeners.isEmpty()) {
            if (!this.listening) {
                return true;
            }
            // The finally clears listening even when unregistering throws, so the next add
            // attempts a fresh registration instead of assuming one is active.
            try {
                s.unregisterListener(this.eventListener);
                return true;
            } catch (RemoteException ex) {
                return false;
            } finally {
                this.listening = false;
            }
        }
        if (this.listening) {
            return true;
        }
        try {
            // Servers at version 17 or higher get registerListenerForPort; older ones fall back to
            // registerListener after a warning. listening is set only after a successful call, so
            // a RemoteException leaves it false.
            if (MagicShellClient.getInstance().getServiceVersion() >= 17) {
                s.registerListenerForPort(this.eventListener, 3);
            } else {
                Log.w("ShellClient",
                        "Please update magic shell server for ethernet link state change listener!");
                s.registerListener(this.eventListener);
            }
            this.listening = true;
            return true;
        } catch (RemoteException ex2) {
            return false;
        }
    }

    /**
     * The unsynchronized read returns an existing instance; the check is repeated under the class
     * lock so concurrent first calls build only one client.
     */
    public static EthernetClient getInstance() {
        if (EthernetClient.instance != null) {
            return EthernetClient.instance;
        }
        synchronized (EthernetClient.class) {
            if (EthernetClient.instance == null) {
                EthernetClient.instance = new EthernetClient();
            }
        }
        return EthernetClient.instance;
    }

    private void dispatchAvailability(String iface, boolean available) {
        List list = this.listeners;
        if (list.isEmpty()) {
            return;
        }
        // Iterates a copy, so a listener that adds or removes listeners inside its callback does
        // not disturb this loop; such changes apply from the next event.
        Iterator it = new ArrayList(list).iterator();
        while (it.hasNext()) {
            ((EthernetListener) it.next()).onAvailabilityChanged(iface, available);
        }
    }

    private void dispatchConnectState(String iface, int stateCode) {
        List list = this.listeners;
        if (list.isEmpty()) {
            return;
        }
        // Same snapshot iteration as dispatchAvailability.
        Iterator it = new ArrayList(list).iterator();
        while (it.hasNext()) {
            ((EthernetListener) it.next()).onConnectStateChanged(iface, stateCode);
        }
    }

    private void dispatchEnable(String iface, boolean enabled) {
        List list = this.listeners;
        if (list.isEmpty()) {
            return;
        }
        Iterator it = new ArrayList(list).iterator();
        while (it.hasNext()) {
            ((EthernetListener) it.next()).onEnableChanged(iface, enabled);
        }
    }

    private void dispatchLinkState(String iface, boolean isUp) {
        List list = this.listeners;
        if (list.isEmpty()) {
            return;
        }
        Iterator it = new ArrayList(list).iterator();
        while (it.hasNext()) {
            ((EthernetListener) it.next()).onLinkStateChanged(iface, isUp);
        }
    }

    public boolean removeListener(EthernetListener l) {
        if (l == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        // Removed before the service check, so the listener stops getting events even when this
        // returns false; ArrayList.remove drops only the first matching entry.
        this.listeners.remove(l);
        IEthernetManagerModule s = (IEthernetManagerModule) this.remoteService;
        if (s == null) {
            logError("removeListener", "service not available!", null);
            return false;
        }
        return this.syncListening(s);
    }

    public boolean setConfiguration(EthernetConfig config) {
        IEthernetManagerModule s = (IEthernetManagerModule) this.remoteService;
        if (s == null) {
            logError("setConfiguration", "service not available!", null);
            return false;
        }
        try {
            s.setConfig(config);
            return true;
        } catch (NullPointerException | RemoteException aex) {
            return false;
        }
    }

    public boolean setEthernetEnabled(boolean enabled) {
        IEthernetManagerModule s = (IEthernetManagerModule) this.remoteService;
        if (s == null) {
            logError("setEthernetEnabled", "service not available!", null);
            return false;
        }
        try {
            // Returns the module's own answer; false also covers a missing service or a
            // RemoteException, which callers cannot tell apart.
            return s.setEnabled(enabled);
        } catch (RemoteException ex) {
            return false;
        }
    }

    @Override
    protected void onShellChanged(IMagicShellService s) {
        // With the shell gone there is nothing to unregister from, so only the flag is reset; with
        // a new shell the current list is re-synced, which registers the stub again if anyone is
        // listening.
        if (s == null) {
            this.listening = false;
        } else {
            syncListening((IEthernetManagerModule) this.remoteService);
        }
    }

    public boolean addListener(EthernetListener l) {
        if (l == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        // Added before the service check, so the listener is kept even when this returns false and
        // is registered remotely on the next successful sync, such as when onShellChanged runs
        // with a new shell.
        this.listeners.add(l);
        IEthernetManagerModule s = (IEthernetManagerModule) this.remoteService;
        if (s == null) {
            logError("addListener", "service not available!", null);
            return false;
        }
        return this.syncListening(s);
    }

    @Override
    protected IEthernetManagerModule toInterface(IBinder binder) {
        // setShellService stores the result in remoteService, which each method here casts back to
        // IEthernetManagerModule.
        return IEthernetManagerModule.Stub.asInterface(binder);

    }

    /**
     * Returns null when the service is missing, but an empty EthernetConfig when the call fails.
     */
    public EthernetConfig getConfiguration() {
        IEthernetManagerModule s = (IEthernetManagerModule) this.remoteService;
        if (s == null) {
            logError("getConfiguration", "service not available!", null);
            return null;
        }
        try {
            return s.getConfig();
        } catch (NullPointerException | RemoteException aex) {
            return new EthernetConfig();
        }
    }

    public int getConnectState() {
        IEthernetManagerModule s = (IEthernetManagerModule) this.remoteService;
        if (s == null) {
            logError("getEthernetConnectState", "service not available!", null);
            return 0;
        }
        try {
            // The result is the module's getPortCount value; 0 stands for both a missing service
            // and a failed call.
            return s.getPortCount();
        } catch (RemoteException ex) {
            return 0;
        }
    }

    public boolean isEnabled() {
        IEthernetManagerModule s = (IEthernetManagerModule) this.remoteService;
        if (s == null) {
            logError("getEthernetEnabledState", "service not available!", null);
            return false;
        }
        try {
            // Reports the module's isRunning value; false also stands for a missing service or a
            // failed call.
            return s.isRunning();
        } catch (RemoteException ex) {
            return false;
        }
    }
}
