// Test: JsonConfig decodes a product's polymorphic extraInfo by its "type" to the registered subclass.
package com.dorsazo.callnum.core

import org.junit.Assert.assertEquals
import org.junit.Test

class JsonConfigTest {
    @Test
    fun extraInfoTypeSelectsRegisteredSubclass() {
        // The extraInfo object carries a "type" field that picks the subclass, and its other
        // fields, here only "code", fill that subclass.
        val product = JsonConfig.getJson().decodeFromString(Product.serializer(),
            "{\"name\":\"a\",\"extraInfo\":{\"type\":\"chabaidao\",\"code\":\"c\"}}")
        // The whole Product is compared by equality, so the decode must give a
        // ChaBaiDaoProductExtra with code "c", not only the right name.
        assertEquals(Product(name = "a", extraInfo = ChaBaiDaoProductExtra(code = "c")), product)
    }
}
