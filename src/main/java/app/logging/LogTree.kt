/*
 * Timber debug tree that pretty-prints messages shaped like JSON objects with an indent of 3 and
 * builds each tag from the call site's file, line, class and method.
 */
package app.logging

import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

open class LogTree : Timber.DebugTree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val text = try {
            // Only trimmed text wrapped in braces is parsed; malformed JSON falls back to the
            // trimmed message.
            if (message.trim().run { startsWith("{") && endsWith("}") }) {
                JSONObject(message).toString(3)
            } else {
                message.trim()
            }
        } catch (e: JSONException) {
            message.trim()
        }
        super.log(priority, tag, text, t)
    }

    override fun createStackElementTag(element: StackTraceElement): String {
        return String.format("(%s:%d) %s.%s()", element.fileName, element.lineNumber,
                super.createStackElementTag(element)?.replace(element.fileName.let { fileName ->
                    fileName.indexOfFirst { it == '.' }.let { index ->
                        if (index >= 0) {
                            fileName.substring(0, index)
                        } else {
                            fileName
                        }
                    }
                }, ""), element.methodName)
    }
}
