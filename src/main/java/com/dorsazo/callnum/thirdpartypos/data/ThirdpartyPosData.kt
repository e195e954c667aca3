/*
 * Message structure for data coming from the POS side, defaulting to the POS-client transmission
 * type. equals, hashCode and toString use transmissionType, statsCode, timestamp and dataMenu but
 * skip dataType, so a call message and a menu message whose other fields match are equal and hash
 * alike.
 */
package com.dorsazo.callnum.thirdpartypos.data

/** 三方POS平台发送过来的数据 结构
 * transmissionType:  二选一 该数据来自pos端还是服务器中转
 * statsCode:  状态码
 * timestamp:  时间戳，
 * dataType:     call和menu的区别
 * dataMenu:     菜单数据
 * */
class ThirdpartyPosData {
    //传输类型
    var transmissionType:String = GlobalStatus.SEND_FROM_POS_CLIENT

    //状态码
    var statsCode: Int = 0

    //信息发送时间 时间戳
    var timestamp: Long = 0

    //数据类型 菜单 call状态
    var dataType: String = ""

    //菜单数据
    var dataMenu: String = ""


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match: a null or subclass argument yields false.
        if (ThirdpartyPosData::class.java != other?.javaClass) return false

        other as ThirdpartyPosData
        if (transmissionType != other.transmissionType) return false
        if (statsCode != other.statsCode) return false
        if (timestamp != other.timestamp) return false
        if (dataMenu != other.dataMenu) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds in the same fields as equals with the usual 31 multiplier, so equal objects always
        // get equal hashes.
        var result = transmissionType.hashCode()
        result = 31 * result + statsCode
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + dataMenu.hashCode()
        return result
    }

    override fun toString(): String {
        return "ThirdpartyPosData(transmissionType=$transmissionType, statsCode=$statsCode, timestamp=$timestamp, dataMenu='$dataMenu')"
    }


}
