// Test: the heytea string codec (type 0x40) that the RenteRen and third-party POS socket clients
// register: string packets pass through unchanged both ways.
package com.dorsazo.callnum.heyteapos

import com.dorsazo.callnum.heyteapos.data.Parser
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * This is a plain JUnit test: the codec needs no Android context.
 */
class ParserTest {
    @Test
    fun jsonPacketsPassThrough() {
        // TYPE_JSON is the packet type that the codec is registered under.
        assertEquals(0x40, Parser.TYPE_JSON)
        // asString turns a packet into a string and asData turns a string into a packet. For
        // string packets both give back their input unchanged.
        assertEquals("{\"a\":1}", Parser.PARSER_JSON.asString("{\"a\":1}"))
        assertEquals("{\"a\":1}", Parser.PARSER_JSON.asData("{\"a\":1}"))
    }
}
