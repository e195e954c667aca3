/*
 * Single-method callbacks that shape one API call: one builds the request for a given node, one
 * rejects blocked methods by throwing, one parses a successful body, and one decides whether a
 * failure may move on to another node.
 */
package com.dorsazo.net

import com.dorsazo.data.Lookup
import okhttp3.Request

/** Says whether a failed API call may be tried again, on the next node. */
fun interface ErrorHandler {
    fun canRetry(e: NetCoreException): Boolean
}

/** Throws when calls of the method are blocked. */
fun interface BlockChecker {
    @Throws(NetCoreException::class)
    fun check(method: String)
}

/** Turns the body of a successful API response into the result. */
fun interface ResponseParser<T> {
    @Throws(Exception::class)
    fun parse(body: String): T
}

/** Builds the HTTP request of an API call for one node. */
fun interface RequestBuilder {
    fun build(node: Lookup.Node): Request
}
