/*
 * Plain per-device record; every field is nullable with an empty or zero default, so partly filled
 * input still builds an object.
 */
package com.dorsazo.pos.schedule.model.bean

data class ZhenTongDeviceData(
    val deptId : String? = "",
    val deptName : String? = "",
    val deviceId : String? = "",
    val deviceName : String? = "",
    val data06: String? = "",
    val personCount : Int? = 0,
    val drDate : String? = "",
    val drTime : String? = "",
    val timestamp : Long? = 0L,
)
