package server

/**
 * Thrown when a call into the server app (binder or IPC module) fails on the far side.
 */
class RemoteCallException @JvmOverloads constructor(
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
