/*
 * Provides a single check session whose lifecycle and result-notification hooks do nothing. Its
 * behaviour lies in mapping integer check codes to display text. switchDebugToString names a
 * check, and fillerDebugInfo builds a DebugInfo whose info and suggestion depend on the code and
 * on whether type equals NOTIFY_SUCCESS_INFO.
 */
package com.dorsazo.callnum.starbucks

import com.dorsazo.reportdata.CheckSession
import com.dorsazo.reportdata.data.DebugData
import com.dorsazo.reportdata.data.NoteData
import com.dorsazo.reportdata.data.ReportData

class StarbucksSession private constructor() : CheckSession("StarbucksSession", "starbucks", "蓝杉菜单数据检测") {
    companion object {
        /**
         * Created eagerly with the companion object, and the private constructor keeps it the only
         * instance.
         */
        private val INSTANCE = StarbucksSession()
        fun getInstance(): StarbucksSession {
            return INSTANCE
        }
    }

    override fun start() {}

    override fun stop() {}

    override fun setup() {}
    override fun switchDebugToString(switchName: Int): String {
        return when (switchName) {
            273 -> "远帆价格平台配置检查"
            1537 -> "当前价格信息检查"
            1281 -> "价格及售罄文件获取检查"
            else -> "未知检查"
        }
    }

    override fun fillerDebugInfo(switchName: Int, type: Int, obj: Any?): DebugData.DebugInfo {
        val debugInfo = DebugData.DebugInfo()
        // A code outside these branches returns the DebugInfo as constructed. For 1537, no
        // suggestion is set even on failure.
        when (switchName) {
            256 -> {
                if (type == NOTIFY_SUCCESS_INFO) {
                    debugInfo.info = "" + obj
                } else {
                    debugInfo.info = "" + obj
                    debugInfo.suggestion = "请联系远帆后台处理"
                }
            }
            1281 -> {
                if (type == NOTIFY_SUCCESS_INFO) {
                    debugInfo.info = "价格及售罄信息获取成功"
                } else {
                    debugInfo.info = "价格及售罄信息获取失败：" + obj
                    debugInfo.suggestion = "请检查网络"
                }
            }
            1537 -> {
                if (type == NOTIFY_SUCCESS_INFO) {
                    debugInfo.info = "当前价格信息更新成功: " + obj
                } else {
                    debugInfo.info = "当前价格信息更新失败：" + obj
                }
            }
        }
        return debugInfo
    }

    override fun getNoteData(info: String, json: String): NoteData {
        // name and desc come from the base class, and the last argument is always an empty string.
        return NoteData(name, desc, info, json, "")
    }

    override fun getReportData(): ReportData {
        return ReportData()
    }

    override fun notifyWarningRst(what: Int, obj: Any?) {}

    override fun notifyErrorRst(what: Int, obj: Any?) {}

    override fun notifySuccessRst(what: Int, obj: Any?) {}
}
