/*
 * Receives third-party POS call data over a socket link and turns it into call lists for the
 * display. It also reports connection status and relays image URLs from IM control messages.
 * onStartup and onReconfig both go through applyConfig. That method reads call_mode to run either
 * as server, replying to the sending client, or as client, replying to the server. Both modes feed
 * type 64 payloads into handleClientPosData or handlePosData, which echo the menu back and pass it
 * to handleMenuData. handleMenuData dedupes, flags, reorders and reshapes the calls before
 * notifyNewCall. The shared status object collects service text, client IPs and recent payloads,
 * and its toString is pushed as the module state after each change.
 */
package com.dorsazo.callnum.thirdpartypos

import android.text.TextUtils

import ashy.earl.common.app.App
import ashy.earl.common.task.Func0Task

import app.im.ImClient
import app.im.ImMessageListener

import app.screen.ScreenClient2
import app.util.Logger

import com.google.gson.Gson

import com.dorsazo.callnum.core.CallnumModule
import com.dorsazo.callnum.heyteapos.data.Parser
import com.dorsazo.callnum.thirdpartypos.data.GlobalStatus
import com.dorsazo.callnum.thirdpartypos.data.AlrilixStatus
import com.dorsazo.callnum.thirdpartypos.data.NewPosCall
import com.dorsazo.callnum.thirdpartypos.data.ThirdpartyMenuData
import com.dorsazo.callnum.thirdpartypos.data.ThirdpartyPosData
import com.dorsazo.data.Status

import com.smart.oksocket.core.ChannelServer

import socket.SocketManager

import net.renvavik.ServerAddress

import app.network.NetworkUtils2

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.util.regex.Pattern

class ThirdPartyPosModule : CallnumModule("thirdPartyPos", "waitready", 1, "shutuo_openapi_call") {
    private val logTag = "ThirdPartyCallnum"

    private val screenInfoProvider = ScreenClient2.getInstance()
    private val status = AlrilixStatus()
    private val gson = Gson()

    /**
     * "1" selects server mode and any other value selects client mode. stopSocketClient also reads
     * it to decide which listener to detach.
     */
    private var callMode = "1"

    /**
     * messageListener is registered on this client in applyConfig and removed in stopSocketClient.
     */
    private val messageParser = ImClient.getInstance()
    /**
     * Set on STCallHelper in applyConfig and cleared in onTeardown; forwards helper status text
     * and call arrays unchanged.
     */
    private val callStateListener = object : STCallHelper.CallListener {
        override fun onStatusMessage(state: String) {
            notifyStateChange(Status.info(state))
        }

        override fun onDataReady(callArray: JSONArray) {
            notifyNewCall(callArray)
        }

    }

    /**
     * Holds the last payload that parsed to a non-null object; a failed or null parse leaves it as
     * it was.
     */
    private var posData: ThirdpartyPosData = ThirdpartyPosData()

    /**
     * Null until a mode starts and again after stopSocketClient; every send goes through ?. and
     * does nothing while it is null.
     */
    private var socketClient: SocketManager? = null
    private val serverListener = object : SocketManager.Listener() {
        override fun onReceive(clientInfo: ChannelServer.ClientInfo2?) {
            super.onReceive(clientInfo)
            Logger.debug(logTag, "Android ~ onClientStateChanged clientInfo:" + clientInfo)
            clientInfo?.state
            // A client in state 4 or 3 has its IP added; any other state removes it.
            if (clientInfo != null && 4 == clientInfo.state
                || clientInfo != null && 3 == clientInfo.state
            ) {
                status.clientAndroidList.add(clientInfo?.ip.toString())
            } else {
                status.clientAndroidList.remove(clientInfo?.ip.toString())
            }
            pushStatus()
        }

        override fun onError(msgResId: Int, errorMsg: String?) {
            super.onError(msgResId, errorMsg)
            Logger.error(logTag, "Android ~ onError " + msgResId)
        }

        override fun onDispatch(info: ChannelServer.ClientInfo2?, type: Int, data: Any?): Boolean {
            // Only type 64, the type registered with the JSON parser at startup, is handled here,
            // and its data must be a String for the cast in the log line.
            if (type == 64) {
                Logger.warn(
                    logTag,
                    "Android ~ onNewClientMsg clientInfo:" + info + " , type:" + type + " , msg:" + data as String
                )
                // Passes the sender along so the reply goes back to that same client.
                handleClientPosData(info, data)
            }
            return super.onDispatch(info, type, data)
        }

        override fun onCustomDispatch(type: Int, data: Any?): Boolean {
            return super.onCustomDispatch(type, data)
        }

        override fun onServerStateChanged2(ready: Boolean) {
            Logger.info(logTag, "Android ~ onServerStateChanged ready = $ready")
            if (ready) {
                status.serviceAndroidStatus = "运行正常"
            } else {
                status.serviceAndroidStatus = "服务已关闭"
                // Once the server is down, every tracked client IP is dropped.
                status.clientAndroidList.removeAll()
            }
            pushStatus()
            super.onServerStateChanged2(ready)
        }

        override fun onClientStateChanged(stateCode: Int) {
            super.onClientStateChanged(stateCode)
        }
    }

    /**
     * Used in client mode: processed payloads are echoed to the server, and custom dispatches of
     * type 64 are handled as well.
     */
    private val clientListener = object : SocketManager.Listener() {
        override fun onReceive(clientInfo: ChannelServer.ClientInfo2?) {
            super.onReceive(clientInfo)
            Logger.debug(logTag, "Android ~ onClientStateChanged clientInfo:" + clientInfo)
            clientInfo?.let {
                // State 1 sets the service text and pushes it before the add or remove below, so
                // one event can push status twice.
                if (it.state == 1) {
                    status.serviceAndroidStatus = "发现链接"
                    pushStatus()
                }
            }
            if (clientInfo != null && 4 == clientInfo.state
                || clientInfo != null && 3 == clientInfo.state
            ) {
                status.clientAndroidList.add(clientInfo?.ip.toString())
            } else {
                status.clientAndroidList.remove(clientInfo?.ip.toString())
            }
            pushStatus()
        }

        override fun onError(msgResId: Int, errorMsg: String?) {
            super.onError(msgResId, errorMsg)
            Logger.error(logTag, "Android ~ onError " + msgResId)
        }

        override fun onDispatch(info: ChannelServer.ClientInfo2?, type: Int, data: Any?): Boolean {
            if (type == 64) {
                Logger.warn(
                    logTag,
                    "Android ~ onNewClientMsg clientInfo:" + info + " , type:" + type + " , msg:" + data as String
                )
                handlePosData(data)
            }
            return super.onDispatch(info, type, data)
        }

        override fun onCustomDispatch(type: Int, data: Any?): Boolean {
            if (type == 64) {
                Logger.warn(
                    logTag,
                    "Android ~ onNewClientMsg type:" + type + " , msg:" + data as String
                )
                handlePosData(data)
            }
            return super.onCustomDispatch(type, data)
        }

        override fun onServerStateChanged2(ready: Boolean) {
            Logger.info(logTag, "Android ~ onServerStateChanged ready = $ready")
            if (ready) {
                status.serviceAndroidStatus = "运行正常"
            } else {
                status.serviceAndroidStatus = "服务已关闭"
                status.clientAndroidList.removeAll()
            }
            pushStatus()
            super.onServerStateChanged2(ready)
        }

        override fun onClientStateChanged(stateCode: Int) {
            super.onClientStateChanged(stateCode)
        }
    }

    /**
     * call_mode is read before the entityid check, so callMode changes even when the method
     * returns early with no socket started. After registering the IM listener, it also returns
     * when there is no screen info, when the name contains "mini" in any case, or when the name
     * lacks the lowercase "call". For example, "Call-Mini" stops at the mini check, while "front
     * call" goes on to start sockets.
     */
    private fun applyConfig(config: JSONObject) {
        val entityId = config.optString("entityid")
        callMode = config.optString("call_mode", "1")

        Logger.debug(logTag, "call_mode: $callMode，entityid: $entityId")
        if (entityId.isNullOrEmpty()) return

        messageParser.addListener(messageListener)

        Logger.debug(logTag, "onStartup: ThirdParty ShuTuo Server callnum")
        val screenInfo = screenInfoProvider.getScreenInfo() ?: return
        if (screenInfo.name.isMiniDevice) return
        if (!screenInfo.name.contains("call")) return

        if (callMode == "1") {
            startServerMode()
        } else {
            startClientMode()
        }
        // startServerMode and startClientMode both call stopSocketClient, which removes
        // messageListener, so it has to be added again here.
        messageParser.addListener(messageListener)

        STCallHelper.getInstance().setListener(callStateListener)
        STCallHelper.getInstance().start()
    }

    /**
     * Compiles the pattern on each call and matches "mini" anywhere in the name in any case, so
     * "HallMINI2" counts; an empty name is never a mini device.
     */
    private val String.isMiniDevice: Boolean
        get() {
            if (TextUtils.isEmpty(this)) return false
            val pattern = Pattern.compile("mini", Pattern.CASE_INSENSITIVE)
            val matcher = pattern.matcher(this)
            return matcher.find()
        }

    private fun pushStatus() {
        notifyStateChange(Status.info(status.toString()))
    }

    /**
     * The highest calledTimestamp of any flagged ready call; it is never reset, not even by
     * onReconfig.
     */
    private var lastCalledTimestamp = 0L
    /**
     * Raw text of the last menu payload that parsed; an identical payload is skipped.
     */
    private var lastCallJson = ""

    private fun handleMenuData(menuData: String?) {
        if (menuData == null || TextUtils.equals(menuData, lastCallJson)) return
        // A payload that fails to parse or yields null returns before lastCallJson is updated, so
        // sending it again is tried again.
        val calls = try {
            gson.fromJson<MutableList<NewPosCall>>(menuData, PosCallListType().type)
        } catch (e: Exception) {
            null
        } ?: return
        lastCallJson = menuData
        val posCalls = mutableListOf<NewPosCall>()
        for (call in calls) {
            if (TextUtils.equals(call.state, "ready")) {
                // Flag a ready call that is newer than any seen before
                if (call.calledTimestamp > lastCalledTimestamp) {
                    call.visitorStatus = "1314"
                    lastCalledTimestamp = call.calledTimestamp
                }
            }
            posCalls.add(call)
        }
        // The calls are sent in the opposite order to the one in the payload.
        posCalls.reverse()
        val json = gson.toJson(posCalls)
        try {
            val array = JSONArray(json)
            val out = JSONArray()
            for (i in 0 until array.length()) {
                val jo = array.getJSONObject(i)
                // The call's values field becomes a one-element array holding its string form; a
                // missing values gives [""].
                val values = jo.optString("values")
                val valueArray = JSONArray()
                valueArray.put(values)
                jo.put("values", valueArray)
                out.put(jo)
            }
            notifyNewCall(out)
        } catch (e: JSONException) {
            Logger.errorFormat(logTag, "callApi() ", e)
        }
    }

    /**
     * The raw JSON is added to lastThreeData and pushed even when it parses to null; a payload
     * that throws while parsing is never recorded.
     */
    private fun handleClientPosData(clientInfo: ChannelServer.ClientInfo2?, json: String) {
        if (TextUtils.isEmpty(json)) return
        val posData: ThirdpartyPosData
        try {
            val parsed: ThirdpartyPosData? = gson.fromJson(json, ThirdpartyPosData::class.java)
            status.lastThreeData.add(json)
            pushStatus()
            posData = parsed ?: return
        } catch (e: Exception) {
            return
        }
        this.posData = posData

        // The reply wraps the received dataMenu and timestamp with the call data type. It is sent
        // on the background task, and handleMenuData runs at once on the current thread without
        // waiting for the send.
        val data = ThirdpartyMenuData()
        data.dataType = GlobalStatus.DATA_TYPE_CALL
        data.timestamp = this.posData.timestamp
        data.dataBack = posData.dataMenu
        val response = gson.toJson(data)

        Logger.debug(logTag, "receivePosData: json=$response")
        App.bgTask.postTask(Func0Task { runClientPosData(clientInfo, response) })

        handleMenuData(posData.dataMenu)
    }

    private fun runClientPosData(clientInfo: ChannelServer.ClientInfo2?, json: String) {
        sendToClient(clientInfo, json)
    }

    /**
     * Same steps as handleClientPosData, but the reply goes to the server rather than to a single
     * client.
     */
    private fun handlePosData(json: String) {
        if (TextUtils.isEmpty(json)) return
        val posData: ThirdpartyPosData
        try {
            val parsed: ThirdpartyPosData? = gson.fromJson(json, ThirdpartyPosData::class.java)
            status.lastThreeData.add(json)
            pushStatus()
            posData = parsed ?: return
        } catch (e: Exception) {
            return
        }
        this.posData = posData

        val data = ThirdpartyMenuData()
        data.dataType = GlobalStatus.DATA_TYPE_CALL
        data.timestamp = this.posData.timestamp
        data.dataBack = posData.dataMenu
        val response = gson.toJson(data)

        Logger.debug(logTag, "receivePosData: json=$response")
        App.bgTask.postTask(Func0Task { runPosData(response) })

        handleMenuData(posData.dataMenu)
    }

    private fun runPosData(json: String) {
        sendToServer(json)
    }

    private fun sendToServer(data: String) {
        socketClient?.sendToServer(64, data)
    }

    private fun sendToClient(clientInfo: ChannelServer.ClientInfo2?, data: String) {
        // Nothing is sent when there is no socket or no target client.
        socketClient?: return
        if (clientInfo != null) {
            socketClient?.sendToClient(clientInfo, 64, data)
        }
    }

    /**
     * Replaces any running socket with the shared SocketManager, registers the JSON parser for
     * type 64 and attaches serverListener. It then connects on the local IP, port 12315; client
     * mode differs only in the first argument and the listener.
     */
    private fun startServerMode() {
        stopSocketClient()
        socketClient = SocketManager.getInstance()
        val address = ServerAddress(100, NetworkUtils2.getLocalIp(), 12315)
        socketClient?.registerHandler(64, Parser.PARSER_JSON)
            ?.addListener(serverListener)
            ?.connect(address)
    }

    private fun startClientMode() {
        stopSocketClient()
        socketClient = SocketManager.getInstance()
        val address = ServerAddress(200, NetworkUtils2.getLocalIp(), 12315)
        socketClient?.registerHandler(64, Parser.PARSER_JSON)
            ?.addListener(clientListener)
            ?.connect(address)
    }

    /**
     * Also drops the IM listener. The listener it detaches depends on the current callMode, so it
     * must run before callMode takes a new value.
     */
    private fun stopSocketClient() {
        messageParser.removeListener(messageListener)
        if (socketClient != null) {
            if (callMode == "1") {
                socketClient?.removeListener(serverListener)
            } else {
                socketClient?.removeListener(clientListener)
            }
            socketClient?.close()
            socketClient = null
        }
    }

    override fun onReconfig(config: JSONObject) {
        // Stops first so the listener of the old mode is removed before applyConfig reads the new
        // call_mode.
        stopSocketClient()
        applyConfig(config)
    }

    override fun onStartup(config: JSONObject) {
        applyConfig(config)
    }

    override fun onTeardown() {
        // The helper's listener is cleared before the helper is stopped, so no late status or call
        // reaches the module.
        STCallHelper.getInstance().setListener(null)
        STCallHelper.getInstance().stop()
        stopSocketClient()
    }

    /**
     * Keeps the 16 most recent image URLs, duplicates allowed, and survives reconfiguration.
     */
    private val imageUrls = mutableListOf<String>()
    private val messageListener = object : ImMessageListener {
        override fun onNewMsg(from: String, msg: String) {
            // Messages that are not control messages, other commands and empty URLs are ignored.
            val command = ImClient.parseControlMessage(msg) ?: return
            if (TextUtils.equals(command.optString("cmd"), "cmd_third_party_pos_add_img")) {
                val url = command.optString("imageUrl")
                if (TextUtils.isEmpty(url)) return
                if (imageUrls.size >= 16) {
                    imageUrls.removeAt(0)
                }
                imageUrls.add(url)
                // The whole list is sent each time; a 17th URL drops the oldest one and sends 16
                // entries.
                val jsonArray = JSONArray()
                for (item in imageUrls) {
                    val jo = JSONObject()
                    jo.put("imageUrl", item)
                    jsonArray.put(jo)
                }
                notifyNewCall(jsonArray)
            }
        }

        override fun onStateChanged(state: Int) {
        }
    }

}
