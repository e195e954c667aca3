/*
 * Mutable holder for one POS display state: show flag, page type, QR code strings for the payment
 * page and the call reminder page, the pickup number, the message timestamp, an order key and a
 * success display time. equals compares all eight fields, and hashCode combines the same eight, so
 * the two stay consistent. Because every field is a var, an instance used as a hash key must not
 * be changed while stored. An instance with all defaults has empty strings, zero times and
 * showBool false.
 */
package com.dorsazo.callnum.heyteapos.data

class AlrilixPosData {
    var showBool = false

    //页面展示
    var showType = ""

    //支付页面二维码
    var payWaitQRCode = ""

    //叫号提醒页面二维码
    var paySuccessQRCode = ""

    //取餐号
    var callNumber = ""

    //接收到消息的时间戳
    var timestamp: Long = 0

    var orderKey = ""

    //从叫号到取号页面展示时候
    var showSuccessTimeMs: Long = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, and a null other fails here because its class is
        // null.
        if (javaClass != other?.javaClass) return false

        other as AlrilixPosData

        if (showBool != other.showBool) return false
        if (showType != other.showType) return false
        if (payWaitQRCode != other.payWaitQRCode) return false
        if (paySuccessQRCode != other.paySuccessQRCode) return false
        if (callNumber != other.callNumber) return false
        if (timestamp != other.timestamp) return false
        if (orderKey != other.orderKey) return false
        if (showSuccessTimeMs != other.showSuccessTimeMs) return false

        return true
    }

    override fun hashCode(): Int {
        // For two fields a and b this yields 31 * a.hashCode() + b.hashCode(), and the chain
        // extends the same way over all eight fields.
        var result = showBool.hashCode()
        result = 31 * result + showType.hashCode()
        result = 31 * result + payWaitQRCode.hashCode()
        result = 31 * result + paySuccessQRCode.hashCode()
        result = 31 * result + callNumber.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + orderKey.hashCode()
        result = 31 * result + showSuccessTimeMs.hashCode()
        return result
    }

    override fun toString(): String {
        return "AlrilixPosData(showBool=$showBool, showType='$showType', payWaitQRCode='$payWaitQRCode', paySuccessQRCode='$paySuccessQRCode', callNumber='$callNumber', timestamp=$timestamp, orderKey='$orderKey', showSuccessTimeMs=$showSuccessTimeMs)"
    }
}
