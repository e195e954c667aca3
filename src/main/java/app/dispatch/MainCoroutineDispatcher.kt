/*
 * Declares a sealed coroutine dispatcher base that also implements Delay, opting into internal
 * coroutines API.
 */
package app.dispatch

import kotlinx.coroutines.CoroutineDispatcher as CoroutineDispatcherBase
import kotlinx.coroutines.Delay as DispatcherMarker

@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
sealed class MainCoroutineDispatcher : CoroutineDispatcherBase(), DispatcherMarker
