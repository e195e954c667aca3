/*
 * Returns createStrategy() of a single anonymous ThrowableSuppressor built on the object's first
 * use.
 */
package app.throwable

import app.random.RandomSource

/**
 * The platform's default random source, made once by the platform's ThrowableSuppressor.
 */
object PlatformRandom {
    private val platform = object : ThrowableSuppressor() {}

    fun defaultRandomSource(): RandomSource = platform.createStrategy()
}
