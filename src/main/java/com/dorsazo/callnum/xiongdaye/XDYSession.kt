/*
 * Keeps one shared check session whose hooks all do nothing. start, stop, setup and the three
 * notify calls return at once, so the session reports no results of its own. Only the note and
 * report data carry its identity.
 */
package com.dorsazo.callnum.xiongdaye

import com.dorsazo.reportdata.CheckSession
import com.dorsazo.reportdata.data.DebugData
import com.dorsazo.reportdata.data.NoteData
import com.dorsazo.reportdata.data.ReportData

/**
 * Self-check session of the xiongdaye integration, registered by the call-number hub. The
 * integration itself is not in the sources, so only the check texts of the shared types exist.
 */
class XDYSession private constructor() : CheckSession("XDYSession", "xiongdaye", "熊大爷菜单数据检测") {
    companion object {
        /**
         * The singleton is created eagerly with the companion object, and the private constructor
         * leaves get() as the only way to reach it.
         */
        private val INSTANCE = XDYSession()
        @JvmStatic
        fun get(): XDYSession = INSTANCE
    }

    override fun start() {}

    override fun stop() {}

    override fun setup() {}

    /**
     * Every check type maps to the same label text.
     */
    override fun switchDebugToString(type: Int): String = "未知检查"

    override fun fillerDebugInfo(type: Int, flag: Int, data: Any?): DebugData.DebugInfo {
        val debugInfo = DebugData.DebugInfo()
        // "" + data turns a null into the text "null" instead of failing.
        debugInfo.info = "" + data
        return debugInfo
    }

    override fun getNoteData(success: String, empty: String): NoteData {
        // Passes the base session's name and desc with the given texts and leaves the last field
        // empty.
        return NoteData(name, desc, success, empty, "")
    }

    /**
     * Each call builds a new ReportData under the menu report event.
     */
    override fun getReportData(): ReportData = ReportData(REPORT_EVENT_MENU)

    override fun notifyWarningRst(type: Int, data: Any?) {}

    override fun notifyErrorRst(type: Int, data: Any?) {}

    override fun notifySuccessRst(type: Int, data: Any?) {}
}
