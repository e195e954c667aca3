/*
 * Declares the single method through which a config read reports back.
 */
package app.dorsazo.client

/**
 * Receives the result of a config read: the config, or null and the error.
 */
interface ConfigCallback {
    fun onResult(result: Any?, error: Throwable?)
}
