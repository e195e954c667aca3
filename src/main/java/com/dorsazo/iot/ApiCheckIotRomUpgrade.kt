package com.dorsazo.iot

import com.dorsazo.net.ApiRequest
import com.dorsazo.net.JsonParser
import com.dorsazo.net.NetCore
import jsonconfig.configuredJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class ApiCheckIotRomUpgrade(private val bindScreenId: Long) : ApiRequest<List<IotGateway.IotUpgradeInfo>>(
    "get-iot-config-info"
) {

    @Serializable
    private class ApiRst(
        @SerialName("upt_list") val upgradeList: List<IotGateway.IotUpgradeInfo>
    )

    override fun requestApi(engine: NetCore): List<IotGateway.IotUpgradeInfo>? {
        /**
         * bindScreenId is a Long, so it needs no quoting; for example, 42 gives
         * {"bind_screen_id":42, "scr_type":"all"}.
         */
        val body = """{"bind_screen_id":""" + bindScreenId + ", \"scr_type\":\"all\"}"
        val deserializer = ApiRst.serializer()
        val rst = engine.callApi(
            "GC", "/geo/api_digital_signage/json",
            "ex_device_upgrade", body,
            object : JsonParser.ElementParser<ApiRst>() {
                override fun parse(json: JsonElement): ApiRst =
                    configuredJson(Json.Default).decodeFromJsonElement(deserializer, json)
            }
        )
        /**
         * Null when engine.request yields no result; otherwise upt_list as decoded.
         */
        return rst?.upgradeList
    }
}
