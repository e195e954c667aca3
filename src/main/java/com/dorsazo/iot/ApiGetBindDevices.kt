/*
 * Fetches the external screens bound to a screen id from the digital-signage JSON endpoint and
 * turns each one into an IotGateway.IotDevice through toDeviceInfo. The request body and the
 * relaxed decoding are the same as in the upgrade check; only the method name and the result field
 * differ.
 */
package com.dorsazo.iot

import com.dorsazo.net.ApiRequest
import com.dorsazo.net.JsonParser
import com.dorsazo.net.NetCore
import com.dorsazo.net.ResponseParser
import json.relaxed
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class ApiGetBindDevices(private val bindScreenId: Long) : ApiRequest(
    "get-iot-config-info"
) {

    @Serializable
    private class ApiRst(
        @SerialName("ex_screens") val exScreens: List<ApiRegisterDevice.ApiDevice> = emptyList()
    )

    override fun requestApi(engine: NetCore): List<IotGateway.IotDevice>? {
        val body = """{"bind_screen_id":""" + bindScreenId + ", \"scr_type\":\"all\"}"
        val deserializer = ApiRst.serializer()
        val rst = engine.callApi(
            "GC", "/geo/api_digital_signage/json",
            "get_ex_screens_by_realds", body,
            ResponseParser { text -> object : JsonParser.JsonElementParser() {
                override fun parseElement(json: JsonObject): ApiRst =
                    relaxed(Json.Default).decodeFromJsonElement(deserializer, json)
            }.parse(text) as ApiRst }
        )
        return rst?.exScreens?.map { it.toDeviceInfo() }
    }
}
