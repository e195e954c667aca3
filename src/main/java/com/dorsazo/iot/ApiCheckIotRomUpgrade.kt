/*
 * Asks the digital-signage JSON endpoint for the upgrade entries tied to one bound screen id. It
 * decodes the reply with a relaxed kotlinx Json into a private wrapper and returns that wrapper's
 * list.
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

class ApiCheckIotRomUpgrade(private val bindScreenId: Long) : ApiRequest(
    "get-iot-config-info"
) {

    @Serializable
    private class ApiRst(
        @SerialName("upt_list") val upgradeList: List<IotGateway.IotUpgradeInfo>
    )

    override fun requestApi(engine: NetCore): List<IotGateway.IotUpgradeInfo>? {
        /**
         * Built by concatenation, so the id goes in as a bare JSON number; for example, id 42
         * gives {"bind_screen_id":42, "scr_type":"all"}.
         */
        val body = """{"bind_screen_id":""" + bindScreenId + ", \"scr_type\":\"all\"}"
        val deserializer = ApiRst.serializer()
        val rst = engine.callApi(
            "GC", "/geo/api_digital_signage/json",
            "ex_device_upgrade", body,
            ResponseParser { text -> object : JsonParser.JsonElementParser() {
                override fun parseElement(json: JsonObject): ApiRst =
                    relaxed(Json.Default).decodeFromJsonElement(deserializer, json)
            }.parse(text) as ApiRst }
        )
        /**
         * A null result from callApi passes through as null.
         */
        return rst?.upgradeList
    }
}
