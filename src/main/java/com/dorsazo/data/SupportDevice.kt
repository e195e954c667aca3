/*
 * Describes one supported device entry, where every field defaults to empty or false when absent.
 * The entry can be converted to an EnvInfo.Device whose other slots are wildcards.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportDevice(
    val device_model: String = "",
    val did_obtain_method: String = "",
    val support_rotate: Boolean = false,
    val hardware_type: String = "",
){
    // 检查这个 device 内的属性是否全
    fun hasEmptyField():Boolean{
        // support_rotate is not checked, so only the three string fields decide the result.
        return (     (device_model.equals("")||did_obtain_method.equals("")||hardware_type.equals(""))
                )
    }

    fun toDevice():EnvInfo.Device {
        // For normal_device the model slot is also a wildcard; only did_obtain_method is carried
        // over.
        if (this.device_model == "normal_device")
            return EnvInfo.Device("*","*","*","*","*",this.did_obtain_method)
        else
            return EnvInfo.Device(
                "*",
                this.device_model,
                "*",
                "*",
                "*",
                this.did_obtain_method
            )
    }
}
