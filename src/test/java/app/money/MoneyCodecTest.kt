/*
 * Registers MoneyCodec with fastjson's serializer and parser configs. It checks a Money round
 * trip, a currency given as an object, and an amount past the Int range.
 */
package app.money

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.parser.ParserConfig
import com.alibaba.fastjson.serializer.SerializeConfig
import org.javamoney.moneta.Money
import org.junit.Assert.assertEquals
import org.junit.Test

class MoneyCodecTest {
    @Test
    fun writesAndReadsMoney() {
        val write = SerializeConfig().apply { put(Money::class.java, MoneyCodec.INSTANCE) }
        val read = ParserConfig().apply { putDeserializer(Money::class.java, MoneyCodec.INSTANCE) }
        val text = JSON.toJSONString(Money.of(12.50, "EUR"), write)
        // The amount is written with trailing zeros stripped: 12.50 comes out as 12.5.
        assertEquals("{\"numberStripped\":12.5,\"currency\":\"EUR\"}", text)
        assertEquals(Money.of(12.5, "EUR"), JSON.parseObject(text, Money::class.java, read))
        // the currency may also come as an object with its code
        assertEquals(Money.of(3, "USD"), JSON.parseObject(
            "{\"numberStripped\":3,\"currency\":{\"currencyCode\":\"USD\"}}", Money::class.java, read))
    }

    @Test
    fun readsAmountBeyondIntRange() {
        val read = ParserConfig().apply { putDeserializer(Money::class.java, MoneyCodec.INSTANCE) }
        // 5000000000 is above Int.MAX_VALUE (2147483647), so the amount has to be read as a long
        // or wider.
        assertEquals(Money.of(5000000000L, "JPY"), JSON.parseObject(
            "{\"numberStripped\":5000000000,\"currency\":\"JPY\"}", Money::class.java, read))
    }
}
