/*
 * Provides the process-wide networking core: one lazily built NetCore, initialized on the main
 * thread, picks a NetCoreImpl backend (local, legacy or IPC). It mirrors that backend's env,
 * lookup, client, user, token, time, config and DNS data into in-memory ValueCaches, with copies
 * on disk in a KeyValueStore. API calls flow from callApi or callMultipartApi into doApiCall,
 * which checks blocking, walks the lookup's sorted nodes, sends through one shared OkHttp client,
 * decodes the result envelope and retries as an ErrorHandler allows. That client resolves hosts
 * through lookupDns and checks certificates through CertTrustManager, which merges system and
 * backend-supplied CA certificates and checks the device clock. Most methods wait for initialize
 * to open the initialized gate and must run off the main thread, while the backend pushes changes
 * back through dataChanged and updateState.
 */
package com.dorsazo.net

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.ConditionVariable
import android.os.RemoteException
import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import android.text.TextUtils
import android.util.Log
import ashy.earl.common.app.App
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsResult
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.FatalError
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.Rst
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import app.util.CommonUtils
import app.util.IoUtils
import app.util.Logger
import app.util.NetworkMonitor
import app.util.RemoteServiceClient
import app.util.UniqueList
import dns.DnsCache
import dns.HttpDns
import dns.MapDns
import dns.NormalDns
import json.relaxed
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier
import app.dorsazo.client.KeyValueStore
import server.RemoteCallException
import app.dorsazo.client.DorsazoServerClient
import app.network.NetworkUtils2
import dns.DnsResolver
import app.network.NtpClient
import app.network.ValueCache
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.Provider
import java.security.Security
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class NetCore private constructor() {

    companion object {
        /** Parses the response's data[0] into T with the relaxed Json. */
        inline fun <reified T> jsonParser(): ResponseParser<T> = ResponseParser { text ->
            object : JsonParser.JsonElementParser() {
                // T is reified so that serializer<T>() is resolved at each call site; the Any?
                // returned by parse is then cast to T without a check, so a mismatch surfaces only
                // where the caller uses the value.
                override fun parseElement(json: kotlinx.serialization.json.JsonObject): Any? =
                    relaxed(Json).decodeFromJsonElement(kotlinx.serialization.serializer<T>(), json)
            }.parse(text) as T
        }
        /**
         * Lazy, so App.getContext() is first read when the directory is needed, after initContext
         * has set the context, rather than when the companion loads.
         */
        val casDir: File by lazy { File(App.getContext().filesDir, "cas") }
        /**
         * Starting value of the instance's config field; it stays in force until dataChanged
         * receives flag 64 with a different NetCoreConfig from the backend.
         */
        val defaultConfig: NetCoreConfig = NetCoreConfig("body", false, false)
        /**
         * Exact Build.MODEL strings compared with contains on the array; getCpuDeviceId and
         * isCpuIdModel accept only these models.
         */
        private val supportedModels = arrayOf("Lenovo_3399", "st-yh3399-01", "st-rk3328-01")

        /**
         * Default retry policy for doApiCall: it delegates to shouldRetry, so API-level errors
         * stop the node loop and transport or HTTP errors move on to the next node.
         */
        @JvmStatic
        val defaultErrorHandler: ErrorHandler = ErrorHandler { e -> shouldRetry(e) }

        /**
         * A BlockChecker that fails at once with type 1, code 29 when the method is blocked;
         * installed through setBlockHandler it replaces the waiting behaviour of the shared
         * BlockHandler for that thread.
         */
        @JvmStatic
        val blockCheckHandler: BlockChecker = BlockChecker { method -> checkNotBlocked(method) }

        /**
         * Both are lazy; blockHandler holds sInstance, and dataChanged casts blockHandler to
         * BlockHandler, so it must stay a BlockHandler for that cast to succeed.
         */
        private val sInstance: NetCore by lazy { NetCore() }
        private val blockHandler: BlockChecker by lazy { BlockHandler(sInstance) }
        private var lastSummary: String = ""

        @JvmStatic
        fun getInstance(): NetCore {
            return sInstance
        }

        /**
         * Returns true for every type except 1 and 6, with two exceptions that also retry.
         * Examples: type 1 code 9 is true; type 6 with message "Process logic error" is true; type
         * 6 code 500 is false; type 1 code 8 (parser failure) is false; type 5 code 503 (HTTP
         * status) is true; type 2 code 13 (socket timeout) is true.
         */
        private fun shouldRetry(e: NetCoreException): Boolean {
            if (e.type == 1 && e.code == 9) {
                return true
            }
            if (e.type == 6 && e.message == "Process logic error") {
                return true
            }
            return !(e.type == 1 || e.type == 6)
        }

        /**
         * getInstance().isMethodBlocked waits up to 30 s for initialization, so this can also
         * throw NetCoreException(3) instead of the blocked error.
         */
        private fun checkNotBlocked(method: String) {
            if (getInstance().isMethodBlocked(method)) {
                throw NetCoreException(1, 29, method)
            }
        }

        /**
         * Stores the application context, never the passed Activity or Service, and installs a
         * logcat sink only when none is set and the app is debuggable, so a sink set earlier is
         * kept.
         */
        @JvmStatic
        fun initContext(context: Context) {
            App.setContext(context.applicationContext)
            if (Logger.getSink() == null && App.isDebuggable) {
                Logger.setSink(Logger.LogcatSink())
            }
        }

        /**
         * Both ends are inclusive millisecond bounds; checkTimeSync throws when the device clock
         * falls outside them.
         */
        fun isValidTime(timeMillis: Long): Boolean {
            return timeMillis in 1562816473000L..2524579200000L
        }

        /**
         * Builds a name-to-certificate map from *.pem files in casDir; a file that fails to parse
         * is skipped silently. Only when the directory has no .pem files, or cannot be listed,
         * does it fall back to LocalNetCore.buildCertificateMap().
         */
        private fun loadLocalCaCerts(): Map<String, X509Certificate> {
            val factory = CertificateFactory.getInstance("X.509")
            val certs = HashMap<String, X509Certificate>()
            val files = casDir.listFiles { file -> file.name.endsWith(".pem") }
            if (files != null && files.isNotEmpty()) {
                for (file in files) {
                    try {
                        val cert = FileInputStream(file).use { factory.generateCertificate(it) as X509Certificate }
                        // replace removes every ".pem" in the name, not only the suffix, so
                        // "a.pem.pem" becomes key "a".
                        certs[file.name.replace(".pem", "")] = cert
                    } catch (ignored: Throwable) {
                    }
                }
            }
            // When .pem files exist but none parse, this branch is not taken and the result is an
            // empty map.
            if (files == null || files.isEmpty()) {
                certs.putAll(LocalNetCore.buildCertificateMap())
            }
            return certs
        }

        /**
         * Makes casDir match the map by name. Example: disk has a.pem and b.pem, map holds b and
         * c: a.pem is deleted, b.pem is left untouched even if the map's b differs, and c.pem is
         * written. A failed delete is only logged, and each write failure skips that entry.
         */
        private fun saveLocalCaCerts(certs: Map<String, X509Certificate>) {
            val msg = "saveLocalCaCerts: ${certs.keys}"
            if (Logger.isLoggable("NetCore", 3)) Logger.debugThrowable("NetCore", null, msg)
            val toSave = HashMap(certs)
            val files = casDir.listFiles { file -> file.name.endsWith(".pem") } ?: arrayOf()
            for (file in files) {
                val name = file.name.replace(".pem", "")
                if (certs.containsKey(name)) {
                    toSave.remove(name)
                } else if (!file.delete()) {
                    val error = "Can't delete old ca cert: $file"
                    if (Logger.isLoggable("NetCore", 6)) Logger.errorThrowable("NetCore", null, error)
                }
            }
            if (toSave.isEmpty()) {
                return
            }
            for ((name, cert) in toSave) {
                var stream: FileOutputStream? = null
                try {
                    val encoded = cert.encoded
                    val file = File(casDir, "$name.pem")
                    val parent = file.parentFile!!
                    // An entry is skipped when the directory or the empty file cannot be created;
                    // the loop continues with the next certificate.
                    if (!parent.exists() && !parent.mkdirs() || !file.exists() && !file.createNewFile()) {
                        continue
                    }
                    stream = FileOutputStream(file)
                    // Writes the certificate's DER encoding despite the .pem name;
                    // loadLocalCaCerts reads it back with CertificateFactory, which accepts DER
                    // input.
                    stream.write(encoded)
                } catch (ignored: Throwable) {
                } finally {
                    IoUtils.closeQuietly(stream)
                }
            }
        }

        /**
         * Starts with e itself and follows at most 20 causes, which bounds the walk on a cycle of
         * causes. An ENETUNREACH errno or a ConnectException message containing "Network is
         * unreachable" anywhere in that walk gives type 2, code 27; otherwise type 5, code 14.
         */
        private fun mapConnectException(e: ConnectException): NetCoreException {
            // Walk a bounded number of causes looking for an unreachable network.
            var remaining = 20
            var cause: Throwable? = e
            while (remaining-- > 0 && cause != null) {
                if (cause is ErrnoException && cause.errno == OsConstants.ENETUNREACH) {
                    return NetCoreException(2, 27, "", e, null)
                }
                if (cause is ConnectException) {
                    val message = cause.message ?: ""
                    if (message.contains("Network is unreachable")) {
                        return NetCoreException(2, 27, "", e, null)
                    }
                }
                cause = cause.cause
            }
            return NetCoreException(5, 14, "", e, null)
        }

        /**
         * Matches only by lowercase suffix and the first matching branch wins; an unlisted or
         * upper-case extension such as "photo.JPG" returns null before toMediaType is reached.
         */
        @JvmStatic
        fun mimeTypeOf(name: String): MediaType? {
            val type = when {
                name.endsWith(".3gp") -> "video/3gpp"
                name.endsWith(".avi") -> "video/x-msvideo"
                name.endsWith(".bmp") -> "application/x-MS-bmp"
                name.endsWith(".doc") -> "application/msword"
                name.endsWith(".exe") -> "application/octet-stream"
                name.endsWith(".gif") -> "image/gif"
                name.endsWith(".gps") -> "application/x-gps"
                name.endsWith(".gtar") -> "application/x-gtar"
                name.endsWith(".gz") -> "application/x-gzip"
                name.endsWith(".htm") || name.endsWith(".html") -> "text/html"
                name.endsWith(".ico") -> "application/octet-stream"
                name.endsWith(".jar") -> "application/java-archive"
                name.endsWith(".jpeg") || name.endsWith(".jpg") -> "image/jpeg"
                name.endsWith(".mid") || name.endsWith(".midi") -> "audio/midi"
                name.endsWith(".mif") -> "application/x-mif"
                name.endsWith(".mov") -> "video/quicktime"
                name.endsWith(".mp3") -> "audio/x-mpeg"
                name.endsWith(".mp4") -> "video/mp4"
                name.endsWith(".mpe") || name.endsWith(".mpeg") -> "video/mpeg"
                name.endsWith(".pdf") -> "application/pdf"
                name.endsWith(".png") || name.endsWith(".pnz") -> "image/png"
                name.endsWith(".rar") -> "application/x-rar-compressed"
                name.endsWith(".rm") || name.endsWith(".rmvb") -> "audio/x-pn-realaudio"
                name.endsWith(".sis") -> "application/vnd.symbian.install"
                name.endsWith(".svg") -> "image/svg-xml"
                name.endsWith(".swf") || name.endsWith(".swfl") -> "application/x-shockwave-flash"
                name.endsWith(".tar") || name.endsWith(".taz") -> "application/x-tar"
                name.endsWith(".ttf") -> "application/octet-stream"
                name.endsWith(".txt") -> "text/plain"
                name.endsWith(".vcd") -> "application/x-cdlink"
                name.endsWith(".wav") -> "audio/x-wav"
                name.endsWith(".wma") -> "audio/x-ms-wma"
                name.endsWith(".wmv") -> "audio/x-ms-wmv"
                name.endsWith(".x-gzip") -> "application/x-gzip"
                name.endsWith(".xml") -> "text/xml"
                name.endsWith(".zip") -> "application/zip"
                else -> return null
            }
            return type.toMediaType()
        }

        /**
         * Translates an I/O failure into a NetCoreException whose type and code drive shouldRetry;
         * an existing NetCoreException is returned unchanged. Branch order matters because when
         * takes the first match.
         */
        @JvmStatic
        fun mapIoException(e: IOException): NetCoreException {
            return when {
                // Checked before the exception's own type, so an SSL exception wrapping a
                // CertValidityException from CertTrustManager becomes type 2, code 9 rather than
                // an SSL code.
                e.cause is CertValidityException -> NetCoreException(2, 9, NetCoreException.codeName(9), e, null)
                e is NetCoreException -> e
                e is SocketTimeoutException -> NetCoreException(2, 13, "", e, null)
                e is ConnectException -> mapConnectException(e)
                e is NoRouteToHostException -> NetCoreException(4, 11, "", e, null)
                e is EOFException -> NetCoreException(4, 15, "", e, null)
                e is FileNotFoundException -> NetCoreException(4, 6, "", e, null)
                e is MalformedURLException -> NetCoreException(4, 16, "", e, null)
                e is ProtocolException -> NetCoreException(4, 17, "", e, null)
                // The four SSL subclasses come before SSLException, and ConnectException and
                // NoRouteToHostException before SocketException; reversing the order would send
                // every subclass to the broader code, e.g. a handshake failure to 18 instead of
                // 19.
                e is SSLHandshakeException -> NetCoreException(4, 19, "", e, null)
                e is SSLKeyException -> NetCoreException(4, 20, "", e, null)
                e is SSLPeerUnverifiedException -> NetCoreException(4, 21, "", e, null)
                e is SSLProtocolException -> NetCoreException(4, 22, "", e, null)
                e is SSLException -> NetCoreException(4, 18, "", e, null)
                e is UnsupportedEncodingException -> NetCoreException(4, 24, "", e, null)
                e is UnknownHostException -> NetCoreException(2, 23, "", e, null)
                e is SocketException -> NetCoreException(2, 25, "", e, null)
                else -> NetCoreException(4, 0, "", e, null)
            }
        }

        /**
         * Takes the first line of /proc/cpuinfo holding both "Serial" and ":" and requires exactly
         * two parts when split on ":". Example: "Serial\t\t: 12ab" gives "12ab"; a line with a
         * second colon gives null.
         */
        private fun readCpuSerial(): String? {
            val text = CommonUtils.readFileText("/proc/cpuinfo") ?: return null
            val line = text.split("\n").firstOrNull { it.contains("Serial") && it.contains(":") } ?: return null
            val parts = line.split(":")
            if (parts.size != 2) {
                return null
            }
            return parts[1].trim()
        }

        /**
         * Model gate first, then the serial, then a type code: models containing "3399" give "01",
         * containing "3328" give "02". Example: serial "12ab" on a model containing "3328" yields
         * "c_01_02_12ab".
         */
        @Throws(IllegalAccessException::class)
        fun getCpuDeviceId(): String {
            val model = Build.MODEL
            if (!supportedModels.contains(model)) {
                throw IllegalAccessException("Must use wifi mac!!!")
            }
            val cpuId = readCpuSerial() ?: throw IllegalStateException("Can't read cpu id")
            val cpuType = if (model.contains("3399")) {
                "01"
            } else {
                if (!model.contains("3328")) {
                    throw IllegalArgumentException("Unknown cpu model")
                }
                "02"
            }
            return "c_01_${cpuType}_$cpuId"
        }

        /**
         * Same membership test as the first check in getCpuDeviceId, so false means getCpuDeviceId
         * would throw IllegalAccessException.
         */
        fun isCpuIdModel(): Boolean {
            return supportedModels.contains(Build.MODEL)
        }
    }

    /**
     * One instance serves as both the SSL socket factory's trust manager and the hostname verifier
     * in createOkHttpClient, so its acceptAll and per-thread skip flags govern every connection of
     * the shared client.
     */
    private val trustManager: CertTrustManager = CertTrustManager()
    // -Dnetcore.loopback.hosts=a,b: a run's hosts that resolve to 127.0.0.1, where its stand-ins listen.
    private val dns: Dns = object : Dns {
        // Other hostnames go through resolveHost and so through lookupDns and its cache; a failure
        // reaches OkHttp as UnknownHostException.
        override fun lookup(hostname: String) =
            if (hostname in System.getProperty("netcore.loopback.hosts", "").split(',')) listOf(InetAddress.getLoopbackAddress())
            else resolveHost(hostname)
    }
    /**
     * Starts at BODY; applyConfig later sets the level from config unless debug logging is enabled
     * for one of the checked tags.
     */
    private val loggingInterceptor: LoggingInterceptor = LoggingInterceptor().apply {
        level = LoggingInterceptor.Level.BODY
    }
    /**
     * Lazy: the first HTTP call builds the client, and building it calls installSecurityProvider,
     * which waits up to 30 s for initialization.
     */
    private val mOkHttp: OkHttpClient by lazy { createOkHttpClient() }
    /**
     * Each ValueCache holds one in-memory value whose disk copy lives in cacheStore under a
     * "netcore_*" key. Dependencies are kept by dataChanged and the fetch methods: an env change
     * clears lookup, client, user and token; a client change clears user and token; a user change
     * clears token.
     */
    private var envCache: ValueCache<EnvInfo> = ValueCache()
    private var lookupCache: ValueCache<Lookup> = ValueCache()
    private var miscCache: ValueCache<Any> = ValueCache()
    private var clientInfoCache: ValueCache<ClientInfo> = ValueCache()
    private var userInfoCache: ValueCache<UserInfo> = ValueCache()
    private var tokenCache: ValueCache<Token> = ValueCache()
    private var timeSyncCache: ValueCache<TimeSyncInfo> = ValueCache()
    private var dnsServerCache: ValueCache<List<String>> = ValueCache()
    /**
     * Last FatalError delivered to listeners; updateState compares against it so the same error is
     * not dispatched twice in a row.
     */
    private var state: FatalError = FatalError.EMPTY
    /**
     * Assigned only in updateImpl under synchronized(this); readers wait on initialized before
     * touching it, since initialize opens the gate only after updateImpl has run.
     */
    private lateinit var mNetCoreImpl: NetCoreImpl
    private var useLocalImpl: Boolean = false
    /**
     * Closed until initialize finishes; calls wait on it up to 30 s or the caller's timeout and
     * throw NetCoreException(3) on expiry, while loadRootCaCerts waits without limit.
     */
    private val initialized: ConditionVariable = ConditionVariable(false)
    /**
     * Disk cache keys used here: netcore_env, netcore_lookup, netcore_client, netcore_user,
     * netcore_token, netcore_block and netcore_dns_servers.
     */
    private val cacheStore: KeyValueStore = KeyValueStore.getInstance()
    private val listeners: UniqueList<ResultCallback> = UniqueList()
    /**
     * Registered only when this process is not the server process; any state change makes
     * updateImpl re-check which backend to use.
     */
    private val packageChangeListener: RemoteServiceClient.StateListener =
        RemoteServiceClient.StateListener { _ -> updateImpl("server-pkg-changed") }
    /**
     * dnsCache keeps lookupDns results until they expire; systemDns is the host-to-IP map filled
     * by applyNodeIps and placed last in createResolvers.
     */
    private val dnsCache: DnsCache = DnsCache()
    private val systemDns: MapDns = MapDns()
    /**
     * Read by doApiCall for disableHttpApi and by applyConfig for the log level and trust-all
     * flag; replaced only from dataChanged.
     */
    private var config: NetCoreConfig = defaultConfig
    /**
     * Per-thread override checked first in doApiCall; when unset, the shared BlockHandler is used
     * and the call waits while the method is blocked.
     */
    private val threadBlockHandler: ThreadLocal<BlockChecker> = ThreadLocal()
    /**
     * Handed to the backend's start; status flags go to dataChanged and fatal errors to
     * updateState, both of which then notify the registered listeners.
     */
    private val listener: ResultCallback = object : ResultCallback {
        override fun onStatus(type: Int) {
            dataChanged(type)
        }

        override fun onResult(error: FatalError) {
            updateState(error)
        }
    }
    val defaultDnsServers: List<String> = listOf(
        "dns://223.5.5.5",
        "dns://223.6.6.6",
        "http://119.29.29.29",
        "http://182.254.116.116",
        "dns://180.76.76.76",
        "dns://221.11.1.67"
    )
    /**
     * Filled by loadRootCaCerts; once set, it is reused unless a reload is asked for.
     */
    private var caCerts: Map<String, X509Certificate>? = null
    /**
     * Re-applies config on every App log event, so a change in loggable tags can switch the HTTP
     * log level without a config change.
     */
    private val lifecycleListener: App.LogListener = object : App.LogListener {
        override fun onLog() {
            applyConfig()
        }
    }

    /**
     * Construction only posts initialize to the main thread, so getInstance returns before the
     * backend exists and callers rely on the initialized gate.
     */
    init {
        DorsazoServerClient.runOnMainThread { initialize() }
    }

    /**
     * Order matters: config is applied and the backend chosen before initialized.open(), so no
     * waiting caller sees mNetCoreImpl unassigned.
     */
    private fun initialize() {
        App.addListener(lifecycleListener)
        applyConfig()
        if (!DorsazoServerClient.checkServerProcess()) {
            DorsazoServerClient.instance.addListener(packageChangeListener)
        }
        updateImpl("init")
        initialized.open()
    }

    /**
     * Main-thread only; returns whatever listeners.add reports, and listeners are later called
     * from updateState and dataChanged.
     */
    fun addListener(l: ResultCallback): Boolean {
        CommonUtils.assertMainThread()
        return listeners.add(l)
    }

    /**
     * Affects only the calling thread; passing null makes doApiCall fall back to the shared
     * BlockHandler.
     */
    fun setBlockHandler(handler: BlockChecker?) {
        threadBlockHandler.set(handler)
    }

    /**
     * Used by doApiCall for an immediate failure (type 1, code 26); isMethodBlocked is the
     * separate check that BlockHandler waits on.
     */
    @Throws(NetCoreException::class)
    fun isApiBlocked(method: String): Boolean {
        if (!initialized.block(30000L)) {
            throw NetCoreException(3)
        }
        return mNetCoreImpl.isApiBlockedRemote(method)
    }

    /**
     * Queried in a loop by BlockHandler and once by checkNotBlocked; it waits up to 30 s for
     * initialization first.
     */
    fun isMethodBlocked(method: String): Boolean {
        if (!initialized.block(30000L)) {
            throw NetCoreException(3)
        }
        return mNetCoreImpl.isMethodBlockedRemote(method)
    }

    /**
     * Returns the addresses only when lookupDns produced at least one IP; an empty result is
     * turned into UnknownHostException like a failed lookup.
     */
    @Throws(UnknownHostException::class)
    fun resolveHost(domain: String, timeoutMs: Long = 30000L): List<InetAddress> {
        val dnsResult = lookupDns(domain, timeoutMs)
        if (dnsResult.ips.isNotEmpty()) {
            return dnsResult.addresses
        }
        val msg = "NetCore~ dnsLookup: can't do dns for: $domain"
        if (Logger.isLoggable("netcore", 2)) Logger.verboseThrowable("netcore", null, msg)
        throw UnknownHostException(domain)
    }

    @Throws(NetCoreException::class)
    fun syncTime2(timeoutMs: Long, server: String): TimeSyncInfo {
        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            if (!server.startsWith("ntp://")) {
                throw NetCoreException(1, 0, "Unknown server: $server")
            }
            return NtpClient.syncTime(server.substring(6), timeoutMs.toInt())
        }
        if (server.endsWith("time")) {
            return fetchTimeFromBody(timeoutMs, server)
        }
        return fetchTimeFromDateHeader(timeoutMs, server)
    }

    /**
     * Tries each base URL of the first env entry, first "<base>/time" from the body and then
     * "<base>/get_system_live_nodes" from its Date header, returning the first success; when every
     * pair fails, the last header error is thrown.
     */
    fun syncTimeFallback(timeoutMs: Long): TimeSyncInfo {
        var exception: NetCoreException? = null
        for (baseUrl in getEnvInfo(timeoutMs).envList[0].baseUrls) {
            try {
                return fetchTimeFromBody(timeoutMs, "$baseUrl/time")
            } catch (e: NetCoreException) {
                try {
                    return fetchTimeFromDateHeader(timeoutMs, "$baseUrl/get_system_live_nodes")
                } catch (e2: NetCoreException) {
                    exception = e2
                }
            }
        }
        throw exception!!
    }

    /**
     * Main thread is rejected. A literal IP returns itself without a query; otherwise an unexpired
     * cached record is used, else the backend is asked and the result cached. Any failure,
     * including the initialization timeout, becomes UnknownHostException.
     */
    @Throws(UnknownHostException::class)
    fun lookupDns(domain: String, timeoutMs: Long = 30000L): DnsResult {
        CommonUtils.assertNotMainThread()
        try {
            NetworkUtils2.toInetAddressOrThrow(domain)
            return DnsResult(domain, listOf(domain))
        } catch (ignored: Throwable) {
            val cached = dnsCache.getRecord(domain)
            if (cached != null && !cached.isExpired()) {
                return cached
            }
            try {
                // This waits with the caller's timeout, and the same value bounds the backend
                // query, so the total wait can reach about twice the timeout.
                if (!initialized.block(timeoutMs)) {
                    throw NetCoreException(3)
                }
                val result = mNetCoreImpl.queryDns(timeoutMs, domain)
                dnsCache.putRecord(result)
                val msg = "NetCore~ dnsLookup:$result"
                if (Logger.isLoggable("netcore", 2)) Logger.verboseThrowable("netcore", null, msg)
                return result
            } catch (e: Throwable) {
                val msg = "NetCore~ dnsLookup: can't do dns for: $domain"
                if (Logger.isLoggable("netcore", 2)) Logger.verboseThrowable("netcore", null, msg)
                throw UnknownHostException(domain)
            }
        }
    }

    @Throws(PackageManager.NameNotFoundException::class, RemoteException::class, IOException::class, IllegalAccessException::class)
    fun syncTimeFromServers(timeoutMs: Long): TimeSyncInfo {
        CommonUtils.assertNotMainThread()
        val urls = ArrayList<String>()
        try {
            // Lookup NTP nodes are added only when a time sync value is already cached; a
            // NetCoreException from getLookup leaves the list with env servers only.
            if (timeSyncCache.getValue() != null) {
                for (node in getLookup(timeoutMs).nodeOf("NTP")) {
                    if (node.baseUrl.length == 0) {
                        continue
                    }
                    urls.add(node.baseUrl)
                }
            }
        } catch (ignored: NetCoreException) {
        }
        try {
            val servers = getEnvInfo(timeoutMs).envList[0].ntpServers
            urls.addAll(servers.map { "ntp://$it" })
        } catch (ignored: Throwable) {
        }
        for (url in urls) {
            // Checked before each attempt, so losing connectivity stops the loop with
            // NetCoreException(2) instead of trying the rest and the fallback.
            if (!NetworkMonitor.getInstance().isConnected()) {
                throw NetCoreException(2)
            }
            try {
                return syncTime2(timeoutMs, url)
            } catch (ignored: IOException) {
            }
        }
        return syncTimeFallback(timeoutMs)
    }

    /**
     * The fetch lambda runs when the cache needs a value; a null result from the cache becomes
     * NetCoreException(3).
     */
    fun getClientInfo(timeoutMs: Long = 30000L): ClientInfo {
        CommonUtils.assertNotMainThread()
        return clientInfoCache.get(timeoutMs) { fetchClientInfo(this, timeoutMs) }
            ?: throw NetCoreException(3)
    }

    fun getEnvInfo(timeoutMs: Long): EnvInfo {
        CommonUtils.assertNotMainThread()
        return envCache.get(timeoutMs) { fetchEnvInfo(this, timeoutMs) }
            ?: throw NetCoreException(3)
    }

    /**
     * Timeout -2 reads only the disk copy and never queries; -3 clears the memory cache and then
     * fetches with a 30 s timeout; other values go through the memory cache.
     */
    @Throws(PackageManager.NameNotFoundException::class, RemoteException::class, IOException::class, IllegalAccessException::class)
    fun getLookup(timeoutMs: Long = 30000L): Lookup {
        CommonUtils.assertNotMainThread()
        if (timeoutMs == -2L) {
            return cacheStore.get("netcore_lookup", cacheStore.codecOf(Lookup.serializer()))
                ?: throw NetCoreException(3)
        }
        var timeout = timeoutMs
        if (timeoutMs == -3L) {
            lookupCache.clear()
            timeout = 30000L
        }
        return lookupCache.get(timeout) { fetchLookup(this, timeout) }
            ?: throw NetCoreException(3)
    }

    @Throws(PackageManager.NameNotFoundException::class, RemoteException::class, IOException::class, IllegalAccessException::class)
    fun getTimeSync(timeoutMs: Long = 30000L): TimeSyncInfo {
        CommonUtils.assertNotMainThread()
        return timeSyncCache.get(timeoutMs) { fetchTimeSync(this, timeoutMs) }
            ?: throw NetCoreException(3)
    }

    /**
     * Timeout -2 returns the disk copy only, ignoring its expiry; other values go through
     * tokenCache and fetchToken.
     */
    @Throws(PackageManager.NameNotFoundException::class, RemoteException::class, IOException::class, IllegalAccessException::class)
    fun getToken(timeoutMs: Long = 30000L): Token {
        CommonUtils.assertNotMainThread()
        if (timeoutMs == -2L) {
            return cacheStore.get("netcore_token", cacheStore.codecOf(Token.serializer()))
                ?: throw NetCoreException(3)
        }
        return tokenCache.get(timeoutMs) { fetchToken(this, timeoutMs) }
            ?: throw NetCoreException(3)
    }

    /**
     * Timeout -2 reads the disk copy only; other values go through userInfoCache and
     * fetchUserInfo, which prefers the disk copy when present.
     */
    @Throws(PackageManager.NameNotFoundException::class, RemoteException::class, IOException::class, IllegalAccessException::class)
    fun getUserInfo(timeoutMs: Long): UserInfo {
        CommonUtils.assertNotMainThread()
        if (timeoutMs == -2L) {
            return cacheStore.get("netcore_user", cacheStore.codecOf(UserInfo.serializer()))
                ?: throw NetCoreException(3)
        }
        return userInfoCache.get(timeoutMs) { fetchUserInfo(this, timeoutMs) }
            ?: throw NetCoreException(3)
    }

    fun createResolvers(dnsList: List<String>): List<DnsResolver> {
        val resolvers = ArrayList<DnsResolver>()
        for (dns in dnsList) {
            if (dns.startsWith("http://")) {
                resolvers.add(HttpDns(dns.substring("http://".length)))
                continue
            }
            if (dns.startsWith("dns://")) {
                resolvers.add(NormalDns(dns.substring("dns://".length)))
            }
        }
        // The local map is always the last resolver.
        resolvers.add(systemDns)
        return resolvers
    }

    /**
     * The backend supplies the provider object; installSecurityProvider registers it.
     */
    @Throws(NetCoreException::class)
    fun getProvider(): Provider {
        if (!initialized.block(30000L)) {
            throw NetCoreException(3)
        }
        return mNetCoreImpl.queryProvider()
    }

    /**
     * If the exact provider object is already registered under its name nothing changes; otherwise
     * any provider of that name is removed and this one inserted at position 1. Initialization
     * timeouts and backend errors of type NetCoreException leave the provider list unchanged.
     */
    fun installSecurityProvider() {
        try {
            val remoteProvider = getProvider()
            val localProvider = Security.getProvider(remoteProvider.name)
            if (localProvider === remoteProvider) {
                return
            }
            if (localProvider != null) {
                Security.removeProvider(localProvider.name)
            }
            // Position 1 is the highest JCA priority, so the SSLContext.getInstance("TLS") call
            // that follows in createOkHttpClient takes TLS from this provider when it offers it.
            Security.insertProviderAt(remoteProvider, 1)
        } catch (ignored: NetCoreException) {
        }
    }

    /**
     * After the backend refreshes, both the disk and memory tokens are dropped, so the next
     * getToken, including the one inside a retried request builder, fetches the new token.
     */
    @Throws(RemoteException::class, NetCoreException::class, RemoteCallException::class)
    fun refreshToken() {
        if (!initialized.block(30000L)) {
            throw NetCoreException(3)
        }
        mNetCoreImpl.refreshToken(30000L)
        cacheStore.remove("netcore_token")
        tokenCache.clear()
    }

    /**
     * Returns the cached map when present; the first call loads it, waiting for initialization
     * without a time limit.
     */
    fun getRootCaCerts(): Map<String, X509Certificate> {
        return loadRootCaCerts(false)
    }

    /**
     * Never retries type 1, and stops type 6 only for the given code. Example with code 403: type
     * 6 code 403 stops, type 6 code 500 retries, type 2 network errors retry.
     */
    fun retryUnlessApiError(code: Int): ErrorHandler {
        return ErrorHandler { e -> e.type != 1 && (e.type != 6 || e.code != code) }
    }

    /**
     * Exactly 30000 ms returns the shared client; any other value builds a derived client from
     * newBuilder, which shares the shared client's connection pool and dispatcher and keeps its
     * DNS, TLS and interceptors.
     */
    fun getHttpClient(timeoutMs: Long = 30000L): OkHttpClient {
        if (timeoutMs == 30000L) {
            return mOkHttp
        }
        return mOkHttp.newBuilder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Argument order is node, path, method here but node, method, path in callMultipartApi. The
     * request is built per attempt inside the RequestBuilder, so every node and every token retry
     * gets a fresh id and the current token.
     */
    fun <T> callApi(
        node: String,
        path: String,
        method: String,
        param: String,
        parser: ResponseParser<T>,
        errorHandler: ErrorHandler = defaultErrorHandler
    ): T {
        val mediaType = "application/x-www-form-urlencoded".toMediaType()
        val info = getClientInfo()
        val clientJson = info.jsonForApi
        return doApiCall(getHttpClient(), node, method, RequestBuilder { target ->
            val id = SystemClock.uptimeMillis()
            // Read inside the builder rather than once outside it, so the retry after refreshToken
            // in doApiCall sends the refreshed token.
            val token = getToken()
            val auth = "{\"auth_id\":\"" + info.did + "\", \"auth_token\":\"" + token.authToken +
                "\", \"client_type\":\"" + info.type + "\", \"device_type\":\"" + info.dType +
                "\", \"client_version\":\"" + info.version + "\"}"
            // param is inserted raw into the JSON array, so it must already be JSON text. Example:
            // param "\"abc\", 2" gives "params":["abc", 2]; the whole JSON is URL-encoded as the
            // value of form field data.
            val body = (
                "data=" + URLEncoder.encode("{\"id\":" + id + ", \"method\":\"" + method + "\", \"client_info\":" + clientJson +
                    ", \"auth\":" + auth + ", \"params\":[" + param + "]}", "UTF-8")
            ).toRequestBody(mediaType)
            Request.Builder().url(target.baseUrl + path).post(body).build()
        }, parser, errorHandler)
    }

    /**
     * Sends the client and auth fields as separate form parts ahead of the caller's parts; the
     * token is read per attempt as in callApi.
     */
    fun <T> callMultipartApi(
        node: String,
        method: String,
        path: String,
        parts: List<MultipartBody.Part>,
        parser: ResponseParser<T>,
        errorHandler: ErrorHandler
    ): T {
        val info = getClientInfo()
        return doApiCall(getHttpClient(), node, method, RequestBuilder { target ->
            val token = getToken()
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("client_info", info.jsonForApi)
                .addFormDataPart("client_type", info.type)
                .addFormDataPart("device_type", info.dType)
                .addFormDataPart("auth_id", info.did)
                .addFormDataPart("auth_token", token.authToken)
            for (part in parts) {
                // Each caller part is passed through LoggingInterceptor.markPart with false before
                // it is added.
                builder.addPart(LoggingInterceptor.markPart(part, false))
            }
            Request.Builder().url(target.baseUrl + path).post(builder.build()).build()
        }, parser, errorHandler)
    }

    /**
     * Shared engine for API calls: gate checks, then nodes from getLookup in sortNodeOf order.
     * Each failure is reported on the node and, if errorHandler allows, the loop moves to the next
     * node; otherwise it is thrown. Success is an HTTP 200 body whose Rst envelope is not "error"
     * and which parser accepts.
     */
    fun <T> doApiCall(
        okHttp: OkHttpClient,
        nodeName: String,
        retryOnKey: String,
        request: RequestBuilder,
        parser: ResponseParser<T>,
        errorHandler: ErrorHandler = defaultErrorHandler
    ): T {
        if (!initialized.block(30000L)) {
            throw NetCoreException(3)
        }
        val reporter = RequestMetrics(retryOnKey, mNetCoreImpl)
        // A blocked API fails at once; the block checker after it may instead wait until the
        // method is unblocked.
        if (isApiBlocked(retryOnKey)) {
            val e = NetCoreException(1, 26, "Api $retryOnKey blocked by DorsazoServer!")
            reporter.reportError(e)
            throw e
        }
        (threadBlockHandler.get() ?: blockHandler).check(retryOnKey)
        // retryOnKey is used for both sorting and per-node error reports, so nodes are ordered and
        // penalised per method name.
        val nodes = getLookup().sortNodeOf(nodeName, retryOnKey)
        if (nodes.isEmpty()) {
            val e = NetCoreException(1, 7, "No node for $nodeName")
            reporter.reportError(e)
            throw e
        }
        // With http apis disabled, only https nodes are tried when there is one.
        val httpsOnly = config.disableHttpApi && nodes.any { it.baseUrl.startsWith("https://") }
        var error: NetCoreException? = null
        var tokenRefreshed = false
        for (node in nodes) {
            if (httpsOnly && !node.baseUrl.startsWith("https://")) {
                continue
            }
            while (true) {
                // A NetCoreException from the builder, such as one raised by getToken, is rethrown
                // unchanged; any other failure becomes type 1, code 8; neither is passed to
                // errorHandler.
                val httpRequest = try {
                    request.build(node)
                } catch (e: NetCoreException) {
                    reporter.reportError(e)
                    throw e
                } catch (e: Throwable) {
                    e.printStackTrace()
                    val err = NetCoreException(1, 8, NetCoreException.codeName(8), e, null)
                    reporter.reportError(err)
                    throw err
                }
                val response: Response = try {
                    val result = okHttp.newCall(httpRequest).execute()
                    // The no-argument reportError marks the transport step as successful; later
                    // outcomes go through reportCompletion.
                    reporter.reportError()
                    result
                } catch (e: IOException) {
                    val err = mapIoException(e)
                    error = err
                    reporter.reportError(err)
                    // I/O failures go through mapIoException first, so the handler sees typed
                    // codes, e.g. a socket timeout as type 2, code 13, which defaultErrorHandler
                    // retries on the next node.
                    if (!errorHandler.canRetry(err)) {
                        throw err
                    }
                    node.reportHttpError(retryOnKey)
                    break
                } catch (e: Throwable) {
                    val err = NetCoreException(1, 8, NetCoreException.codeName(8), e, null)
                    reporter.reportError(err)
                    throw err
                }
                // Non-200 becomes type 5 with the HTTP status as code and the body text as message
                // and body. Example: 503 gives type 5, code 503, which defaultErrorHandler
                // retries.
                if (response.code != 200) {
                    val text = response.body?.string() ?: ""
                    val err = NetCoreException(5, response.code, text, null, text)
                    error = err
                    reporter.reportCompletion(err)
                    if (!errorHandler.canRetry(err)) {
                        throw err
                    }
                    node.reportServerError(retryOnKey)
                    break
                }
                val body = response.body?.string()
                if (body == null) {
                    val err = NetCoreException(6, 0, "Response is empty")
                    error = err
                    reporter.reportCompletion(err)
                    if (!errorHandler.canRetry(err)) {
                        throw err
                    }
                    node.reportApiError(retryOnKey)
                    break
                }
                // The body is decoded twice: here into the Rst envelope to check rst and the error
                // fields, then by parser for the result.
                val rst = try {
                    relaxed(Json).decodeFromString(Rst.serializer(), body)
                } catch (e: Throwable) {
                    val err = NetCoreException(6, 0, e.message ?: "", e, body)
                    error = err
                    reporter.reportCompletion(err)
                    if (!errorHandler.canRetry(err)) {
                        throw err
                    }
                    node.reportApiError(retryOnKey)
                    break
                }
                if (rst.rst == "error") {
                    // Codes 415 and 416 take the token path below; any other API error becomes
                    // type 6 with the server's code and message.
                    if (rst.errorCode != 415 && rst.errorCode != 416) {
                        val err = NetCoreException(6, rst.errorCode, rst.errorMsg, null, body)
                        error = err
                        reporter.reportCompletion(err)
                        if (!errorHandler.canRetry(err)) {
                            throw err
                        }
                        node.reportApiError(retryOnKey)
                        break
                    }
                    // Token rejected: refresh it and retry the same node once.
                    refreshToken()
                    val tokenError = NetCoreException(6, rst.errorCode, rst.errorMsg, null, body)
                    error = tokenError
                    reporter.reportCompletion(tokenError)
                    // The first token error retries the same node; a second token error moves to
                    // the next node without consulting errorHandler and stays the recorded error.
                    if (!tokenRefreshed) {
                        tokenRefreshed = true
                        continue
                    }
                    break
                }
                // With defaultErrorHandler a parser failure (type 1, code 8) is never retried and
                // is thrown; when a custom handler allows it, control returns to the while loop
                // for the same node.
                try {
                    val result = parser.parse(body)
                    reporter.reportCompletion()
                    return result
                } catch (e: Throwable) {
                    val err = NetCoreException(1, 8, e.message ?: "", e, body)
                    error = err
                    reporter.reportCompletion(err)
                    if (!errorHandler.canRetry(err)) {
                        throw err
                    }
                    node.reportApiError(retryOnKey)
                }
            }
        }
        // Reached only after each tried node ended with a retryable error; the last recorded error
        // is thrown.
        throw error!!
    }

    /**
     * Body must be the server's time in seconds as a decimal number. The result stores server time
     * minus elapsedRealtime plus half the measured round trip. Example: body "100.25" gives 100250
     * ms; with elapsedRealtime 5000 and a 400 ms round trip the stored value is 100250 − 5000 +
     * 200 = 95450.
     */
    private fun fetchTimeFromBody(timeoutMs: Long, url: String): TimeSyncInfo {
        val timingInterceptor = TimingInterceptor()
        val client = getHttpClient(timeoutMs).newBuilder().addInterceptor(timingInterceptor).build()
        try {
            val host = Uri.parse(url).host!!
            // Warms the DNS cache before timing starts; an UnknownHostException from it is caught
            // below and mapped to type 2, code 23.
            lookupDns(host)
            // A ThreadLocal flag; OkHttp's synchronous execute runs the handshake on this thread,
            // so checkTimeSync is skipped for this request only, and the finally block clears it
            // on every exit.
            trustManager.setSkipTimeCheck(true)
            val response = client.newCall(Request.Builder().url(url).get().build()).execute()
            val body = response.body
            if (body == null || response.code != 200) {
                throw NetCoreException(4, response.code, "No body or code is not 200")
            }
            val seconds = body.string()!!
            val time = seconds.toDoubleOrNull()
                ?: throw NetCoreException(5, 17, "Body is not time: $seconds")
            val timeMillis = (time * 1000).toLong()
            val elapsed = timingInterceptor.elapsedMillis
            val elapsedRealtime = SystemClock.elapsedRealtime()
            return TimeSyncInfo(timeMillis - elapsedRealtime + elapsed / 2, elapsed, url)
        } catch (e: IOException) {
            throw mapIoException(e)
        } finally {
            trustManager.setSkipTimeCheck(false)
        }
    }

    /**
     * Same offset formula as fetchTimeFromBody, using the Date header of a HEAD response; the
     * status code is not checked, so any response carrying Date counts, and a missing header gives
     * type 5, code 17.
     */
    private fun fetchTimeFromDateHeader(timeoutMs: Long, url: String): TimeSyncInfo {
        val timingInterceptor = TimingInterceptor()
        val client = getHttpClient(timeoutMs).newBuilder().addInterceptor(timingInterceptor).build()
        try {
            val host = Uri.parse(url).host!!
            lookupDns(host)
            trustManager.setSkipTimeCheck(true)
            val date = client.newCall(Request.Builder().url(url).head().build()).execute()
                .headers.getDate("Date")
                ?: throw NetCoreException(5, 17, "Header not contains Date!")
            val elapsed = timingInterceptor.elapsedMillis
            val elapsedRealtime = SystemClock.elapsedRealtime()
            return TimeSyncInfo(date.time - elapsedRealtime + elapsed / 2, elapsed, url)
        } catch (e: IOException) {
            throw mapIoException(e)
        } finally {
            trustManager.setSkipTimeCheck(false)
        }
    }

    private fun applyNodeIps(lookup: Lookup) {
        val hosts = HashMap<String, String>()
        for (node in lookup.nodes) {
            if (!TextUtils.isEmpty(node.ip)) {
                val url = node.baseUrl.toHttpUrlOrNull() ?: continue
                hosts[url.host] = node.ip
            }
        }
        systemDns.loadMappings(hosts)
    }

    /**
     * The compare-and-set runs under the lock, but listeners are called outside it, so a callback
     * may run concurrently with another state update.
     */
    private fun updateState(m: FatalError) {
        synchronized(this) {
            if (state == m) {
                return
            }
            state = m
        }
        for (callback in listeners) {
            callback.onResult(m)
        }
    }

    /**
     * Debug logging enabled for "NetCore", "netcore" or "all" forces BODY; otherwise the config's
     * logLevel() applies. The trust-all flag is copied into trustManager each time.
     */
    private fun applyConfig() {
        val value = config
        loggingInterceptor.level =
            if (!Log.isLoggable("NetCore", 3) && !Log.isLoggable("netcore", 3) && !Log.isLoggable("all", 3)) {
                value.logLevel()
            } else {
                LoggingInterceptor.Level.BODY
            }
        trustManager.setAcceptAll(value.defaultTrustAll)
    }

    /**
     * flags is a bitmask: 1 env, 2 lookup, 4 user, 8 token, 16 client, 32 time sync, 64 config,
     * 128 block state, 256 CA certs, 512 DNS servers. Each set bit queries the backend with
     * timeout 0, ignores failures and updates only on a changed value. Example: flags 3 updates
     * env first, whose change clears lookupCache, then stores the new lookup.
     */
    private fun dataChanged(flags: Int) {
        val impl = mNetCoreImpl
        var updated = false
        if ((flags and 1) != 0) {
            // An env change invalidates every dependent value in memory and on disk, including the
            // netcore_block key, before saving the new env.
            val oldEnv = envCache.getValue()
            var newEnv: EnvInfo? = null
            try {
                newEnv = impl.queryEnvInfo(0L)
            } catch (ignored: Throwable) {
            }
            if (newEnv != null && oldEnv != newEnv) {
                envCache.set(newEnv)
                lookupCache.clear()
                clientInfoCache.clear()
                userInfoCache.clear()
                tokenCache.clear()
                cacheStore.removeAsync(
                    arrayOf("netcore_lookup", "netcore_client", "netcore_user", "netcore_token", "netcore_block")
                )
                cacheStore.putAsync("netcore_env", cacheStore.codecOf(EnvInfo.serializer()), newEnv, null)
                val msg = "NetCore~ dataChanged, env changed: $newEnv"
                if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
                updated = true
            }
        }
        // Only the cache and disk copy change here; systemDns host mappings are refreshed later,
        // when fetchLookup runs.
        if ((flags and 2) != 0) {
            val oldLookup = lookupCache.getValue()
            var newLookup: Lookup? = null
            try {
                newLookup = impl.queryLookup(0L)
            } catch (ignored: Throwable) {
            }
            if (newLookup != null && oldLookup != newLookup) {
                lookupCache.set(newLookup)
                cacheStore.putAsync("netcore_lookup", cacheStore.codecOf(Lookup.serializer()), newLookup, null)
                val msg = "NetCore~ dataChanged, lookup changed: $newLookup"
                if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
                updated = true
            }
        }
        // A new user invalidates the token, so the next getToken asks the backend again.
        if ((flags and 4) != 0) {
            val oldUser = userInfoCache.getValue()
            var newUser: UserInfo? = null
            try {
                newUser = impl.queryUserInfo(0L)
            } catch (ignored: Throwable) {
            }
            if (newUser != null && oldUser != newUser) {
                userInfoCache.set(newUser)
                tokenCache.clear()
                cacheStore.removeAsync(arrayOf("netcore_token"))
                cacheStore.putAsync("netcore_user", cacheStore.codecOf(UserInfo.serializer()), newUser, null)
                val msg = "NetCore~ dataChanged, user info changed: $newUser"
                if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
                updated = true
            }
        }
        // App.authToken is updated for any non-null token, even when it equals the cached one,
        // whereas the cache and disk write need a change.
        if ((flags and 8) != 0) {
            val oldToken = tokenCache.getValue()
            var newToken: Token? = null
            try {
                newToken = impl.queryToken(0L)
            } catch (ignored: Throwable) {
            }
            // The companion's auth_token is the program's: the hardware service's serial reads wait for it.
            if (newToken != null) App.authToken = newToken.authToken
            if (newToken != null && oldToken != newToken) {
                tokenCache.set(newToken)
                cacheStore.putAsync("netcore_token", cacheStore.codecOf(Token.serializer()), newToken, null)
                val msg = "NetCore~ dataChanged, token changed"
                if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
                updated = true
            }
        }
        // A new client identity invalidates both user and token in memory and on disk.
        if ((flags and 16) != 0) {
            val oldClient = clientInfoCache.getValue()
            var newClient: ClientInfo? = null
            try {
                newClient = impl.queryClientInfo(0L)
            } catch (ignored: Throwable) {
            }
            if (newClient != null && oldClient != newClient) {
                clientInfoCache.set(newClient)
                userInfoCache.clear()
                tokenCache.clear()
                cacheStore.removeAsync(arrayOf("netcore_user", "netcore_token"))
                cacheStore.putAsync("netcore_client", cacheStore.codecOf(ClientInfo.serializer()), newClient, null)
                val msg = "NetCore~ dataChanged, client info changed: $newClient"
                if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
                updated = true
            }
        }
        // Time sync has no change comparison: any non-null value replaces the cache and counts as
        // an update.
        if ((flags and 32) != 0) {
            var newTimeSync: TimeSyncInfo? = null
            try {
                newTimeSync = impl.queryTimeSync(0L)
            } catch (ignored: Throwable) {
            }
            if (newTimeSync != null) {
                val msg = "NetCore~ dataChanged, sync time info changed: $newTimeSync"
                if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
                timeSyncCache.set(newTimeSync)
                updated = true
            }
        }
        // A changed config is applied immediately, so log level and trust-all take effect for the
        // next request.
        if ((flags and 64) != 0) {
            var newConfig: NetCoreConfig? = null
            try {
                newConfig = impl.queryConfig(0L)
            } catch (ignored: Throwable) {
            }
            if (newConfig != null && newConfig != config) {
                config = newConfig
                val msg = "NetCore~ dataChanged, config changed: $newConfig"
                if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
                applyConfig()
                updated = true
            }
        }
        // Wakes every thread parked in BlockHandler.check so it re-queries whether its method is
        // still blocked; always counts as an update.
        if ((flags and 128) != 0) {
            if (Logger.isLoggable("netcore", 3)) {
                Logger.debugThrowable("netcore", null, "NetCore~ dataChanged, delay changed...")
            }
            (blockHandler as BlockHandler).notifyWaiters()
            updated = true
        }
        // loadRootCaCerts(true) reloads from the backend and sets caCerts first;
        // reloadTrustManager then builds from getRootCaCerts, which now returns that fresh map.
        // Reversing the two would rebuild from the old certificates.
        if ((flags and 256) != 0) {
            val msg = "NetCore~ dataChanged, root ca cert changed: ${loadRootCaCerts(true).keys}..."
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
            trustManager.reloadTrustManager()
            updated = true
        }
        // New DNS server lists are cached and persisted; the resolver list itself is not rebuilt
        // here.
        if ((flags and 512) != 0) {
            var newDnsServers: List<String>? = null
            try {
                newDnsServers = impl.queryDnsServers(0L)
            } catch (ignored: Throwable) {
            }
            if (newDnsServers != null && newDnsServers != dnsServerCache.getValue()) {
                dnsServerCache.set(newDnsServers)
                val msg = "NetCore~ dataChanged, dns changed: $newDnsServers..."
                if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
                cacheStore.putAsync(
                    "netcore_dns_servers",
                    cacheStore.codecOf(ListSerializer(String.serializer())),
                    newDnsServers,
                    null
                )
                updated = true
            }
        }
        // Listeners get the original flags only when at least one bit produced a change; a signal
        // that changed nothing stays silent.
        if (!updated) {
            return
        }
        for (callback in listeners) {
            callback.onStatus(flags)
        }
    }

    /**
     * Does nothing in the server process. Otherwise picks the local, legacy or IPC backend; if the
     * current backend is already of that kind it is kept, else it is shut down before the new one
     * is created and started with listener.
     */
    private fun updateImpl(reason: String) {
        if (isServerPackage()) {
            return
        }
        synchronized(this) {
            if (useLocalImpl) {
                if (::mNetCoreImpl.isInitialized) {
                    if (mNetCoreImpl is LocalNetCore) {
                        return
                    }
                    mNetCoreImpl.shutdown()
                }
                val msg = "NetCore~ updateImpl use local netcore impl by $reason"
                if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
                mNetCoreImpl = LocalNetCore(this)
                mNetCoreImpl.start(App.getContext(), listener)
            } else if (DorsazoServerClient.instance.isLegacyVersion()) {
                if (::mNetCoreImpl.isInitialized) {
                    // Fully qualified, so this is the top-level class com.dorsazo.net.NetCoreImpl,
                    // not the nested NetCoreImpl interface that the simple name resolves to inside
                    // NetCore.
                    if (mNetCoreImpl is com.dorsazo.net.NetCoreImpl) {
                        return
                    }
                    mNetCoreImpl.shutdown()
                }
                val msg = "NetCore~ updateImpl use old netcore impl by $reason"
                if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
                mNetCoreImpl = com.dorsazo.net.NetCoreImpl(this)
                mNetCoreImpl.start(App.getContext(), listener)
            } else {
                if (::mNetCoreImpl.isInitialized) {
                    if (mNetCoreImpl is RemoteNetCore) {
                        return
                    }
                    mNetCoreImpl.shutdown()
                }
                val msg = "NetCore~ updateImpl use ipc netcore impl by $reason"
                if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
                mNetCoreImpl = RemoteNetCore(this)
                mNetCoreImpl.start(App.getContext(), listener)
            }
        }
    }

    /**
     * True only when the DorsazoServer class is loadable and the process name is exactly
     * "com.dorsazo.server"; a missing class means false.
     */
    private fun isServerPackage(): Boolean {
        return try {
            Class.forName("com.dorsazo.server.app.DorsazoServer")
            CommonUtils.getProcessName() == "com.dorsazo.server"
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * acceptCache true forces a reload even when caCerts is set; false returns the cached map.
     * Double-checked under synchronized(this), so concurrent first callers load once.
     */
    private fun loadRootCaCerts(acceptCache: Boolean): Map<String, X509Certificate> {
        // Waits without a timeout, because mNetCoreImpl must exist before queryCaCerts; this path
        // is reached from createTrustManager during a TLS handshake.
        initialized.block()
        if (caCerts == null || acceptCache) {
            synchronized(this) {
                if (caCerts == null || acceptCache) {
                    val localCerts = loadLocalCaCerts()
                    val newMap = mNetCoreImpl.queryCaCerts(localCerts)
                    // Example: disk holds a and b, the backend returns a, b and c, so the key sets
                    // differ and c.pem is written; equal key sets skip the disk write even if
                    // certificate contents differ.
                    if (localCerts.keys != newMap.keys) {
                        saveLocalCaCerts(newMap)
                    }
                    caCerts = newMap
                }
            }
        }
        return caCerts!!
    }

    /**
     * The security provider is installed before SSLContext.getInstance so the TLS context can come
     * from it; the shared client uses the custom Dns, 30 s timeouts, trustManager for both
     * certificate and hostname checks, and the logging interceptor.
     */
    private fun createOkHttpClient(): OkHttpClient {
        installSecurityProvider()
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        val socketFactory = sslContext.socketFactory!!
        return OkHttpClient.Builder()
            .dns(dns)
            .connectTimeout(30000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
            .writeTimeout(30000L, TimeUnit.MILLISECONDS)
            .sslSocketFactory(socketFactory, trustManager)
            .addInterceptor(loggingInterceptor)
            .hostnameVerifier(trustManager)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Disk first as fallback: if the backend fails with a retryable NetCoreException and a disk
     * copy exists, that copy is returned; otherwise the error propagates. A differing new value
     * clears user and token and is written to disk synchronously.
     */
    @Throws(NetCoreException::class)
    private fun fetchClientInfo(netCore: NetCore, timeoutMs: Long): ClientInfo {
        // read from disk as cache
        val oldValue = cacheStore.get("netcore_client", cacheStore.codecOf(ClientInfo.serializer()))
        val value: ClientInfo
        try {
            if (!initialized.block(timeoutMs)) {
                throw NetCoreException(3)
            }
            value = mNetCoreImpl.queryClientInfo(timeoutMs)
        } catch (e: NetCoreException) {
            // A non-retryable error is thrown even when a disk copy exists, and with no disk copy
            // every error is thrown.
            if (!e.isRetryable() || oldValue == null) {
                throw e
            }
            val msg = "NetCore~ Got clientInfo, server unusable:$oldValue"
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
            return oldValue
        }
        // Comparing with the disk copy, not the memory cache, means the first fetch after install
        // always counts as a change and clears user and token.
        if (value != oldValue) {
            val msg = "NetCore~ Got clientInfo:$value, old clientInfo invalid"
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
            userInfoCache.clear()
            tokenCache.clear()
            cacheStore.remove("netcore_user", "netcore_token")
            cacheStore.put("netcore_client", cacheStore.codecOf(ClientInfo.serializer()), value)
        } else {
            val msg = "NetCore~ Got clientInfo:$value"
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
        }
        return value
    }

    /**
     * Same fallback pattern as fetchClientInfo; a changed env clears lookup, client, user and
     * token in memory and on disk before the new env is stored.
     */
    @Throws(NetCoreException::class)
    private fun fetchEnvInfo(netCore: NetCore, timeoutMs: Long): EnvInfo {
        // read from disk as cache
        val oldValue = cacheStore.get("netcore_env", cacheStore.codecOf(EnvInfo.serializer()))
        val value: EnvInfo
        try {
            if (!initialized.block(timeoutMs)) {
                throw NetCoreException(3)
            }
            value = mNetCoreImpl.queryEnvInfo(timeoutMs)
        } catch (e: NetCoreException) {
            if (!e.isRetryable() || oldValue == null) {
                throw e
            }
            val msg = "NetCore~ Got envInfo, server unusable:$oldValue"
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
            return oldValue
        }
        if (value != oldValue) {
            // env changed.
            val msg = "NetCore~ Got envInfo:$value, old env invalid"
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
            lookupCache.clear()
            clientInfoCache.clear()
            userInfoCache.clear()
            tokenCache.clear()
            cacheStore.remove("netcore_lookup", "netcore_client", "netcore_user", "netcore_token")
            cacheStore.put("netcore_env", cacheStore.codecOf(EnvInfo.serializer()), value)
        } else {
            val msg = "NetCore~ Got envInfo:$value"
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
        }
        return value
    }

    /**
     * Same fallback pattern; both the fallback and the fresh result are passed to applyNodeIps, so
     * systemDns always reflects the lookup that is returned.
     */
    @Throws(NetCoreException::class)
    private fun fetchLookup(netCore: NetCore, timeoutMs: Long): Lookup {
        // read from disk as cache
        val oldValue = cacheStore.get("netcore_lookup", cacheStore.codecOf(Lookup.serializer()))
        val value: Lookup
        try {
            if (!initialized.block(timeoutMs)) {
                throw NetCoreException(3)
            }
            value = mNetCoreImpl.queryLookup(timeoutMs)
            val msg = "fetchLookup: $value"
            if (Logger.isLoggable("NetCore", 6)) Logger.errorThrowable("NetCore", null, msg)
        } catch (e: NetCoreException) {
            if (!e.isRetryable() || oldValue == null) {
                throw e
            }
            val msg = "NetCore~ Got lookup, server unusable:$oldValue"
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
            // The disk lookup still feeds systemDns, so nodes with IPs stay reachable while the
            // backend is unusable.
            netCore.applyNodeIps(oldValue)
            return oldValue
        }
        val result: Lookup
        if (value != oldValue) {
            val msg = "NetCore~ Got lookup:$value, old lookup invalid"
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
            cacheStore.put("netcore_lookup", cacheStore.codecOf(Lookup.serializer()), value)
            result = value
        } else {
            val msg = "NetCore~ Got lookup:$value"
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
            result = oldValue!!
        }
        netCore.applyNodeIps(result)
        return result
    }

    /**
     * No disk fallback: time sync always comes from the backend, and any error propagates to the
     * caller.
     */
    @Throws(NetCoreException::class)
    private fun fetchTimeSync(netCore: NetCore, timeoutMs: Long): TimeSyncInfo {
        if (!initialized.block(timeoutMs)) {
            throw NetCoreException(3)
        }
        val value = mNetCoreImpl.queryTimeSync(timeoutMs)
        val msg = "NetCore~ Got time:" + value.toDebugLog()
        if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
        return value
    }

    /**
     * The disk token is reused while its timout field, in epoch seconds, is in the future.
     * Example: timout 1000 with now 999 returns it; with now 1000 the backend is asked and a
     * changed token is persisted.
     */
    @Throws(NetCoreException::class)
    private fun fetchToken(netCore: NetCore, timeoutMs: Long): Token {
        // read from disk as cache
        val oldValue = cacheStore.get("netcore_token", cacheStore.codecOf(Token.serializer()))
        val nowSeconds = (System.currentTimeMillis() / 1000).toInt()
        if (oldValue != null && oldValue.timout > nowSeconds) {
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, "NetCore~ Got token")
            return oldValue
        }
        if (!initialized.block(timeoutMs)) {
            throw NetCoreException(3)
        }
        val value = mNetCoreImpl.queryToken(timeoutMs)
        if (value != oldValue) {
            val msg = "NetCore~ Got token, old token invalid"
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
            cacheStore.put("netcore_token", cacheStore.codecOf(Token.serializer()), value)
        } else {
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, "NetCore~ Got token")
        }
        return value
    }

    /**
     * A disk copy is returned whenever present, with no expiry check. Reaching the backend means
     * no disk copy existed, so the fetched value always counts as new: the token is cleared and
     * the user saved.
     */
    @Throws(NetCoreException::class)
    private fun fetchUserInfo(netCore: NetCore, timeoutMs: Long): UserInfo {
        // read from disk as cache
        val oldValue = cacheStore.get("netcore_user", cacheStore.codecOf(UserInfo.serializer()))
        if (oldValue != null) {
            val msg = "NetCore~ Got userInfo from disk:$oldValue"
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
            return oldValue
        }
        if (!initialized.block(timeoutMs)) {
            throw NetCoreException(3)
        }
        val value = mNetCoreImpl.queryUserInfo(timeoutMs)
        if (value != oldValue) {
            val msg = "NetCore~ Got userInfo:$value, old userInfo invalid"
            if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
            tokenCache.clear()
            cacheStore.remove("netcore_token")
            cacheStore.put("netcore_user", cacheStore.codecOf(UserInfo.serializer()), value)
            return value
        }
        val msg = "NetCore~ Got userInfo:$value"
        if (Logger.isLoggable("netcore", 3)) Logger.debugThrowable("netcore", null, msg)
        return value
    }

    /**
     * Thrown by CertTrustManager with the failing certificate's validity bounds in milliseconds;
     * mapIoException recognises it as the cause of an I/O failure and maps it to type 2, code 9.
     */
    class CertValidityException(msg: String?, cause: Throwable?) : CertificateException(msg, cause) {
        var notBefore: Long = 0L
        var notAfter: Long = 0L

        constructor(msg: String) : this(msg, null)
    }

    /**
     * Added as an application interceptor, so the measured time covers the whole call including
     * connect and TLS; one instance per fetch keeps the value tied to that request.
     */
    private class TimingInterceptor : Interceptor {
        var elapsedMillis: Long = 0L
            private set

        override fun intercept(chain: Interceptor.Chain): Response {
            val start = SystemClock.elapsedRealtime()
            val response = chain.proceed(chain.request())
            elapsedMillis = SystemClock.elapsedRealtime() - start
            return response!!
        }
    }

    private class BlockHandler(private val mNetcore: NetCore) : BlockChecker {
        private val lock = java.lang.Object()

        override fun check(method: String) {
            // Re-checks after every wake, so a notify while still blocked just waits again; each
            // wait lasts at most 600000 ms, ten minutes, before a re-check.
            while (mNetcore.isMethodBlocked(method)) {
                synchronized(lock) {
                    lock.wait(600000L)
                }
            }
        }

        fun notifyWaiters() {
            synchronized(lock) {
                lock.notifyAll()
            }
        }
    }

    /**
     * Validity, clock and hostname checks run before delegating to a trust manager built lazily
     * from system plus backend CAs. The delegate is rebuilt only through reloadTrustManager.
     */
    private inner class CertTrustManager : X509TrustManager, HostnameVerifier {
        private lateinit var mTm: X509TrustManager
        private var acceptAll: Boolean = false
        /**
         * 7200000 ms is two hours; a larger difference between synced and local time is only
         * logged.
         */
        private val timeToleranceMillis: Long = 7200000L
        private val hostnameVerifier = OkHostnameVerifier
        /**
         * Unset or false means the clock check runs; fetchTimeFromBody and fetchTimeFromDateHeader
         * set it per thread around their own requests.
         */
        private val skipTimeCheck = ThreadLocal<Boolean>()

        /**
         * Loads system certificates and then custom ones into an empty keystore, so a custom alias
         * equal to a system alias replaces it. The default factory must yield exactly one
         * X509TrustManager, otherwise IllegalStateException.
         */
        private fun createTrustManager(): X509TrustManager {
            val customCerts = getRootCaCerts()
            val systemCerts = getSystemCaCerts()
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            keyStore.load(null, null)
            for ((key, value) in systemCerts) {
                keyStore.setCertificateEntry(key, value)
            }
            for ((key, value) in customCerts) {
                keyStore.setCertificateEntry(key, value)
            }
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(keyStore)
            val managers = factory.trustManagers
            // Any other shape from the factory aborts, since the delegate is used as a single
            // X509TrustManager.
            if (managers.size != 1 || managers[0] !is X509TrustManager) {
                throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(managers))
            }
            val msg = "Trust manager init with ${systemCerts.size} system ca, ${customCerts.size} custom ca:${customCerts.keys}"
            if (Logger.isLoggable("NetCore", 3)) Logger.debugThrowable("NetCore", null, msg)
            return managers[0] as X509TrustManager
        }

        /**
         * Keys are subject DN strings from the platform default trust manager's accepted issuers;
         * an unexpected trust manager shape yields an empty map rather than an error.
         */
        private fun getSystemCaCerts(): Map<String, X509Certificate> {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            val trustManagers = factory.trustManagers
            if (trustManagers != null && trustManagers.isNotEmpty() && trustManagers.size == 1) {
                val manager = trustManagers[0]
                if (manager !is X509TrustManager) {
                    return emptyMap()
                }
                val certs = HashMap<String, X509Certificate>()
                for (cert in manager.acceptedIssuers) {
                    if (cert != null) {
                        certs[cert.subjectX500Principal.name] = cert
                    }
                }
                return certs
            }
            return emptyMap()
        }

        /**
         * Uses the local clock: each certificate in the chain must satisfy notBefore ≤ now ≤
         * notAfter, and the first failing one throws with its bounds; null bounds skip that
         * certificate.
         */
        private fun checkCertValidity(certs: Array<X509Certificate>) {
            val nowMillis = System.currentTimeMillis()
            for (cert in certs) {
                val notBefore = cert.notBefore ?: continue
                val notAfter = cert.notAfter ?: continue
                if (nowMillis < notBefore.time || nowMillis > notAfter.time) {
                    val e = CertValidityException("")
                    e.notBefore = notBefore.time
                    e.notAfter = notAfter.time
                    throw e
                }
            }
        }

        /**
         * Never fails on a missing time sync; a failed getTimeSync is logged and returns. A
         * difference above timeToleranceMillis is only logged; the throw happens only when the
         * local clock lies outside isValidTime.
         */
        private fun checkTimeSync() {
            val timeSync = try {
                getTimeSync()
            } catch (t: Throwable) {
                val msg = "checkTimeSync: Failed to get time sync info: ${t.message}"
                if (Logger.isLoggable("NetCore", 6)) Logger.errorThrowable("NetCore", null, msg)
                return
            }
            val nowMillis = System.currentTimeMillis()
            val diffMillis = Math.abs(timeSync.now() - nowMillis)
            if (diffMillis > timeToleranceMillis) {
                val msg = "checkTimeSync: real(" + NetworkUtils2.formatTime(timeSync.now()) + ") vs now(" +
                    NetworkUtils2.formatTime(nowMillis) + ") diff(" + diffMillis + ") too big!"
                if (Logger.isLoggable("NetCore", 6)) Logger.errorThrowable("NetCore", null, msg)
            }
            if (!isValidTime(nowMillis)) {
                throw CertValidityException("Time not sync by hard check: " + NetworkUtils2.formatTime(nowMillis))
            }
        }

        /**
         * The unsynchronized first check returns an existing delegate without locking; creation
         * runs under this object's lock.
         */
        private fun getDelegate(): X509TrustManager {
            if (::mTm.isInitialized) {
                return mTm
            }
            synchronized(this) {
                mTm = createTrustManager()
            }
            return mTm
        }

        fun setAcceptAll(d: Boolean) {
            acceptAll = d
        }

        fun setSkipTimeCheck(skip: Boolean) {
            skipTimeCheck.set(skip)
        }

        /**
         * Order: acceptAll returns early; otherwise per-certificate validity, then the clock check
         * unless skipped on this thread, then the delegate's chain check.
         */
        @Throws(CertificateException::class)
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            if (acceptAll) {
                if (Logger.isLoggable("netcore", 5)) {
                    Logger.warnThrowable("netcore", null, "NetCore~ checkClientTrusted - accept all")
                }
            } else {
                checkCertValidity(chain)
                val skip = skipTimeCheck.get()
                if (skip == null || !skip) {
                    checkTimeSync()
                }
                getDelegate().checkClientTrusted(chain, authType)
            }
        }

        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            if (acceptAll) {
                if (Logger.isLoggable("netcore", 5)) {
                    Logger.warnThrowable("netcore", null, "NetCore~ checkServerTrusted - accept all")
                }
            } else {
                checkCertValidity(chain)
                val skip = skipTimeCheck.get()
                if (skip == null || !skip) {
                    checkTimeSync()
                }
                getDelegate().checkServerTrusted(chain, authType)
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return if (acceptAll) arrayOf() else getDelegate().acceptedIssuers
        }

        /**
         * Called when dataChanged sees flag 256, after the CA map was reloaded, so the new
         * delegate includes the new certificates.
         */
        fun reloadTrustManager() {
            synchronized(this) {
                mTm = createTrustManager()
            }
        }

        /**
         * The clock check runs here as well unless skipped, so a failure to verify may come from
         * checkTimeSync's exception rather than a hostname mismatch.
         */
        override fun verify(hostname: String, session: SSLSession): Boolean {
            if (acceptAll) {
                val msg = "NetCore~ verify - accept all: $hostname"
                if (Logger.isLoggable("netcore", 5)) Logger.warnThrowable("netcore", null, msg)
                return true
            }
            val skip = skipTimeCheck.get()
            if (skip == null || !skip) {
                checkTimeSync()
            }
            return hostnameVerifier.verify(hostname, session)
        }
    }

    /**
     * Backend contract chosen by updateImpl: start receives the listener that relays status flags
     * and fatal errors, and the query methods are called with the caller's timeout or with 0 from
     * dataChanged.
     */
    interface NetCoreImpl {
        fun shutdown()

        fun isApiBlockedRemote(method: String): Boolean

        fun reportCall(host: String, flag: Int, statusCode: Int, errorCode: Int, timeMs: Int, message: String)

        fun isMethodBlockedRemote(method: String): Boolean

        fun start(context: Context, listener: ResultCallback)

        @Throws(RemoteException::class, NetCoreException::class, IllegalAccessException::class)
        fun queryClientInfo(timeoutMs: Long): ClientInfo

        @Throws(RemoteException::class, NetCoreException::class)
        fun queryUserInfo(timeoutMs: Long): UserInfo

        @Throws(RemoteException::class, NetCoreException::class, RemoteCallException::class)
        fun queryDns(timeoutMs: Long, host: String): DnsResult

        fun queryCaCerts(certs: Map<String, X509Certificate>): Map<String, X509Certificate>

        @Throws(PackageManager.NameNotFoundException::class, RemoteException::class, IOException::class, IllegalAccessException::class)
        fun queryTimeSync(timeoutMs: Long): TimeSyncInfo

        @Throws(RemoteException::class, NetCoreException::class)
        fun queryLookup(timeoutMs: Long): Lookup

        @Throws(NetCoreException::class)
        fun queryDnsServers(timeoutMs: Long): List<String>

        @Throws(PackageManager.NameNotFoundException::class, RemoteException::class, IOException::class, IllegalAccessException::class)
        fun queryToken(timeoutMs: Long): Token

        @Throws(RemoteException::class, NetCoreException::class, RemoteCallException::class)
        fun refreshToken(timeoutMs: Long)

        @Throws(NetCoreException::class)
        fun queryProvider(): Provider

        @Throws(NetCoreException::class)
        fun queryConfig(timeoutMs: Long): NetCoreConfig

        @Throws(PackageManager.NameNotFoundException::class, RemoteException::class, IOException::class)
        fun queryEnvInfo(timeoutMs: Long): EnvInfo
    }
}
