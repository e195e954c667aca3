/*
 * Converts the serialized environment into EnvInfo: every node becomes an EnvInfo.Env in the same
 * order, while supported devices reporting an empty field are dropped and the rest become
 * EnvInfo.Device.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.data.Environment")
data class Environment2(
    val nodes: List<OldEnv>,
    @SerialName("supported_devices")
    val supportedDevices: List<SupportDevice>,
) {
    fun toEnvInfo(): EnvInfo {
        val devices = mutableListOf<EnvInfo.Device>()
        supportedDevices.forEach { dev ->
            if (!dev.hasEmptyField())
                devices.add(dev.toDevice())
        }

        val envs = mutableListOf<EnvInfo.Env>()
        nodes.forEach { env -> envs.add(env.toEnv()) }

        return EnvInfo(envs, devices)
    }

    override fun toString(): String {
        return "Environment(nodes=$nodes, supported_devices=$supportedDevices)"
    }
}
