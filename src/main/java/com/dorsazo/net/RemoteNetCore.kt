/*
 * Implements the network core by delegating to a separate server app over a binder module, with
 * this process acting as a registered client. Status changes and error info arrive through a
 * binder callback and are reposted to the listener given to start() on the app's main task.
 * Queries block on waitForProxy up to a timeout and map null or remote failures to
 * ValueCache.MissingValueException. DNS resolvers and a security provider are kept locally:
 * resolvers are rebuilt from the server's list, and the provider is loaded once from the server
 * app's code.
 */
package com.dorsazo.net

import android.content.Context
import android.os.IBinder
import android.os.RemoteException
import ashy.earl.common.app.App
import ashy.earl.common.task.Func1Task
import app.dorsazo.client.DorsazoServerClient
import app.dorsazo.client.ServiceModule
import app.dorsazo.client.TokenException
import app.netcore.NetCoreCallback
import app.netcore.NetCoreModule
import app.network.ValueCache
import app.dorsazo.api.ServerApi
import app.util.Logger
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsResult
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.FatalError
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import dns.DnsResolver
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.Provider
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class RemoteNetCore(private val mNetCore: NetCore) : ServiceModule<NetCoreModule>("netcore"), NetCore.NetCoreImpl {
    /**
     * Binder callback that runs on a binder thread, so it only touches shared state under the
     * instance lock and hands listener calls to the main task.
     */
    private val binderCallback = object : NetCoreCallback.CallbackStub() {
        override fun onStatusChanged(status: Int) {
            val m = netListener ?: return
            // Rebuild the resolvers from the server's dns list
            if (status and 0x200 != 0) {
                try {
                    // Blocks this binder thread for up to 5000 ms; any failure, including an empty
                    // or unreachable list, leaves the previous resolvers in place.
                    val servers = queryDnsServers(5000L)
                    val resolvers = NetCore.getInstance().createResolvers(servers)
                    // Locks the outer instance, the same lock queryDns takes when it reads the
                    // list.
                    synchronized(this@RemoteNetCore) {
                        dnsResolvers = resolvers
                    }
                } catch (e: Throwable) {

                }
            }
            // The status is forwarded whether or not the resolver rebuild succeeded.
            taskExecutor.post(Func1Task({ m.onStatus(it as Int) }, status))
        }

        override fun onInfoReceived(error: FatalError?) {
            val m = netListener ?: return
            // A null error is replaced by FatalError.EMPTY so the listener always receives a
            // value.
            taskExecutor.post(Func1Task({ m.onResult(it as FatalError) }, error ?: FatalError.EMPTY))
        }
    }
    /**
     * Set by start() and cleared by shutdown(); callbacks that find it null do nothing.
     */
    private var netListener: ResultCallback? = null
    private val taskExecutor = App.mainTask
    /**
     * Starts from the default servers, so DNS works before the server supplies its own list.
     */
    private var dnsResolvers: List<DnsResolver> = mNetCore.createResolvers(mNetCore.defaultDnsServers)
    /**
     * Caches the result of queryProvider; providerError caches its failure. Both are cleared by
     * shutdown().
     */
    private var provider: Provider? = null
    private var providerError: NetCoreException? = null

    override fun asInterface(binder: IBinder): NetCoreModule {
        return NetCoreModule.NetCoreModuleStub.asInterface(binder)
    }

    override fun onModuleConnected(module: NetCoreModule) {
        // Registers the binder callback so the server's status changes reach onStatusChanged.
        module.registerCallback(binderCallback, 1057)
        // A null or empty list keeps the current resolvers.
        module.listServices()?.let { services ->
            if (services.isNotEmpty()) {
                dnsResolvers = mNetCore.createResolvers(services)
            }
        }
        // Once connected, a status of 2047 is posted to the listener, if one is set.
        netListener?.let { listener ->
            taskExecutor.post(Func1Task({ listener.onStatus(it as Int) }, 2047))
        }
    }

    override fun start(context: Context, listener: ResultCallback) {
        // The listener is stored before registering so a connection that arrives right away
        // already sees it.
        netListener = listener
        DorsazoServerClient.instance.registerModule(this)
    }

    override fun shutdown() {
        // Clearing the provider and its error lets a later queryProvider try the load again.
        netListener = null
        provider = null
        providerError = null
        DorsazoServerClient.instance.unregisterModule(this)
    }

    /**
     * Returns the cached provider or rethrows the cached failure, so a failed load is not retried
     * until shutdown().
     */
    override fun queryProvider(): Provider {
        provider?.let { return it }
        providerError?.let { throw it }
        // Load the Conscrypt provider from the server app's code
        return try {
            val ctx = App.getAppContext()
            // The server's signature is checked before any of its code is loaded into this
            // process.
            if (!DorsazoServerClient.instance.hasValidSignature()) {
                throw SecurityException("Signature mismatch for com.dorsazo.server")
            }
            ctx.createPackageContext("com.dorsazo.server",
                Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
                .classLoader.loadClass("com.dorsazo.server.security.ConscryptProvider")
                .getDeclaredMethod("newProvider")
                .invoke(null) as Provider
        } catch (e: Throwable) {
            // Every failure, the signature mismatch included, becomes NetCoreException(1, 12),
            // which is cached and thrown again on later calls.
            val error = NetCoreException(1, 12, "Conscrypt not usable in ipc impl.", e, null)
            providerError = error
            throw error
        }.also {
            provider = it
        }
    }

    override fun isApiBlockedRemote(method: String): Boolean {
        // Asks the server only when its version is at least 20003900; the 1 ms wait means a
        // disconnected server yields false rather than blocking.
        if (getServer().getVersion() >= 20003900) {
            return try {
                waitForProxy(1L).checkPermission(method)
            } catch (e: Throwable) {
                false
            }
        }
        return false
    }

    override fun reportCall(
        method: String,
        a: Int,
        b: Int,
        c: Int,
        d: Int,
        state: String,
    ) {
        // Sending the report is best effort: older servers are skipped and any failure is dropped.
        if (getServer().getVersion() >= 20002100) {
            try {
                waitForProxy(1L).sendReport(method, a, b, c, d, state)
            } catch (e: Throwable) {

            }
        }
    }

    override fun isMethodBlockedRemote(method: String): Boolean {
        // Follows the same pattern as isApiBlockedRemote, with a higher version threshold and a
        // different remote call.
        if (getServer().getVersion() >= 20019800) {
            return try {
                waitForProxy(1L).isRunning(method)
            } catch (e: Throwable) {
                false
            }
        }
        return false
    }

    override fun onRemoteChanged(info: ServerApi?) {
        info ?: return
        val i = netListener ?: return
        // peekProxy does not wait, so with no live connection nothing is posted.
        if (DorsazoServerClient.instance.getVersion() < 20005000) {
            return
        }
        peekProxy()?.netState?.let { state ->
            taskExecutor.post(Func1Task({ i.onResult(it as FatalError) }, state))
        }
    }

    // query interface
    override fun queryClientInfo(timeoutMs: Long): ClientInfo {
        // Each query below follows one pattern: a null value or a RemoteException becomes
        // MissingValueException, and a TokenException is converted through
        // NetCoreException.fromError.
        try {
            return waitForProxy(timeoutMs).clientInfo ?: throw ValueCache.MissingValueException()
        } catch (err: RemoteException) {
            throw ValueCache.MissingValueException()
        } catch (err: TokenException) {
            throw NetCoreException.fromError(err)
        }
    }

    override fun queryUserInfo(timeoutMs: Long): UserInfo {
        try {
            return waitForProxy(timeoutMs).userInfo ?: throw ValueCache.MissingValueException()
        } catch (err: RemoteException) {
            throw ValueCache.MissingValueException()
        } catch (err: TokenException) {
            throw NetCoreException.fromError(err)
        }
    }

    override fun queryTimeSync(timeoutMs: Long): TimeSyncInfo {
        try {
            return waitForProxy(timeoutMs).timeSync ?: throw ValueCache.MissingValueException()
        } catch (err: RemoteException) {
            throw ValueCache.MissingValueException()
        } catch (err: TokenException) {
            throw NetCoreException.fromError(err)
        }
    }

    override fun queryLookup(timeoutMs: Long): Lookup {
        try {
            return waitForProxy(timeoutMs).lookup ?: throw ValueCache.MissingValueException()
        } catch (err: RemoteException) {
            throw ValueCache.MissingValueException()
        } catch (err: TokenException) {
            throw NetCoreException.fromError(err)
        }
    }

    /**
     * The callback in this class also calls this when the status carries bit 0x200, to rebuild the
     * resolvers.
     */
    override fun queryDnsServers(timeoutMs: Long): List<String> {
        try {
            return waitForProxy(timeoutMs).listServices() ?: throw ValueCache.MissingValueException()
        } catch (err: RemoteException) {
            throw ValueCache.MissingValueException()
        } catch (err: TokenException) {
            throw NetCoreException.fromError(err)
        }
    }

    override fun queryToken(timeoutMs: Long): Token {
        try {
            return waitForProxy(timeoutMs).token ?: throw ValueCache.MissingValueException()
        } catch (err: RemoteException) {
            throw ValueCache.MissingValueException()
        } catch (err: TokenException) {
            throw NetCoreException.fromError(err)
        }
    }

    override fun refreshToken(timeoutMs: Long) {
        // Older servers are skipped; failures from waitForProxy or restart propagate to the
        // caller.
        if (getServer().getVersion() >= 20001500) {
            waitForProxy(timeoutMs).restart()
        }
    }

    override fun queryDns(timeoutMs: Long, domain: String): DnsResult {
        // Always waits up to 5000 ms for the proxy, whatever timeoutMs is; timeoutMs applies only
        // to each resolver.
        val m = waitForProxy(5000L)
        m.getRecord(domain)?.let {
            // A cached record that has not expired is returned without any lookup.
            if (!it.isExpired()) {
                return it
            }
        }
        // Takes a snapshot under the lock so a concurrent rebuild does not affect this loop.
        val resolvers = synchronized(this) { dnsResolvers }
        for (it in resolvers) {
            try {
                // Resolvers are tried in order and the first success is stored through saveRecord.
                // For example, if the first throws IOException and the second succeeds, the third
                // is never tried.
                return it.resolve(domain, timeoutMs.toInt()).also { res ->
                    m.saveRecord(res)
                }
            } catch (e: IOException) {
                // Only IOException moves on to the next resolver; any other exception propagates
                // immediately.
                val msg = "Can't dns for $domain use $it"
                if (Logger.isLoggable("netcore", 5)) {
                    Logger.w("netcore", null, msg)
                }
            }
        }
        // Reached when every resolver failed or the list was empty.
        throw NetCoreException(2, 11)
    }

    override fun queryEnvInfo(timeoutMs: Long): EnvInfo {
        try {
            return waitForProxy(timeoutMs).envInfo ?: throw ValueCache.MissingValueException()
        } catch (err: RemoteException) {
            throw ValueCache.MissingValueException()
        } catch (err: TokenException) {
            throw NetCoreException.fromError(err)
        }
    }

    override fun queryConfig(timeoutMs: Long): NetCoreConfig {
        try {
            return waitForProxy(timeoutMs).config ?: throw ValueCache.MissingValueException()
        } catch (err: RemoteException) {
            throw ValueCache.MissingValueException()
        } catch (err: TokenException) {
            throw NetCoreException.fromError(err)
        }
    }

    override fun queryCaCerts(oldCerts: Map<String, X509Certificate>): Map<String, X509Certificate> {
        // Older servers, no live proxy or no entry list leave the old map unchanged.
        if (DorsazoServerClient.instance.getVersion() < 20020200) {
            return oldCerts
        }
        val m = peekProxy() ?: return oldCerts
        val names = m.listEntries() ?: return oldCerts
        // The HashSet drops duplicate names, so each entry is fetched once.
        val asSet = HashSet<String>(names)
        val result = HashMap<String, X509Certificate>()
        val cf = CertificateFactory.getInstance("X.509")
        // Names missing from the server's list are dropped from the result. For example, with old
        // {a, b}, server list [a, a, c], no bytes for a and parseable bytes for c, the result is
        // {a: old, c: new}.
        for (n in asSet) {
            // old value
            oldCerts[n]?.let { result[n] = it }
            // new value
            val data = peekProxy()?.getFileBytes(n) ?: continue
            val cert = try {
                cf.generateCertificate(ByteArrayInputStream(data)) as X509Certificate
            } catch (ignore: Throwable) {
                continue
            }
            result[n] = cert
        }
        // An empty result falls back to LocalNetCore.buildCertificateMap() rather than returning
        // an empty map.
        return result.ifEmpty { LocalNetCore.buildCertificateMap() }
    }
}
