/*
 * Maps the snake_case keys of an environment entry onto camelCase fields; absent keys become empty
 * text or empty lists.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An environment node as Environment2 reads it; toEnv gives the EnvInfo.Env the program uses.
 */
@Serializable
data class OldEnv(
    @SerialName("name_en") val nameEn: String = "",
    @SerialName("name_cn") val nameCn: String = "",
    @SerialName("base_urls") val baseUrls: List<String> = emptyList(),
    @SerialName("ntp_servers") val ntpServers: List<String> = emptyList(),
) {
    /**
     * Copies the four fields by position into EnvInfo.Env, in the order declared here.
     */
    fun toEnv(): EnvInfo.Env = EnvInfo.Env(nameEn, nameCn, baseUrls, ntpServers)
}
