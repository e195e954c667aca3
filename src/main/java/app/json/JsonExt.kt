/*
 * Provides one shared, lenient Json that callers reach through Json.Default.shared(). Adds
 * org.json-style lookups on JsonObject that return defaults instead of throwing.
 */
package app.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** One Json for the POS APIs: fields a POS adds that a data class lacks are skipped. */
private val SHARED = Json { ignoreUnknownKeys = true; isLenient = true }

fun Json.Default.shared(): Json = SHARED

/** Like JSONObject.optInt: the field as a number (or numeric text), else 0. */
fun JsonObject.optInt(key: String): Int {
    val value = this[key] as? JsonPrimitive ?: return 0
    // "5.9" gives 5 through the double path. "3000000000" goes past Int and saturates to
    // Int.MAX_VALUE. "abc" and JSON null give 0.
    return value.intOrNull ?: value.content.toDoubleOrNull()?.toInt() ?: 0
}

/** Like JSONObject.optString: the field's text, "" when missing or null. */
fun JsonObject.optString(key: String): String {
    val value = this[key] as? JsonPrimitive ?: return ""
    // JsonNull is itself a JsonPrimitive whose content is "null", hence this check. An object or
    // array gives "".
    return if (value is kotlinx.serialization.json.JsonNull) "" else value.content
}
