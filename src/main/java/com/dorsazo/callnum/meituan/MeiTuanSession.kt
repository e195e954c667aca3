/*
 * Turns numeric check codes and notify levels into readable diagnostic entries for the POS
 * call-number and menu data checks. Callers share one instance through get(). fillerDebugInfo
 * builds the info and suggestion text for a code, and switchDebugToString gives the code a title.
 * A successful screen-name check (type 512) stores the name through notifySuccessRst, and
 * getReportData later reads it to choose between the menu and call report keys. Until that success
 * arrives, the choice is made on an empty name.
 */
package com.dorsazo.callnum.meituan

import com.dorsazo.reportdata.CheckSession
import com.dorsazo.reportdata.data.DebugData
import com.dorsazo.reportdata.data.NoteData
import com.dorsazo.reportdata.data.ReportData
import com.dorsazo.reportdata.debug.ScreenNameCheck

class MeiTuanSession : CheckSession(TAG, "meituan", "美团叫号或菜单数据检测") {
    
    companion object {

        private const val TAG = "MeiTuanSession"

        /**
         * Built once when the companion object is initialized. get() always returns this same
         * instance.
         */
        private val meiTuanSession: MeiTuanSession = MeiTuanSession()

        @JvmStatic
        fun get() = meiTuanSession

        /**
         * Config check codes. They are only compared for equality in the when branches below, so
         * each value must stay distinct from the others and from the literal types 512 and 1536
         * handled there.
         */
        const val DEBUG_TYPE_CONFIG_ROOT = 0x0111
        const val DEBUG_TYPE_CONFIG_SHOP_ID = 0x0112

        /**
         * Local-network check codes for the POS device found by search, and the calls made to it.
         */
        const val DEBUG_TYPE_LAN_SEARCH = 0x0311
        const val DEBUG_TYPE_LAN_CALL = 0x0312
        const val DEBUG_TYPE_LAN_WAIT_TIME = 0x0313
        const val DEBUG_TYPE_LAN_TOKEN = 0x0314
        const val DEBUG_TYPE_LAN_VIP_ID = 0x0315

        /**
         * These two share the 0x031x range with the LAN codes, but fillerDebugInfo words them as
         * platform API checks.
         */
        const val DEBUG_TYPE_API_DISH_SALE = 0x0316
        const val DEBUG_TYPE_API_DISCOUNT = 0x0317

        /**
         * Platform API check codes. ORG_ID, SOLD_OUT and MENU test for the error level first.
         * PACKAGE, MATERIAL and ORDER test for the success level first.
         */
        const val DEBUG_TYPE_API_ORG_ID = 0x0511
        const val DEBUG_TYPE_API_SOLD_OUT = 0x0512
        const val DEBUG_TYPE_API_MENU = 0x0513
        const val DEBUG_TYPE_API_PACKAGE = 0x0514
        const val DEBUG_TYPE_API_MATERIAL = 0x0515
        const val DEBUG_TYPE_API_ORDER = 0x0516

    }

    /**
     * Holds the last screen name reported by a successful type-512 check. It is only written by
     * notifySuccessRst and only read by getReportData.
     */
    private var screenName: String = ""

    /**
     * Decides whether a screen name counts as a menu screen, which is what getReportData relies
     * on.
     */
    private val screenNameCheck = ScreenNameCheck()

    override fun setup() {

    }

    override fun start() {

    }

    override fun stop() {

    }


    /**
     * Picks the wording from the check type and then from the notify level, and fills info and
     * suggestion. Most suggestions end with the current time from getCurrentDate(). Every data
     * cast is to String?, so a non-null value of any other type throws ClassCastException.
     */
    override fun fillerDebugInfo(type: Int, notify: Int, data: Any?): DebugData.DebugInfo {
        val debugInfo = DebugData.DebugInfo()
        when (type) {
            DEBUG_TYPE_CONFIG_ROOT -> {
                // Only the exact success level counts as authorized. Warning and error both fall
                // into the "not authorized, token empty" text.
                if (notify == NOTIFY_SUCCESS_INFO) {
                    debugInfo.apply {
                        info = "美团平台授权已完成，认证token已下发到终端设备"
                    }
                } else {
                    debugInfo.apply {
                        info = "美团平台未授权，认证token为空"
                        (data as String?).let {
                            if (!it.isNullOrEmpty()) {
                                suggestion = it
                            } else {
                                suggestion = "请在云岚总控后台进行美团授权"
                            }
                        }
                    }
                }
            }

            DEBUG_TYPE_CONFIG_SHOP_ID -> {
                if (notify == NOTIFY_SUCCESS_INFO) {
                    debugInfo.apply {
                        info = "已配置美团商户号"
                        (data as String?)?.let {
                            if (it.isNotEmpty()) {
                                suggestion = "当前配置的美团商户号：$it"
                            }
                        }
                    }
                } else {
                    debugInfo.apply {
                        info = "未配置美团商户号"
                        suggestion = "请在云岚总控后台进行美团商户号配置"
                    }
                }
            }

            DEBUG_TYPE_API_DISH_SALE -> {
                if (notify == NOTIFY_SUCCESS_INFO) {
                    debugInfo.apply {
                        info = "云岚屏幕请求美团[销售数量]接口正常"
                        // String templates render null as the text "null", so a missing message
                        // yields a suggestion like "null,\t…" followed by the time.
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                } else {
                    debugInfo.apply {
                        info = "云岚屏幕请求美团[销售数量]接口异常"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                }
            }

            DEBUG_TYPE_API_DISCOUNT -> {
                if (notify == NOTIFY_SUCCESS_INFO) {
                    debugInfo.apply {
                        info = "云岚屏幕请求美团[折扣]接口正常"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                } else {
                    debugInfo.apply {
                        info = "云岚屏幕请求美团[折扣]接口异常"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                }
            }

            DEBUG_TYPE_API_ORG_ID -> {
                // Three levels are told apart here: error means the query failed, warning means it
                // is still in progress, and anything else is reported as normal.
                if (notify == NOTIFY_ERROR_INFO) {
                    debugInfo.apply {
                        info = "云岚屏幕请求第三方平台[授权查询]接口[异常]"
                    }
                } else if(notify == NOTIFY_WARNING_INFO) {
                    debugInfo.apply {
                        info = "云岚屏幕正在查询第三方平台[授权查询]接口"
                    }
                } else {
                    debugInfo.apply {
                        info = "云岚屏幕请求第三方平台[授权查询]接口[正常]"
                    }
                }

                // Unlike the other API branches, this passes data through unchanged, with no
                // timestamp, and it can be null.
                debugInfo.suggestion = data as String?
            }

            DEBUG_TYPE_API_SOLD_OUT -> {
                // Only the error level counts as abnormal. A warning for this code is therefore
                // shown as a normal result.
                if (notify == NOTIFY_ERROR_INFO) {
                    debugInfo.apply {
                        info = "请求第三方平台[沽清]接口[异常]"
                    }
                } else {
                    debugInfo.apply {
                        info = "请求第三方平台[沽清]接口[正常]"
                    }
                }
                debugInfo.suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
            }

            DEBUG_TYPE_API_MENU -> {
                if (notify == NOTIFY_ERROR_INFO) {
                    debugInfo.apply {
                        info = "请求第三方平台[菜品]接口[异常]"
                    }
                } else {
                    debugInfo.apply {
                        info = "请求第三方平台[菜品]接口[正常]"
                    }
                }
                debugInfo.suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
            }
            
            DEBUG_TYPE_API_PACKAGE -> {
                // Package, material and order invert the test: only the exact success level is
                // normal, and warning or error both read as abnormal.
                if (notify == NOTIFY_SUCCESS_INFO) {
                    debugInfo.apply {
                        info = "云岚屏幕请求第三方平台[套餐]接口正常"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                } else {
                    debugInfo.apply {
                        info = "云岚屏幕请求第三方平台[套餐]接口异常"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                }
            }
            
            DEBUG_TYPE_API_MATERIAL -> {
                if (notify == NOTIFY_SUCCESS_INFO) {
                    debugInfo.apply {
                        info = "云岚屏幕请求第三方平台[小料]接口正常"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                } else {
                    debugInfo.apply {
                        info = "云岚屏幕请求第三方平台[小料]接口异常"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                }
            }
            
            DEBUG_TYPE_API_ORDER -> {
                if (notify == NOTIFY_SUCCESS_INFO) {
                    debugInfo.apply {
                        info = "云岚屏幕请求第三方平台[订单]接口正常"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                } else {
                    debugInfo.apply {
                        info = "云岚屏幕请求第三方平台[订单]接口异常"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                }
            }
            
            DEBUG_TYPE_LAN_SEARCH -> {
                // A warning means the search is still running and an error means it failed. Any
                // other level is shown as "device found".
                if (notify == NOTIFY_WARNING_INFO) {
                    debugInfo.apply {
                        info = "云岚叫号屏正在局域网内搜索美团POS设备"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                } else if (notify == NOTIFY_ERROR_INFO) {
                    debugInfo.apply {
                        info = "云岚叫号屏在局域网内搜索美团POS设备失败"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                } else {
                    debugInfo.apply {
                        info = "云岚叫号屏在局域网内已搜索到美团POS的设备信息"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                }
            }
            
            DEBUG_TYPE_LAN_CALL -> {
                // Example: DEBUG_TYPE_LAN_CALL with NOTIFY_WARNING_INFO skips the error branch and
                // is reported as a successful call-number request.
                if (notify == NOTIFY_ERROR_INFO) {
                    debugInfo.apply {
                        info = "云岚叫号屏请求美团POS的[叫号数据接口]报错"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                } else {
                    debugInfo.apply {
                        info = "云岚叫号屏请求美团POS的[叫号数据接口]成功"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                }
            }
            
            DEBUG_TYPE_LAN_WAIT_TIME -> {
                if (notify == NOTIFY_ERROR_INFO) {
                    debugInfo.apply {
                        info = "云岚屏请求美团POS的[订单等待时长接口]报错"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                } else {
                    debugInfo.apply {
                        info = "云岚屏请求美团POS的[订单等待时长接口]成功"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                }
            }
            
            DEBUG_TYPE_LAN_TOKEN -> {
                // Same three-way split as the search branch: warning means authentication is in
                // progress, error means it failed, and anything else means it is complete.
                if (notify == NOTIFY_WARNING_INFO) {
                    debugInfo.apply {
                        info = "云岚叫号屏和美团POS正在进行权限认证中"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                } else if (notify == NOTIFY_ERROR_INFO) {
                    debugInfo.apply {
                        info = "云岚叫号屏和美团POS权限认证失败"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                } else {
                    debugInfo.apply {
                        info = "云岚叫号屏和美团POS的权限认证完成"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                }
            }
            
            DEBUG_TYPE_LAN_VIP_ID -> {
                if (notify == NOTIFY_ERROR_INFO) {
                    debugInfo.apply {
                        info = "云岚屏请求美团POS的[会员ID接口]报错"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                } else {
                    debugInfo.apply {
                        info = "云岚屏请求美团POS的[会员ID接口]成功"
                        suggestion = "${data as String?},\t最后更新时间：${getCurrentDate()}"
                    }
                }
            }
            
            // data shown on the template
            1536 -> {
                // A warning here means locally cached prices were read while server prices are
                // still being fetched. Any other level means the data has reached the template.
                if (notify == NOTIFY_WARNING_INFO) {
                    debugInfo.apply {
                        info = "已读取设备本地缓存商品价格数据"
                        suggestion = "设备读取本地缓存商品价格成功，正在请求服务器价格数据,\t最后更新时间：${getCurrentDate()}"
                    }
                } else {
                    debugInfo.apply {
                        info = "数据已更新到模板"
                        // The numbered checklist is joined into one string, so the time follows
                        // item 3 directly, after its closing "；,".
                        suggestion = "如果存在数据错误的问题，请检查：" +
                                "1.检测结果中各接口请求是否报错；" +
                                "2.接口请求无报错，请检查门店是否存在对应数据；" +
                                "3.如果存在对应数据，请检查模板；" +
                                ",\t最后更新时间：${getCurrentDate()}"
                    }
                }
            }
            
            // screen name check
            512 -> {
                // data is the screen name and is echoed into the suggestion in both branches. Only
                // the success level is reported as a valid name.
                if (notify == NOTIFY_SUCCESS_INFO) {
                    debugInfo.apply {
                        info = "屏幕名称检查结果正常"
                        suggestion = "当前屏幕名称为：${data as String?}"
                    }
                } else {
                    debugInfo.apply {
                        info = "屏幕名称命名错误"
                        suggestion = "屏幕名称命名错误，请按照配置文档要求的命名规则填写,当前屏幕名称为：${data as String?}"
                    }
                }
            }
            
            else -> {
            }
        }
        // Unknown types reach the empty else branch and return a DebugInfo with nothing set.
        return debugInfo
    }


    override fun getNoteData(info: String, json: String): NoteData {
        // Wraps the given info and json together with this session's name and desc, passing an
        // empty string as the last argument.
        return NoteData(name, desc, info, json, "")
    }

    /**
     * Uses screenName as stored by notifySuccessRst. If matcherMenu accepts it, the menu status
     * key is reported; otherwise the call status key is reported.
     */
    override fun getReportData(): ReportData = if (screenNameCheck.matcherMenu(screenName)) {
            ReportData("report_data_status_menu")
        } else {
            ReportData("report_data_status_call")
        }

    override fun switchDebugToString(type: Int): String {
        // Types 512 and 1536 have no title here, so they fall through to the "unknown check" text,
        // as any unlisted code does.
        return when (type) {
            DEBUG_TYPE_CONFIG_ROOT -> {
                "美团开放平台授权检查"
            }

            DEBUG_TYPE_CONFIG_SHOP_ID -> {
                "美团商户号配置检查"
            }

            DEBUG_TYPE_API_DISH_SALE -> {
                "美团售卖菜品数量检查"
            }

            DEBUG_TYPE_API_DISCOUNT -> {
                "美团[折扣]功能检查"
            }

            DEBUG_TYPE_API_ORG_ID -> {
                "美团授权接口-门店是否授权的检查"
            }

            DEBUG_TYPE_API_SOLD_OUT -> {
                "美团售罄数据接口检查"
            }

            DEBUG_TYPE_API_MENU -> {
                "美团菜品数据接口检查"
            }

            DEBUG_TYPE_API_PACKAGE -> {
                "美团套餐数据接口检查"
            }

            DEBUG_TYPE_API_MATERIAL -> {
                "美团小料数据接口检查"
            }

            DEBUG_TYPE_API_ORDER -> {
                "美团订单数据接口检查"
            }

            DEBUG_TYPE_LAN_SEARCH -> {
                "局域网内搜索美团POS设备的结果检查"
            }

            DEBUG_TYPE_LAN_CALL -> {
                "美团叫号接口请求结果检查"
            }

            DEBUG_TYPE_LAN_WAIT_TIME -> {
                "美团订单等待时长接口请求结果检查"
            }

            DEBUG_TYPE_LAN_TOKEN -> {
                "美团叫号接口权限检查"
            }

            DEBUG_TYPE_LAN_VIP_ID -> {
                "美团叫号会员ID查询请求结果检查"
            }

            else -> {
                "未知检查"
            }
        }
    }

    override fun notifySuccessRst(type: Int, data: Any?) {
        // Only the screen-name check is recorded, which feeds getReportData. The non-null cast
        // throws if data is null or not a String.
        if(type == 512) {
            screenName = data as String
        }
    }

    override fun notifyWarningRst(type: Int, data: Any?) {

    }

    override fun notifyErrorRst(type: Int, data: Any?) {

    }

}
