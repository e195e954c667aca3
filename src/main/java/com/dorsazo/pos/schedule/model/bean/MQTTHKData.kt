/*
 * Wraps a batch of sensor readings for one store; sensors defaults to an empty list.
 */
package com.dorsazo.pos.schedule.model.bean

data class MQTTHKData(
    val messageType: String? = "",
    val timestamp: Long? = 0,
    val storeCode: String? = "",
    val sensors: List<MQTTHKSensor>? = emptyList()
)
