package app.dispatch

import continuation.CoroutineDispatcherBase
import continuation.DispatcherMarker

/**
 * Being sealed, its subclasses must sit in this package and module, such as HandlerContext.
 */
sealed class MainCoroutineDispatcher : CoroutineDispatcherBase(), DispatcherMarker
