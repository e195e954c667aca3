/*
 * Builds the main-thread dispatcher from a Handler on the main looper. createHandler makes that
 * handler asynchronous through reflection when asked for the primary looper, and otherwise returns
 * a plain Handler.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainDispatchers {
    @JvmField
    val Main: MainCoroutineDispatcher? = runCatching {
        HandlerContext(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()
    @JvmStatic
    fun createHandler(looper: Looper, primaryLooper: Boolean): Handler {
        return if (primaryLooper) {
            if (Build.VERSION.SDK_INT >= 28) {
                // On API 28 and above, the static createAsync factory is called reflectively.
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
            } else {
                val constructor = try {
                    // Older releases use the (Looper, Callback, Boolean) constructor, and passing
                    // true requests an asynchronous handler.
                    Handler::class.java.getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            Boolean::class.javaPrimitiveType)
                } catch (e: NoSuchMethodException) {
                    return Handler(looper) // Hidden constructor unavailable, fall back to a plain handler
                }
                constructor.newInstance(looper, null, true)
            }
        } else {
            Handler(looper)
        }
    }
    @Volatile
    @JvmStatic
    private var choreographer: Choreographer? = null
}
