/*
 * A single-method callback that hands over a result and an error, and being a fun interface it can
 * be written as a lambda.
 */
package apirequest

/**
 * Receives the outcome of an ApiTask on its callback loop: the result, or the error (then result
 * is null).
 */
fun interface ResultCallback<T, E> {
    fun onResult(result: T?, error: E?)
}
