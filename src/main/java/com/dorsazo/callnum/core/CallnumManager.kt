/*
 * Coordinates the call-number modules. Each CallnumModule is registered by name and started,
 * reconfigured or torn down whenever ScreenClient2 delivers config. Every new call from a module
 * goes through one shared listener, which uploads it if it changed, keeps it in a capped per-name
 * history and forwards it to the CallListeners. start() marks registration closed and posts a job
 * to the db thread that loads the saved history for each registered name; didInited then merges it
 * on the main task and starts the debug checks and refreshers. HTTP goes through one lazily built
 * client that logs bodies to a file and redirects listed IPs to loopback.
 */
package com.dorsazo.callnum.core

import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import ashy.earl.common.app.App
import ashy.earl.common.app.Releasable
import ashy.earl.common.task.Func0Task
import ashy.earl.common.task.CancelableTask
import com.dorsazo.callnum.hukupos.HukuSessionCheck
import com.dorsazo.callnum.meituan.MeiTuanSession
import com.dorsazo.callnum.starbucks.StarbucksSession
import com.dorsazo.callnum.xiongdaye.XDYSession
import com.dorsazo.data.Caller
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.Status
import com.dorsazo.net.LoggingInterceptor
import com.dorsazo.net.NetCore
import com.dorsazo.reportdata.DebugManager
import com.dorsazo.shell.RemoteShell
import com.dorsazo.shell.ShellCommand
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.util.Timer
import javax.net.SocketFactory
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import app.network.NetworkUtils2
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.alrilix.pos.AlrilixSessionCheck
import refresh.CallnumRefresher
import refresh.ConfigRefresher
import refresh.ScreenRefresher
import app.report.EventReporter
import app.screen.ConfigListener
import app.screen.ScreenClient2
import app.dorsazo.client.KeyValueStore
import app.util.CommonUtils
import app.util.Logger
import app.util.UniqueList

/**
 * Sockets of the hub's client: an IP literal a caller names (OkHttp's Dns never sees those) that
 * -Dnetcore.loopback.hosts lists connects to 127.0.0.1, as the hosts listed there do.
 */
private object LoopbackIpSocketFactory : SocketFactory() {
    private fun target(endpoint: SocketAddress): SocketAddress {
        val address = (endpoint as? InetSocketAddress)?.address ?: return endpoint
        val hosts = System.getProperty("netcore.loopback.hosts", "").split(',')
        return if (address.hostAddress in hosts) InetSocketAddress(InetAddress.getLoopbackAddress(), endpoint.port) else endpoint
    }
    /**
     * Only the two-argument connect is overridden; Socket.connect(endpoint) delegates to it with
     * timeout 0, so every connect path goes through target.
     */
    override fun createSocket(): Socket = object : Socket() {
        override fun connect(endpoint: SocketAddress, timeout: Int) = super.connect(target(endpoint), timeout)
    }
    /**
     * InetSocketAddress(host, port) resolves the name first, so a hostname that resolves to a
     * listed IP is redirected as well.
     */
    override fun createSocket(host: String, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }
    /**
     * The socket binds to the requested local address before connecting, and the remote side is
     * still redirected by target.
     */
    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        createSocket().apply { bind(InetSocketAddress(localHost, localPort)); connect(InetSocketAddress(host, port)) }
    override fun createSocket(host: InetAddress, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }
    override fun createSocket(host: InetAddress, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        createSocket().apply { bind(InetSocketAddress(localHost, localPort)); connect(InetSocketAddress(host, port)) }
}

/**
 * The main manager of call number
 */
class CallNumManager private constructor(): Releasable() {
    companion object {
        private const val TAG = "CallNumManager"
        private val emptyConfig = JSONObject()

        /**
         * Holds the singleton; it is set only inside getInstance's synchronized block.
         */
        private var currentInstance: CallNumManager? = null

        @JvmStatic
        fun getInstance(): CallNumManager {
            // The second null check inside the lock lets a caller that lost the race reuse the
            // instance the winner just stored.
            return currentInstance ?: synchronized(CallNumManager::class.java) {
                currentInstance ?: CallNumManager().also {
                    currentInstance = it
                }
            }
        }

        /**
         * Runs on the db thread, posted from onRelease. It reads each name's "<name>_history" list
         * from kvStorage and uses an empty list when nothing is stored. It then posts didInited to
         * the main task, so history is applied on the main thread.
         */
        private fun createLoadHistoryTask(inited: ArrayList<String>, manager: CallNumManager): CancelableTask {
            //load all history in background
            val initWith = HashMap<String, ArrayList<History>>()
            for (s in inited) {
                val key = s + "_history"
                val history = manager.kvStorage.get<List<History>>(key, ListSerializer(History.serializer()))
                    ?: emptyList()
                // Copied into a mutable ArrayList because recordHistory later appends to these
                // lists and trims them in place.
                initWith[s] = ArrayList<History>(history)
            }
            return App.mainTask.post(
                Func0Task { manager.didInited(initWith) }
            )
        }
    }

    /**
     * onState has an empty default body, so a listener only needs to implement onCall.
     */
    interface CallListener {
        fun onCall(caller: Caller, callInfo: JSONArray)
        fun onState(caller: Caller, state: Status) { }
    }

    /**
     * The defaults let kotlinx.serialization decode stored entries that lack a field.
     */
    @Serializable
    data class History(val time: Long=0, val record: String="")

    class CallLogger : LoggingInterceptor.Sink {
        /**
         * The size argument is 4 MiB (1024 * 1024 * 4 = 4,194,304 bytes), and the file is the one
         * FileLogger picks for "callnum".
         */
        private val logger = Logger.FileLogger(1024 * 1024 * 4, Logger.FileLogger.getLogFile("callnum"))
        override fun log(message: String) {
            logger.debug(TAG, null, message)
            // The file gets the whole message as one entry, while logcat gets one line at a time.
            message.split("\n").forEach {
                Log.v(TAG, it)
            }
        }
    }

    /**
     * Keyed by info.name. register rejects a second module with the same name.
     */
    private val callnums = HashMap<String, CallnumModule>()
    private val configManager = ScreenClient2.getInstance()
    private val callListeners = UniqueList<CallListener>()

    // last callnum uploaded (cache for avoid repeat)
    private val last = HashMap<String, String>()

    /**
     * In-memory history per caller name, trimmed to the latest 20 entries. It is filled from
     * storage in didInited and extended by recordHistory.
     */
    private val history = HashMap<String, ArrayList<History>>()
    private val kvStorage = KeyValueStore.getInstance()

    // _http is used for all http interaction
    private var _http: OkHttpClient? = null

    /**
     * Synchronized so that concurrent first callers build and share a single client.
     */
    @Synchronized
    fun getHttpClient(): OkHttpClient {
        if (_http == null) {
            val builder = NetCore.getInstance().getHttpClient(2500).newBuilder()
            // Drops the interceptors inherited from the NetCore client, so the body-level call
            // logger is the only application interceptor.
            builder.interceptors().clear()
            val sink = CallLogger()
            builder.addInterceptor(LoggingInterceptor(sink).apply { setRealLevel(LoggingInterceptor.Level.BODY) })
            // Plain sockets come from LoopbackIpSocketFactory, so IP-literal URLs listed in
            // netcore.loopback.hosts reach 127.0.0.1.
            builder.socketFactory(LoopbackIpSocketFactory)
            _http = builder.build()
        }
        return _http!!
    }

    private val callbackListener = object : CallnumModule.Listener {
        // The order is rename, then upload, then history, then listeners, so all three steps see
        // the same final name.
        override fun onNewCall(caller: Caller, callInfo: JSONArray) {
            // Mutates the caller in place, so upload, history and listeners all see "pelvatix"
            // instead of "hukuPos".
            caller.name = if ("hukuPos" == caller.name) "pelvatix" else caller.name

            // upload to server
            uploadCall(caller,callInfo)
            //record history
            recordHistory(caller, callInfo)
            callListeners.forEach {
                it.onCall(caller, callInfo)
            }
        }

        // The rename happens inside the listener loop. With no listeners registered, a "hukuPos"
        // caller keeps its name here.
        override fun onStateChange(caller: Caller, state: Status) {
            Log.d(TAG, "onStateChange: callnum.type = " + caller.name + " ,state = " + state)
            callListeners.forEach {
                caller.name = if ("hukuPos" == caller.name) "pelvatix" else caller.name
                it.onState(caller, state)
            }
        }
    }

    /**
     * Every config change is re-applied to all registered modules, not only the one whose key
     * changed.
     */
    private val configListener = object : ConfigListener {
        override fun onConfigChanged(config: ConfigInfo) {
            applyAllConfigs(config)
        }
        override fun onConfigExtraInfo(key: String, info: String) { }
    }

    /**
     * Listener changes must happen on the main thread, the same thread that iterates callListeners
     * in the callbacks.
     */
    fun addListener(listener: CallListener) {
        CommonUtils.assertMainThread()
        callListeners.add(listener)
    }

    fun removeListener(listener: CallListener) {
        CommonUtils.assertMainThread()
        callListeners.remove(listener)
    }

    /**
     * return all call_num of ongoing order
     */
    fun getLastCallnums(): HashMap<Any, JSONArray> {
        val list = HashMap<Any, JSONArray>()
        callnums.forEach { (_, b) ->
            val last = b.lastCallnum ?: return@forEach
            list[b.info] = last
        }
        return list
    }

    /**
     * Returns null when no module is registered under caller.name.
     */
    fun getStateOf(caller: Caller): Status? {
        return callnums[caller.name]?.state
    }

    /**
     * Must be called before start(), because onRelease snapshots the registered names to load
     * history. The current config is applied at once, so the module may already be running when
     * this returns.
     */
    fun register(callnum: CallnumModule) {
        if (started) {
            throw IllegalStateException("register after start!")
        }
        if (callnums[callnum.info.name] != null) {
            throw IllegalArgumentException("${callnum.info.name} already registered!")
        }
        callnums[callnum.info.name] = callnum
        applyConfig(configManager.getConfigInfo(), callnum)
    }

    /**
     * Modules without a configKey are started with an empty config on every apply. For keyed
     * modules, a null info changes nothing. A key missing from info tears the module down. A
     * present key reconfigures a running module and starts one that is torn down. For example,
     * after a key disappears and later comes back, the module goes through teardown and then
     * startup.
     */
    private fun applyConfig(info: ConfigInfo?, b: CallnumModule) {
        if (TextUtils.isEmpty(b.configKey)) {
            // check if this caller is always enabled
            b.startup(emptyConfig, callbackListener)
            return
        }
        if (info == null) {
            return
        }
        val cc = info.get(b.configKey!!)
        if (cc == null) {
            b.teardown()
        } else if (!b.state.isTeardown) {
            b.reconfig(cc)
        } else {
            b.startup(cc, callbackListener)
        }
    }

    private fun applyAllConfigs(info: ConfigInfo?) {
        callnums.values.forEach { b ->
            applyConfig(info, b)
        }
    }

    /**
     * "posV2" is never uploaded. Other calls are skipped when their JSON text equals the last one
     * uploaded for the same name, so repeats such as A, A, B, A send A, B, A.
     */
    private fun uploadCall(caller: Caller, callnum: JSONArray) {
        val name = caller.name
        if ("posV2" == name) return

        val last = last[name]
        val current = callnum.toString()
        if (!TextUtils.isEmpty(last) && current == last) {
            return
        }
        //  可能3S会不停的推相同的内容  因此这里根据引入一个状态区分
        this.last[name] = current

        //上传服务器
        val reqObj = JSONObject()
        try {
            reqObj.put("name",name)
            reqObj.put("style", caller.style)
            // The timestamp is in whole seconds since the epoch.
            reqObj.put("timeStamp", System.currentTimeMillis() / 1000)
            reqObj.put("callData", callnum)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.i(TAG, "uploadJson:$reqObj")
        val str = reqObj.toString()
        // Nothing is reported for pelvatix, for version 400, or for a body containing "menu"
        // anywhere, including inside the call data.
        if("pelvatix" != name
            && caller.version != 400
            && !str.contains("menu")){
            // "allCallNum" is overwritten each time, so it holds the name of the latest reported
            // caller, and "<name>_body" holds that caller's latest body.
            KeyValueStore.getInstance().putString("allCallNum", name, null)
            KeyValueStore.getInstance().putString(caller.name+"_body", str, null)
            EventReporter.getInstance().report("call", str, 3)
        }
    }

    private val timer = Timer()

    private var started = false
    /**
     * Calls onRelease directly: here it does not release anything but starts the history load for
     * the registered names.
     */
    fun start() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debugThrowable(TAG, null, "init start")
        }
        started = true
        onRelease()
    }

    /**
     * Runs on the main task once history is loaded. It registers the session checks with
     * DebugManager and starts it, then merges the loaded lists. A name present in both replaces
     * any entries recorded in memory before loading finished. Finally it triggers the call-number,
     * screen and config refreshers with the app context.
     */
    private fun didInited(historyHashMap: HashMap<String, ArrayList<History>>) {
        DebugManager.get().apply {
            registerDebugItem(AlrilixSessionCheck.instance)
            registerDebugItem(HukuSessionCheck.getInstance())
            registerDebugItem(XDYSession.get())
            registerDebugItem(MeiTuanSession.get())
            registerDebugItem(StarbucksSession.getInstance())
            start()
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debugThrowable(TAG, null, "inited with " + historyHashMap.keys)
        }
        history.putAll(historyHashMap)
        CallnumRefresher.getInstance().refresh(App.requireContext())
        ScreenRefresher.getInstance().refresh(App.requireContext())
        ConfigRefresher.getInstance().refresh(App.requireContext())
    }

    /**
     * Snapshots the registered names and posts the history load to the db task; the load in turn
     * posts didInited to the main task.
     */
    override fun onRelease() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debugThrowable(TAG, null, "init with " + callnums.keys)
        }
        // A copy, so the db thread does not iterate the live callnums map.
        val inited = ArrayList<String>(callnums.keys)
        App.dbTask.post(Func0Task {
            CallNumManager.Companion.createLoadHistoryTask(inited, this)
        })
    }

    /**
     * "posV2" is never recorded. Every other call is appended to the in-memory list, and the
     * oldest entries are dropped past 20, so a 21st record removes the first. "meituan" records
     * stay in memory only.
     */
    private fun recordHistory(caller: Caller, callnum: JSONArray) {
        if ("posV2" == caller.name) return

        var list = history[caller.name]
        if (list == null) {
            list = ArrayList<History>()
            history[caller.name] = list
        }
        list.add(History(System.currentTimeMillis(), callnum.toString()))
        while (list.size > 20) {
            list.removeAt(0)
        }
        if ("meituan" == caller.name) {
            return
        }
        val key = caller.name + "_history"
        if("pelvatix" != caller.name &&
                caller.version != 400){
            val str = callnum.toString()
            // Records containing "menu", pelvatix records and version 400 records stay in memory
            // only.
            if (str.contains("menu")) return

            // Saves the whole trimmed list under "<name>_history", the key createLoadHistoryTask
            // reads at the next start.
            kvStorage.put(key, kvStorage.codecOf(ListSerializer(History.serializer())),  list, null)
        }
    }

    /**
     * Runs once, when getInstance creates the singleton. It subscribes to config changes and adds
     * the "call" and "status" shell commands.
     */
    init {
        configManager.addConfigListener(configListener)
        RemoteShell.getInstance().addHandler(object :ShellCommand("call","show call info") {
            override fun handleCmd(context: CmdOutput, params: Args) {
                if (callnums.isEmpty()) {
                    context.sendError("No call info!")
                    return
                }
                // A module with a configKey but no loaded config is listed separately as
                // non-working. Every other module prints its info, config, state and history,
                // newest first.
                val emptyInfoCallNums = ArrayList<CallnumModule>()
                val builder = StringBuilder()
                builder.append("\nWorking calls:\n")
                callnums.values.forEach { c ->
                    if (!TextUtils.isEmpty(c.configKey) && c.config== null) {
                        // the config not loaded!
                        emptyInfoCallNums.add(c)
                    } else {
                        builder.append(c.info.name)
                            .append("/")
                            .append(c.info.style)
                            .append("/")
                            .append(c.info.version)
                            .append("\n")
                        builder.append("  config[${c.configKey}]: ")
                            .append(c.config)
                            .append("\n")
                        builder.append("  state: ")
                            .append(c.state)
                            .append("\n")
                        builder.append("  history: ")
                            .append("\n")

                        val callnumHistory = history[c.info.name] ?: emptyList<History>()
                        callnumHistory.reversed().forEach {
                            builder.append("   ")
                                .append(NetworkUtils2.formatTime(it.time))
                                .append(" - ")
                                .append(it.record)
                                .append("\n")
                        }
                    }
                }

                if (emptyInfoCallNums.isNotEmpty()) {
                    builder.append("\n").append("Non working calls:")
                        .append("\n")
                    emptyInfoCallNums.forEach {
                        builder.append("  ")
                            .append(it.info.name)
                            .append("/")
                            .append(it.info.style)
                            .append("/")
                            .append(it.info.version)
                            .append(" - ${it.configKey}")
                            .append("\n")
                    }
                }
                // The full report is sent through sendError, the same channel used for the "No
                // call info!" reply.
                context.sendError(builder.toString())
            }
        })

        RemoteShell.getInstance().addHandler(object :ShellCommand("status","show call status info") {
            override fun handleCmd(context: CmdOutput, params: Args) {
                // Becomes false as soon as any module's state is "info".
                var isFirst = true
                if (callnums.isEmpty()) {
                    context.sendError("No call info!")
                    return
                }
                val emptyInfoCallNums = ArrayList<CallnumModule>()
                val builder = StringBuilder()
                callnums.values.forEach { c ->
                    if("info" == c.state.state) {
                        isFirst = false
                    }
                }
                builder.append("\nWorking calls status info:\n")
                val debugItem = DebugManager.get()
                val sessionAll = debugItem.lastCheckSessionAll()
                builder.append(DebugManager.get().lastCheckSessionAll())
                // 如果没有可用的状态时，要检查是否配置相关的参数
                if(isFirst && sessionAll.isEmpty()){
                    val name = configManager.getScreenInfo()?.name
                    if(name != null && (name.contains("call") || name.contains("menu"))){
                    builder.append("没有配置参数，请检查是否配置\n")
                    }
                }
                callnums.values.forEach { c ->
                    if (!TextUtils.isEmpty(c.configKey) && c.config== null) {
                        // the config not loaded!
                        emptyInfoCallNums.add(c)
                    } else if ("info" == c.state.state) {
                        //检查注册信息，如果注册信息里有则忽略掉
                        if(DebugManager.get().checkRegisterList(c.info.name)){
                            return@forEach
                        }
                        val uptimeMillis = SystemClock.uptimeMillis()
                        val updateTime = c.state.updateTime
                        val currentTime = System.currentTimeMillis()
                        // Converts updateTime, treated as an uptimeMillis reading, to wall-clock
                        // time. For example, wall time 1,000,000, uptime 50,000 and updateTime
                        // 40,000 give 990,000, which is 10 s ago.
                        val diffTime = currentTime + updateTime - uptimeMillis
                        builder.append("\n  对接平台：")
                            .append(c.info.name)
                            .append("/")
                            .append(c.info.style)
                            .append("/")
                            .append(c.info.version)
                            .append(c.config)
                            .append("\n  最后更新时间：")
                            .append(Status.toString(diffTime))
                            .append("\n  当前状态: ")
                            .append(c.state.extra)
                            .append("\n  最后更新的数据：")

                        val callnumHistory = history[c.info.name] ?: emptyList<History>()

                        if(callnumHistory.isNotEmpty()){
                           // The last element of the list, which is the newest record.
                           val reverseHistory = callnumHistory.reversed()[0]
                            var oldHistoryTag = ""
                            // The tag is the first 99 characters and is shown only for records
                            // over 1000 characters. Records of 1000 characters or fewer are
                            // printed in full.
                            if(reverseHistory.record.length > 100){
                                oldHistoryTag = reverseHistory.record.substring(0, 99)
                            }
                            if (reverseHistory.record.length>1000){
                                builder.append("\n   ")
                                    .append(NetworkUtils2.formatTime(reverseHistory.time))
                                    .append(" - ")
                                    .append(oldHistoryTag)
                                    .append("\t....数据过长，省略展示")
                                    .append("\n")
                            } else{
                                builder.append("\n   ")
                                    .append(NetworkUtils2.formatTime(reverseHistory.time))
                                    .append(" - ")
                                    .append(reverseHistory.record)
                                    .append("\n")
                            }
                        }
                    }
                }

                context.sendError(builder.toString())
            }
        })
    }

}
