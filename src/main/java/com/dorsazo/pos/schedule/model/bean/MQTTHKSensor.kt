/*
 * Describes one sensor's reading; lastDetectedTime is held as text, unlike the numeric timestamps
 * elsewhere.
 */
package com.dorsazo.pos.schedule.model.bean

data class MQTTHKSensor(
    val deviceSerial: String? = "",
    val deviceType: String? = "",
    val personCount: Int? = 0,
    val lastDetectedTime: String? = "",
    val deviceName: String? = "",
    val channelName: String? = ""
)
