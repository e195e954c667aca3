/*
 * Finds a call-number server on the local network and relays its calls. It runs NSD discovery for
 * "_http._tcp" services, resolves only the matching service name, and takes the first IPv4 address
 * it gets. That address is posted to the main task, where discovery stops and a SocketChannel
 * opens on port 8088. Incoming type-1 Call2 messages have their JSON data parsed, normalized and
 * passed to notifyNewCall. Channel removal events become status changes. onTeardown resets every
 * piece of state, and onReconfig calls it first.
 */
package app.callnum2

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import ashy.earl.common.app.App
import ashy.earl.common.task.Func1Task
import app.channel2.UpdateListeners
import app.channel3.SocketChannel
import app.codec.JsonCodec
import com.dorsazo.callnum.core.CallnumModule
import com.dorsazo.data.Caller
import com.dorsazo.data.Status
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nsd.DiscoveryListenerAdapter
import org.json.JSONArray
import org.json.JSONObject
import app.util.Logger

class NsdCallnumMiddleware : CallnumModule("dorsazo-middleware", "bigsmall", 1, "shutuoserver_call") {

    private var client: SocketChannel? = null

    private val nsdManager = App.requireContext().getSystemService(Context.NSD_SERVICE) as NsdManager
    private var discoveryListener: DiscoveryListenerAdapter? = null

    /**
     * An empty value means no server yet. Resetting it in onTeardown lets the same address be
     * accepted again after a restart.
     */
    private var server: String = ""

    /**
     * Repeated resolutions of the current address return early. Discovery stops before the switch,
     * and the old client stops before its replacement starts, so only one channel reports to
     * channelListener.
     */
    private fun gotNewServer(ip: String) {
        if (server == ip) return
        val msg = "gotNewServer: $server -> $ip"
        if (Logger.isLoggable("callnum", 3)) Logger.debug("callnum", null, msg)
        stopDiscovery()
        server = ip
        client?.stop()
        client = SocketChannel("callnum", ip, 8088, sender).apply { start(channelListener) }
    }

    /**
     * Holds services with a resolve still pending, so onServiceFound does not resolve the same
     * service twice. Both resolve callbacks remove the entry, so a service found later is resolved
     * again.
     */
    private val resolvingServices = HashSet<NsdServiceInfo>()

    /**
     * Each resolveService call gets its own listener object, because NsdManager rejects a listener
     * that is already in use.
     */
    private fun createResolveListener() : NsdManager.ResolveListener {
        return object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, error: Int) {
                val msg = "onResolveFailed: $error"
                if (Logger.isLoggable("callnum", 6)) Logger.error("callnum", null, msg)
                resolvingServices.remove(serviceInfo)
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                val msg = "onServiceResolved: $serviceInfo"
                if (Logger.isLoggable("callnum", 6)) Logger.error("callnum", null, msg)
                resolvingServices.remove(serviceInfo)
                val ip = serviceInfo.host.hostAddress!!
                // IPv6 addresses are skipped
                if (":" in ip) return
                // NSD callbacks arrive off the main thread. Posting keeps gotNewServer and the
                // fields it changes on the main task.
                App.mainTask.postTask(Func1Task({ gotNewServer(it as String) }, ip))
            }
        }
    }

    /**
     * Stopping first keeps at most one discovery listener active. The field holds that listener so
     * stopDiscovery can later cancel it.
     */
    private fun startDiscovery() {
        stopDiscovery()
        val listener = object : DiscoveryListenerAdapter {
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                Log.w("callnum", "onServiceFound: $serviceInfo")
                if (serviceInfo.serviceName != "Dorsazo-Pos") return
                if (serviceInfo in resolvingServices) return
                resolvingServices.add(serviceInfo)
                nsdManager.resolveService(serviceInfo, createResolveListener())
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                Log.e("callnum", "onServiceLost: $serviceInfo")
            }
        }
        discoveryListener = listener
        // Protocol 1 is NsdManager.PROTOCOL_DNS_SD.
        nsdManager.discoverServices("_http._tcp", 1, listener)
    }

    private fun stopDiscovery() {
        // When discovery is not running this does nothing. Clearing the field stops a later call
        // from stopping the same listener twice.
        discoveryListener?.let {
            nsdManager.stopServiceDiscovery(it)
            discoveryListener = null
        }
    }

    /**
     * Tearing down first means every reconfig starts with no channel and no discovery. If enable
     * is not 1, the module stays stopped.
     */
    override fun onReconfig(config: JSONObject) {
        onTeardown()
        if (config.optInt("enable") != 1) return
        Log.d("callnum", "onStartup: dorsazo-middleware")
        // Registers Call2 under type 1 on the shared codec, which is the type
        // channelListener.onUpdate handles.
        sender.register(1, Call2.serializer())
        startDiscovery()
    }

    override fun onTeardown() {
        stopDiscovery()
        client?.stop()
        client = null
        server = ""
    }

    /**
     * Does the same as onReconfig without the teardown, so nothing is expected to be running yet.
     */
    override fun onStartup(config: JSONObject) {
        if (config.optInt("enable") != 1) return
        Log.d("callnum", "onStartup: dorsazo-middleware")
        sender.register(1, Call2.serializer())
        startDiscovery()
    }

    private fun handleCall(call: Call2) {
        // Data that is not a JSON array drops the call without notice. Normalization edits the
        // parsed array in place before it is passed on.
        val array = try { JSONArray(call.data).apply(::normalizeCalls) } catch (e: Throwable) { return }
        notifyNewCall(Caller(call.caller, call.style, call.version), array)
    }

    private fun normalizeCalls(array: JSONArray) {
        for (i in 0 until array.length()) {
            // Entries that are not JSON objects are left untouched.
            val item = array.optJSONObject(i) ?: continue
            val id = item.optString("id")
            // For example, {"id":"7"} becomes {"id":"7","itemId":"7"}. An existing non-empty
            // itemId is kept.
            if (id.isNotEmpty()) {
                val itemId = item.optString("itemId")
                if (itemId.isEmpty()) {
                    item.put("itemId", id)
                }
            }
            val source = item.optString("source")
            // The value is written only when sourceChild is absent or 0. For example, source
            // "meituan" gets 181, and an unlisted source gets 0.
            if (source.isNotEmpty() && item.optInt("sourceChild") == 0) {
                item.put("sourceChild", when (source) {
                    "eleme" -> 161
                    "meituan" -> 181
                    "indoor" -> 1
                    "mini" -> 444
                    else -> 0
                })
            }
        }
    }

    private val channelListener = object : UpdateListeners.Listener {

        override fun onUpdate(from: UpdateListeners, type: Int, message: Any) {
            when (type) {
                1 -> if (message is Call2) handleCall(message)
            }
        }

        override fun onRemove(from: UpdateListeners, type: Int, error: Any?) {
            when (type) {
                // If error is null, Kotlin's toString gives the text "null".
                1 -> notifyStateChange(Status.error(error.toString()))
                2 -> notifyStateChange(Status.starting(""))
                3 -> notifyStateChange(Status.starting(""))
                4 -> notifyStateChange(Status.ok())
            }
        }
    }

    /**
     * One codec lasts for the module's lifetime and is handed to every new SocketChannel, so the
     * Call2 registration carries across reconnects.
     */
    private val sender = JsonCodec()

    /**
     * The SerialName fixes the type name used on the wire, independent of this class name. The
     * equality methods compare all five fields.
     */
    @Serializable
    @SerialName("com.dorsazo.callnum.dorsazo2.DorsazoCallnum2.Call")
    class Call2(
        val caller: String = "",
        val version: Int = 0,
        val style: String = "",
        val time: Long = 0,
        val data: String = ""
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Call2) return false

            if (caller != other.caller) return false
            if (version != other.version) return false
            if (style != other.style) return false
            if (time != other.time) return false
            if (data != other.data) return false

            return true
        }

        override fun hashCode(): Int {
            var result = caller.hashCode()
            result = 31 * result + version
            result = 31 * result + style.hashCode()
            result = 31 * result + time.hashCode()
            result = 31 * result + data.hashCode()
            return result
        }

        override fun toString(): String {
            return "Call(caller=$caller, version=$version, style=$style, time=$time, data=$data)"
        }
    }
}
