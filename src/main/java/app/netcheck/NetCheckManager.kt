/*
 * Runs a network check when an IM control message asks for one, then uploads the result. The
 * listener set up in init posts measureDownloadSpeed to the main task. The download callback works
 * out the speed in KB/s and passes it to pingAndReport, which pings a host ten times and packs
 * speed, packet loss and average time into one event. It then posts uploadEvents back to the main
 * task. speedTask and uploadTask each hold the running request of their stage, so starting that
 * stage again cancels the previous request. Callers get the single shared instance from
 * getInstance.
 */
package app.netcheck

import android.net.TrafficStats
import android.text.TextUtils
import android.util.Log
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import com.dorsazo.checklib.checknet.CheckNetNote
import com.dorsazo.checklib.checknet.DownloadFileApi
import com.dorsazo.checklib.checknet.EventRptItem
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import apirequest.ResultCallback
import app.im.ImClient
import app.im.ImMessageListener
import app.screen.ScreenClient2
import app.util.Logger
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.serialization.json.Json
import shell.client.RuntimeModule

class NetCheckManager private constructor() {
    //获取xx s下载速度，xx s上传数据量
    private var speedTask: CancelableTask? = null
    private var uploadTask: CancelableTask? = null
    private val imClient = ImClient.getInstance()


    init {
        imClient.addListener(object : ImMessageListener {
            override fun onStateChanged(state: Int) {
                //在此不处理
            }

            override fun onNewMsg(from: String, msg: String) {
                //消息通知
                val json = ImClient.parseControlMessage(msg) ?: return
                val cmd = json.optString("cmd")
                //print log
                if (cmd == "ds_network_check") {
                    Logger.debug(TAG, "ImClient ~ onNewMsg cmd = $cmd")
                    App.mainTask.postTask(Func0Task { measureDownloadSpeed() })
                }
            }

        })
    }

    private fun uploadEvents(eventsInfo: JSONArray) {
        // Any upload still pending is cancelled, so at most one upload request is held at a time.
        uploadTask?.cancel()
        uploadTask = null
        val screenInfo = ScreenClient2.getInstance().getScreenInfo()
        val sid = screenInfo?.id
        uploadTask = UploadRequest(sid, eventsInfo).makeRequest(UploadCallback())
    }

    private class UploadRequest(private val sid: Long?, private val json: JSONArray) :
        ApiRequest("upt_json") {
        override fun requestApi(engine: NetCore): Boolean? {
            // sid is quoted as a string while the events array is inlined as raw JSON, e.g.
            // {"sid": "42","event_ds_abn_rpt":[{...}]}; a null sid is written as "null".
            return engine.callApi("GC", "/geo/api_ds/json", "upt_json", """{"sid": "${sid}","event_ds_abn_rpt":${json}}""", { true })
        }
    }

    private fun measureDownloadSpeed() {
        speedTask?.cancel()
        speedTask = null
        val start = System.currentTimeMillis()
        getRxKilobytes()
        // The Long result is treated as the number of bytes downloaded, and the request runs on
        // App.apiTask under the default policy.
        speedTask = DownloadFileApi()
            .makeRequest(ResultCallback<Long, NetCoreException> { result, error ->
                onSpeedMeasured(start, result, error)
            }, App.apiTask, ApiRequest.defaultPolicy)
    }

    private fun onSpeedMeasured(
        start: Long,
        result: Long?,
        error: NetCoreException?
    ) {
        speedTask?.cancel()
        // Speed is bytes * 1000 / elapsed ms / 1024, with a null result counted as 0 and elapsed
        // raised to at least 1 ms so it never divides by zero; e.g. 2,048,000 bytes in 2000 ms
        // gives 1000 KB/s. Integer division drops fractions, and the logged time is in whole
        // seconds.
        val end = System.currentTimeMillis()
        // 计算下载速度（KB/s）
        val downloadSpeed = (result ?: 0) * 1000 / maxOf(end - start, 1) / 1024 // KB/s

        val msg =
            "ds_network_check  Bytes = $result , time = ${(end - start) / 1000}, network speed = $downloadSpeed kb/s"
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, null, msg)
        }

        //2.get ping
        pingAndReport(downloadSpeed.toString())

    }

    private fun getRxKilobytes(): Long {
        // 获取 UID
        val uid = App.requireContext().applicationInfo.uid
        // 获取总接收字节数
        val received = TrafficStats.getUidRxBytes(uid)
        // 转换为 KB
        if (received == TrafficStats.UNSUPPORTED.toLong()) {
            // Returns 0 when per-UID traffic is unsupported, otherwise the bytes received by this
            // app's UID divided down to KB.
            return 0
        }
        return received / 1024

    }


    private fun parsePingAverage(pingOutput: String): String {
        // Only times with a decimal point match, e.g. "time=10.5 ms"; samples 10.5 and 11.5 give
        // "11.00", and no match gives "-1.0".
        val pingAvgPattern = Regex("time=(\\d+\\.\\d+) ms")
        val times = ArrayList<Double>()
        for (match in pingAvgPattern.findAll(pingOutput)) {
            val time = match.groupValues[1].toDoubleOrNull()
            if (time != null) {
                times.add(time)
            }
        }
        return if (times.isNotEmpty()) {
            String.format("%.2f", times.average())
        } else {
            "-1.0"
        }
    }

    private fun parsePacketLoss(pingOutput: String): Double {
        val packetLossPattern = Regex("(\\d+)% packet loss")
        // Takes the first "N% packet loss" figure, so "0% packet loss" gives 0.0; if the figure is
        // absent or can't be parsed, the result is -1.0.
        return packetLossPattern.find(pingOutput)?.groups?.get(1)?.value?.toDoubleOrNull() ?: -1.0
    }

    private fun pingAndReport(speed: String) {
        // Sends ten echo requests, and a null or empty output falls through to the -1 values
        // below.
        val ping = RuntimeModule.getInstance().runShell("ping -c 10 www.baidu.com")
        val msg = "ds_network_check ping result -> $ping"
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(
                TAG,
                null,
                msg
            )
        }
        val note =
            if (!TextUtils.isEmpty(ping)) {
                val parsePacketLoss = parsePacketLoss(ping!!)
                val parsePingAverage = parsePingAverage(ping)
                CheckNetNote(speed, parsePacketLoss.toString(), parsePingAverage)
            } else {
                CheckNetNote(speed, "-1", "-1")
            }
        val json = Json.Default
        // The note is encoded to a string and carried as a string field of the event, so it is
        // nested as text rather than as a JSON object.
        val serialize = json.encodeToString(CheckNetNote.serializer(), note)
        val eventRptItem = EventRptItem(
            "network_check", System.currentTimeMillis(), serialize
        )
        val eventRptItemStr = json.encodeToString(EventRptItem.serializer(), eventRptItem)

        val eventsInfo = JSONArray()
        // The event JSON is parsed again into an org.json object so it can go into the array that
        // UploadRequest inlines into the request body.
        eventsInfo.put(JSONObject(eventRptItemStr))
        val eventsMsg = "ds_network_check eventRptItem = $eventsInfo"
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, null, eventsMsg)
        }

        //upload data
        App.mainTask.postTask(Func0Task { uploadEvents(eventsInfo) })
    }



    companion object {
        private const val TAG = "CheckAllManager"

        private var instance: NetCheckManager? = null

        @JvmStatic
        fun getInstance(): NetCheckManager {
            // Double-checked creation takes the lock only while no instance exists yet.
            if (instance == null) {
                synchronized(
                    NetCheckManager::class.java
                ) {
                    if (instance == null) {
                        instance = NetCheckManager()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * The upload's result and error are both ignored.
     */
    class UploadCallback : ResultCallback<Boolean, NetCoreException> {
        override fun onResult(result: Boolean?, error: NetCoreException?) {
            // the upload result is ignored
        }
    }
}
