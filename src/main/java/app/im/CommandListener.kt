// An ImClient interceptor: sees each IM message before the listeners; returning true consumes it.
package app.im

fun interface CommandListener {
    /**
     * Returning false lets the message go on to the listeners.
     */
    fun intercept(from: String, msg: String): Boolean
}
