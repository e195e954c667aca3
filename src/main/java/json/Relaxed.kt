package json

import kotlinx.serialization.json.Json

/**
 * A Json configured like the given one that reads loosely: unknown keys are ignored, lenient
 * syntax is accepted and values that don't fit fall back to the property's default.
 */
fun relaxed(json: Json): Json = Json(json) {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
}
