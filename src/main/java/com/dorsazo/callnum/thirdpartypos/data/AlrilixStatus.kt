/*
 * Bundles the Android and Windows relay-service states, their terminal lists and a LimitedList of
 * the latest data into one status snapshot. toString reports only the Android status, the Android
 * list and the recent data.
 */
package com.dorsazo.callnum.thirdpartypos.data

import com.dorsazo.callnum.heyteapos.data.ClientList

data class AlrilixStatus(
    var serviceAndroidStatus: String = "",  //安卓端中转服务 状态
    var serviceWinStatus: String = "",//windows端中转服务 状态
    var clientAndroidList: ClientList = ClientList(),//android终端列表
    var clientWindowsList: ClientList = ClientList(),//windows终端列表
    var lastThreeData: LimitedList = LimitedList(),
) {
    companion object {
        val EMPTY = AlrilixStatus()
    }

    override fun toString(): String {
        return "\n第三方平台和数拓在局域网的交互功能状态:\n" +
                "\t平台及服务状态:\n" +
                "\t\t{PAD平台:'$serviceAndroidStatus'}\n" +
                "\t已加入终端设备:\n" +
                "\t\t{PAD平台:$clientAndroidList}\n" +
                "\t最后的三条数据:$lastThreeData\n" +
                "}"

    }

}
