// Stand-in for the companion app com.dorsazo.server as RemoteNetCore sees it: StandInServerApi
// replaces the app's root binder (ServerApi) and StandInNetCoreModule its "netcore" module binder
// (app/netcore/NetCoreModule.java). They answer from data the run gives them: a JSON file named by
// -Dstandin.server (stubs/app/dorsazo/StandInServer.kt adds the other modules), or values a test
// sets. install() answers the program's bindService with them.
package app.netcore

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.IBinder
import android.os.SystemClock
import app.dorsazo.api.ServerApi
import app.dorsazo.client.DorsazoServerClient
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsResult
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.FatalError
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The server app's root binder: its version and its modules by name ("netcore", and what a run adds). */
class StandInServerApi(private val version: Int, netcore: IBinder) : ServerApi.Stub() {
    val modules = hashMapOf("netcore" to netcore)
    override fun getVersion(): Int = version
    override fun getService(name: String?): IBinder? = modules[name]
}

/**
 * The "netcore" module. A null value answers null, which RemoteNetCore takes as missing. The
 * token in use is tokens[tokenIndex]; restart (RemoteNetCore.refreshToken) moves to the next one.
 */
class StandInNetCoreModule : NetCoreModule.NetCoreModuleStub() {
    @Volatile var env: EnvInfo? = null
    @Volatile var nodes: Lookup? = null
    @Volatile var client: ClientInfo? = null
    @Volatile var user: UserInfo? = null
    @Volatile var time: TimeSyncInfo? = null
    @Volatile var netConfig: NetCoreConfig? = null
    /** The DNS servers handed out: this machine, so that no run asks the code's fixed public ones. */
    @Volatile var dnsServers: List<String>? = listOf("http://127.0.0.1")
    val tokens = ArrayList<Token>()
    @Volatile var tokenIndex = 0
    /** domain → ips; a record is handed out as valid for an hour. */
    val records = HashMap<String, List<String>>()
    @Volatile var callback: NetCoreCallback? = null
    /** The server's files by name: root CA certificates (DER or PEM) that RemoteNetCore.queryCaCerts adds to the trust. */
    val files = HashMap<String, ByteArray>()

    init {
        // The module's descriptor, so that asInterface hands RemoteNetCore this object itself.
        attachInterface(this, "com.dorsazo.module.netcore.INetCoreModule")
    }

    override fun asBinder(): IBinder = this
    override fun getEnvInfo(): EnvInfo? = env
    override fun getLookup(): Lookup? = nodes
    override fun getClientInfo(): ClientInfo? = client
    override fun getUserInfo(): UserInfo? = user
    override fun getToken(): Token? = synchronized(tokens) { tokens.getOrNull(tokenIndex) }
    override fun getTimeSync(): TimeSyncInfo? = time
    override fun getConfig(): NetCoreConfig? = netConfig
    override fun listServices(): List<String>? = dnsServers

    override fun getRecord(id: String?): DnsResult? = synchronized(records) {
        records[id]?.let { DnsResult(id!!, it, SystemClock.uptimeMillis() + 3600000L, "stand-in") }
    }

    override fun saveRecord(record: DnsResult?) {
        record ?: return
        synchronized(records) { records[record.domain] = record.ips }
    }

    override fun registerCallback(callback: NetCoreCallback?, value: Int) {
        this.callback = callback
    }

    override fun restart() {
        synchronized(tokens) { if (tokenIndex < tokens.size - 1) tokenIndex++ }
    }

    override fun sendReport(type: String?, first: Int, second: Int, third: Int, fourth: Int, content: String?) {}
    override fun checkPermission(permission: String?): Boolean = false
    override fun getNetState(): FatalError? = null
    override fun listEntries(): List<String>? = synchronized(files) { files.keys.toList().ifEmpty { null } }
    override fun isRunning(name: String?): Boolean = false
    override fun getFileBytes(path: String?): ByteArray? = synchronized(files) { files[path] }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Keys of the data file: env_info, lookup, client_info, user_info, tokens (a list),
         * time_sync, config (defaultLogLevel, defaultTrustAll, disableHttpApi), dns_servers,
         * dns (domain → ips); each as the data classes serialize it. Missing keys answer null.
         */
        @JvmStatic
        fun fromJson(data: JsonObject): StandInNetCoreModule = StandInNetCoreModule().apply {
            data["env_info"]?.let { env = json.decodeFromJsonElement(EnvInfo.serializer(), it) }
            data["lookup"]?.let { nodes = json.decodeFromJsonElement(Lookup.serializer(), it) }
            data["client_info"]?.let { client = json.decodeFromJsonElement(ClientInfo.serializer(), it) }
            data["user_info"]?.let { user = json.decodeFromJsonElement(UserInfo.serializer(), it) }
            data["time_sync"]?.let { time = json.decodeFromJsonElement(TimeSyncInfo.serializer(), it) }
            data["tokens"]?.jsonArray?.forEach { tokens.add(json.decodeFromJsonElement(Token.serializer(), it)) }
            data["dns_servers"]?.jsonArray?.let { list -> dnsServers = list.map { it.jsonPrimitive.content } }
            data["dns"]?.jsonObject?.forEach { (domain, ips) -> records[domain] = ips.jsonArray.map { it.jsonPrimitive.content } }
            data["config"]?.jsonObject?.let {
                netConfig = NetCoreConfig(
                    it["defaultLogLevel"]?.jsonPrimitive?.content ?: "",
                    it["defaultTrustAll"]?.jsonPrimitive?.boolean ?: false,
                    it["disableHttpApi"]?.jsonPrimitive?.boolean ?: false
                )
            }
        }

        @JvmStatic
        fun readFile(path: String): JsonObject = json.parseToJsonElement(File(path).readText()).jsonObject

        /**
         * Installs com.dorsazo.server, signed as DorsazoServerClient expects, and answers the
         * program's bindService for its DorsazoServer with a StandInServerApi holding module.
         * version comes from the data's "version" key when a run gives it; modules are the
         * server's other modules, there before the program binds.
         */
        @JvmStatic
        @JvmOverloads
        fun install(app: Application, version: Int, module: StandInNetCoreModule,
                    modules: Map<String, IBinder> = emptyMap()): StandInServerApi {
            val server = StandInServerApi(version, module).apply { this.modules.putAll(modules) }
            val component = ComponentName("com.dorsazo.server", "com.dorsazo.server.app.DorsazoServer")
            // For this component only: the shell stand-in answers another.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, server)
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.dorsazo.server"
                applicationInfo = ApplicationInfo().apply { packageName = "com.dorsazo.server" }
                signatures = arrayOf(DorsazoServerClient.signature2)
            })
            // The system tells running apps that a package was added, as it does on a device.
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dorsazo.server")))
            return server
        }

        @JvmStatic
        fun versionOf(data: JsonObject): Int = data["version"]?.jsonPrimitive?.int ?: 20030000
    }
}
