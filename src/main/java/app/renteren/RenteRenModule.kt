/*
 * Bridges POS order messages to two kinds of call-number display clients: Android clients through
 * a SocketManager socket engine and Windows clients through a gRPC server. Startup, or a reconfig
 * with enable set to 1, checks that the screen name contains "mini". It then starts the socket
 * engine at once and the gRPC server after 5 s. Each message from either side is decoded into
 * AlrilixPosData and recorded in the shared moduleStatus. It is then compared with the last data
 * for that side, sent back to the same client as a trimmed AlrilixMenuData and reported through
 * notifyNewCall. A pay-success show arms a timer that later replays the message as hidden. Every
 * status change is published through notifyStateChange and AlrilixSessionCheck.
 */
package app.renteren

import android.text.TextUtils
import android.util.Log
import app.alrilix.pos.AlrilixSessionCheck
import app.alrilix.pos.RebootCounter
import app.network.NetworkUtils2
import app.screen.ScreenClient2
import app.util.Logger
import app.util.NetworkMonitor
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import com.google.gson.Gson
import com.dorsazo.callnum.core.CallnumModule
import com.dorsazo.callnum.heyteapos.data.GlobalAlrilix
import com.dorsazo.callnum.heyteapos.data.AlrilixMenuData
import com.dorsazo.callnum.heyteapos.data.AlrilixPosData
import com.dorsazo.callnum.heyteapos.data.AlrilixStatus
import com.dorsazo.callnum.heyteapos.data.Parser
import com.dorsazo.data.Status
import com.dorsazo.grpclib.GRPCServer
import com.dorsazo.grpclib.GrpcServerData
import com.smart.oksocket.core.ChannelServer.ClientInfo2
import io.grpc.stub.ServerCallStreamObserver
import io.grpc.stub.StreamObserver
import net.renvavik.ServerAddress
import org.json.JSONArray
import org.json.JSONObject
import socket.SocketManager
import java.util.regex.Pattern

class RenteRenModule : CallnumModule(
    "alrilixPos", "waitready",
    1, "RenteRenSence_enable"
) {

    private val TAG = "PosCallnum"

    private val GSON = Gson()
    private val SETTINGS: ScreenClient2 = ScreenClient2.getInstance()
    private val serverControl = GRPCServer.get()
    /**
     * Shared by both listeners: server-ready flags, client lists and recent messages. Every change
     * to it is followed by publishStatus.
     */
    private val moduleStatus = AlrilixStatus()
    /**
     * Milliseconds used for the auto-hide delay when a message's showSuccessTimeMs is zero or
     * negative.
     */
    private val defaultShowTime = 10000L
    private val networkMonitor: NetworkMonitor = NetworkMonitor.getInstance()


    //-------------------------- Mini客户端 include socket Listener --------------------------
    private var callEngine: SocketManager? = null
    /**
     * At most one pending Android auto-hide task is kept, because scheduling and handling both
     * cancel the previous one first.
     */
    private var socketShowTimer: CancelableTask? = null
    private val socketListener: SocketManager.Listener = object : SocketManager.Listener() {
        // When the socket server goes down, the Android client list is cleared so the status no
        // longer lists clients that cannot be reached.
        override fun onServerStateChanged2(ready: Boolean) {
            Logger.info(TAG, "Android ~ onServerStateChanged ready = ${ready}")
            moduleStatus.serviceAndroidStatus = ready
            if (!ready) {
                moduleStatus.clientAndroidList.removeAll()
            }
            publishStatus()
            super.onServerStateChanged2(ready)
        }

        override fun onClientStateChanged(state: Int) {
            super.onClientStateChanged(state)
        }

        // A client in state 1 is sent a hidden message. Its IP is kept in the client list only
        // while its state is 3 or 4, and removed for any other state.
        override fun onReceive(clientInfo: ClientInfo2?) {
            super.onReceive(clientInfo)
            val msg = "Android ~ onClientStateChanged clientInfo:" + clientInfo
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debugThrowable(TAG, null, msg)
            }
            if (clientInfo != null) {
                if (clientInfo.state == 1) {
                    pushHiddenToAndroid(clientInfo)
                }
            }
            if (clientInfo != null && (4 == clientInfo.state || 3 == clientInfo.state)) {
                moduleStatus.clientAndroidList.add(clientInfo.ip.toString())
            } else {
                moduleStatus.clientAndroidList.remove(clientInfo?.ip.toString())
            }
            publishStatus()
        }

        override fun onError(type: Int, msg: String?) {
            super.onError(type, msg)
            Logger.error(TAG, "Android ~ onError $type")

        }

        // Only type 64 is handled, the same type registered with the JSON parser in
        // startCallEngine, and its payload is cast to String. Every type still returns the result
        // of super.onDispatch.
        override fun onDispatch(
            clientInfo: ClientInfo2?,
            type: Int,
            msg: Any?
        ): Boolean {
            if (type == 64) {
                Logger.warn(
                    TAG,
                    "Android ~ onNewClientMsg clientInfo:" + clientInfo + " , type:" + type + " , msg:" + msg
                );
                AlrilixSessionCheck.instance
                    .notifySuccess(1536, msg)
                handleAndroidMessage(clientInfo, msg as String)
            }
            return super.onDispatch(clientInfo, type, msg)
        }

        override fun onCustomDispatch(type: Int, msg: Any?): Boolean {
            return super.onCustomDispatch(type, msg)
        }

    }

    /**
     * Last data applied on the Android side. Each new message is compared to it with ==, and a
     * message equal to it is recorded in the status but not re-sent.
     */
    private var socketLastData = AlrilixPosData()
    /**
     * Posts the hidden payload through the normal handler on bgTask, so it is deduplicated,
     * cancels any pending timer and is echoed to the client like any other message.
     */
    private fun pushHiddenToAndroid(clientInfo: ClientInfo2) {
        val hsbPos = AlrilixPosData()
        hsbPos.showBool = false
        val json: String = GSON.toJson(hsbPos)
        App.bgTask.post(Func0Task { handleAndroidMessage(clientInfo, json) })
    }

    /**
     * The message is recorded and published before the duplicate check, so repeats still show in
     * the status. Any pending hide timer is cancelled so that a newer message wins. Example: a
     * pay-success show with showSuccessTimeMs 3000 is echoed at once. After 3000 ms the same data
     * with showBool false passes through here again, differs from the last data, is echoed as
     * hidden and arms no new timer.
     */
    private fun handleAndroidMessage(
        clientInfo: ClientInfo2?, msg: String
    ) {
        if (TextUtils.isEmpty(msg)) {
            return
        }
        val newData: AlrilixPosData = GSON.fromJson(msg, AlrilixPosData::class.java)
        moduleStatus.lastThreeData.add(msg)
        publishStatus()
        if (socketLastData == newData) {
            return
        }
        cancelAndroidShow()
        if (newData.showBool && newData.showType == GlobalAlrilix.SHOW_TYPE_PAY_SUCCESS) {
            scheduleAndroidShow(clientInfo, msg)
        }
        socketLastData = newData
        val showData = AlrilixMenuData()
        showData.showBool = newData.showBool
        showData.showType = newData.showType
        showData.timestamp = newData.timestamp
        showData.orderKey = newData.orderKey
        val json: String = GSON.toJson(showData)
        App.bgTask.post(Func0Task { sendToAndroidClient(clientInfo, json) })
        notifyNewCall(JSONArray().put(JSONObject(msg)))
    }

    /**
     * This does nothing once releaseCallEngine has cleared callEngine, for example after teardown
     * but before a posted send runs, or when the client is null.
     */
    private fun sendToAndroidClient(clientInfo: ClientInfo2?, msg: String) {
        val localEngine = callEngine ?: return
        if (clientInfo != null) {
            localEngine.sendToClient(clientInfo, 64, msg)
        }
    }

    //-------------------------- Prs大屏 include socket Listener --------------------------

    private var serverThread: Thread? = null
    /**
     * Delayed gRPC start. stopGrpcServer cancels it so that a stopped server is not started again
     * afterwards.
     */
    private var grpcStartTask: CancelableTask? = null
    private var grpcShowTimer: CancelableTask? = null
    private val grpcListener: GRPCServer.GrpcServerListener = object : GRPCServer.GrpcServerListener {
        // Replaces the whole Windows client list with the server's current snapshot rather than
        // applying individual changes.
        override fun onClientList(clientList: List<String>) {
            val msg = "windows ~ updateClientList clientList:$clientList"
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debugThrowable(TAG, null, msg)
            }
            moduleStatus.clientWindowsList.removeAll()
            moduleStatus.clientWindowsList.addAll(clientList)
            publishStatus()
        }

        // When the server reports not ready, the Windows client list is cleared and
        // scheduleGrpcStart stops the server and starts it again 5 s later, so the gRPC side
        // restarts itself.
        override fun onServerStateChanged(ready: Boolean) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debugThrowable(TAG, null, "Windows ~ ServerStateChanged ready:$ready");
            }
            moduleStatus.serviceWinStatus = ready
            if (!ready) {
                moduleStatus.clientWindowsList.removeAll()
                scheduleGrpcStart()
            }
            publishStatus()
        }

        // Only "Address already in use" errors are counted. Each one increments RebootCounter
        // until the count exceeds 5. At that point the counter is reset and the process exits 2000
        // ms later on the main task. Starting from 0, the seventh such error exits.
        override fun onServerError(throwable: Throwable?) {
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.errorThrowable(TAG, throwable, "Windows ~ onServerError: ")
            }
            if (throwable != null) {
                val errorMessage = throwable.message
                if (errorMessage != null && errorMessage.contains("Address already in use")) {
                    if (RebootCounter.getRebootCount() > 5) {
                        RebootCounter.reset()
                        App.mainTask.postDelayed(Func0Task { System.exit(0) }, 2000)
                    } else {
                        RebootCounter.increment()
                    }
                }
            }
        }

        // Mirrors the Android type-64 path, but for gRPC messages, which are already strings.
        override fun onNewClientMsg(observer: StreamObserver<GrpcServerData>?, msg: String) {
            Logger.debug(TAG, "Windows ~ onNewClientMsg client:$observer, message:$msg");
            AlrilixSessionCheck.instance
                .notifySuccess(1536, msg)
            handleWindowsMessage(observer, msg)
        }

        // Any client state change pushes a hidden message to that observer, which resets its
        // display through the usual handler.
        override fun onClientStateChanged(observer: StreamObserver<GrpcServerData>?) {
            pushHiddenToWindows(observer)
        }

    }

    private var grpcLastData = AlrilixPosData()
    private fun pushHiddenToWindows(observer: StreamObserver<GrpcServerData>?) {
        val hsbPos = AlrilixPosData()
        hsbPos.showBool = false
        val json: String = GSON.toJson(hsbPos)
        App.bgTask.post(Func0Task { handleWindowsMessage(observer, json) });
    }

    /**
     * Same steps as handleAndroidMessage, but with its own last data, timer and send path, so the
     * two sides never suppress or cancel each other.
     */
    private fun handleWindowsMessage(
        grpcEndClient: StreamObserver<GrpcServerData>?,
        msg: String,
    ) {
        if (TextUtils.isEmpty(msg)) {
            return
        }
        val newData: AlrilixPosData = GSON.fromJson(msg, AlrilixPosData::class.java)
        moduleStatus.lastThreeData.add(msg)
        publishStatus()
        if (grpcLastData == newData) {
            return
        }
        cancelWindowsShow()
        if (newData.showBool && newData.showType == GlobalAlrilix.SHOW_TYPE_PAY_SUCCESS) {
            scheduleWindowsShow(grpcEndClient, msg)
        }
        grpcLastData = newData
        val showData = AlrilixMenuData()
        showData.showBool = newData.showBool
        showData.showType = newData.showType
        showData.timestamp = newData.timestamp
        showData.orderKey = newData.orderKey
        val json: String = GSON.toJson(showData)
        App.bgTask.post(Func0Task { sendToWindowsClient(grpcEndClient, json) })
        notifyNewCall(JSONArray().put(JSONObject(msg)))
    }

    /**
     * The observer is cast to ServerCallStreamObserver to read isCancelled, so disconnected
     * callers receive nothing.
     */
    private fun sendToWindowsClient(grpcEndClient: StreamObserver<GrpcServerData>?, data: String) {
        if (serverControl == null) {
            return
        }
        if (grpcEndClient != null) {
            val client = grpcEndClient as ServerCallStreamObserver<GrpcServerData>
            if (!client.isCancelled) {
                client.onNext(GrpcServerData.newBuilder().setMessage(data).build())
            }
        }
    }

    //-------------------------- Sence Module --------------------------
    private fun checkScreenAndStart() {
        // Reports progress to AlrilixSessionCheck under 256 and then 512, with the screen name.
        // Only a mini screen starts either server; any other screen starts nothing.
        AlrilixSessionCheck.instance.notifySuccess(256, "")
        val screenInfo = SETTINGS.getScreenInfo()
        if (isMiniScreen(screenInfo?.name)) {
            AlrilixSessionCheck.instance
                .notifySuccess(512, screenInfo?.name)
            startCallEngine()
            scheduleGrpcStart()
        } else {
            AlrilixSessionCheck.instance
                .notifyError(512, screenInfo?.name)
        }
    }

    /**
     * Stopping first prevents two servers from running at once. Repeated calls within 5 s cancel
     * the earlier pending start, so only the last one fires, on a new thread with the listener
     * attached.
     */
    private fun scheduleGrpcStart() {
        stopGrpcServer()
        grpcStartTask = App.bgTask.postDelayed(Func0Task {
            serverThread = Thread { serverControl.apply { setGrpcServerListener(grpcListener);start() } }
            serverThread?.start()
        }, 5000)
    }

    /**
     * Releases any previous engine and then chains registerHandler, addListener and connect on the
     * SocketManager singleton, using the local IP and port 12315. Each step runs on the previous
     * step's result, so a null anywhere silently skips the rest.
     */
    private fun startCallEngine() {
        releaseCallEngine()
        callEngine = SocketManager.getInstance()
        val serverAddress: ServerAddress = ServerAddress(
            100, NetworkUtils2.getLocalIp(), 12315
        )
        val handlerEngine: SocketManager? = callEngine?.registerHandler(
            64,
            Parser.PARSER_JSON
        )
        val listenerEngine: SocketManager? = handlerEngine?.addListener(socketListener)
        listenerEngine?.connect(serverAddress)
    }

    /**
     * Detaches this module's listener, closes the engine and clears the field. Any later
     * sendToAndroidClient then returns early.
     */
    private fun releaseCallEngine() {
        if (callEngine != null) {
            callEngine?.removeListener(socketListener)
            callEngine?.close()
            callEngine = null
        }
    }

    /**
     * Always tears down first, then restarts only when enable is 1. A missing "enable" reads as 0
     * through optInt, so the module stays stopped.
     */
    override fun onReconfig(config: JSONObject) {
        val enable = config.optInt("enable")
        onTeardown()
        if (enable == 1) {
            checkScreenAndStart()
        }
    }

    /**
     * Unlike onReconfig, this does not tear down before starting.
     */
    override fun onStartup(config: JSONObject) {
        val enable = config.optInt("enable")
        if (enable != 1) {
            return
        }
        checkScreenAndStart()
    }

    override fun onTeardown() {
        releaseCallEngine()
        stopGrpcServer()
    }

    /**
     * Cancels the pending delayed start, stops the server and drops the thread reference.
     */
    private fun stopGrpcServer() {
        grpcStartTask?.cancel()
        grpcStartTask = null
        serverControl.stop()
        if (serverThread != null) {
            serverThread = null
        }
    }


    //-------------------------- others --------------------------

    private fun scheduleWindowsShow(
        grpcEndClient: StreamObserver<GrpcServerData>?,
        msg: String
    ) {
        // The message is parsed again with only showBool switched to false, keeping the timestamp
        // and orderKey. The replay therefore differs from the last data and passes the duplicate
        // check. The delay uses showSuccessTimeMs when positive: 0 gives 10000 ms and 2500 gives
        // 2500 ms.
        val newData: AlrilixPosData = GSON.fromJson(msg, AlrilixPosData::class.java)
        newData.showBool = false
        val jsonString: String = GSON.toJson(newData)
        cancelWindowsShow()
        val delayTime =
            if (newData.showSuccessTimeMs <= 0L) defaultShowTime else newData.showSuccessTimeMs
        grpcShowTimer = App.bgTask.postDelayed(
            Func0Task { handleWindowsMessage(grpcEndClient, jsonString) },
            delayTime
        )
    }

    private fun scheduleAndroidShow(
        clientInfo: com.smart.oksocket.core.ChannelServer.ClientInfo2?,
        msg: String
    ) {
        // Android twin of scheduleWindowsShow, using socketShowTimer and handleAndroidMessage.
        val newData: AlrilixPosData = GSON.fromJson(msg, AlrilixPosData::class.java)
        newData.showBool = false
        val jsonString: String = GSON.toJson(newData)
        cancelAndroidShow()
        val delayTime =
            if (newData.showSuccessTimeMs <= 0L) defaultShowTime else newData.showSuccessTimeMs
        socketShowTimer = App.bgTask.postDelayed(
            Func0Task { handleAndroidMessage(clientInfo, jsonString) },
            delayTime
        )
    }

    /**
     * Safe to call repeatedly; it always leaves grpcShowTimer null.
     */
    private fun cancelWindowsShow() {
        if (grpcShowTimer != null) {
            grpcShowTimer!!.cancel()
        }
        grpcShowTimer = null
    }

    private fun cancelAndroidShow() {
        if (socketShowTimer != null) {
            socketShowTimer!!.cancel()
        }
        socketShowTimer = null
    }

    /**
     * Case-insensitive search for "mini" anywhere in the name: "POS MINI 2" matches, and a null or
     * empty name returns false.
     */
    private fun isMiniScreen(modelInfo: String?): Boolean {
        return if (TextUtils.isEmpty(modelInfo)) {
            false
        } else Pattern.compile("mini", Pattern.CASE_INSENSITIVE).matcher(
            modelInfo
        ).find()
    }

    /**
     * Reports 768 as a success only when both the socket and gRPC servers are ready; otherwise it
     * reports an error carrying the full status.
     */
    private fun notifyStatus() {
        if (moduleStatus.serviceAndroidStatus && moduleStatus.serviceWinStatus) {
            AlrilixSessionCheck.instance
                .notifySuccess(768, moduleStatus)
        } else {
            AlrilixSessionCheck.instance
                .notifyError(768, moduleStatus)
        }
    }

    /**
     * Called after every change to moduleStatus, so the module state and the session check always
     * see the latest snapshot.
     */
    private fun publishStatus() {
        notifyStateChange(Status.info(moduleStatus.toString()))
        notifyStatus()
    }
}
