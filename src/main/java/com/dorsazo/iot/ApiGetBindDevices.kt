package com.dorsazo.iot

import com.dorsazo.net.ApiRequest
import com.dorsazo.net.JsonParser
import com.dorsazo.net.NetCore
import jsonconfig.configuredJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class ApiGetBindDevices(private val bindScreenId: Long) : ApiRequest<List<DeviceInfo<Product.IotProduct>>>(
    "get-iot-config-info"
) {

    @Serializable
    private class ApiRst(
        @SerialName("ex_screens") val exScreens: List<DeviceApi.ApiDevice> = emptyList()
    )

    override fun requestApi(engine: NetCore): List<DeviceInfo<Product.IotProduct>>? {
        val body = """{"bind_screen_id":""" + bindScreenId + ", \"scr_type\":\"all\"}"
        val deserializer = ApiRst.serializer()
        val rst = engine.callApi(
            "GC", "/geo/api_digital_signage/json",
            "get_ex_screens_by_realds", body,
            object : JsonParser.ElementParser<ApiRst>() {
                override fun parse(json: JsonElement): ApiRst =
                    configuredJson(Json.Default).decodeFromJsonElement(deserializer, json)
            }
        )
        /**
         * Devices are converted in order; a null result from engine.request comes back as null.
         */
        return rst?.exScreens?.map { it.toDeviceInfo() }
    }
}
