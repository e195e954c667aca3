/*
 * Runs one named health check that gathers results from two sources: type-coded results pushed in
 * through notifyError, notifySuccess and notifyWarning, and a chain of DebugItem checks that run
 * one after another. Subclasses supply the labels, the DebugInfo contents and the report payload
 * parts. setSetup must be called first, so that summaries reach the listener. Each finished run
 * builds a text summary, caches it and passes it to the listener. When the pass or fail result
 * differs from the note last saved on the device, the run also queues a server report that is sent
 * five minutes later unless a newer one replaces it.
 */
package com.dorsazo.reportdata

import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import app.screen.ScreenClient2
import app.util.Logger
import ashy.earl.common.app.App
import ashy.earl.common.task.Func0Task
import ashy.earl.common.task.CancelableTask
import apirequest.ResultCallback
import com.dorsazo.net.NetCoreException
import com.google.gson.Gson
import com.dorsazo.reportdata.data.DebugData.DebugInfo
import com.dorsazo.reportdata.data.NoteData
import com.dorsazo.reportdata.data.ReportData
import com.dorsazo.reportdata.util.CacheSPUtil
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TreeMap

/**
 * name keys the saved report note and the listener result, desc heads every summary, and callName
 * is what DebugManager.checkRegisterList matches against.
 */
abstract class CheckSession(val name: String, val callName: String, val desc: String) {

    interface SessionListener {
        /**
         * The second argument is the plain-text summary built by notifyDebugFinishRst, not JSON.
         */
        fun onSessionRst(key: String, json: String)
    }

    companion object {
        const val REPORT_EVENT_MENU = "report_data_status_menu"
        const val REPORT_EVENT_CALL = "report_data_status_call"
        const val REPORT_EVENT_CAMERA = "report_data_status_camera"
        const val DEBUG_TYPE_CONFIG = 0x100
        const val DEBUG_TYPE_SCREEN = 0x200
        const val DEBUG_TYPE_LAN = 0x300
        const val DEBUG_TYPE_WAN = 0x400
        const val DEBUG_TYPE_API = 0x500
        const val DEBUG_TYPE_DATA = 0x600
        const val DEBUG_TYPE_HK_CAMERA = 0x700
    }

    private val TAG: String = "CheckSession"
    /**
     * Checks run in list order by startCheck; addDebugItem replaces the whole list.
     */
    private val debugItemList = mutableListOf<DebugItem>()
    /**
     * Results of the current run, cleared and refilled at each startCheck and by
     * updateLocalCacheDebugRst, and appended to by the item chain.
     */
    private val debugInfoList = mutableListOf<DebugInfo>()
    private var sessionListener: SessionListener? = null
    var cacheCheckStr: String? = ""
        private set
    /**
     * Drives the item chain: each item reports once through this listener, which either starts the
     * next item or ends the run.
     */
    private val debugListener: DebugItem.DebugListener = object : DebugItem.DebugListener {
        override fun onNotifyRst(debugItem: DebugItem, debugInfo: DebugInfo) {
            debugInfoList.add(debugInfo)
            if (debugInfo.resultBool) {
                debugItemList.forEachIndexed { index, checkItemX ->
                    if (checkItemX == debugItem) {
                        // A pass from item i starts item i+1; with three items, a pass from index
                        // 2 ends the run as OK.
                        if (index == debugItemList.size - 1)
                            onCheckAllOkFinish()
                        else
                            debugItemList[index + 1].startCheck(this)
                    }
                }
            } else {
                // One failure aborts every item, including those not yet started, and ends the run
                // as an error.
                for (debugItem in debugItemList) {
                    debugItem.abort()
                }
                onCheckAllErrorFinish()
            }
        }
    }

    /**
     * Passed to fillerDebugInfo as the flag that says which notify method produced the result.
     */
    protected val NOTIFY_SUCCESS_INFO = 0x8000
    protected val NOTIFY_ERROR_INFO = 0x8001
    protected val NOTIFY_WARNING_INFO = 0x8002
    /**
     * One entry per type, so a newer result replaces the older one, iterated in ascending type
     * order, e.g. CONFIG (0x100) before SCREEN (0x200).
     */
    private val specialDebugItemMap: MutableMap<Int, DebugInfo> =
        TreeMap(Comparator { o1, o2 -> o1.compareTo(o2) })

    private fun getDebugInfo(type: Int, flag: Int, data: Any?): DebugInfo {
        // The subclass fills the entry, then ItemDesc is overwritten with the label from
        // typeToString.
        val debugInfo = fillerDebugInfo(type, flag, data)
        debugInfo.ItemDesc = typeToString(type)
        return debugInfo
    }

    private var startCheckTask: CancelableTask? = null
    private var reportEventTask: CancelableTask? = null

    private var mMainHandler: Handler? = null

    @get:Synchronized
    private val handler: Handler
        get() {
            if (mMainHandler != null) {
                return mMainHandler as Handler
            }
            val looper = App.requireContext().mainLooper
            mMainHandler = object : Handler(looper) {
                override fun handleMessage(msg: Message) {
                    if (msg.what == MSG_NOTIFY_REPORT) {
                        val json = msg.obj as String
                        reportEventApi(json)
                    }
                }
            }
            return mMainHandler as Handler
        }

    private fun notifyDebugFinishRst(data: String) {
        val completeDebugRsult = StringBuilder()
        // The summary starts with a header line "[desc]:" followed by the per-item lines.
        completeDebugRsult.append("[").append(desc).append("]").append(":").append("\n")
        completeDebugRsult.append(data)
        val sessionRst = completeDebugRsult.toString()
        Log.d(TAG, "notifyDebugFinishRst ~ sessionRst :\n $sessionRst")
        // Kept both as cacheCheckStr and, keyed by name, in the listener.
        cacheCheckStr = sessionRst
        sessionListener?.onSessionRst(name, sessionRst)
    }

    @Volatile
    private var mCacheNoteData: NoteData? = null
    private val gson = Gson()
    protected abstract fun getNoteData(success: String, empty: String): NoteData
    protected abstract fun getReportData(): ReportData

    private val MSG_NOTIFY_REPORT = 0x10
    /**
     * Ends a failed run: publishes the summary, then reports an error unless the saved note
     * already records a failure.
     */
    private fun onCheckAllErrorFinish() {
        val data = StringBuilder()
        val list = mutableListOf<DebugInfo>()
        // Iterates over a snapshot copy of the run's results rather than the live list.
        list.addAll(debugInfoList)
        var note: String = ""
        for (debugInfo in list) {
            if (!debugInfo.resultBool) {
                // The note keeps the info of the last failing entry; if CONFIG and LAN both
                // failed, LAN's info wins because it comes later.
                note = debugInfo.info ?: ""
            }
            data.append(debugInfo.ItemDesc)
            // Each entry becomes "label：info", followed by a tab-indented suggestion line when one
            // exists.
            data.append("：").append(debugInfo.info).append("\n")
            if (!TextUtils.isEmpty(debugInfo.suggestion))
                data.append("\t").append(debugInfo.suggestion).append("\n")
        }

        notifyDebugFinishRst(data.toString())
        val noteData = getNoteData(note, data.toString())
        val success = CacheSPUtil.getReportNote(name)
        if (!TextUtils.isEmpty(success)) {
            mCacheNoteData = gson.fromJson(success, NoteData::class.java)
            // A saved note that already says failed means this error was reported before, so no
            // new report is queued.
            if (!mCacheNoteData!!.success) {
                return
            }
        }
        noteData.success = false

        val reportData = getReportData()
        reportData.note = noteData
        // Seconds since the epoch; e.g. 12345678 ms becomes 12345.
        reportData.time = System.currentTimeMillis() / 1000
        reportData.status = "error"

        //上报状态
        val json = gson.toJson(reportData)
        // Removing the pending message first means only the newest report is sent, 300000 ms (five
        // minutes) after the last finished run.
        handler.removeMessages(MSG_NOTIFY_REPORT)
        handler.sendMessageDelayed(
            handler.obtainMessage(MSG_NOTIFY_REPORT, json),
            300000L
        )
    }

    /**
     * Ends a passing run; the note comes from the last entry's info, and a report is queued only
     * if the saved note is missing or records a failure.
     */
    private fun onCheckAllOkFinish() {
        val data = StringBuilder()
        val list = mutableListOf<DebugInfo>()
        list.addAll(debugInfoList)
        var note: String = ""
        for (index in 0 until list.size) {
            val debugInfo = list[index]
            if (index == list.size - 1) {
                note = debugInfo.info ?: ""
            }
            data.append(debugInfo.ItemDesc)
            data.append("：").append(debugInfo.info).append("\n")
            if (!TextUtils.isEmpty(debugInfo.suggestion))
                data.append("\t").append(debugInfo.suggestion).append("\n")
        }
        notifyDebugFinishRst(data.toString())
        val noteData = getNoteData(note, data.toString())
        noteData.success = true
        val success = CacheSPUtil.getReportNote(name)
        if (!TextUtils.isEmpty(success)) {
            mCacheNoteData = gson.fromJson(success, NoteData::class.java)
            // A saved note that already says success means nothing changed, so no report is sent.
            if (mCacheNoteData!!.success) {
                return
            }
        }

        val reportData = getReportData()
        reportData.note = noteData
        reportData.time = System.currentTimeMillis() / 1000
        reportData.status = "ok"
        //上报状态
        val json = gson.toJson(reportData)
        handler.removeMessages(MSG_NOTIFY_REPORT)
        handler.sendMessageDelayed(
            handler.obtainMessage(MSG_NOTIFY_REPORT, json),
            300000L
        )
    }

    /**
     * 检查项检查成功
     * 展示不警报
     */
    protected abstract fun notifySuccessRst(type: Int, data: Any? = null)

    /**
     * 异常中止全部错误
     */
    protected abstract fun notifyErrorRst(type: Int, data: Any? = null)

    /**
     * 警报 但不中止
     */
    protected abstract fun notifyWarningRst(type: Int, data: Any? = null)

    //子类注入
    protected abstract fun fillerDebugInfo(type: Int, flag: Int, data: Any?): DebugInfo

    abstract fun setup()

    protected abstract fun switchDebugToString(type: Int): String?
    private fun typeToString(type: Int): String? {
        when (type) {
            DEBUG_TYPE_CONFIG -> return "配置检查"
            DEBUG_TYPE_SCREEN -> return "屏幕名称检查"
            DEBUG_TYPE_LAN -> return "局域网检查"
            DEBUG_TYPE_WAN -> return "公网检查"
            DEBUG_TYPE_API -> return "接口检查"
            DEBUG_TYPE_DATA -> return "数据更新检查"
            DEBUG_TYPE_HK_CAMERA -> return "HK摄像头检查"
            else -> {
            }
        }
        return switchDebugToString(type)
    }

    /**
     * 开始检测
     * 等待各自[CheckSession]实现自己检查方法
     */
    protected abstract fun start()

    protected abstract fun stop()


    /**
     * Records the failure, then reruns the whole check, so startCheck finds it in
     * specialDebugItemMap and ends the run as an error.
     */
    fun notifyError(type: Int, data: Any?) {
        val debugInfo = getDebugInfo(type, NOTIFY_ERROR_INFO, data)
        debugInfo.resultBool = false
        specialDebugItemMap[type] = debugInfo
        notifyErrorRst(type, data)
        //异常也检查
        startCheckApi()
    }

    /**
     * Records a pass and refreshes the summary only; no report is queued and no check is run.
     */
    fun notifySuccess(type: Int, data: Any?) {
        val debugInfo = getDebugInfo(type, NOTIFY_SUCCESS_INFO, data)
        debugInfo.resultBool = true
        specialDebugItemMap[type] = debugInfo
        notifySuccessRst(type, data)
        updateLocalCacheDebugRst()
    }

    fun notifyWarning(type: Int, data: Any?) {
        val debugInfo = getDebugInfo(type, NOTIFY_WARNING_INFO, data)
        // Warnings count as passing, so they never stop a run; only the flag given to
        // fillerDebugInfo differs from a success.
        debugInfo.resultBool = true
        specialDebugItemMap[type] = debugInfo
        notifyWarningRst(type, data)
        updateLocalCacheDebugRst()
    }

    /**
     * Rebuilds the summary from specialDebugItemMap alone, replacing any results from the item
     * chain.
     */
    private fun updateLocalCacheDebugRst() {
        debugInfoList.clear()
        for (debugInfo in specialDebugItemMap.values) {
            debugInfoList.add(debugInfo)
        }
        val data = StringBuilder()
        val list = mutableListOf<DebugInfo>()
        list.addAll(debugInfoList)
        for (index in 0 until list.size) {
            val debugInfo = list[index]
            data.append(debugInfo.ItemDesc)
            data.append("：").append(debugInfo.info).append("\n")
            if (!TextUtils.isEmpty(debugInfo.suggestion))
                data.append("\t").append(debugInfo.suggestion).append("\n")
        }
        notifyDebugFinishRst(data.toString())
    }

    fun addDebugItem(vararg debugItem: DebugItem) {
        debugItemList.clear()
        debugItemList.addAll(debugItem.asList())
    }

    /**
     * Formats the current local time with a fixed pattern, using a new formatter on each call.
     */
    fun getCurrentDate(): String {
        val time = System.currentTimeMillis()
        val format = SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒")
        return format.format(Date(time))
    }

    fun reportEventApi(json: String?) {
        // Cancels any in-flight report so that only the latest request stays tracked.
        if (reportEventTask != null) {
            reportEventTask!!.cancel()
            reportEventTask = null
        }
        // With no screen info available, nothing is sent.
        val screenInfo = ScreenClient2.getInstance().getScreenInfo() ?: return
        val screenId: Long = screenInfo.id
        reportEventTask =
            ReportEventApi(screenId, json!!).makeRequest(ResultCallback<Boolean, NetCoreException> { result, errInfo ->
                if (result == true) {
                    try {
                        val j = JSONObject(json)
                        val note = j.optString("note", "")
                        // Only after the server accepts the report is its note value saved, and
                        // the later finish methods compare against it.
                        CacheSPUtil.saveReportNote(name, note)
                    } catch (e: JSONException) {
                        Logger.errorFormat(
                            TAG,
                            "$name ~ reportEventApi JSONException: ",
                            e
                        )
                    }
                }
            })
    }

    /**
     * The listener is set before setup so that any result produced during setup is delivered.
     */
    fun setSetup(sessionListener: SessionListener) {
        this.sessionListener = sessionListener
        setup()
    }

    fun startCheckApi() {
        if (startCheckTask != null) {
            startCheckTask!!.cancel()
            startCheckTask = null
        }
        // Drops any pending check and runs startCheck as a task on App.fileTask.
        startCheckTask = App.fileTask.postTask(Func0Task { startCheck() })
    }

    private fun startCheck() {
        // specialDebugItemMap entries are copied in type order; the first failing one ends the run
        // as an error right away.
        debugInfoList.clear()
        var allNullValue = true
        for ((_, value) in specialDebugItemMap) {
            debugInfoList.add(value)
            allNullValue = false
            if (!value.resultBool) {
                onCheckAllErrorFinish()
                return
            }
        }
        //手动检查模块
        if (debugItemList.isEmpty()) {
            onCheckAllOkFinish()
            return
        }
        // With items to run but no recorded results yet, the run stops after logging and the chain
        // does not start.
        if (allNullValue) {
            Logger.info(TAG, "specialDebugItemMap.values() All Null")
            return
        }
        // The subclass's start hook runs before the first item; the listener then advances through
        // the rest.
        start()
        debugItemList[0].startCheck(debugListener)
    }

    fun stopCheck() {
        // With no items, the method returns early and the subclass's stop hook is not called.
        if (debugItemList.isNullOrEmpty())
            return
        stop()
        for (debugItem in debugItemList) {
            debugItem.abort()
        }
    }
}
