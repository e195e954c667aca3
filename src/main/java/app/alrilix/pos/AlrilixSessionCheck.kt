/*
 * Builds the diagnostic messages of one session check. fillerDebugInfo turns a check type and a
 * success flag into a DebugInfo with a message and an optional suggestion. For type 768 it also
 * derives a suggestion from an AlrilixStatus and, as a side effect, stores the first connected
 * client address in clientIp. setup registers the LAN POS IP debug item, and start pushes the
 * latest clientIp into it, so start pushes an empty string until a type 768 result has been
 * handled.
 */
package app.alrilix.pos

import app.util.Logger
import com.dorsazo.callnum.heyteapos.data.AlrilixStatus
import com.dorsazo.reportdata.CheckSession
import com.dorsazo.reportdata.data.DebugData
import com.dorsazo.reportdata.data.NoteData
import com.dorsazo.reportdata.data.ReportData
import com.dorsazo.reportdata.debug.LanPosIPDebug

/**
 * A single shared instance is exposed through the companion's instance field.
 */
class AlrilixSessionCheck :
    CheckSession("alrilix-session", "alrilixPos", "检查样例POS的交互是否正常") {

    private var clientIp = ""

    /**
     * Any age other than NOTIFY_SUCCESS_INFO takes the failure branch. Type 1536 ignores age and
     * always reports success stamped with the current date, and unknown types return empty info
     * with no suggestion.
     */
    override fun fillerDebugInfo(type: Int, age: Int, obj: Any?): DebugData.DebugInfo {
        val debugInfo = DebugData.DebugInfo()
        when (type) {
            512 -> {
                if (age == NOTIFY_SUCCESS_INFO)
                    debugInfo.info = "设备屏幕名称检查正常"
                else{
                    debugInfo.info = "设备屏幕名称命名错误"
                    debugInfo.suggestion = "请检查屏幕名称是否存在不区分大小写的关键词[mini]"
                }
            }
            768 -> {
                // Type 768 requires obj to be a non-null AlrilixStatus; anything else makes the
                // cast throw.
                val status = obj as AlrilixStatus
                val msg = buildSuggestion(status)
                if (age == NOTIFY_SUCCESS_INFO) {
                    debugInfo.info = "艾可交互浮窗的通信服务运行正常"
                    debugInfo.suggestion = msg
                } else {
                    debugInfo.info = "艾可交互浮窗的通信服务异常"
                    debugInfo.suggestion = msg
                }
            }
            1536 -> {
                debugInfo.info = "数据更新同步功能正常"
                debugInfo.suggestion = "第三方设备已同步数据到艾可屏，最后一次同步时间：${getCurrentDate()}"
            }

            256 -> {
                if (age == NOTIFY_SUCCESS_INFO) {
                    debugInfo.info = "浮窗支付功能已开启"
                } else {
                    debugInfo.info = "浮窗支付功能未开启"
                    debugInfo.suggestion = "请检查总控后台是否已打开配置开关"
                }
            }

            else -> {
                debugInfo.info = ""
            }
        }
        return debugInfo
    }

    /**
     * Android clients take priority over Windows ones for clientIp: with an empty Android list and
     * a Windows list holding two addresses, the first Windows address is stored. The text holds an
     * Android section, then a Windows section after a newline and tab, each saying the service is
     * down, waiting for a client, or listing joined addresses. For example, an Android service
     * that is up with no clients and a Windows service that is down give the waiting text, then
     * "\n\t", then the failure text.
     */
    private fun buildSuggestion(alrilixStatus: AlrilixStatus): String {
        var address = ""
        address = if (alrilixStatus.clientAndroidList.getAll().isNotEmpty()) {
            alrilixStatus.clientAndroidList.getAll()[0]
        } else if (alrilixStatus.clientWindowsList.getAll().isNotEmpty()) {
            alrilixStatus.clientWindowsList.getAll()[0]
        } else {
            ""
        }
        clientIp = address
        val builder = StringBuilder()
        if (alrilixStatus.serviceAndroidStatus) {
            if (alrilixStatus.clientAndroidList.getAll().isEmpty()) {
                builder.append("屏幕正等待[平板POS]加入通信，如果长时间未加入请检查：1.是否在一个局域网；2.重启POS；(门店如果使用的[电脑POS]请忽略提示)")
            } else {
                builder.append(
                    "[平板POS]已加入屏幕通信,"
                            + "已加入的设备IP：" + alrilixStatus.clientAndroidList
                        .toString() + ",正在等待[平板POS]推送交互数据"
                )
            }
        } else {
            builder.append("艾可交互浮窗的[平板POS]通信服务模块运行异常").append("--")
                .append("可能是网络异常，请检查网络或者重启艾可设备再试(门店如果使用的[电脑POS]请忽略提示)")
        }
        Logger.debug(logTag, "parseLANSuggestion alrilixStatus $alrilixStatus")
        if (alrilixStatus.serviceWinStatus) {
            if (alrilixStatus.clientWindowsList.getAll().isEmpty()) {
                builder.append("\n\t").append("屏幕正等待[电脑POS]加入通信，如果长时间未加入请检查：1.是否在一个局域网；2.重启POS；(门店如果使用的[平板POS]请忽略提示)")
            } else {
                builder.append("\n\t").append(
                    "[电脑POS]已加入屏幕通信,"
                            + "已加入的设备IP：" + alrilixStatus.clientWindowsList
                        .toString() + ",正在等待[电脑POS]推送交互数据"
                )
            }
        } else {
            builder.append("\n\t").append("艾可交互浮窗的[电脑POS]通信服务模块运行异常").append("--")
                .append("可能是网络异常，请检查网络或者重启艾可设备再试(门店如果使用的[平板POS]请忽略提示)")
        }
        return builder.toString()
    }

    /**
     * Returns an empty string whatever the online flag.
     */
    override fun switchDebugToString(isPOSOnline: Int): String {
        return ""
    }

    override fun getNoteData(info: String, json: String): NoteData {
        return NoteData(name, desc, info, json, "")
    }

    override fun getReportData(): ReportData {
        return ReportData("report_data_status_menu")
    }

    override fun start() {
        lanPOSIPDebug.updateLanPosIp(clientIp)
    }

    override fun stop() {

    }

    override fun setup() {
        addDebugItem(lanPOSIPDebug)
    }

    override fun notifySuccessRst(checked: Int, rst: Any?) {
        when (checked) {
            else -> return

        }
    }

    override fun notifyWarningRst(checked: Int, rst: Any?) {
        when (checked) {
            else -> return
        }
    }

    override fun notifyErrorRst(checked: Int, rst: Any?) {
        when (checked) {
            else  -> {

            }
        }
    }

    companion object {
        private val logTag = "AlrilixSession"
        val instance = AlrilixSessionCheck()
    }

    /**
     * Built with the name passed to the base class; setup adds it to this check.
     */
    private val lanPOSIPDebug = LanPosIPDebug(name)
}
