// Test: ConfigHelper reads the TCSL POS config from JSON, missing keys as "".
package com.dorsazo.pos.tcsl

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigHelperTest {
    @Test
    fun readsConfig() {
        // Config is compared by equality, so every field not given in the JSON must equal its
        // constructor default.
        assertEquals(ConfigHelper.Config(shop_id = "7"), ConfigHelper.fromJson(JSONObject("""{"shop_id":"7"}""")))
    }
}
