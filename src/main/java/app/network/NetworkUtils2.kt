/*
 * Gathers network details for the device: the active link's type, name, IPv4 address, prefix,
 * gateway and DNS servers, interface MAC addresses, and per-uid byte counts read from a traffic
 * snapshot. Reading traffic takes two steps. getDataLayerSnapshot invokes a hidden TrafficStats
 * method by reflection, then getTrafficForUid reads hidden arrays out of the returned NetworkStats
 * through cached reflective fields. Each reflective member is resolved lazily once and shared
 * across threads. Small helpers parse IPv4 literals, format timestamps with one shared Calendar,
 * and read asset text with comment lines stripped.
 */
package app.network

import android.content.Context
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkStats
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import ashy.earl.common.app.App
import app.util.Logger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Locale

/**
 * 网络相关工具
 * */
object NetworkUtils2 {

    /**
     * Shared mutable instance that only formatTime touches. That method is synchronized, so
     * concurrent callers do not overwrite each other's time.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Returned as (received, sent) = (0, 0) whenever no snapshot is available or reading it fails.
     */
    private val EMPTY_TRAFFIC = Pair(0L, 0L)

    /**
     * Resolved on first use and then reused, and SYNCHRONIZED makes concurrent first calls share a
     * single lookup. If the field is absent, the lookup throws each time the value is read, and
     * getTrafficForUid catches that.
     */
    private val rxBytesFieldLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        NetworkStats::class.java.getDeclaredField("rxBytes").apply { isAccessible = true }
    }
    private val txBytesFieldLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        NetworkStats::class.java.getDeclaredField("txBytes").apply { isAccessible = true }
    }
    private val tagFieldLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        NetworkStats::class.java.getDeclaredField("tag").apply { isAccessible = true }
    }
    /**
     * On P and later the initializer throws instead of looking up the method. A failed lazy
     * initializer is not cached, so every call rethrows, and getDataLayerSnapshot turns that into
     * null.
     */
    private val dataLayerSnapshotMethod = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            throw RuntimeException("Not usable above api 28")
        }
        return@lazy TrafficStats::class.java.getDeclaredMethod("getDataLayerSnapshotForUid", Context::class.java).apply { isAccessible = true }
    }

    /**
     * Each byte becomes two upper-case hex digits plus a colon, then the trailing colon is
     * removed, so bytes 0x0A, 0xFF give "0A:FF". An empty array yields an empty string and null
     * yields null.
     */
    private fun formatMacAddress(macAddress: ByteArray?): String? {
        if (macAddress == null) {
            return null
        }
        val builder = StringBuilder()
        macAddress.forEach { byte ->
            builder.append(String.format("%02X:", byte))
        }
        if (builder.isNotEmpty()) {
            builder.deleteCharAt(builder.length - 1)
        }
        return builder.toString()
    }

    private fun getGatewayAddress(linkProperties: LinkProperties): String {
        val routes = linkProperties.routes?: return ""
        for (route in routes) {
            val ipAddress = route.gateway?.hostAddress?: continue
            if (ipAddress != "::" && ipAddress != "0.0.0.0") {
                return ipAddress
            }
        }
        return ""
    }

    private fun getRxBytesField(): Field {
        return rxBytesFieldLazy.value
    }

    private fun getTxBytesField(): Field {
        return txBytesFieldLazy.value
    }

    private fun getTagField(): Field {
        return tagFieldLazy.value
    }

    private fun getDataLayerSnapshotMethod(): Method {
        return dataLayerSnapshotMethod.value
    }

    /**
     * Static call with the application context. Any failure, including the API-level refusal and a
     * result that is not NetworkStats, is logged and reported as null, which getTrafficForUid
     * accepts.
     */
    fun getDataLayerSnapshot(): NetworkStats? {
        return try {
            getDataLayerSnapshotMethod().run {
                invoke(null, App.requireContext())
            } as NetworkStats
        } catch (e: Throwable) {
            Logger.error("net", "getDataLayerSnapshot error: $e")
            return null
        }
    }

    data class LinkInfo(
        val networkType: String,
        val name: String,
        val ip: String,
        val prefix: Int,
        val gateway: String,
        val dns: List<String>
    ) {
        companion object {
            /**
             * Single shared placeholder returned for every case where no active IPv4 link is
             * found.
             */
            private val EMPTY = LinkInfo("unknow", "null", "0.0.0.0", 0, "0.0.0.0", emptyList())

            @JvmStatic
            fun getEmpty(): LinkInfo {
                return EMPTY
            }
        }
    }

    /**
     * Type and name come from the legacy active network info. Address data comes from
     * LinkProperties on M and later, or from scanning interfaces before M, a path that cannot
     * supply gateway or DNS.
     */
    fun getLinkInfo(context: Context): LinkInfo {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connManager.activeNetworkInfo ?: return LinkInfo.getEmpty()
        val networkType: String
        val name: String
        when (activeNetwork.type) {
            ConnectivityManager.TYPE_ETHERNET -> {
                networkType = "ethernet"
                name = activeNetwork.extraInfo ?: "null"
            }
            ConnectivityManager.TYPE_WIFI -> {
                networkType = "wifi"
                // For Wi-Fi the name is the SSID from the application's WifiManager rather than
                // the network info's extra text, and missing connection info gives "null".
                val wifiManager = App.requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                name = wifiManager.connectionInfo?.ssid ?: "null"
            }
            else -> {
                networkType = "unknow"
                name = activeNetwork.extraInfo ?: "null"
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connManager.activeNetwork ?: return LinkInfo.getEmpty()
            val linkProperties = connManager.getLinkProperties(network) ?: return LinkInfo.getEmpty()
            val linkAddresses = linkProperties.linkAddresses
            if (linkAddresses.isNullOrEmpty()) {
                return LinkInfo.getEmpty()
            }
            // Only the first IPv4 link address is reported. IPv6 entries are skipped, so a link
            // with only IPv6 falls through to the empty result.
            for (address in linkAddresses) {
                val ipAddress = address.address
                if (ipAddress is Inet4Address) {
                    val gateway = getGatewayAddress(linkProperties)
                    val dnsServers: List<String> = linkProperties.dnsServers.map { iNetAddress ->
                        iNetAddress.hostAddress
                    }
                    return LinkInfo(
                        networkType,
                        name,
                        ipAddress.hostAddress,
                        address.prefixLength,
                        gateway,
                        dnsServers
                    )
                }
            }
            return LinkInfo.getEmpty()
        } else {
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                while (interfaces.hasMoreElements()) {
                    val networkInterface = interfaces.nextElement()
                    // Skips unnamed, down, loopback, virtual and point-to-point interfaces, then
                    // takes the first IPv4 address of the first remaining interface in enumeration
                    // order.
                    if (!networkInterface.name.isNullOrEmpty()
                        && networkInterface.isUp
                        && !networkInterface.isLoopback
                        && !networkInterface.isVirtual
                        && !networkInterface.isPointToPoint
                    ) {
                        val interfaceAddresses = networkInterface.interfaceAddresses
                        if (interfaceAddresses != null && interfaceAddresses.isNotEmpty()) {
                            for (address in interfaceAddresses) {
                                val ipAddress = address.address
                                if (ipAddress is Inet4Address) {
                                    // Gateway and DNS are left empty because interface enumeration
                                    // does not expose them.
                                    return LinkInfo(
                                        networkType,
                                        name,
                                        ipAddress.hostAddress,
                                        address.networkPrefixLength.toInt(),
                                        "",
                                        emptyList()
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }
            return LinkInfo.getEmpty()
        }
    }

    /**
     * Matches the interface by display name. Returns null for an empty name, no match, no hardware
     * address or a socket error.
     */
    fun getMacAddress(name: String): String? {
        if (TextUtils.isEmpty(name)) {
            return null
        }
        try {
            val card = NetworkInterface.getNetworkInterfaces()
            while (card.hasMoreElements()) {
                val nets = card.nextElement()
                if (name == nets.displayName) {
                    return try {
                        var macAddress: String? = formatMacAddress(nets.hardwareAddress) ?: return null
                        // Case is normalised only for "wlan0" (lower) and "eth0" (upper). Other
                        // interfaces keep the upper-case form from formatMacAddress.
                        if ("wlan0" == name) {
                            macAddress = macAddress!!.lowercase(Locale.CHINA)
                        } else if ("eth0" == name) {
                            macAddress = macAddress!!.uppercase(Locale.CHINA)
                        }
                        macAddress
                    } catch (e: SocketException) {
                        e.printStackTrace()
                        return null
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Reads the snapshot's parallel rxBytes, txBytes and tag arrays and sums every entry whose tag
     * equals uid. For example, tag [1000, 1001, 1000] with rxBytes [10, 5, 20] gives 30 received
     * for uid 1000. Returns (received, sent).
     */
    fun getTrafficForUid(snapshot: NetworkStats?, uid: Int): Pair<Long, Long> {
        if (snapshot == null) {
            return EMPTY_TRAFFIC
        }
        try {
            val rxBytes = getRxBytesField().get(snapshot) as LongArray
            val txBytes = getTxBytesField().get(snapshot) as LongArray
            val tag = getTagField().get(snapshot) as IntArray
            var rx: Long = 0
            var tx: Long = 0
            for (i in tag.indices) {
                if (tag[i] == uid) {
                    rx += rxBytes[i]
                    tx += txBytes[i]
                }
            }
            return Pair(rx, tx)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return EMPTY_TRAFFIC
    }

    /**
     * Output is zero-padded year/month/day hour:minute:second in the default time zone. MONTH is
     * zero-based, so the +1 turns index 0 into 01.
     */
    @Synchronized
    fun formatTime(time: Long): String {
        calendar.timeInMillis = time
        return String.format(
            Locale.CHINA, "%04d/%02d/%02d %02d:%02d:%02d",
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH] + 1,
            calendar[Calendar.DAY_OF_MONTH],
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
            calendar[Calendar.SECOND]
        )
    }

    /** The first IPv4 address of an interface that is up and not loopback; null without one. */
    @JvmStatic
    fun getLocalIp(): String? {
        try {
            for (nif in NetworkInterface.getNetworkInterfaces()) {
                if (!nif.isUp || nif.isLoopback) continue
                for (address in nif.inetAddresses) {
                    if (address is Inet4Address) return address.hostAddress
                }
            }
        } catch (e: SocketException) {
            Logger.warn("NetworkUtils2", "getLocalIp failed: " + e.message)
        }
        return null
    }

    @JvmStatic
    fun toInetAddressOrThrow(ipOrHost: String?): InetAddress {
        // Host names are never resolved. Anything that is not a dotted four-part numeric literal
        // is rejected with IllegalArgumentException.
        return parseIpv4Address(ipOrHost)?: throw IllegalArgumentException("Not a numeric address: $ipOrHost")
    }

    @JvmStatic
    fun parseIpv4Address(ipOrHost: String?): InetAddress? {
        if (ipOrHost == null) return null
        // only accept IPv4 literal like xxx.xxx.xxx.xxx
        val s = ipOrHost.trim()
        // The split keeps empty parts. "1..2.3" has four parts but fails at the empty one, and
        // "1.2.3.4." has five and is rejected.
        val parts = s.split(Regex("\\."))
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        for (i in 0 until 4) {
            val n = parts[i].toIntOrNull()?: return null
            // Each part must be 0 to 255. Values above 127 wrap to negative bytes, which
            // getByAddress reads as the same unsigned octet, e.g. 200 is stored as -56.
            if (n < 0 || n > 255) return null
            bytes[i] = n.toByte()
        }
        // With exactly four bytes getByAddress does no lookup, so the catch only covers its length
        // check.
        return try { InetAddress.getByAddress(bytes) } catch (_: UnknownHostException) { null }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readAssetText(assets: AssetManager, path: String): String {
        // Lines are appended without newlines, so the result is one continuous run of text.
        return BufferedReader(InputStreamReader(assets.open(path))).use { r ->
            buildString {
                while (true) {
                    val line = r.readLine() ?: break
                    // Any line containing "//" anywhere is dropped whole. Otherwise, text from the
                    // first '#' onward is cut, so "a=1 # note" contributes "a=1 ".
                    if (line.trim().contains("//")) {
                        continue
                    }
                    val hash = line.indexOf('#')
                    if (hash != -1) {
                        append(line.substring(0, hash))
                    } else {
                        append(line)
                    }
                }
            }
        }
    }

}
