/*
 * Bean for login credentials with a device id and token; equality compares all four fields.
 */
package com.dorsazo.pos.schedule.model.bean

/**
 * 鉴权
 */
data class AuthData(
    val username: String? = "",
    val password: String? = "",
    val deviceId: String? = "",
    val token: String? = ""
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AuthData
        if (username != other.username) return false
        if (password != other.password) return false
        if (deviceId != other.deviceId) return false
        if (token != other.token) return false
        return true
    }

    companion object {
        /**
         * Shared all-default instance; any AuthData() built with no arguments equals it.
         */
        val EMPTY = AuthData()
    }
}
