/*
 * Base class whose addSuppressed calls Throwable.addSuppressed through reflection and whose
 * createStrategy hook supplies a ThreadLocalRandomHolder unless overridden.
 */
package app.throwable

import app.random.RandomSource
import app.random.ThreadLocalRandomHolder
import java.lang.reflect.Method

abstract class ThrowableSuppressor {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createStrategy(): RandomSource {
        return ThreadLocalRandomHolder()
    }

    /**
     * Lookup runs once, on first use; a method that is not found leaves its field null, and
     * addSuppressed then does nothing.
     */
    private object SuppressedMethods {

        @JvmField
        val addSuppressedMethod: Method?
        @JvmField
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            addSuppressedMethod =
                    methods.firstOrNull {
                        it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
                    }
            getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
        }

    }

}
