/*
 * Holds one device's person-count reading; every field is nullable and has a default.
 */
package com.dorsazo.pos.schedule.model.bean

data class HKPersonData(
    val type: String? = "",
    val device_serial: String? = "",
    val hk_store_code: String? = "",
    val person_count: Int? = 0,
    val timestamp: Long? = 0
)
