/*
 * Builds one shared Json instance and registers which concrete classes may stand behind the
 * ExtraInfo and EmptyExtraInfo polymorphic fields.
 */
package com.dorsazo.callnum.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import com.dorsazo.callnum.starbucks.StarbucksCallnum

object JsonConfig {
    private val module = SerializersModule {
        // Decoding a type tag that is not listed in these blocks fails.
        polymorphic(ExtraInfo::class) {
            subclass(ExtraInfo::class, ExtraInfo.serializer())
            subclass(ChaBaiDaoProductExtra::class, ChaBaiDaoProductExtra.serializer())
            subclass(StarbucksCallnum.StarbucksProductExtra::class, StarbucksCallnum.StarbucksProductExtra.serializer())
        }

        polymorphic(EmptyExtraInfo::class) {
            subclass(EmptyExtraInfo::class, EmptyExtraInfo.serializer())
            subclass(StarbucksCallnum.StarbucksPriceExtra::class, StarbucksCallnum.StarbucksPriceExtra.serializer())
        }
    }
    private val json = Json { configureJson(this) }
    private fun configureJson(builder: JsonBuilder) {
        builder.apply {
            serializersModule = module
            // Unknown keys are skipped, and a null for a non-null field falls back to its declared
            // default.
            ignoreUnknownKeys = true
            coerceInputValues = true
        }
    }
    fun getJson(): Json = json
}
