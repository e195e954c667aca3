/*
 * Lazily builds one shared lenient Json configuration, returned by json() on any Json instance.
 */
package com.smart.oksocket.core

import kotlinx.serialization.json.Json

private val jsonLazy = lazy {
    Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }
}

fun Json.json(): Json = jsonLazy.value
