/*
 * Holds a device registration payload; equality and hashing both cover all three fields, so equal
 * requests also hash alike.
 */
package com.dorsazo.pos.schedule.model.bean

data class DeviceRegisterRequest(
    val deviceName: String,
    val storeCode: String,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Two requests for the same device and store are unequal when built in different milliseconds,
     * because timestamp defaults to the current clock.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DeviceRegisterRequest
        if (timestamp != other.timestamp) return false
        if (deviceName != other.deviceName) return false
        if (storeCode != other.storeCode) return false
        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + deviceName.hashCode()
        result = 31 * result + storeCode.hashCode()
        return result
    }
}
