// Test: the Meituan module as MApplication registers it, on a "menu" screen: over HTTPS to the
// open-API cloud (its hosts resolved to the stand-in through netcore.loopback.hosts) it finds the
// store's org, reads the stock and the goods, and publishes the menu (prices in yuan, sold-out unit)
// to the hub.
package com.dorsazo.callnum.meituan

import app.meituan.StandInMeituanCloud
import app.netcore.StandInNetCoreModule
import app.screen.StandInScreenModule
import com.dorsazo.callnum.core.CallNumManager
import com.dorsazo.data.Caller
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import host.await
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeiTuanMenuTest {
    private val cloud = StandInMeituanCloud(443).apply {
        answer("/rms/base/v1/auth/resources/poi/get", "{\"code\":\"OP_SUCCESS\",\"data\":{\"totalCount\":1,\"pageNo\":1,\"pageSize\":20," +
            "\"items\":[{\"merchantNo\":\"M1\",\"orgId\":12,\"rootOrgId\":99}]}}")
        answer("/rms/solution/api/v1/poi/item/stockquery", "{\"code\":\"OP_SUCCESS\",\"data\":[{\"skuId\":501,\"stock\":0}]}")
        answer("/rms/pos/api/v2/poi/goods/query", "{\"code\":\"OP_SUCCESS\",\"data\":{\"goodsList\":[{\"id\":1,\"categoryId\":2,\"name\":\"Tea\"," +
            "\"poiSpuPriceTOs\":[{\"id\":501,\"specName\":\"M\",\"basePrice\":1200,\"price\":1100}," +
            "{\"id\":502,\"specName\":\"L\",\"basePrice\":1505,\"price\":1400,\"memberPrice\":1300}]}]}}")
    }

    @After
    fun stop() = cloud.stop()

    @Test
    fun menuFromTheCloudReachesTheHub() {
        System.setProperty("netcore.loopback.hosts", "api-open-cater.meituan.com")
        val app = RuntimeEnvironment.getApplication()
        val menus = ArrayList<JSONArray>()
        CallNumManager.getInstance().addListener(object : CallNumManager.CallListener {
            override fun onCall(caller: Caller, callInfo: JSONArray) {
                if (caller.name == "meituan") menus.add(callInfo)
            }
        })
        val screen = StandInScreenModule().apply {
            screenInfo = ScreenInfo(id = 6, name = "menu01")
            screenApi = "call-json"
            config = ConfigInfo(1, mapOf(
                "meituan_call" to "{\"entityid\":\"M1\"}",
                "partroot_token" to "{\"partroot_token\":\"group-token\"}",
            ))
        }
        StandInNetCoreModule.install(app, 20030000, StandInNetCoreModule(), mapOf("screen" to screen))

        assertTrue(await(30000) { menus.any { it.getJSONObject(0).has("menu") } })
        val units = menus.last { it.getJSONObject(0).has("menu") }.getJSONObject(0).getJSONArray("menu")
            .getJSONObject(0).getJSONArray("units")
        assertEquals("12", units.getJSONObject(0).getString("price"))
        assertEquals("0", units.getJSONObject(0).getString("localValue"))
        assertEquals("15.05", units.getJSONObject(1).getString("price"))
        assertEquals("13", units.getJSONObject(1).getString("vipPrice"))
        assertEquals("100", units.getJSONObject(1).getString("localValue"))
        assertTrue(cloud.requests[0].startsWith("/rms/base/v1/auth/resources/poi/get biz="))
    }
}
