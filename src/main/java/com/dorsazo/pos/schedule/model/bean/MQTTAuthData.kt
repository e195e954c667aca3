/*
 * Holds MQTT login credentials; each field is nullable and defaults to empty.
 */
package com.dorsazo.pos.schedule.model.bean

data class MQTTAuthData(
    val username: String? = "",
    val password: String? = "",
    val deviceId: String? = "",
    val token: String? = ""
)
