/*
 * Mutable holder for one menu display state: a show flag, a page type, the message timestamp, an
 * order key and a success display time. equals and hashCode cover all five fields, so editing a
 * field while an instance sits in a hash set or map key changes its hash.
 */
package com.dorsazo.callnum.heyteapos.data

class AlrilixMenuData {
    var showBool = false

    //页面展示
    var showType = ""

    //接收到消息的时间戳
    var timestamp: Long = 0

    var orderKey = ""

    //从叫号到取号页面展示时候
    var showSuccessTimeMs: Long = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so an instance of a subclass never equals an instance
        // of this class.
        if (javaClass != other?.javaClass) return false

        other as AlrilixMenuData

        if (showBool != other.showBool) return false
        if (showType != other.showType) return false
        if (timestamp != other.timestamp) return false
        if (orderKey != other.orderKey) return false
        if (showSuccessTimeMs != other.showSuccessTimeMs) return false

        return true
    }

    /**
     * Each step folds the next field in as 31 * result + fieldHash, so the field order here
     * changes the hash but not equality.
     */
    override fun hashCode(): Int {
        var result = showBool.hashCode()
        result = 31 * result + showType.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + orderKey.hashCode()
        result = 31 * result + showSuccessTimeMs.hashCode()
        return result
    }

    override fun toString(): String {
        return "AlrilixMenuData(showBool=$showBool, showType='$showType', timestamp=$timestamp, orderKey='$orderKey', showSuccessTimeMs=$showSuccessTimeMs)"
    }
}
