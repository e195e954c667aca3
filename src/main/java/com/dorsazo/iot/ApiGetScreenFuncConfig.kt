/*
 * Loads the function configs for a bound screen id. It rewrites each config_list entry so that its
 * type value sits under the key config instead, then wraps that type and the rewritten JSON text
 * in IotGateway.IotConfig.
 */
package com.dorsazo.iot

import com.dorsazo.net.ApiRequest
import com.dorsazo.net.JsonParser
import com.dorsazo.net.NetCore
import com.dorsazo.net.ResponseParser
import org.json.JSONObject

class ApiGetScreenFuncConfig(private var bindScreenId: Long) : ApiRequest("get-iot-config-info") {
    override fun requestApi(engine: NetCore): List<IotGateway.IotConfig>? {
        val body = """{"bind_screen_id":""" + bindScreenId + ", \"scr_type\":\"all\"}"
        return engine.callApi(
            "GC", "/geo/api_digital_signage/json",
            "get_ex_screen_func_config", body,
            ResponseParser { text -> object : JsonParser.JsonObjectParser() {
                override fun parseObject(json: JSONObject): List<IotGateway.IotConfig> {
                    val configList = json.optJSONArray("config_list")
                    val configs = mutableListOf<IotGateway.IotConfig>()
                    // A missing or non-array config_list gives an empty list, and entries that are
                    // not objects are skipped.
                    if (null != configList) for (i in 0 until configList.length()) {
                        val config = configList.optJSONObject(i)
                        if (null != config) {
                            val type = config.optString("type")
                            if (null != type) {
                                // The entry object is changed in place; for example,
                                // {"type":"light","level":3} becomes an IotConfig with type light
                                // and JSON text holding level 3 and config light.
                                config.remove("type")
                                config.put("config", type)
                                configs.add(IotGateway.IotConfig(type, config.toString()))
                            }
                        }
                    }
                    return configs
                }
            }.parse(text) as List<IotGateway.IotConfig> }
        )
    }
}
