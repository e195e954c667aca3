/*
 * Implements the NetCore.NetCoreImpl bridge on top of a remote service bound through
 * RemoteServiceClient. Most queries first call awaitServer, which waits for the bind state to
 * settle and then returns the IInstwallServer proxy whose properties supply the device id, serial,
 * token, lookup IPs and environment names. Server callbacks run on binder threads and are reposted
 * to App.mainTask as integer codes for the listener that start stores. DNS, time sync, config and
 * DNS-server queries are answered locally from mNetCore without touching the binding. awaitServer
 * spins until the bind state reaches 3 to 6, so those queries rely on start having called bind
 * first.
 */
package com.dorsazo.net

import android.content.Context
import android.os.Bundle
import android.os.ConditionVariable
import android.os.IBinder
import android.os.SystemClock
import android.text.TextUtils
import ashy.earl.common.app.App
import ashy.earl.common.task.Func1Task
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsResult
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Environment2
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import app.util.CommonUtils
import app.util.Logger
import app.util.RemoteServiceClient
import ipc.IInstwallClient
import ipc.IInstwallServer
import java.security.Provider
import json.relaxed
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import app.network.NetworkUtils2
import app.network.ValueCache
import java.io.IOException
import java.security.cert.X509Certificate

class NetCoreImpl(private val mNetCore: NetCore) :
    RemoteServiceClient("com.dorsazo.server", "com.dorsazo.server.MService", "NetCore"),
    NetCore.NetCoreImpl {

    /**
     * Set by start and cleared by shutdown; changed reads it on the main task, so events arriving
     * after shutdown are dropped.
     */
    private var listener : ResultCallback? = null

    override fun reportCall(
        method: String,
        readStatus: Int,
        readBytes: Int,
        writeStatus: Int,
        writeBytes: Int,
        state: String
    ) {
        // not support
    }

    override fun isApiBlockedRemote(method: String): Boolean {
        return false
    }

    /**
     * Built once at construction from the default DNS servers; queryDns tries them in list order.
     */
    private val adapters = mNetCore.createResolvers(mNetCore.defaultDnsServers)
    /**
     * Opened by onStateChanged only in state 3 and closed for every other state, so awaitServer
     * blocks again after a disconnect.
     */
    private val bindSignal = ConditionVariable(false)
    /**
     * Registered with the remote side in toInterface; its methods run off the main thread, hence
     * each one posts its work to App.mainTask.
     */
    private val serverCallback = object : IInstwallClient.Stub() {
        override fun onResult(resultCode: Int) {
            val msg = "onServerError, errorCode" + resultCode
            if (Logger.isLoggable("NetCore", 5)) {
                Logger.w("NetCore", null, msg)
            }
        }

        override fun onEvent(did: String?, apiKey: String?) {
            val msg = "onBasicInfoChange, did:" + did
            if (Logger.isLoggable("NetCore", 5)) {
                Logger.w("NetCore", null, msg)
            }
            // Func1Task hands its argument to the lambda, so the listener sees code 22 here, 1 for
            // onData and 8 for onReport.
            App.mainTask.postTask(Func1Task({ changed(it as Int) }, 22))
        }

        override fun onData(bundle: Bundle?) {
            val msg = "onServerNodeChange, bundle" + bundle
            if (Logger.isLoggable("NetCore", 5)) {
                Logger.w("NetCore", null, msg)
            }
            App.mainTask.postTask(Func1Task({ changed(it as Int) }, 1))
        }

        override fun onReport(authToken: String?, chatToken: String?, userId: String?) {
            val msg = "onTokenChange, userId:" + userId
            if (Logger.isLoggable("NetCore", 5)) {
                Logger.w("NetCore", null, msg)
            }
            App.mainTask.postTask(Func1Task({ changed(it as Int) }, 8))
        }
    }
    private fun changed(which: Int) {
        listener?.onStatus(which)
    }

    override fun onServiceBound() {

    }

    /**
     * Only state 3 counts as connected; states 4 to 6 also close the signal and are turned into
     * exceptions by awaitServer.
     */
    override fun onStateChanged(status: Int) {
        if(status == 3) {
            bindSignal.open()
        } else {
            bindSignal.close()
        }
    }

    /**
     * The callback is registered on every new binder before the proxy is returned, so events from
     * each connection reach serverCallback.
     */
    override fun toInterface(binder: IBinder?): IInstwallServer {
        val service = IInstwallServer.Stub.asInterface(binder)
        service.registerCallback(serverCallback)
        return service!!
    }

    override fun isMethodBlockedRemote(method: String): Boolean {
        return false
    }

    override fun start(context: Context, listener: ResultCallback) {
        bind(context)
        this.listener = listener
    }

    override fun shutdown() {
        unbind()
        this.listener = null
    }

    // Wait until binding settles: 3 means bound, 4..6 are binding failures.
    private fun awaitServer(timemout: Long) : IInstwallServer {
        var s : Int
        // Polls every 10 ms with no upper bound; the timeout argument only limits the later wait
        // on bindSignal.
        while (true) {
            s = state
            if (s == 3 ||
                s == 4 ||
                s == 5 ||
                s == 6) {
                break
            }
            SystemClock.sleep(10)
        }
        // Bind failures map to NetCoreException(1, x) with x = 2 for state 4, 1 for state 5 and 3
        // for state 6.
        if (s == 4) {
            throw NetCoreException(1, 2)
        } else
        if (s == 5) {
            throw NetCoreException(1, 1)
        } else
        if (s == 6) {
            throw NetCoreException(1, 3)
        } else {
            // Even in state 3, waits up to timeout ms for onStateChanged to open the signal; on
            // expiry it throws code 3.
            if(!bindSignal.block(timemout)) {
                throw NetCoreException(3, 0,"DorsazoServer bind time out!")
            }
            // A missing proxy is reported the same way as state 6.
            return service as IInstwallServer? ?: throw NetCoreException(1, 3)
        }
    }

    override fun queryClientInfo(timeout: Long): ClientInfo {
        val server = awaitServer(timeout)
        val didFrom = mNetCore.getEnvInfo(timeout).myDevice().didFrom
        val mac = if (didFrom == "wlanMac") {
            NetworkUtils2.getMacAddress("wlan0")
        } else {
            NetworkUtils2.getMacAddress("wlan0")
        }
        // The wlan0 MAC is hashed and must equal the server's deviceId as an exact string match,
        // otherwise the call throws.
        val md5 = CommonUtils.md5(mac!!)

        // A missing deviceId raises MissingValueException instead of the mismatch error below.
        val did = server.deviceId?: throw ValueCache.MissingValueException()
        if(md5 != did) {
            throw NetCoreException(1, 0,"Dorsazo has different did with local")
        }
        // Width 600 dp or more counts as a pad, e.g. 600 dp gives "AndroidPad"/"12" while 411 dp
        // gives "Android"/"2".
        val isAndroidPad = App.requireContext().resources.configuration.smallestScreenWidthDp >= 600
        val deviceType =  if(isAndroidPad) "12" else "2"
        val clientType = if(isAndroidPad) "AndroidPad" else "Android"
        return ClientInfo(mac, did, clientType, deviceType)
    }

    override fun queryUserInfo(timeout: Long): UserInfo {
        val server = awaitServer(timeout)
        // The serial arrives as a string; a non-numeric value makes toLong throw
        // NumberFormatException.
        val serial = (server.serial?: throw ValueCache.MissingValueException()).toLong()
        val token = server.token?: throw ValueCache.MissingValueException()
        return UserInfo(serial, token)
    }

    override fun queryDns(timeout: Long, domain: String): DnsResult {
        // The first resolver that returns wins; only IOException moves on to the next, and any
        // other exception propagates.
        for (resolver in adapters) {
            try {
                return resolver.resolve(domain, timeout.toInt())
            } catch (e: IOException) {
                continue
            }
        }
        // Reached when every resolver failed or none were configured.
        throw NetCoreException(2, 11)
    }

    override fun queryCaCerts(oldCerts: Map<String, X509Certificate>): Map<String, X509Certificate> {
        // Returns the caller's map unchanged.
        return oldCerts
    }

    override fun queryTimeSync(timeout: Long): TimeSyncInfo {
        return mNetCore.syncTimeFromServers(timeout)
    }

    override fun queryLookup(timeout: Long): Lookup {
        val server = awaitServer(timeout)
        val keys = arrayOf(
            "GC",
            "WS_GAME",
            "US",
            "SRS",
            "SGS",
            "CS",
            "UGC",
            "UGCBE")
        val list = ArrayList<Lookup.Node>()
        // Each key's property is a JSON array of strings, and every IP becomes a node tagged with
        // that key, e.g. GC holding two addresses yields two GC nodes.
        for (key in keys) {
            val text = server.getProperty(key)
            if (text != null && !TextUtils.isEmpty(text)) {
                // Malformed JSON throws out of decodeFromString and aborts the whole lookup.
                val ipList = relaxed(Json.Default).decodeFromString(ListSerializer(String.serializer()), text)
                if (!ipList.isEmpty()) {
                    ipList.mapTo(list, {
                        Lookup.Node(key, ip = it)
                    })
                }
            }
        }
        // Fails only if no key contributed any IP.
        if (list.isEmpty()) {
            throw ValueCache.MissingValueException()
        }
        return Lookup(list, Lookup.Delay())
    }

    override fun queryDnsServers(timeout: Long): List<String> {
        return mNetCore.defaultDnsServers
    }

    override fun queryToken(timeout: Long): Token {
        val server = awaitServer(timeout)
        // The expiry is in epoch seconds, 86400 after the query time.
        val expire = System.currentTimeMillis() / 1000 + 24 * 60 * 60
        val ip = server.ip?: throw ValueCache.MissingValueException()
        // The token string is read from the server's version property.
        val token = server.version?: throw ValueCache.MissingValueException()
        return Token(ip, token, expire)
    }

    override fun refreshToken(timeout: Long) {
        val server = awaitServer(timeout)
        server.release()
    }

    override fun queryProvider(): Provider {
        // Always throws, reusing the single instance held in the companion.
        throw oldImplError
    }

    override fun queryConfig(timeout: Long): NetCoreConfig {
        return NetCore.defaultConfig
    }

    override fun queryEnvInfo(timeout: Long): EnvInfo {
        val server = awaitServer(timeout)
        val name = server.envNameCn?: throw ValueCache.MissingValueException()
        val cur = server.mac?: throw ValueCache.MissingValueException()
        val ctx = App.requireContext()
        // Reads the "environment" asset from the server package's own context, so this works only
        // while that package is installed.
        val assetS = ctx.createPackageContext("com.dorsazo.server", 0).assets
            ?: throw NetCoreException(1, 0, "Can't get server asset")
        val assets = assetS.list("") ?: throw NetCoreException(1, 0, "Can't list server asset")
        if (!assets.contains("environment")) {
            throw NetCoreException(1, 0, "old netcore impl - environment not found!")
        }
        try {
            val raw = NetworkUtils2.readAssetText(assetS, "environment")
            val info = relaxed(Json.Default).decodeFromString(Environment2.serializer(), raw).toEnvInfo()
            // Matches on both the server's mac property as nameEn and envNameCn as nameCn; idx is
            // -1 when nothing matches.
            val idx = info.envList.indexOfFirst { it.nameEn == cur && it.nameCn == name }
            // Move the server's current environment to the front.
            if(idx > 0) {
                // For example, idx 2 in [A, B, C, D] gives [C, A, B, D]; idx 0 or -1 falls through
                // and returns info unchanged.
                val config = ArrayList<EnvInfo.Env>()
                config.add(info.envList[idx])
                config.addAll(info.envList.filterIndexed { i, _ -> idx != i })
                return EnvInfo(config, info.supportDevices)
            }
            return info
        } catch (throwable: Throwable) {
            // Any read, parse or reorder failure is wrapped with the original throwable as its
            // cause.
            throw NetCoreException(1, 0, "Can't read environment!", throwable, null)
        }
    }

    companion object {
        /**
         * One exception object is shared by every queryProvider call.
         */
        private val oldImplError = NetCoreException(1, 12, "Conscrypt not usable in old impl.")
    }
}
