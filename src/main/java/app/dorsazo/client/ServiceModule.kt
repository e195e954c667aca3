/*
 * Base for one named sub-service fetched from the server's ServerApi. DorsazoServerClient pushes
 * the current ServerApi, or null, through setRemoteService. A non-null service is asked for this
 * module's binder, which asInterface converts and stores as proxy before connected opens.
 * waitForProxy lets worker threads block on that condition up to a timeout and maps client states
 * to TokenException codes.
 */
package app.dorsazo.client

import android.os.ConditionVariable
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import app.dorsazo.api.ServerApi
import ashy.earl.common.app.App
import ashy.earl.common.task.MessageLoop

abstract class ServiceModule<T : IInterface> protected constructor(name: String) {
    private val moduleName: String = name
    private val server: DorsazoServerClient = DorsazoServerClient.instance
    /**
     * Starts closed, so waiters block until a module proxy is connected.
     */
    private val connected = ConditionVariable(false)
    protected var proxy: T? = null
        private set

    private var remoteService: ServerApi? = null

    protected fun peekProxy(): T? = proxy

    fun getModuleName(): String = moduleName

    @Throws(TokenException::class)
    protected fun waitForProxy(timeout: Long): T {
        // Locks the same monitor as registerModule and unregisterModule, so the state read and
        // proxy check are consistent with registration.
        synchronized(server) {
            // state 3 means the server is bound, the others are failure states
            when (server.state) {
                // Opening here while proxy is null makes block return at once, and the second
                // check then throws code 4.
                3 -> connected.open()
                4 -> throw TokenException(3)
                5 -> throw TokenException(2)
                6 -> throw TokenException(1)
            }
            proxy?.let {
                return it
            }
        }
        // The main task is never allowed to block; it gets code 4 just like a timeout.
        if (MessageLoop.current() == App.mainTask) {
            throw TokenException(4)
        }
        if (!connected.block(timeout)) {
            throw TokenException(4)
        }
        synchronized(server) {
            // Checked again after waking, because a null service may have cleared proxy meanwhile.
            return proxy ?: throw TokenException(4)
        }
    }

    fun setRemoteService(remote: ServerApi?) {
        remoteService = remote
        if (remote == null) {
            proxy = null
            connected.close()
            onRemoteChanged(null)
            return
        }
        try {
            // A null binder leaves proxy and connected as they were, although remoteService is
            // already updated.
            val binder = remote.getService(moduleName) ?: return
            val module = asInterface(binder).also {
                proxy = it
            }
            onModuleConnected(module)
            // Waiters are released only after onModuleConnected returns. If it throws, proxy is
            // already set but connected stays closed.
            connected.open()
            onRemoteChanged(remote)
        } catch (e: RemoteException) {
            // A RemoteException is only printed, so callbacks after the failing call are skipped.
            e.printStackTrace()
        }
    }

    protected fun getServer() = server

    protected abstract fun asInterface(binder: IBinder): T

    @Throws(RemoteException::class)
    protected open fun onModuleConnected(module: T) {

    }

    protected abstract fun onRemoteChanged(remote: ServerApi?)

    companion object
}
