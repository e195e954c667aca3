/*
 * Keeps a binding to a service in another package and tracks it as an integer state machine:
 * disconnected, connecting, connected and several failure states. The state is reported to the
 * subclass and to registered listeners on the main thread. bind records the options, subscribes to
 * package events and calls connect. connect checks installation and signature, moves to
 * connecting, arms a five-second timeout task and binds through plain bindService or, depending on
 * the SDK level, through hidden framework methods reached by reflection. Connection,
 * disconnection, binder death, timeouts and package events all lead back to maybeConnect, which
 * retries while the client is started and neither connecting nor connected. State, binder and
 * pending timeout are guarded by the instance lock, and getService waits on a condition variable
 * opened when the binder arrives.
 */
package app.util;

import app.message.CallFactory;
import app.message.ObjectRunner;
import app.message.ObjectTask;
import app.message.PoolableObject;
import app.message.PooledEmptyArgs;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;
import ashy.earl.common.task.MessageLoop;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

/**
 * Base class for clients that bind to a service of another package and track the connection state.
 */
public abstract class RemoteServiceClient {
    /**监听Service绑定回调*/
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // With the direct dispatchers that getProxy installs, this can run synchronously on
            // the binding thread; handleServiceConnected ignores it unless the state is
            // connecting.
            callServiceConnected(RemoteServiceClient.this, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Takes the same path as binder death, so one loss can arrive twice; the handler
            // returns early on the second call.
            callServiceDisconnected(RemoteServiceClient.this);
        }
    };

    
    /**
     * One static runner serves every client: connect wraps it with the client as target through
     * CallFactory.newObjectTask, and the anonymous class holds no fields of its own.
     */
    private static final ObjectRunner connectTimeoutTask = new ObjectRunner(RemoteServiceClient.class, "didConnectServiceTimeout") {
        public Void onTimeout(RemoteServiceClient service, PooledEmptyArgs args) {
            callConnectTimeout(service);
            return null;
        }

        // Both run overloads cast the target back to the client and end in onTimeout, which
        // forwards to the instance.
        @Override
        public Object run(Object target, PoolableObject args) {
            return onTimeout((RemoteServiceClient) target, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object target, PooledEmptyArgs args) {
            return onTimeout((RemoteServiceClient) target, args);
        }
    };
    
    
    /**监听Service的死亡消息*/
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // Linked in handleServiceConnected and unlinked in unbind.
            callServiceDisconnected(RemoteServiceClient.this);
        }
    };

    private final String packageName;
    private final String logTag;
    private final String logPrefix;
    private final Intent serviceIntent;
    private final Signature signature;

    /**
     * Main-thread loop that receives the delayed connect-timeout task.
     */
    protected final MessageLoop taskRunner = App.getMainTask();
    /** 连接信号 绑定服务成功的信号 */
    private final ConditionVariable connectedSignal = new ConditionVariable(false);

    /** Guarded by this, Current state, see {@link #stateName(int)} */
    private int state = 1;
    /** Guarded by this, default wait time of {@link #getService()}; negative binds with a plain bindService */
    private long timeoutMs = 5000L;
    /** Guarded by this, unbind on connect once */
    private boolean unbindOnConnect = false;
    /** Guarded by this, Enable quiet mode */
    private boolean quiet = false;

    /** Guarded by this, State Listener */
    private final UniqueList listeners = new UniqueList();
    /** Guarded by this, pending connect timeout task */
    private CancelableTask pendingTask;

    /** Guarded by this, whether the bind request succeeded */
    private boolean bound;
    /** Guarded by this, whether we are currently attempting to connect to the Service */
    private volatile boolean started;
    /** Guarded by this, Service remote instance objects */
    private IInterface serviceBinder;

    /**
     * Any package event triggers a reconnect attempt; maybeConnect drops it when the client is
     * stopped, already connecting or connected.
     */
    private final PackageMonitor.PackageListener eventListener = new PackageMonitor.PackageListener(125) {
        @Override
        protected void onPackageEvent(PackageMonitor.PackageEvent event) {
            callMaybeConnect(RemoteServiceClient.this);
        }
    };

    /**
     * Uses an empty log prefix and no expected signature, so hasValidSignature passes for any
     * installed package.
     */
    protected RemoteServiceClient(String remotePackage, String remoteClass, String logTag) {
        this(remotePackage, remoteClass, logTag, "", null);
    }

    /**
     * The intent names the remote component explicitly. A null signature skips the signature
     * check.
     */
    protected RemoteServiceClient(String remotePackage, String remoteClass, String logTag, String logPrefix, Signature signature) {
        this.packageName = remotePackage;
        this.logTag = logTag;
        this.logPrefix = logPrefix;
        this.serviceIntent = new Intent();
        this.serviceIntent.setClassName(remotePackage, remoteClass);
        this.signature = signature;
    }

    /** Convert a binder object to its corresponding interface */
    protected abstract IInterface toInterface(IBinder obj) throws RemoteException;

    /** Called when unbound */
    protected void onUnbinding() {
    }

    /** Called after the remote service has been lost */
    protected abstract void onServiceBound();

    /** 绑定远程Service */
    private boolean getProxy() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException,
            InvocationTargetException {

        // Returns whether the bind request was accepted. The binder itself arrives later through
        // serviceConnection, or at once when the direct dispatchers below run the callback.
        Context ctx = App.getAppContext();
        // 普通绑定
        if (timeoutMs < 0) {
            // A negative timeoutMs, which bind(Context) supplies as -1, selects the public path
            // with callbacks on the main thread.
            return ctx.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        //跨用户绑定
        if (ctx instanceof ContextWrapper) {
            // The reflective reads below need the framework's own context, so the application
            // wrapper is removed first.
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }

        final int apiVersion = Build.VERSION.SDK_INT;
        // Below API 25 the bind is rebuilt from the hidden pieces the framework context would use.
        if (apiVersion < 25) {
            // Replays what ContextImpl does internally, with a dispatcher that runs callbacks directly.
            Object mPackageInfo = getPrivateField(ctx, "mPackageInfo"); // LoadedApk
            Object mMainThread = getPrivateField(ctx, "mMainThread"); // ActivityThread
            Handler mHandler = (Handler) invokeNoArgMethod(mMainThread, "getHandler");

            Method getServiceDispatcherMethod = mPackageInfo.getClass().getDeclaredMethod("getServiceDispatcher", ServiceConnection.class,
                    Context.class, Handler.class, int.class);
            Context outerContext = (Context) invokeNoArgMethod(ctx, "getOuterContext");
            // Passing MainThreadHandler makes the dispatcher run connection callbacks on the
            // thread that posts them, not later on the main queue.
            Object sd = getServiceDispatcherMethod.invoke(mPackageInfo, serviceConnection, outerContext, MainThreadHandler.instance, 0);

            // getActivityToken()
            IBinder activityToken = (IBinder) invokeNoArgMethod(ctx, "getActivityToken");

            // prepare intent to leave process.
            invokeNoArgMethod(serviceIntent, "prepareToLeaveProcess");

            // get the ActivityManagerNative's default instance.
            Class<?> ActivityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
            Method getDefaultMethod = ActivityManagerNativeClass.getDeclaredMethod("getDefault");
            // Without an activity-manager proxy no bind can be made, and the attempt is reported
            // as failed.
            Object am = getDefaultMethod.invoke(null);
            if (am == null) {
                return false;
            }

            // start binding service.
            Class<?> IApplicationThreadClass = Class.forName("android.app.IApplicationThread");
            Class<?> IServiceConnectionClass = Class.forName("android.app.IServiceConnection");

            // get the ActivityThread's ApplicationThread.
            Object mApplicationThread = invokeNoArgMethod(mMainThread, "getApplicationThread");
            // service.resolveTypeIfNeeded(getContentResolver())
            String resolvedType = serviceIntent.resolveTypeIfNeeded(ctx.getContentResolver());

            Integer ret;

            // >= API 23: int bindService(..., String callingPackage, int userId);
            // otherwise: int bindService(..., int userId)
            Integer resultOfUser = (Integer) invokeNoArgMethod(android.os.Process.myUserHandle(), "getIdentifier");
            // From API 23 the hidden bindService takes a calling-package string before the user
            // id; earlier levels omit it.
            if (apiVersion >= Build.VERSION_CODES.M) {
                String callingPackage = ctx.getPackageName();
                Method bindServiceMethod = am.getClass().getDeclaredMethod("bindService", IApplicationThreadClass, IBinder.class, Intent.class,
                        String.class, IServiceConnectionClass, int.class, String.class, int.class);
                ret = (Integer) bindServiceMethod.invoke(am, mApplicationThread, activityToken, serviceIntent, resolvedType, sd,
                        Context.BIND_AUTO_CREATE, callingPackage, resultOfUser);
            } else {
                Method bindServiceMethod = am.getClass().getDeclaredMethod("bindService", IApplicationThreadClass, IBinder.class, Intent.class,
                        String.class, IServiceConnectionClass, int.class, int.class);
                ret = (Integer) bindServiceMethod.invoke(am, mApplicationThread, activityToken, serviceIntent, resolvedType, sd,
                        Context.BIND_AUTO_CREATE, resultOfUser);
            }

            // The activity manager returns an int, and null or zero count as failure.
            return ret != null && ret != 0;
        } else if (apiVersion < Build.VERSION_CODES.Q) {
            // From API 25 up to, but not including, Q the hidden bindServiceAsUser is used, with
            // the user derived from this process's uid and the same immediate handler.
            UserHandle um = UserHandle.getUserHandleForUid(android.os.Process.myUid());
            // hidden: bindServiceAsUser(Intent, ServiceConnection, int flags, Handler, UserHandle)
            Method bindServiceAsUserMethod = Context.class.getDeclaredMethod("bindServiceAsUser", Intent.class, ServiceConnection.class, int.class,
                    Handler.class, UserHandle.class);
            Boolean result = (Boolean) bindServiceAsUserMethod.invoke(ctx, serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE,
                    MainThreadHandler.instance, um);
            // A null boxed result counts as failure.
            return result != null && result;

        }
        // From Q on, the public executor overload is used, and DirectExecutor runs each callback
        // on the thread that hands it over.
        return ctx.bindService(serviceIntent, Context.BIND_AUTO_CREATE, DirectExecutor.instance, serviceConnection);



    }


    /**
     * Cancels and forgets the pending connect timeout, if any, once an attempt has ended by
     * success, failure, disconnection or unbind.
     */
    private synchronized void getModuleName() {
        if (pendingTask == null) {
            return;
        }
        pendingTask.cancel();
        pendingTask = null;
    }

    /**
     * Makes one connect attempt. The install and signature checks set their failure state without
     * binding.
     */
    private void connect() {
        if (!isInstalled()) {
            setState(4);
            return;
        } else if (!hasValidSignature()) {
            setState(7);
            return;
        }
        boolean success = false;
        synchronized (this) {
            // Concurrent callers that find an attempt already in flight return here, so only one
            // bind request is made per attempt.
            if (this.state == 2) {
                return;
            }
            // State must be 2 before binding, because a connection delivered synchronously by the
            // direct dispatch is ignored in any other state. Listeners hear of it below, outside
            // the lock, as setState tells them.
            this.state = 2;
            // Any older timeout is cancelled before a new one is armed, so at most one is pending
            // per client.
            if (this.pendingTask != null) {
                this.pendingTask.cancel();
            }
            this.pendingTask = CallFactory.newObjectTask(connectTimeoutTask, this);
            // The delay is fixed at 5000 ms here, separately from timeoutMs.
            this.taskRunner.postDelayed((ObjectTask) this.pendingTask, 5000L);
        }
        // Called outside the lock because notifyStateChanged takes the lock itself and runs
        // subclass and listener code.
        notifyStateChanged(2);

        try {
            // Any Throwable from reflection or binding is swallowed and leaves success false.
            success = getProxy();
        } catch (Throwable e) {
        }

        synchronized (this) {
            // Recorded so unbindService2 unbinds only a binding that was accepted.
            this.bound = success;
        }

        // On failure the timeout is dropped and the state becomes server-disabled for a disabled
        // package, otherwise server-cant-bind. A package event or another maybeConnect call can
        // retry from either state.
        if (!success) {
            getModuleName();
            if (isDisabled()) {
                setState(5);
            } else {
                setState(6);
            }
        }
    }

    /**
     * Static entry point used by the timeout runner.
     */
    static void callConnectTimeout(final RemoteServiceClient service) {
        service.onConnectTimeout();
    }

    /**
     * A timeout takes effect only if the state is still connecting. It resets to disconnected
     * without notifying and retries at once, so listeners see connecting published again.
     */
    private void onConnectTimeout() {
        synchronized (this) {
            // Cleared first because this task has now run and must not be cancelled later.
            pendingTask = null;
            if (state != 2) {
                return;
            }
            state = 1;
        }

        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debugFormat(logTag, "%s~ didConnectServiceTimeout, may be reconnect...", logPrefix);
        }
        // If the client was unbound meanwhile, maybeConnect returns and the disconnected state
        // goes unannounced.
        maybeConnect();
    }

    /**
     * Looks only at fields declared by the instance's exact runtime class; an inherited field
     * raises NoSuchFieldException.
     */
    private static Object getPrivateField(final Object instance, final String name) throws IllegalAccessException, NoSuchFieldException {
        Field field = instance.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * Like getPrivateField, this finds only methods declared by the exact runtime class, and only
     * those with no parameters.
     */
    private static Object invokeNoArgMethod(final Object instance, final String name) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Method method = instance.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(instance);
    }

    /**
     * Executor that runs each command synchronously on the caller's thread.
     */
    private static class DirectExecutor implements Executor {
        public static final DirectExecutor instance = new DirectExecutor();

        @Override
        public void execute(Runnable command) {
            command.run();
        }
    }

    /** Runs posted callbacks immediately on the calling thread. */
    private static class MainThreadHandler extends Handler {

        public static final MainThreadHandler instance = new MainThreadHandler();

        private MainThreadHandler() {
            // Tied to the main looper only because Handler needs one; posts go through
            // sendMessageAtTime below and never reach that queue.
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(final Message msg, long uptimeMillis) {
            final Runnable callback = msg.getCallback();
            if (callback != null) {
                callback.run();
            }
            return true;
        }
    }

    /**
     * maybe connect service
     * */
    private void maybeConnect() {
        // Reconnects only while started. Connecting and connected block a new attempt; every other
        // state, including the failure states, allows one.
        synchronized (this) {
            if (!this.started) {
                return;
            }
            if (this.state == 3 || this.state == 2) {
                return;
            }
        }
        // Called outside the lock; connect rechecks the connecting state under its own lock, so
        // two racing callers still bind once.
        connect();
    }

    static void callMaybeConnect(final RemoteServiceClient service) {
        service.maybeConnect();
    }

    /**
     * Static entry point used by serviceConnection.
     */
    static void callServiceConnected(final RemoteServiceClient service, IBinder binder) {
        service.handleServiceConnected(binder);
    }

    /**
     * Called when the service is connected
     *
     * @param service Service instance
     */
    private void handleServiceConnected(IBinder service) {
        // A binder is accepted only while connecting, so late callbacks after a timeout, failure
        // or unbind are ignored.
        synchronized (this) {
            if (state != 2) {
                return;
            }
            try {
                serviceBinder = toInterface(service);
                // Obtain a death notification
                service.linkToDeath(deathRecipient, 0);
                // With unbindOnConnect the binding is released as soon as the interface is
                // obtained, keeping only the binder reference and its death link.
                if (unbindOnConnect) {
                    unbindService2();
                }
                // Wakes threads blocked in getService.
                connectedSignal.open();
            } catch (RemoteException e) {
                // If converting or linking fails, the binder is dropped and the state returns to
                // disconnected without a notification before retrying. The nested connect
                // re-enters this monitor, which Java allows.
                serviceBinder = null;
                // try reconnect
                state = 1;
                maybeConnect();
                return;
            }
        }
        // Outside the lock the timeout is cancelled, then connected is published.
        getModuleName();
        setState(3);
    }

    static void callServiceDisconnected(final RemoteServiceClient service) {
        service.handleServiceDisconnected();
    }

    /**
     * Reached from onServiceDisconnected and from binder death. A null binder means the loss was
     * already handled.
     */
    private void handleServiceDisconnected() {
        getModuleName();
        synchronized (this) {
            if (serviceBinder == null) {
                // Remote Service Already Disconnect
                return;
            } else if (state == 2) {
                // While a newer attempt is connecting, that attempt owns the outcome.
                return;
            } else if (serviceBinder.asBinder().isBinderAlive()) {
                // Ignore
                return;
            }
            // Clears the binder and closes the signal so getService waits again, then calls both
            // subclass hooks while the lock is held.
            serviceBinder = null;
            connectedSignal.close();
            onUnbinding();
            onServiceBound();
        }

        // Publishes disconnected, then retries if the client is still started.
        setState(1);
        maybeConnect();
    }

    /**
     * 设置当前绑定的状态
     * */
    private void setState(final int newState) {
        // A repeated value returns here, so listeners never get the same state twice in a row from
        // setState.
        synchronized (this) {
            if (this.state == newState) {
                return;
            }

            // Quiet mode silences only this log line, not the notifications.
            if (!this.quiet && Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debugFormat(logTag, "%s~ state changed: %s -> %s", logPrefix, stateName(state), stateName(newState));
            }
            this.state = newState;
        }

        notifyStateChanged(newState);
    }

    /**
     * Notify observers of state changes
     *
     * @param newState New State
     */
    private void notifyStateChanged(final int newState) {
        // Only notify on the main thread
        boolean mtThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        // Listeners are told only on the main thread; changes made on other threads are posted
        // there.
        if (!mtThread) {
            // A new Handler is made per call to post back to the main looper, where the rerun
            // takes the main-thread branch.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyStateChanged(newState);
                }
            });
            return;
        }
        synchronized (this) {
            // Check state changes
            if (newState != state) {
                return;
            }
        }
        // The subclass hook runs before the listeners, on the main thread and outside the lock.
        onStateChanged(newState);
        // Notify observers of state changes
        for (StateListener listener : (Iterable<StateListener>) this.listeners) {
            // Each listener receives the same value the subclass just saw.
            listener.onStateChanged(newState);
        }
    }

    /**
     * On State Changed
     *
     * @param newState New State
     */
    protected abstract void onStateChanged(int newState);

    /**
     * Maps the state codes used in this class to log names. An unknown code yields "unknow-" plus
     * the number, so 9 gives "unknow-9".
     */
    public static String stateName(int state) {
        switch (state) {
        case 1:
            return "disconnected";
        case 2:
            return "connecting";
        case 3:
            return "connected";
        case 4:
            return "server-not-install";
        case 5:
            return "server-disabled";
        case 6:
            return "server-cant-bind";
        case 7:
            return "signature-error";
        }
        return "unknow-" + state;
    }

    private void unbindService2() {
        synchronized (this) {
            // Unbinds only an accepted binding and clears the flag, so a second call does nothing.
            if (this.bound) {
                App.getAppContext().unbindService(serviceConnection);
                this.bound = false;
            }
        }
    }

    /**
     * Start binding to the remote service
     */
    public void bind(Context context) {
        // The -1 selects the plain bindService path and makes getService() return without waiting.
        // The binding stays after connecting.
        this.bind(context, -1, false);
    }

    /**
     * Bind
     *
     * @param context context
     * @param timeoutMs default wait time of {@link #getService()}; negative binds with a plain bindService
     * @param unbindOnConnect Once successfully connected, automatically disconnect the binding
     */
    public void bind(Context context, final long timeoutMs, boolean unbindOnConnect) {
        synchronized (this) {
            // Only the first call takes effect until unbind; later calls with other options are
            // ignored.
            if (this.started) {
                // 绑定过了
                return;
            }
            this.started = true;
            this.timeoutMs = timeoutMs;
            this.unbindOnConnect = unbindOnConnect;
            // App's context becomes the application context, which getProxy, the package checks
            // and unbinding all use.
            App.setContext(context.getApplicationContext());
            PackageMonitor.getInstance(context).addListener(this.eventListener);
        }
        // Runs outside the lock; connect publishes the first state itself.
        this.connect();
    }

    /**
     * Get remote application package info object
     */
    public PackageInfo getPackageInfo2(final int flags) {
        try {
            // Returns null for a package that is not installed; isInstalled and hasValidSignature
            // rely on that.
            return App.getAppContext().getPackageManager().getPackageInfo(this.packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public synchronized int getState() {
        return state;
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isDisabled() {
        try {
            ApplicationInfo info = App.getAppContext().getPackageManager().getApplicationInfo(this.packageName, 0);
            // A missing package counts as not disabled because the exception falls through to
            // false.
            return !info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // NO-OP
        }
        return false;
    }

    public boolean isInstalled() {
        // Just only a check of the application's existence
        return (getPackageInfo2(0) != null);
    }

    /** Checks that the remote package is signed with exactly the expected signature. */
    public boolean hasValidSignature() {
        if (signature == null) {
            return true;
        } else {
            PackageInfo info = getPackageInfo2(PackageManager.GET_SIGNATURES);
            // Zero signatures or several are rejected. A package passes only when it has exactly
            // one signature equal to the expected one.
            if (info != null && info.signatures != null && info.signatures.length == 1) {
                return signature.equals(info.signatures[0]);
            }
            return false;
        }
    }

    /** Stop binding and release the remote service */
    public synchronized void unbind() {
        // The whole method runs under the lock. started is cleared first so callbacks arriving now
        // or later stop triggering reconnects.
        if (!this.started) {
            // not bind
            return;
        }
        this.started = false;
        PackageMonitor.getInstance(App.getAppContext()).removeListener(this.eventListener);
        unbindService2();
        getModuleName();
        if (this.state == 1) {
            return;
        }
        // setState re-enters this monitor; on the main thread its notification runs while the lock
        // is still held.
        setState(1);
        if (this.serviceBinder != null) {
            try {
                // The death link is removed so a later death of the remote process is not
                // reported.
                this.serviceBinder.asBinder().unlinkToDeath(this.deathRecipient, 0);
            } catch (Throwable e) {
                // Ignore
            }
            this.serviceBinder = null;
            // Closing the signal makes later getService calls wait again.
            this.connectedSignal.close();
        }
    }

    /**
     * 得到远程Service实例对象
     */
    protected IInterface getService() {
        // Uses the timeout given to bind; with the -1 from bind(Context) it returns at once.
        return getService(this.timeoutMs);
    }

    /**
     * 得到远程Service实例对象
     * @param timeoutMs timeout
     */
    protected IInterface getService(long timeoutMs) {
        synchronized (this) {
            // An existing binder is returned without waiting.
            if (this.serviceBinder != null) {
                return serviceBinder;
            }
        }

        if (timeoutMs > 0) {
            // Blocks until handleServiceConnected opens the signal or the timeout passes. A zero
            // or negative value skips the wait.
            this.connectedSignal.block(timeoutMs);
        }

        synchronized (this) {
            // Read again because the wait may time out or a disconnect may clear the binder; null
            // means not connected.
            return this.serviceBinder;
        }
    }

    /**
     * 添加状态监听
     */
    public synchronized void addListener(StateListener listener) {
        // Listeners are called later from notifyStateChanged on the main thread.
        this.listeners.add(listener);
    }

    /**
     * Receives the codes named by stateName, always on the main thread.
     */
    public static interface StateListener {
        /**
         * 状态改变
         * */
        void onStateChanged(int newState);
    }

}
