/*
 * Runs the POS data-exchange check as one shared CheckSession: setup registers the LAN POS IP
 * debug item, success notices for codes 512 and 768 store the screen name and the POS host, and
 * fillerDebugInfo turns a code and level into an info and suggestion pair. getReportData depends
 * on menuName, so its result reflects a 512 success only if that notice arrived first; until then
 * menuName is empty. switchDebugToString labels only the interface checks, and getNoteData wraps a
 * message with this check's name and desc.
 */
package com.dorsazo.callnum.hukupos

import com.dorsazo.reportdata.CheckSession
import com.dorsazo.reportdata.data.DebugData
import com.dorsazo.reportdata.data.NoteData
import com.dorsazo.reportdata.data.ReportData
import com.dorsazo.reportdata.debug.LanPosIPDebug
import com.dorsazo.reportdata.debug.ScreenNameCheck

/**
 * 弧酷POS数据交互检查
 */
class HukuSessionCheck : CheckSession("HuKu-Session", "hukuPos", "检查弧酷POS的数据交互是否正常") {

    companion object {
        val TAG = "HuKuSession"
        /**
         * Created eagerly with the class, so getInstance gives every caller, including Java
         * callers through the static method, the same object.
         */
        private val INSTANCE: HukuSessionCheck = HukuSessionCheck()

        @JvmStatic
        fun getInstance(): HukuSessionCheck{
            return INSTANCE
        }
    }

    /**
     * Empty until a 768 success notice carries an address; it then holds only the host part.
     */
    private var lanPosIp = ""

    /**
     * Empty until a 512 success notice arrives; read by getReportData.
     */
    private var menuName = ""

    /**
     * Built with this check's name and registered in setup; it is updated with each new POS host.
     */
    private val lanPosIpDebug = LanPosIPDebug(
        name
    )
    private val screenNameCheck = ScreenNameCheck()

    /**
     * Registers only the IP debug item; screenNameCheck is not added.
     */
    override fun setup() {
        addDebugItem(lanPosIpDebug)
    }

    override fun start() {

    }

    override fun stop() {

    }

    /**
     * Only success notices change state, and only for codes 512 and 768; extra must then be a
     * non-null String or the cast throws. Other codes are ignored.
     */
    override fun notifySuccessRst(code: Int, extra: Any?) {
        when(code){
            // 屏幕名称检查
            512 -> {
                menuName = extra as String
            }
            // 服务探测测试
            768 -> {
                // Only the POS's join notice names its address ("IP+端口：ip:port").
                val address = (extra as String).substringAfter("IP+端口：", "")
                // A notice without the marker yields the empty default and leaves lanPosIp
                // unchanged; with "…IP+端口：HOST:PORT" the address is HOST:PORT and lanPosIp becomes
                // HOST.
                if (address.isNotEmpty()) {
                    lanPosIp = address.substringBefore(":")
                    lanPosIpDebug.updateLanPosIp(lanPosIp)
                }
            }
        }
    }

    /**
     * Warning notices change no state.
     */
    override fun notifyWarningRst(code: Int, extra: Any?) {
    }

    /**
     * Error notices change no state either.
     */
    override fun notifyErrorRst(code: Int, extra: Any?) {
    }

    /**
     * Starts from an empty DebugInfo and fills it by code, then by level: success, warning, or any
     * other level. An unlisted code returns the empty object.
     */
    override fun fillerDebugInfo(code: Int, level: Int, extra: Any?): DebugData.DebugInfo {
        val debugInfo = DebugData.DebugInfo()
        when (code) {
            // In the success and warning branches extra must be a String; any other level uses a
            // fixed message with an empty suggestion and does not read extra.
            768 -> {
                //局域网开启网络通信服务日志
                if(level == NOTIFY_SUCCESS_INFO){
                    //日志提示
                    debugInfo.info = "示例公司设备局域网通信服务运行正常"
                    debugInfo.suggestion = extra as String
                } else if (level == NOTIFY_WARNING_INFO){
                    //局域网开启成功建议日志
                    debugInfo.info = "示例公司设备已开启局域网通信服务，正在搜索第三方POS设备"
                    //网络建议
                    debugInfo.suggestion = extra as String
                }else {
                    //局域网开启失败日志
                    debugInfo.info = "示例公司设备局域网通信服务开启失败"
                    debugInfo.suggestion = ""
                }
            }
            //商品获取测试
            1536 -> {
                // Both texts are fixed and extra is never read; every level except warning is
                // reported as updated.
                if (level == NOTIFY_WARNING_INFO) {
                    debugInfo.info = "已读取设备本地缓存商品价格数据"
                    debugInfo.suggestion = "设备读取本地缓存商品价格成功，正在请求服务器价格数据"
                } else {
                    debugInfo.info = "数据已更新到模板"
                    debugInfo.suggestion = "如果存在数据错误的问题，请检查：1.检测结果中各接口请求是否报错；" +
                            "2.接口请求无报错，请检查门店是否存在对应数据；" +
                            "3.如果存在对应数据，请检查模板；"

                }
            }
            //沽清接口检测
            1281 -> {
                // The cast runs before the level test, so extra must be a String at every level;
                // the same holds for codes 1282 to 1286.
                val soldOutSuggestion = extra as String
                if (level == NOTIFY_SUCCESS_INFO) {
                    debugInfo.info = "示例公司屏幕请求第三方平台[沽清]接口正常"
                    debugInfo.suggestion = soldOutSuggestion
                } else {
                    debugInfo.info = "示例公司屏幕请求第三方平台[沽清]接口异常"
                    debugInfo.suggestion = soldOutSuggestion
                }
            }
            //叫号接口检测
            1285 -> {
                val callsSuggestion = extra as String
                if (level == NOTIFY_SUCCESS_INFO) {
                    debugInfo.info  = "示例公司屏幕请求第三方平台[叫号]接口正常"
                    debugInfo.suggestion =  callsSuggestion
                } else{
                    debugInfo.info  =  "示例公司屏幕请求第三方平台[叫号]接口报错"
                    debugInfo.suggestion  = callsSuggestion

                }
            }
            //token检测
            1286 -> {
                //token日志
                val tokenSuggestion = extra as String
                if (level == NOTIFY_SUCCESS_INFO) {
                    debugInfo.info  =  "示例公司屏幕请求第三方平台[token]接口正常"
                    debugInfo.suggestion = tokenSuggestion
                } else{
                    debugInfo.info  =  "示例公司屏幕请求第三方平台[token]接口异常"
                    debugInfo.suggestion = tokenSuggestion
                }
            }
            //实时订单检测
            1284 -> {
                //实时订单日志
                val orderSuggestion = extra as String
                if (level == NOTIFY_SUCCESS_INFO) {
                    debugInfo.info = "示例公司屏幕请求第三方平台[实时订单]接口正常"
                    debugInfo.suggestion = orderSuggestion
                } else{
                    debugInfo.info =  "示例公司屏幕请求第三方平台[实时订单]接口异常"
                    debugInfo.suggestion =  orderSuggestion
                }
            }
            //小程序检测
            1283 -> {
                //小程序日志
                val largePictureSuggestion = extra as String
                if (level == NOTIFY_SUCCESS_INFO) {
                    debugInfo.info = "示例公司屏幕请求第三方平台[小程序]接口正常"
                    debugInfo.suggestion = largePictureSuggestion
                } else{
                    debugInfo.info =  "示例公司屏幕请求第三方平台[小程序]接口异常"
                    debugInfo.suggestion =  largePictureSuggestion
                }


            }
            //菜单商品检测
            1282 -> {
                //菜单商品日志
                val largePictureSuggestion  = extra as String
                if (level == NOTIFY_SUCCESS_INFO) {
                    debugInfo.info = "示例公司屏幕请求第三方平台[菜单商品]接口正常"
                    debugInfo.suggestion = largePictureSuggestion
                } else {
                    debugInfo.info =  "示例公司屏幕请求第三方平台[菜单商品]接口异常"
                    debugInfo.suggestion =  largePictureSuggestion
                }
            }
            //配置检测
            256 -> {
                if (level == NOTIFY_SUCCESS_INFO) {
                    // Success sets only info; suggestion keeps whatever DebugInfo starts with.
                    debugInfo.info   = "已配置弧酷POS的店铺ID"
                } else if (level == NOTIFY_WARNING_INFO) {
                    debugInfo.info = "配置项有缺失"
                    debugInfo.suggestion = extra as String
                } else {
                    debugInfo.info =  "配置项检查报错"
                    // This is a nullable cast, so a null or empty extra falls back to the fixed
                    // configuration hint.
                    val suggestion  = extra as String?
                    if (suggestion.isNullOrEmpty()) {
                        debugInfo.suggestion  =
                            "没有配置弧酷POS的集团必要信息（如集团ID），请检查总控弧酷配置信息"
                    } else {
                        debugInfo.suggestion  = suggestion
                    }
                }
            }
            //屏幕名称检查
            512 -> {
                // A null extra is printed as the text null in both suggestions.
                val currentMenuName = extra as String?
                if (level == NOTIFY_SUCCESS_INFO) {
                    debugInfo.info = "屏幕名称检查结果正常"
                    debugInfo.suggestion  = "当前屏幕名称为：$currentMenuName"
                } else {
                    debugInfo.info  =  "屏幕名称命名错误"
                    debugInfo.suggestion = "屏幕名称命名错误，请按照要求的命名规则填写,当前屏幕名称为：$currentMenuName"
                }
            }
        }
        return debugInfo
    }

    /**
     * Only the interface checks 1281 to 1286 have labels; 256, 512, 768, 1536 and any other code
     * get the unknown label.
     */
    override fun switchDebugToString(code: Int): String {
        when (code) {
            1281 -> {
                return "沽清接口检查"
            }
            1282 -> {
                return "菜品接口检查"
            }
            1283 -> {
                return "小程序接口检查"
            }
            1284 -> {
                return "实时订单接口检查"
            }
            1285 -> {
                return "叫号接口检查"
            }
            //token检测
            1286 -> {
                return "token接口检查"
            }
            else -> return "未知检查"
        }
    }

    override fun getReportData(): ReportData {
        // With no 512 success yet, menuName is empty, and the choice then rests on how matcherMenu
        // treats an empty name.
        return if (screenNameCheck.matcherMenu(menuName)) {
            ReportData("report_data_status_menu")
        } else {
            ReportData("report_data_status_call")
        }
    }

    /**
     * messageType and platform come from this check's name and desc, and checkCmd is always
     * empty.
     */
    override fun getNoteData(info: String, json: String): NoteData {
        return NoteData(
            messageType = name,
            platform = desc,
            message = info,
            detail = json,
            checkCmd = ""
        )
    }
}
