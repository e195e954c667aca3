/*
 * Serves the NetCore queries from inside the app process: environment, config, DNS servers and
 * certificates come from bundled assets, device state or fixed defaults, while lookup,
 * registration, restore and sign-in go over HTTP. The blocking checks always return false, and
 * start, reportCall and refreshToken do nothing. The HTTP calls check connectivity first, and most
 * go through mNetCore.doApiCall with a request builder and a relaxed JSON parser. Client info
 * feeds registration or restore, whose UserInfo, together with the client info, feeds token
 * sign-in. Failures surface as NetCoreException carrying a numeric type and code, and the TLS
 * provider or its load failure is cached in two fields.
 */
package com.dorsazo.net

import ashy.earl.common.app.App
import android.content.Context
import android.text.TextUtils
import json.relaxed
import app.network.NetworkUtils2
import app.util.CommonUtils
import app.util.Logger
import app.util.NetworkMonitor
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsResult
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.LookupRst
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.RedCodeRst
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import resources.ResourceIds
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.security.Provider
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.TimeZone

/**
 * NetCore implementation running inside the app itself: the environment is read
 * from the bundled env.json asset and the API is called directly.
 */
public open class LocalNetCore(
    private val mNetCore: NetCore
) : NetCore.NetCoreImpl {

    companion object {
        /**
         * Reads a single X.509 certificate from the raw resource ResourceIds.resourceIdBase and
         * returns a new map holding it under the key "lets-encrypt"; the use block closes the
         * resource stream even if parsing throws.
         */
        fun buildCertificateMap(): HashMap<String, X509Certificate> {
            val cf = CertificateFactory.getInstance("X.509")
            var cert = App.requireContext().resources.openRawResource(ResourceIds.resourceIdBase).use {
                cf.generateCertificate(it) as X509Certificate
            }
            return HashMap<String, X509Certificate>().apply {
                set("lets-encrypt", cert)
            }
        }
    }

    /**
     * Cached result of a successful queryProvider; shutdown clears it, so the next call loads the
     * provider again.
     */
    private var _provider: Provider? = null
    /**
     * Cached queryProvider failure, rethrown on every later call; shutdown does not clear it.
     */
    private var _providerException: NetCoreException? = null
    /**
     * Built once at construction from the default DNS server list; queryDns tries these resolvers
     * in list order.
     */
    private val dnsResolvers = mNetCore.createResolvers(mNetCore.defaultDnsServers)
    override fun start(context: Context, listener: ResultCallback) {}
    override fun shutdown() {
        _provider = null
    }

    override fun isApiBlockedRemote(method: String): Boolean {
        return false
    }

    override fun reportCall(method: String, code: Int, subCode: Int, costMs: Int, retryCount: Int, state: String) {}

    override fun isMethodBlockedRemote(method: String): Boolean {
        return false
    }

    override fun refreshToken(flags: Long) {}

    override fun queryClientInfo(flags: Long) : ClientInfo {
        // getMacAddress throws rather than returning null, so md5 always receives a real address
        // here.
        var mac = getMacAddress(mNetCore.getEnvInfo(flags).myDevice().didFrom)
        var deviceId = CommonUtils.md5(mac)
        // On CPU-id models both values are replaced: the id comes from NetCore.getCpuDeviceId and
        // the MAC becomes a fixed literal.
        if (NetCore.isCpuIdModel()) {
            deviceId = NetCore.getCpuDeviceId()
            mac = "00:00:00:00:00:03"
        }
        val conf = App.requireContext().resources.configuration
        // Both values follow the same 600dp threshold, e.g. a smallest width of 600 gives
        // "AndroidPad" and "12", while 599 gives "Android" and "2".
        val deviceType = if (conf.smallestScreenWidthDp >= 600) "AndroidPad" else "Android"
        val deviceGroup = if (conf.smallestScreenWidthDp >= 600) "12" else "2"
        return ClientInfo(mac, deviceId, deviceType, deviceGroup)
    }

    override fun queryUserInfo(flags: Long) : UserInfo {
        val clientInfo = mNetCore.getClientInfo(flags)
        val client = mNetCore.getHttpClient(flags)
        try {
            // Registration is attempted first; only a NetCoreException with type 6 and code 414
            // switches to restoreClient, and every other failure propagates unchanged.
            return registerClient(client, clientInfo)
        } catch (e: NetCoreException) {
            if (e.type == 6 && e.code == 414)
                return restoreClient(client, clientInfo)
            else
                throw e
        }
    }

    override fun queryDns(flags: Long, domain: String): DnsResult {
        for (resolver in dnsResolvers) {
            // The flags value is narrowed to Int and passed to the resolver as the expiry in
            // seconds.
            val expireSeconds = flags.toInt()
            try {
                val rst = resolver.resolve(domain, expireSeconds)
                val msg = "LocalNetcoreImpl~ dnsLookup use ${resolver}, rst: ${rst}"
                if (Logger.isLoggable("netcore", 6)) {
                    Logger.e("netcore", null, msg)
                }
                return rst
            } catch (e: IOException) {
                continue
            }
        }
        // Reached when every resolver failed with IOException, or at once when the resolver list
        // is empty.
        throw NetCoreException(2, 11)
    }

    /**
     * If the "lets-encrypt" key is present, the map is returned as is; otherwise a new map is
     * built that holds only that one certificate, so any other entries in oldCerts are dropped.
     */
    override fun queryCaCerts(oldCerts: Map<String, X509Certificate>) : Map<String, X509Certificate> {
        if (oldCerts.containsKey("lets-encrypt")) {
            return oldCerts
        }
        return buildCertificateMap()
    }

    override fun queryTimeSync(flags: Long) : TimeSyncInfo {
        return mNetCore.syncTimeFromServers(flags)
    }

    override fun queryLookup(flags: Long) : Lookup {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw NetCoreException(2)
        }
        val env = mNetCore.getEnvInfo(flags)
        // Only the base URLs of the first environment entry are used; an empty envList makes
        // get(0) throw.
        return fetchLookup(flags, env.envList.get(0).baseUrls)
    }

    override fun queryDnsServers(flags: Long) : List<String> {
        return mNetCore.defaultDnsServers
    }

    override fun queryToken(flags: Long) : Token {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw NetCoreException(2)
        }
        val clientInfo = mNetCore.getClientInfo(flags)
        val userInfo = mNetCore.getUserInfo(flags)
        // The form body is built once, outside the request lambda, so every retry node receives
        // the same body.
        val http = mNetCore.getHttpClient(flags)
        // Values are form-encoded into the body. force_act is always sent as 0.
        val body = (
            "client_id=${clientInfo.did}"
            + "&client_key=${URLEncoder.encode(userInfo.apiKey, "UTF-8")}"
            + "&client_timezone=${URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8")}"
            + "&force_act=0"
            + "&client_info=${URLEncoder.encode(clientInfo.jsonForApi, "UTF-8")}").toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull())
        // The result is force-unwrapped, so a null return from doApiCall becomes a
        // NullPointerException instead of a NetCoreException.
        val rest = mNetCore.doApiCall(
            okHttp = http,
            nodeName = "US",
            retryOnKey = "signin_client",
            request = { node ->
                val urlPath = node.baseUrl + "/travel/api/signin_client/${clientInfo.type}/"
                Request.Builder().url(urlPath).post(body).build();
            },
            parser = { body ->
                val serializer = relaxed(Json.Default)
                serializer.decodeFromString(Token.serializer(), body!!)
            }
        )!!
        return rest
    }

    override fun queryProvider() : Provider {
        _provider?.let { return it }
        // Both branches below store their outcome before returning or throwing, so the class
        // loading runs at most once until shutdown clears the provider.
        _providerException?.let { throw it }
        // Only the com.dorsazo.server package tries to load the provider. Either outcome is
        // cached, so later calls return the same provider or rethrow the same exception without
        // trying again.
        if (App.packageName != "com.dorsazo.server") {
            throw NetCoreException(
                1, 12,
                "Conscrypt not usable in local impl."
            ).also {
                _providerException = it
            }
        } else {
            try {
                // The provider class is loaded by name and its static newProvider method is
                // invoked reflectively; any failure, including a missing class or a wrong return
                // type, is wrapped as type 1, code 12.
                var conscryptClz = LocalNetCore::class.java.classLoader!!.loadClass(
                    "com.dorsazo.server.security.ConscryptProvider")
                var providerCtor = conscryptClz.getDeclaredMethod("newProvider")
                return (providerCtor.invoke(null) as Provider).also {
                    _provider = it
                }
            } catch (e: Throwable) {
                throw NetCoreException(
                    1, 12,
                    "Conscrypt not usable in local impl.", e, null
                ).also {
                    _providerException = it
                }
            }
        }
    }

    override fun queryConfig(flags: Long) : NetCoreConfig {
        return NetCore.defaultConfig
    }

    override fun queryEnvInfo(flags: Long) : EnvInfo {
        val assets =  App.requireContext().getAssets()
        val assetFiles = assets.list("")
        // Only the root asset directory is listed, so env.json must sit at the top level of the
        // assets.
        if (assetFiles == null || !assetFiles.contains("env.json")) {
            throw NetCoreException(
                1, 5,
                "local netcore impl - env.json not found!")
        }
        try {
            val text = NetworkUtils2.readAssetText(assets!!, "env.json")
            val serializer = relaxed(Json.Default)
            val envInfo = serializer.decodeFromString(EnvInfo.serializer(), text)
            // Read, parse and BuildConfig errors all fall into the catch below and are wrapped as
            // type 1, code 5 with the cause kept.
            return applyBuildEnv(envInfo)
        } catch (e: Throwable) {
            throw NetCoreException(
                1, 5,
                "Can't read env.json!", e, null
            )
        }
    }

    /// helpers
    fun fetchLookup(flags: Long, baseUrls: List<String>) : Lookup {
        // Tries each base URL in order and returns the first lookup that yields at least one
        // usable node.
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw NetCoreException(2)
        }
        val client = mNetCore.getHttpClient(flags)
        var historyException: NetCoreException? = null
        // A response without a body skips to the next URL without recording an exception, so if
        // every URL does this the generic fallback below is thrown.
        for (baseUrl in baseUrls) try {
            val rawText = client.newCall(
                Request.Builder().get().url("$baseUrl/get_system_live_nodes").build()
            ).execute().body?.string() ?: continue
            val serializer = relaxed(Json.Default)
            val rspLn = serializer.decodeFromString(LookupRst.serializer(), rawText)
            val nodes = ArrayList<Lookup.Node>().apply {
                for (entry in rspLn.data) {
                    val zone = entry.key
                    for (node in entry.value) {
                        // A node is kept when either its ip or its baseUrl is non-empty; it is
                        // dropped only when both are empty.
                        if (!TextUtils.isEmpty(node.ip) || !TextUtils.isEmpty(node.baseUrl)) {
                            add(node.toNode(zone))
                        } else {
                            val msg = "LocalNetcoreImpl~ Lookup~ ignore node: $zone -> ${node}"
                            if (Logger.isLoggable("netcore", 5)) {
                                Logger.w("netcore", null, msg)
                            }
                        }
                    }
                }
            }
            // An empty node list is raised as SerializationException so that the mapping below
            // reports it as type 6 and the next URL is tried.
            if (nodes.isEmpty()) {
                throw SerializationException("Lookup node is empty!")
            }

            var delay: Lookup.Delay = Lookup.Delay()
            // The same raw text is parsed a second time as RedCodeRst, and the delay comes from
            // the last FSRC entry; the inner nodes name shadows the filtered list, which is still
            // the one returned.
            if (rspLn.data.containsKey("FSRC")) {
                val redCodeRst = relaxed(Json.Default).decodeFromString(RedCodeRst.serializer(), rawText)
                val nodes = redCodeRst.map.get("FSRC")
                val lastNode = nodes?.lastOrNull()
                lastNode?.let {
                    var min = 0
                    var max = 0
                    // The range is used only when it has exactly two entries, e.g. [5, 30] gives
                    // min 5 and max 30, while [5] or [5, 30, 60] leave both at 0.
                    if (it.interRange.size == 2) {
                        min = it.interRange[0]
                        max = it.interRange[1]
                    }
                    delay = Lookup.Delay(it.redCode, it.interTm, min, max)
                }
            }
            return Lookup(nodes, delay)
        } catch (e: Throwable) {
            e.printStackTrace()
            val msg = "Can't fetchLookup use ${baseUrl}"
            if (Logger.isLoggable("LocalNetcoreImpl", 6)) {
                Logger.e("LocalNetcoreImpl", e, msg)
            }
            // SocketTimeoutException must be checked before IOException, because it is a subclass
            // and would otherwise map to type 2 instead of 3.
            val exception = when (e) {
                is SocketTimeoutException -> NetCoreException(3, 0, "", e, null)
                is SerializationException -> NetCoreException(6, 0, "", e, null)
                is IOException -> NetCoreException(2, 0, "", e, null)
                else -> NetCoreException(1, 0, "", e, null)
            }
            historyException = exception
        }
        // Only the failure from the last URL that threw is reported; earlier ones are overwritten
        // in the loop.
        throw historyException ?: NetCoreException(
            1, 0,
            "Can't fetchLookup use env.Json!"
        )
    }

    private fun registerClient(http: OkHttpClient, clientInfo: ClientInfo) : UserInfo {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw NetCoreException(2)
        }
        // Built with the same 414 code that queryUserInfo checks for before falling back to
        // restoreClient.
        val errorFilter = mNetCore.retryUnlessApiError(414)
        val body = (
            clientInfo.jsonForApi).toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull())
        return mNetCore.doApiCall(
            okHttp = http,
            nodeName = "US",
            retryOnKey = "register_client",
            request = { node ->
                val urlPath = node.baseUrl + "/travel/api/register_client/${clientInfo.did}/${clientInfo.type}/"
                Request.Builder().url(urlPath).post(body).build();
            },
            parser = { body ->
                val serializer = relaxed(Json.Default)
                val rsp = serializer.decodeFromString(UserInfo.serializer(), body!!)
                rsp
            },
            errorHandler = errorFilter)
    }

    /**
     * Identifies the existing client by its device id and MAC address in a form body, posted to
     * the restore_client path for the client type.
     */
    private fun restoreClient(http: OkHttpClient, clientInfo: ClientInfo) : UserInfo {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw NetCoreException(2)
        }
        val body = (
            "client_id=${clientInfo.did}" + "&mac_addr=${clientInfo.mac}").toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull())
        return mNetCore.doApiCall(
            okHttp = http,
            nodeName = "US",
            retryOnKey = "restore_client",
            request = { node ->
                val urlPath = node.baseUrl + "/travel/api/restore_client/${clientInfo.type}/"
                Request.Builder().url(urlPath).post(body).build();
            },
            parser = { body ->
                val serializer = relaxed(Json.Default)
                serializer.decodeFromString(UserInfo.serializer(), body!!)
            }
        )!!
    }

    /// utils
    private fun applyBuildEnv(envInfo: EnvInfo) : EnvInfo {
        var buildEnv: String? = null
        // Any failure, such as a missing BuildConfig class, a missing ENV field or a non-String
        // value, leaves buildEnv null, so the parsed environment is returned unchanged.
        try {
            val buildConfig = Class.forName("${App.packageName}.BuildConfig")
            buildEnv = buildConfig.getDeclaredField("ENV").get(null) as String
        } catch (e: Throwable) {
        }
        if (buildEnv == null) {
            return envInfo
        } else {
            return envInfo.pullEnv(buildEnv)
        }
    }

    // Both sources currently read the wlan0 interface address.
    protected open fun getMacAddress(from: String) : String {
        val mac = if (from == "wlanMac") {
            NetworkUtils2.getMacAddress("wlan0")
        } else {
            NetworkUtils2.getMacAddress("wlan0")
        }
        // A null address becomes NetCoreException type 1, code 0, which queryClientInfo passes on
        // to its caller.
        if (mac == null) {
            throw NetCoreException(1, 0, "Can't get mac!")
        }
        return mac
    }

}
