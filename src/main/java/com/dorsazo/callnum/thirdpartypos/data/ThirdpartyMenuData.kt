/*
 * Message structure that defaults to the shutuo-server transmission type and carries a status
 * code, a timestamp, a payload in dataBack and a data type. equals, hashCode and toString use only
 * transmissionType, statsCode, timestamp and dataBack, so two objects that differ only in dataType
 * compare equal.
 */
package com.dorsazo.callnum.thirdpartypos.data

/**三方平台的数据 结构*/
class ThirdpartyMenuData {
    //传输类型
    var transmissionType:String = GlobalStatus.SEND_FROM_SHUTUO_SERVER

    //状态码
    var statsCode: Int = 0

    //信息发送时间 时间戳
    var timestamp: Long = 0

    //菜单数据
    var dataBack: String = ""
    //数据类型 菜单 call状态
    var dataType: String = ""


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires exactly the same class, so a subclass instance never compares equal.
        if (ThirdpartyMenuData::class.java != other?.javaClass) return false

        other as ThirdpartyMenuData
        if (transmissionType != other.transmissionType) return false
        if (statsCode != other.statsCode) return false
        if (timestamp != other.timestamp) return false
        if (dataBack != other.dataBack) return false

        return true
    }

    override fun hashCode(): Int {
        var result = transmissionType.hashCode()
        result = 31 * result + statsCode
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + dataBack.hashCode()
        return result
    }

    override fun toString(): String {
        return "ThirdpartyMenuData(transmissionType=$transmissionType, statsCode=$statsCode, timestamp=$timestamp, dataBack='$dataBack')"
    }

}
