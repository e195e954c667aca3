/*
 * Builds a device registration request from a list of gateway devices, sends it through NetCore,
 * and maps the server's reply back into device objects. Each device becomes a JSON object of id,
 * model, version and screen type, and the objects are wrapped with an auto_bind flag into the body
 * of the reg_ex_screens call. The reply is parsed into ApiRst, and each entry turns itself into an
 * IotDevice through toDeviceInfo.
 */
package com.dorsazo.iot

import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiRegisterDevice(private val mDevices: List<IotGateway.IotDevice>) : ApiRequest("register-device") {

    @Throws(JSONException::class)
    override fun requestApi(engine: NetCore): List<IotGateway.IotDevice>? {
        val devicesArray = JSONArray()
        for (d in mDevices) {
            devicesArray.put(JSONObject()
                    .put("device_id", d.mac)
                    .put("model", d.model)
                    .put("version", d.version)
                    .put("scr_type", d.type)
            )
        }
        // The array's string form is JSON and is put into the body as is, next to auto_bind, which
        // is always 1.
        val jsonObject = """{"auto_bind":1, "screens_data":$devicesArray}"""

        val rst = engine.callApi(
                "GC",
                "/geo/api_digital_signage/json",
                "reg_ex_screens",
                jsonObject,
                NetCore.jsonParser<ApiRst>()
        )

        // Returns null when callApi gives null; a reply without reg_list parses to an empty list
        // and so gives an empty result.
        return rst?.regList?.map { it.toDeviceInfo() }
    }

    @Serializable
    private class ApiRst (
            @SerialName("reg_list")
            val regList: List<ApiDevice> = emptyList()
    )

    @Serializable
    class ApiDevice(
            @SerialName("device_id")
            val deviceId: String,
            @SerialName("version")
            val version: String,
            @SerialName("model")
            val model: String,
            @SerialName("scr_type")
            val scrType: String = "order_qr",
            @SerialName("id")
            val id : Long
    ) {
        fun toDeviceInfo(): IotGateway.IotDevice {
            return IotGateway.IotDevice(deviceId, scrType, model, version, id)
        }
    }
}
