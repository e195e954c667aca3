/*
 * Runs a LAN gateway for nearby IoT devices. An HTTP server on port 12563 takes JSON POST calls
 * through dispatchApi and serves cached files by GET, and updateMdns advertises that port over
 * DNS-SD. Upgrade and config lists fetched from the backend are stored in upgrades and configs,
 * and syncDownloads mirrors their links into iotDir. rebuildUpgrades and rebuildConfigs then
 * derive localUpgrades and localConfigs, whose links point at this host and which are the lists
 * actually handed to devices. Startup is ordered: onRelease reads the persisted state on the db
 * task, and didInit then installs it on the main task and starts fetching, serving, downloading
 * and scanning.
 */
package com.dorsazo.iot

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkUtils
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.ConditionVariable
import android.os.SystemProperties
import android.util.Log
import androidx.core.content.ContextCompat
import ashy.earl.common.app.App
import ashy.earl.common.app.Releasable
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import ashy.earl.common.task.Func4Task
import ashy.earl.common.task.TaskTrace
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import com.dorsazo.net.makeRequest
import app.util.CommonUtils
import app.util.Logger
import app.util.NetworkMonitor
import downloader.Downloader
import downloader.md5
import ble.BleManager
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import app.network.NetworkUtils2
import app.network.NetworkUtils2.LinkInfo
import app.network.Version
import org.json.JSONArray
import org.json.JSONObject
import hardware.GrantPermissionModule
import app.im.CommandListener
import app.im.ImClient
import app.report.EventReporter
import engine.factory.Resource
import app.screen.ScreenClient2
import app.screen.ScreenListener
import app.dorsazo.client.KeyValueStore
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

/**
 * Process-wide singleton. The Releasable hook onRelease is where persisted state is loaded and
 * startup begins.
 */
class IotGateway private constructor() : Releasable() {
    companion object {
        private const val TAG = "iot-gateway"

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls to getInstance still
         * build only one gateway.
         */
        private val lazyInstance: IotGateway by lazy { IotGateway() }

        @JvmStatic
        fun getInstance(): IotGateway = lazyInstance
    }

    /**
     * One device, keyed by mac in devices. serverId stays 0 until the backend has registered the
     * device, and deviceChanged uses exactly that value to pick which devices to send. prop
     * carries the "table" and, for devices known through check, the "orientation" values.
     */
    @Serializable
    data class IotDevice(
        val mac: String = "",
        val type: String = "",
        val model: String = "",
        val version: String = "",
        val serverId: Long = 0,
        val prop: Map<String, String> = emptyMap(),
    ) {
        /**
         * Excluded from serialization and fixed when the object is built. It is only used in log
         * text. For example, model M1, version 1.2, serverId 0, mac aa and prop {table=3} give
         * "M1/1.2/0/aa/{table=3}".
         */
        @Transient
        val label = "$model/$version/$serverId/$mac/$prop"

        /**
         * Compares every field except serverId. A stored device that already has a backend id is
         * therefore kept when check reports the same data. A null argument counts as a mismatch,
         * so an unknown mac is always inserted.
         */
        fun matchesDevice(device: IotDevice?): Boolean {
            if (device == null) return false
            return device.type == type && device.mac == mac
                    && device.model == model && device.version == version
                    && device.prop == prop
        }

        fun getProp(name: String): String? {
            return prop[name]
        }
    }

    /**
     * url starts out as the backend link and is replaced by a link to this host in localUpgrades.
     * An empty macs list means the entry applies to every mac.
     */
    @Serializable
    data class IotUpgradeInfo(
        val url: String,
        val md5: String,
        val size: Long,
        val version: String,
        val model: String,
        val type: String,
        val macs: List<String> = emptyList(),
    )

    /**
     * version is set by callers to a System.currentTimeMillis stamp when the list changes. EMPTY
     * carries 0.
     */
    @Serializable
    data class IotUpgradeInfos(
        val version: Long = 0,
        val infos: List<IotUpgradeInfo>,
    ) {
        companion object {
            val EMPTY = IotUpgradeInfos(0, emptyList())
        }

        /**
         * Returns the first entry in list order that matches, not the one with the highest
         * version. An entry matches only when its version is strictly greater under Version
         * ordering. For example, for a device on 1.2, an entry for 1.3 matches, but one for 1.2
         * does not.
         */
        fun findUpgrade(mac: String, model: String, version: String, type: String): IotUpgradeInfo? {
            for (config in infos) {
                if (config.model == model
                    && (config.macs.isEmpty() || config.macs.contains(mac))
                    && config.type == type
                    && Version.of(config.version) > Version.of(version)
                ) {
                    return config
                }
            }
            return null
        }
    }

    /**
     * "all" acts as a wildcard for model and type, and an empty macs list acts as a wildcard for
     * mac. value is either plain text or JSON text that may hold links.
     */
    @Serializable
    data class IotConfig(
        val key: String,
        val value: String,
        val model: String = "all",
        val type: String = "all",
        val macs: List<String> = emptyList(),
    )

    @Serializable
    data class IotConfigs(
        val version: Long = 0,
        val infos: List<IotConfig>,
    ) {
        /**
         * Matching is literal. If the caller passes type "all", a config typed "orientation_0" is
         * skipped, because only a config type of "all" or an exact match passes. The input order
         * is kept.
         */
        fun filterConfigs(mac: String, model: String, type: String): List<IotConfig> {
            val result = ArrayList<IotConfig>()
            for (config in infos) {
                if (config.model != "all" && config.model != model) continue
                if (config.type != "all" && config.type != type) continue
                if (config.macs.isNotEmpty() && !config.macs.contains(mac)) continue
                result.add(config)
            }
            return result
        }

        companion object {
            val EMPTY = IotConfigs(0, emptyList())
        }
    }

    private val espManager = BleManager.getInstance()
    private val storage = KeyValueStore.getInstance()
    /**
     * Read and written from the HTTP request path under synchronized(this), and also from the main
     * task.
     */
    private val devices = HashMap<String, IotDevice>()
    /**
     * Backend copy holding remote URLs. It is persisted under iot_upgrades and is the source for
     * rebuildUpgrades and syncDownloads.
     */
    private var upgrades = IotUpgradeInfos.EMPTY
    /**
     * Derived list with local URLs, answered to devices by checkRomUpgrade. Its version is what
     * check reports as checkRomUpgrade.
     */
    private var localUpgrades = IotUpgradeInfos.EMPTY
    private var configs = IotConfigs.EMPTY
    /**
     * Derived list with local URLs, answered to devices by checkConfig. Its version is what check
     * reports as checkConfig.
     */
    private var localConfigs = IotConfigs.EMPTY
    /**
     * Maps a mac to its table QR link. It is replaced as a whole by checkQrs and persisted under
     * iot_qrs.
     */
    private val qrCodes = HashMap<String, String>()
    private val nsdManager = App.getContext().getSystemService(Context.NSD_SERVICE) as NsdManager
    private val reportStore = EventReporter.getInstance()

    /**
     * Holds the IP that goes into every rewritten link. It also serves as the last advertised
     * link, and updateMdns uses it to skip repeated registrations.
     */
    private var netInfo: LinkInfo = LinkInfo.getEmpty()
    private val networkMonitor = NetworkMonitor.getInstance()
    private val bluetoothManager =
        App.getContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Memoizes the url to cache file mapping, so each URL is hashed only once.
     */
    private val cacheFiles = HashMap<String, File>()
    private val iotDir = File(App.getContext().filesDir, "iot")
    /**
     * Maps a URL to its in-flight download handle. syncDownloads uses it to avoid starting a
     * second download of the same URL and to cancel downloads that are no longer listed.
     */
    private val downloads = HashMap<String, Downloader.RequestHandle>()
    private val downloader = Downloader().also {
        it.configure(Downloader.Config(
            1, iotDir, "iot"
        ) { NetCore.getInstance().getHttpClient() })
    }
    private var server: SimpleHttpServer? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var btReceiver: BroadcastReceiver? = null

    /**
     * Cleared when a QR request starts and set again by resetAndCheckQrs. The follow-up checkQrs
     * after a reply therefore only sends another request if a reset happened in between.
     */
    private var qrCheckEnabled = true
    /**
     * Each task field is non-null while its request or delayed task is pending. This keeps every
     * request kind to at most one at a time.
     */
    private var refreshTask: CancelableTask? = null
    private var registerTask: CancelableTask? = null
    private var qrTask: CancelableTask? = null
    private var upgradesTask: CancelableTask? = null
    private var configsTask: CancelableTask? = null
    private var devicesTask: CancelableTask? = null

    /**
     * Returns null for an unknown method, which handleHttpRequest turns into a 504. Missing
     * required fields are reported as a HandleException with code 503. Because optStringOrNull is
     * used, an empty string counts as missing.
     */
    private fun dispatchApi(method: String, data: JSONObject): String? {
        var result: String? = null
        when (method) {
            "register" -> {
                val mac = data.optStringOrNull("mac")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "mac is required!")
                val model = data.optStringOrNull("model")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "model is required!")
                val version = data.optStringOrNull("version")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "version is required!")
                // optString yields an empty string when "table" is absent. Such a device is later
                // skipped by checkQrs.
                val table = data.optString("table")
                synchronized(this) {
                    var device = devices[mac]
                    if (device == null) {
                        device = IotDevice(
                            mac = mac, type = "", model = model, version = version,
                            prop = mapOf("table" to table)
                        )
                        devices[mac] = device
                        // The change is handed to the main task instead of being processed under
                        // the lock here.
                        App.mainTask.postTask(Func0Task(DeviceChangedHandler(this)))
                    }
                    val log = "api~ register[${device.label}]"
                    if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, null, log)
                    result = okResult(method, """{"id":${device.serverId}}""")
                }
            }

            "check" -> {
                val mac = data.optStringOrNull("mac")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "mac is required!")
                val model = data.optStringOrNull("model")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "model is required!")
                val version = data.optStringOrNull("version")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "version is required!")
                val orientation = data.optInt("orientation")
                val device = IotDevice(
                    mac = mac, type = "orientation_$orientation", model = model, version = version,
                    prop = mapOf("table" to data.optString("table"), "orientation" to orientation.toString())
                )
                synchronized(this) {
                    if (!device.matchesDevice(devices[mac])) {
                        devices[mac] = device
                        var log = "api~ register[${device.label}] when check"
                        App.mainTask.postTask(Func0Task(DeviceChangedHandler(this)))
                        if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, null, log)
                    }
                }
                // These are the stamps of the last local rebuild. They are 0 while the lists are
                // EMPTY, for example after a disconnect, and devices compare them with the
                // versions they last saw.
                val upgrades = localUpgrades.version
                val configs = localConfigs.version
                result = okResult(method, """{"checkConfig":"$configs", "checkRomUpgrade":"$upgrades"}""")
                val logUpgrade = "api~ check[${getDeviceLabel(mac)}]"
                if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, null, logUpgrade)
            }

            "checkRomUpgrade" -> {
                val mac = data.optStringOrNull("mac")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "mac is required!")
                val model = data.optStringOrNull("model")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "model is required!")
                val version = data.optStringOrNull("version")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "version is required!")
                val orientation = data.optInt("orientation")
                // Read once into a local, so the dataVersion in the reply belongs to the same list
                // that was searched, even if the field is replaced meanwhile.
                val upgrades = localUpgrades
                val upgrade = upgrades.findUpgrade(mac, model, version, "orientation_$orientation")
                if (upgrade == null) {
                    val log = "api~ checkRomUpgrade[${getDeviceLabel(mac)}]: no upgrade"
                    if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, null, log)
                    // When nothing newer applies, the reply carries an empty {} data object.
                    result = okResult(method)
                } else {
                    val log = "api~ checkRomUpgrade[${getDeviceLabel(mac)}], upgrade to ${upgrade.version}"
                    if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, null, log)
                    result = okResult(
                        method,
                        """{"url":"${upgrade.url}", "size":${upgrade.size}, "md5":"${upgrade.md5}", "version":"${upgrade.version}", "dataVersion":"${upgrades.version}"}"""
                    )
                }
            }

            "checkConfig" -> {
                val mac = data.optStringOrNull("mac")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "mac is required!")
                val model = data.optStringOrNull("model")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "model is required!")
                val type = data.optStringOrNull("type") ?: "all"
                val configs = localConfigs
                val filtered = configs.filterConfigs(mac, model, type)
                val list = StringBuilder()
                for (config in filtered) {
                    if (config.key == "qr") continue
                    list.append(config.value).append(',')
                }
                val url: String
                synchronized(this) {
                    url = qrCodes[mac]
                        ?: "https://mp.weixin.qq.com/mp/profile_ext?action=home&__biz=PLACEHOLDER_BIZ_ID&scene=124#wechat_redirect"
                }
                list.append("""{"config":"qr", "content":"$url"},""")
                // Strips the trailing comma left by the last append. The list is non-empty here
                // because the qr entry is always appended.
                if (list.isNotEmpty()) list.deleteCharAt(list.length - 1)
                val version = configs.version
                result = okResult(method, """{"configs":[$list], "dataVersion":"$version"}""")
                // The count in this log also includes the skipped qr entries.
                val log = "api~ checkConfig[${getDeviceLabel(mac)}]: ${filtered.size} configs"
                if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, null, log)
            }

            "report" -> {
                val key = data.optStringOrNull("report-key")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "report-key is required!")
                val mac = data.optStringOrNull("mac")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "mac is required!")
                val policy = data.optStringOrNull("report-policy")
                // Any policy other than every-60s, including a missing one, maps to the same level
                // as every-6hour.
                val policy2 = when (policy) {
                    "every-6hour" -> 3
                    "every-60s" -> 4
                    else -> 3
                }
                val records = data.optJSONArray("records")
                if (records == null) {
                    result = okResult(method)
                } else {
                    for (i in 0 until records.length()) {
                        val record = records.optJSONObject(i) ?: continue
                        record.put("mac", mac)
                        reportStore.report(key, record.toString(), policy2)
                    }
                    val log = "api~ report[${getDeviceLabel(mac)}] ${records.length()} records"
                    if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, null, log)
                    result = okResult(method)
                }
            }

            "lightControl" -> {
                val enableEsp = SystemProperties.getBoolean("persist.sys.enableEsp", false)
                if (!enableEsp) {
                    throw SimpleHttpServer.HandleException(method, 601, "Esp mode not enable!")
                }
                val trunOn = data.opt("trunOn")
                    ?: throw SimpleHttpServer.HandleException(method, 503, "trunOn is required!")
                // The flag must be a JSON boolean, so a string such as "true" is rejected.
                if (trunOn !is Boolean) throw SimpleHttpServer.HandleException(method, 503, "trunOn is required!")
                // A value of -1, which is also the default when the field is absent, leaves that
                // setting unchanged on every light.
                val bright = data.optInt("bright", -1)
                val temp = data.optInt("temp", -1)
                val adapter = bluetoothManager.adapter
                if (!adapter.isEnabled) throw SimpleHttpServer.HandleException(method, 503, "Bluetooth disabled!")
                val results = JSONArray()
                // The light calls run on the main task, and this thread waits for them to finish.
                // results is only read after the wait returns.
                runOnMainAndWait {
                    for (light in espManager.getDiscoveredDevices()) {
                        light.setSwitchOn(trunOn)
                        if (bright != -1) light.setIntensity(bright)
                        if (temp != -1) light.setLevel(temp)
                        results.put(
                            JSONObject()
                                .put("bleAddress", light.address)
                                .put("turnOn", light.isSwitchOn())
                                .put("bright", light.getIntensity())
                                .put("temp", light.getLevel())
                        )
                    }
                }
                result = okResult(method, """{"devices":$results}""")
            }
        }
        return result
    }

    // Runs the block on the main task and blocks the caller until it finished.
    private fun runOnMainAndWait(block: () -> Unit) {
        val condition = ConditionVariable(false)
        App.mainTask.postTask(Func0Task {
            block()
            condition.open()
        })
        condition.block()
    }

    /**
     * Skipped while a request is in flight, when there is no screen info, or when the screen is
     * not bound. A null result is stored as an empty list. On a change, the new list is persisted
     * and localConfigs is cleared, so check reports 0. syncDownloads then runs before
     * rebuildConfigs, and only configs whose linked files already exist come back.
     */
    private fun fetchConfigs() {
        if (configsTask != null) return
        val screenInfo = ScreenClient2.getInstance().getScreenInfo() ?: return
        if (!screenInfo.bind) return
        configsTask = makeRequest(
            ApiGetScreenFuncConfig(screenInfo.id)
        ) { result: List<IotConfig>?, error: NetCoreException? ->
            configsTask = null
            if (error != null) {
                error.printStackTrace()
                return@makeRequest
            }
            if (configs.infos == result) return@makeRequest
            configs = IotConfigs(System.currentTimeMillis(), result ?: emptyList())
            storage.put("iot_configs", storage.codecOf(IotConfigs.serializer()), configs, null)
            val log = "config~ new ${configs.infos.size} configs"
            if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, null, log)
            localConfigs = IotConfigs.EMPTY
            syncDownloads()
            rebuildConfigs()
        }
    }

    /**
     * Same flow as fetchConfigs, except that a screen that is not bound still fetches upgrades.
     */
    private fun fetchUpgrades() {
        if (upgradesTask != null) return
        val screenInfo = ScreenClient2.getInstance().getScreenInfo() ?: return
        upgradesTask = makeRequest(
            ApiCheckIotRomUpgrade(screenInfo.id)
        ) { result: List<IotUpgradeInfo>?, error: NetCoreException? ->
            upgradesTask = null
            if (error != null) {
                error.printStackTrace()
                return@makeRequest
            }
            if (upgrades.infos == result) return@makeRequest
            upgrades = IotUpgradeInfos(System.currentTimeMillis(), result ?: emptyList())
            storage.put("iot_upgrades", storage.codecOf(IotUpgradeInfos.serializer()), upgrades, null)
            val log = "upgrade~ new ${upgrades.infos.size} configs"
            if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, null, log)
            localUpgrades = IotUpgradeInfos.EMPTY
            syncDownloads()
            rebuildUpgrades()
        }
    }

    /**
     * Posts a single delayed check one hour (3600000 ms) later. The null guard keeps it to one
     * pending refresh.
     */
    private fun scheduleRefresh() {
        if (refreshTask != null) return
        refreshTask = App.mainTask.postTaskDelayed(Func0Task { onRefreshTimeout() }, 3600000L)
    }

    /**
     * Falls back to the bare mac for devices that are not stored.
     */
    private fun getDeviceLabel(mac: String): String {
        synchronized(this) {
            val device = devices[mac]
            if (device != null) return device.label
        }
        return mac
    }

    /**
     * Persists the device list and restarts the QR check. It then sends every device whose
     * serverId is 0 to the backend, one request at a time. Devices added while a request is in
     * flight are only sent on a later call. Registered devices come back through mergeDevices.
     */
    internal fun deviceChanged() {
        val list = devices.values.toList()
        storage.put("iot_devices", storage.codecOf(ListSerializer(IotDevice.serializer())), list, null)
        resetAndCheckQrs()
        if (registerTask != null) return
        var newDevices: MutableList<IotDevice>
        synchronized(this) {
            newDevices = ArrayList()
            for (device in devices.values) {
                if (device.serverId == 0L) {
                    newDevices.add(device)
                }
            }
        }
        if (newDevices.isEmpty()) return
        registerTask = makeRequest(
            ApiRegisterDevice(newDevices)
        ) { result: List<IotDevice>?, error: NetCoreException? ->
            registerTask = null
            if (error != null) {
                error.printStackTrace()
                return@makeRequest
            }
            Log.e(TAG, "ApiRegisterDevice: $result")
            if (result == null) return@makeRequest
            mergeDevices(result)
        }
    }

    /**
     * Clears the field first so the reply handler in checkQrs can schedule the next hourly
     * refresh.
     */
    private fun onRefreshTimeout() {
        refreshTask = null
        resetAndCheckQrs()
    }

    private fun resetAndCheckQrs() {
        qrCheckEnabled = true
        checkQrs()
    }

    /**
     * Requests QR links only for devices that have a non-empty table. The reply handler calls
     * checkQrs and scheduleRefresh before it looks at the error, so failures are retried the same
     * way. On a changed result, the local config version is bumped, so devices that call check
     * next see a new checkConfig value and reload the qr entry.
     */
    private fun checkQrs() {
        if (qrTask != null || !qrCheckEnabled) return
        val infos = ArrayList<IotDevice>()
        for (info in devices.values) {
            val table = info.prop["table"]
            if (table.isNullOrEmpty()) continue
            infos.add(info)
        }
        Log.e(TAG, "checkQrsImpl: $infos")
        if (infos.isEmpty()) return
        qrCheckEnabled = false
        qrTask = makeRequest(
            ApiGetTableQrCodes("10.68.124.5:8020", infos)
        ) { result: Map<String, String>?, error: NetCoreException? ->
            qrTask = null
            checkQrs()
            scheduleRefresh()
            if (error != null) {
                error.printStackTrace()
                return@makeRequest
            }
            if (qrCodes == result) return@makeRequest
            qrCodes.clear()
            qrCodes.putAll(result!!)
            storage.put(
                "iot_qrs",
                storage.codecOf(MapSerializer(String.serializer(), String.serializer())),
                HashMap(qrCodes),
                null
            )
            localConfigs = IotConfigs(System.currentTimeMillis(), localConfigs.infos)
        }
    }

    /**
     * Must run on the main task, because startGatewayServer asserts the main thread. Persisted
     * lists are installed before syncDownloads and the rebuilds, so files cached earlier can be
     * served at once. The server starts before the rebuilds, so netInfo already holds the IP when
     * connected.
     */
    internal fun didInit(
        lDevices: List<IotDevice>, lUpgrades: IotUpgradeInfos,
        lConfigs: IotConfigs, lQrCodes: Map<String, String>
    ) {
        for (device in lDevices) {
            devices[device.mac] = device
        }
        ScreenClient2.getInstance().addScreenListener(screenListener)
        upgrades = lUpgrades
        configs = lConfigs
        qrCodes.putAll(lQrCodes)
        fetchDevices()
        fetchUpgrades()
        fetchConfigs()
        checkQrs()
        startGatewayServer()
        syncDownloads()
        rebuildUpgrades()
        rebuildConfigs()
        startEsp()
        ImClient.getInstance().addInterceptor(pushListener)
        val log = "inited with ${lDevices.size} devices, ${lUpgrades.infos.size} upgrades, ${lConfigs.infos.size} configs"
        if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, null, log)
        registerManReceiver()
    }

    private fun fetchDevices() {
        if (devicesTask != null) return
        val screenInfo = ScreenClient2.getInstance().getScreenInfo() ?: return
        if (!screenInfo.bind) return
        devicesTask = makeRequest(
            ApiGetBindDevices(screenInfo.id)
        ) { result: List<IotDevice>?, error: NetCoreException? ->
            devicesTask = null
            if (error != null) {
                error.printStackTrace()
                return@makeRequest
            }
            if (result == null) return@makeRequest
            mergeDevices(result)
        }
    }

    /**
     * Builds the name "path-md5(first half)-md5(second half)". For a 10-character url, characters
     * 0 to 4 and 5 to 9 are hashed separately. The prefix is what downloadListener uses to choose
     * which list to rebuild. The cache is keyed by url only, so the path of the first call decides
     * the name for that url.
     */
    private fun getCacheFile(path: String, url: String): File {
        val file = cacheFiles[url]
        if (file != null) return file
        var p1 = url.substring(0, url.length / 2)
        p1 = CommonUtils.md5Hex(p1)
        var p2 = url.substring(url.length / 2)
        p2 = CommonUtils.md5Hex(p2)
        val result = File(iotDir, "$path-$p1-$p2")
        cacheFiles[url] = result
        return result
    }

    /**
     * Replaces a stored device whenever its mac is reported with any different field, and persists
     * only when something changed. It does not trigger deviceChanged.
     */
    @Synchronized
    private fun mergeDevices(list: List<IotDevice>) {
        var changed = false
        for (device in list) {
            val old = devices[device.mac]
            if (old != null && device == old) continue
            devices[device.mac] = device
            changed = true
        }
        if (changed) {
            val all = devices.values.toList()
            storage.put("iot_devices", storage.codecOf(ListSerializer(IotDevice.serializer())), all, null)
        }
    }

    /**
     * data is inserted verbatim, so callers must pass valid JSON text.
     */
    private fun okResult(method: String, data: String = "{}"): String {
        return """{"method":"$method", "rst":"ok", "code":200, "msg":"OK", "data":$data}"""
    }

    /**
     * Plain-text values are kept as they are. JSON values get every cached link rewritten to this
     * host. A value whose links are all still missing yields null and is left out. A value with
     * some links cached is kept with a mix of local and remote links. localConfigs gets a new
     * stamp only when the list differs.
     */
    private fun rebuildConfigs() {
        val result = ArrayList<IotConfig>(configs.infos.size)
        for (config in configs.infos) {
            val newUrl = rewriteUrls(config.value) { url: String ->
                val file = getCacheFile("config", url)
                if (!file.exists()) return@rewriteUrls null
                "http://${netInfo.ip}:12563/${file.name}"
            } ?: continue
            result.add(config.copy(value = newUrl))
        }
        if (localConfigs.infos == result) return
        localConfigs = IotConfigs(System.currentTimeMillis(), result)
    }

    /**
     * Keeps only upgrades whose file is already cached and points them at this host. The GET
     * handler then serves that file name from iotDir.
     */
    private fun rebuildUpgrades() {
        val result = ArrayList<IotUpgradeInfo>()
        for (upgrade in upgrades.infos) {
            val file = getCacheFile("upgrade", upgrade.url)
            if (!file.exists()) continue
            result.add(upgrade.copy(url = "http://${netInfo.ip}:12563/${file.name}"))
        }
        if (localUpgrades.infos == result) return
        localUpgrades = IotUpgradeInfos(System.currentTimeMillis(), result)
    }

    /**
     * Returns the value unchanged when it is not JSON. It returns the rewritten text when the
     * handler replaced at least one link. Otherwise a second pass over a fresh parse, with an
     * identity handler, reports whether any link exists at all.
     */
    private fun rewriteUrls(value: String, handler: (String) -> String?): String? {
        val json = try {
            JSONObject(value)
        } catch (e: Throwable) {
            return value
        }
        if (!rewriteObjectUrls(json, handler)) {
            // Values without any link have nothing to wait for and are kept as they are.
            return if (rewriteObjectUrls(JSONObject(value)) { it }) null else value
        }
        return json.toString()
    }

    private fun rewriteArrayUrls(json: JSONArray, handler: (String) -> String?): Boolean {
        var hasChanged = false
        for (i in 0 until json.length()) {
            when (val s = json.opt(i) ?: continue) {
                is String -> {
                    if (s.startsWith("http://") || s.startsWith("https://")) {
                        val url = handler(s) ?: continue
                        json.put(i, url)
                        hasChanged = true
                    }
                }

                is JSONObject -> {
                    hasChanged = rewriteObjectUrls(s, handler) || hasChanged
                }

                is JSONArray -> {
                    hasChanged = rewriteArrayUrls(s, handler) || hasChanged
                }
            }
        }
        return hasChanged
    }

    /**
     * Same walk as rewriteArrayUrls but over object keys. Replacing the value of a key that is
     * already present adds no key, so the running key iterator stays valid.
     */
    private fun rewriteObjectUrls(json: JSONObject, handler: (String) -> String?): Boolean {
        val it = json.keys()
        var hasChanged = false
        while (it.hasNext()) {
            val k = it.next()
            when (val s = json.opt(k) ?: continue) {
                is String -> {
                    if (s.startsWith("http://") || s.startsWith("https://")) {
                        val url = handler(s) ?: continue
                        json.put(k, url)
                        hasChanged = true
                    }
                }

                is JSONObject -> {
                    hasChanged = rewriteObjectUrls(s, handler) || hasChanged
                }

                is JSONArray -> {
                    hasChanged = rewriteArrayUrls(s, handler) || hasChanged
                }
            }
        }
        return hasChanged
    }

    /**
     * A POST body must look like {"method":...,"data":{...}}. Bad JSON or a missing method or data
     * answers 501. A GET serves a file: paths under /temp come from /sdcard/temp, and all others
     * come from iotDir. Any other HTTP method answers 500.
     */
    private fun handleHttpRequest(c: SimpleHttpServer.HttpRequest): SimpleHttpServer.HttpResponse {
        if (c.method == "POST") {
            val json: JSONObject
            try {
                json = JSONObject(c.body)
            } catch (e: Throwable) {
                throw SimpleHttpServer.HandleException("", 501, e.message.orEmpty())
            }
            val method = json.optStringOrNull("method")
                ?: throw SimpleHttpServer.HandleException("", 501, "method is required!")
            val data = json.optJSONObject("data")
                ?: throw SimpleHttpServer.HandleException(method, 501, "data is required!")
            val result = dispatchApi(method, data)
                ?: throw SimpleHttpServer.HandleException(method, 504, "method not impl!")
            val log = "apiRequest result: $result"
            if (Logger.isLoggable(TAG, Log.VERBOSE)) Logger.info(TAG, log)
            val buffer = result.toByteArray(Charsets.UTF_8)
            return SimpleHttpServer.HttpResponse(
                "application/json;charset=UTF-8",
                buffer.size,
                ByteArrayInputStream(buffer)
            )
        } else if (c.method == "GET") {
            val path = c.path
            val isTemp = path.startsWith("/temp")
            val root = if (isTemp) File("/sdcard") else iotDir
            val servedDir = if (isTemp) File(root, "temp") else root
            // For example, /temp/a.bin resolves to /sdcard/temp/a.bin. A path such as /../x
            // resolves outside the served directory and is answered with 403.
            val file = File(root, path)
            // Only serve files that really lie below the served root.
            if (!file.canonicalPath.startsWith(servedDir.canonicalPath + File.separator)) {
                throw SimpleHttpServer.HandleException("Forbidden", 403, "File access forbidden: $path", isJson = false)
            }
            if (!file.exists()) {
                throw SimpleHttpServer.HandleException("Not Found", 404, "File Not found: $path", isJson = false)
            }
            val log = "api~ request $path, size: ${CommonUtils.formatSize(file.length())}"
            if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, null, log)
            return SimpleHttpServer.HttpResponse(
                "application/octet-stream",
                file.length().toInt(),
                FileInputStream(file)
            )
        } else {
            throw SimpleHttpServer.HandleException("", 500, "Unsupport http method[${c.method}]")
        }
    }

    /**
     * optString returns an empty string for a missing key and turns a non-string value into its
     * text. Both empty and absent therefore come back as null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? {
        val value = optString(key)
        return if (value.isEmpty()) null else value
    }

    /**
     * Collects every cache file still needed and starts downloads only for missing files that are
     * not already downloading. URLs that are still wanted are removed from the prevDownloads copy,
     * so whatever remains there at the end is cancelled. Files in iotDir that are not in the keep
     * list are deleted, except names ending in tmp.
     */
    private fun syncDownloads() {
        val prevDownloads = HashMap(downloads)
        val toKeepCache = ArrayList<File>()
        for (upgrade in upgrades.infos) {
            val file = getCacheFile("upgrade", upgrade.url)
            toKeepCache.add(file)
            if (!file.exists()) {
                if (prevDownloads.remove(upgrade.url) == null) {
                    val log = "upgrade~ start download ${upgrade.url}"
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, null, log)
                    }
                    val d = downloader.download(Downloader.Request(upgrade.url, file, upgrade.md5), downloadListener)
                    downloads[upgrade.url] = d
                }
            }
        }
        for (config in configs.infos) {
            // The rewritten text is discarded. The walk only serves to visit every link in JSON
            // config values, so links inside plain-text values are never downloaded.
            rewriteUrls(config.value) { url: String ->
                val file = getCacheFile("config", url)
                toKeepCache.add(file)
                if (file.exists()) return@rewriteUrls null
                if (prevDownloads.remove(url) != null) return@rewriteUrls url
                val log = "config~ start download $url"
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, log)
                }
                val d = downloader.download(Downloader.Request(url, file, ""), downloadListener)
                downloads[url] = d
                null
            }
        }
        val listFiles = iotDir.listFiles()
        if (!listFiles.isNullOrEmpty()) {
            for (file in listFiles) {
                if (file.name.endsWith("tmp") || file in toKeepCache) continue
                // clear up
                file.delete()
                val log = "iot-gateway~ clear up delete: $file"
                if (Logger.isLoggable("screen", Log.DEBUG)) Logger.debug("screen", null, log)
            }
        }
        // Cancel downloads not found in new data.
        for (d in prevDownloads.values) {
            downloader.cancel(d)
        }
    }

    /**
     * A success drops the handle and rebuilds the list named by the cache file prefix. A failure
     * that is not a cancellation also drops the handle, so the next syncDownloads starts that URL
     * again.
     */
    private val downloadListener: Downloader.Listener = object : Downloader.ListenerAdapter() {
        override fun onSuccess(
            request: Downloader.Request,
            output: Resource,
            trace: TaskTrace
        ) {
            downloads.remove(request.url)
            val log = "downloader~ download succeed: ${output.url}"
            if (Logger.isLoggable(TAG, Log.ERROR)) Logger.error(TAG, null, log)
            val fileName = File(output.path).name
            if (fileName.startsWith("config")) {
                rebuildConfigs()
            } else if (fileName.startsWith("upgrade")) {
                rebuildUpgrades()
            }
        }

        override fun onFailure(
            request: Downloader.Request,
            error: Throwable,
            cancelled: Boolean,
            trace: TaskTrace
        ) {
            if (!cancelled) {
                val log = "downloader~ download failed: ${request.url} / $error"
                if (Logger.isLoggable(TAG, Log.ERROR)) Logger.error(TAG, null, log)
                downloads.remove(request.url)
                val errorLog = "iot-gateway~ onError, request: $request, error:$error"
                if (Logger.isLoggable("screen", Log.ERROR)) Logger.error("screen", null, errorLog)
            }
        }
    }

    private val apiHandler: SimpleHttpServer.RequestHandler = object : SimpleHttpServer.RequestHandler {
        override fun handle(request: SimpleHttpServer.HttpRequest): SimpleHttpServer.HttpResponse {
            return handleHttpRequest(request)
        }
    }

    /**
     * When connected, advertises the new IP and rebuilds both local lists. Because the IP is part
     * of every link, a new address yields a new stamp. When disconnected, the local lists are
     * emptied, so check reports 0 and no upgrade is offered.
     */
    private val networkListener = NetworkMonitor.NetworkListener { connected, _, _ ->
        if (connected) {
            updateMdns(NetworkUtils2.getLinkInfo(App.getContext()))
            rebuildConfigs()
            rebuildUpgrades()
        } else {
            updateMdns(LinkInfo.getEmpty())
            localConfigs = IotConfigs.EMPTY
            localUpgrades = IotUpgradeInfos.EMPTY
        }
    }
    /**
     * Either callback refetches devices, upgrades and configs, and re-runs device registration,
     * once the screen info is fetched successfully or the screen becomes bound.
     */
    private val screenListener: ScreenListener = object : ScreenListener {
        override fun onScreenFetchStateChanged(state: ScreenFetchState) {
            if (state.type == "ok") {
                fetchDevices()
                deviceChanged()
                fetchUpgrades()
                fetchConfigs()
            }
        }

        override fun onScreenInfoChanged(info: ScreenInfo, apiStr: String) {
            if (info.bind) {
                fetchDevices()
                deviceChanged()
                fetchUpgrades()
                fetchConfigs()
            }
        }
    }
    /**
     * Returns true when it consumes the message. "hardware:gateway" is consumed with no action.
     * Only the two cmd values handled here trigger a refetch, and anything else is passed on with
     * false.
     */
    private val pushListener = CommandListener { _, message ->
        if (message == "hardware:gateway") return@CommandListener true
        val json = ImClient.parseControlMessage(message!!) ?: return@CommandListener false
        val cmd = json.optStringOrNull("cmd") ?: return@CommandListener false
        if (cmd == "exds_upgrade") {
            fetchUpgrades()
            return@CommandListener true
        }
        if (cmd == "exds_func_config_ch") {
            fetchConfigs()
            return@CommandListener true
        }
        false
    }
    private val espCallback = BleDeviceListener()

    /**
     * Adds a side-loaded upgrade from a broadcast carrying path, type, version and model. A
     * missing or empty extra is logged and the broadcast is ignored. The link maps /temp to
     * /sdcard/temp, so the file must lie there under the same name to be fetchable.
     */
    private fun registerManReceiver() {
        val filter = IntentFilter("ashy.earl.man")
        // Only senders holding the signature permission (apps signed as this one) are delivered.
        ContextCompat.registerReceiver(App.getContext(), object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent == null) {
                    Log.e(TAG, "man~ intent == null")
                    return
                }
                val path = intent.getStringExtra("path")
                if (path.isNullOrEmpty()) {
                    Log.e(TAG, "man~ path == null")
                    return
                }
                val file = File(path)
                if (!file.exists()) {
                    Log.e(TAG, "man~ $file not exist")
                    return
                }
                val md5 = file.md5
                if (md5.isNullOrEmpty()) {
                    Log.e(TAG, "man~ md5 == null")
                    return
                }
                val type = intent.getStringExtra("type")
                if (type.isNullOrEmpty()) {
                    Log.e(TAG, "man~ type == null")
                    return
                }
                val version = intent.getStringExtra("version")
                if (version.isNullOrEmpty()) {
                    Log.e(TAG, "man~ version == null")
                    return
                }
                val model = intent.getStringExtra("model")
                if (model.isNullOrEmpty()) {
                    Log.e(TAG, "man~ model == null")
                    return
                }
                val log =
                    "man~ setup local upgrade, path: $path, type: $type, version: $version, md5: $md5, model: $model"
                if (Logger.isLoggable(TAG, Log.ERROR)) Logger.error(TAG, null, log)
                val data = localUpgrades.infos
                // clear exclude the temp
                val newData = ArrayList(data.filter { !it.url.contains("temp") })
                val url = "http://${netInfo.ip}:12563/temp/${file.name}"
                newData.add(
                    0,
                    IotUpgradeInfo(
                        url = url,
                        md5 = md5,
                        size = file.length(),
                        version = version,
                        model = model,
                        type = type,
                    )
                )
                localUpgrades = IotUpgradeInfos(System.currentTimeMillis(), newData)
            }
        }, filter, "com.dorsazo.hardware.permission.LOCAL_UPGRADE", null, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Does nothing unless the persist.sys.enableEsp property is true. A BleException with code 2
     * and missing permissions is only logged. Code 1 registers, once, a receiver for Bluetooth
     * state changes and asks the adapter to enable. Each time the adapter reports on, startEsp is
     * called again.
     */
    private fun startEsp() {
        var enableEsp = SystemProperties.getBoolean("persist.sys.enableEsp", false)
        if (!enableEsp) return
        try {
            espManager.startup(App.getContext(), espCallback)
            espManager.startScan2()
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, null, "esp~ startup")
            }
        } catch (e: BleManager.BleException) {
            if (e.errorCode == 2 && e.missingPermissions != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Logger.isLoggable(TAG, Log.ERROR)) {
                        Logger.error(TAG, null, "esp~ no permission!")
                    }
                }
            } else if (e.errorCode == 1) {
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, null, "esp~ need enable bluetooth!")
                }
                if (btReceiver == null) {
                    btReceiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent?) {
                            if (intent == null) return
                            val state = intent.getIntExtra(
                                BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.STATE_OFF
                            )
                            if (state == BluetoothAdapter.STATE_ON) {
                                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                    Logger.debug(TAG, null, "esp~ bluetooth enabled!")
                                }
                                startEsp()
                            }
                        }
                    }
                    App.getContext()
                        .registerReceiver(btReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
                }
                bluetoothManager.adapter.enable()
            }
        }
    }

    /**
     * Unchanged link info is ignored. Any earlier registration is withdrawn first, so passing the
     * empty LinkInfo only unregisters. netInfo is updated before the rebuilds that read it. The
     * advertised port is the same one the server and the rewritten links use.
     */
    private fun updateMdns(linkInfo: LinkInfo) {
        if (linkInfo == netInfo) return
        netInfo = linkInfo
        registrationListener?.let {
            nsdManager.unregisterService(it)
            registrationListener = null
        }
        if (linkInfo.ip.isNotEmpty()) {
            registrationListener = NsdRegistrationLogger()
            val serviceInfo = NsdServiceInfo()
            serviceInfo.serviceType = "_dorsazo._tcp"
            serviceInfo.port = 12563
            serviceInfo.setHost(NetworkUtils.numericToInetAddress(linkInfo.ip))
            serviceInfo.serviceName = "DorsazoGateway"
            val log = "mdns~ register $serviceInfo"
            if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, null, log)
            @Suppress("DEPRECATION")
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener)
        }
    }

    /**
     * Reads the four persisted values on the db task, using empty defaults for keys that are
     * missing. It then hands them to the main task through DidInitAction.
     */
    override fun onRelease() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, null, "init...")
        }
        App.dbTask.postTask(Func0Task {
            val lDevices = storage.get("iot_devices", ListSerializer(IotDevice.serializer())) ?: emptyList()
            val lUpgrades = storage.get("iot_upgrades", IotUpgradeInfos.serializer()) ?: IotUpgradeInfos.EMPTY
            val lConfigs = storage.get("iot_configs", IotConfigs.serializer()) ?: IotConfigs.EMPTY
            val lQrCodes = storage.get("iot_qrs", MapSerializer(String.serializer(), String.serializer()))
                ?: emptyMap()
            App.mainTask.postTask(Func4Task(DidInitAction(this) as (Any?, Any?, Any?, Any?) -> Any?, lDevices, lUpgrades, lConfigs, lQrCodes))
        })
    }

    init {
        dependOn(GrantPermissionModule.getInstance())
    }

    /**
     * Main thread only, and it returns early once a server exists. When already connected, mDNS is
     * registered right away. Later changes arrive through networkListener.
     */
    fun startGatewayServer() {
        CommonUtils.assertMainThread()
        if (server != null) return
        val httpServer = SimpleHttpServer(12563, 5, apiHandler)
        httpServer.start()
        server = httpServer
        if (networkMonitor.isConnected()) {
            updateMdns(NetworkUtils2.getLinkInfo(App.getContext()))
        }
        networkMonitor.addListener(networkListener)
    }
}
