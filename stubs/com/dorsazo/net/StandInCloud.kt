// Stand-in for the JSON-RPC cloud behind the lookup nodes (the nodes' base_url hosts, which NetCore
// POSTs the form field data={"id","method","client_info","auth","params"} to): an HTTP server on 127.0.0.1 (JDK
// com.sun.net.httpserver) that answers each method with the response JSON the run gives it. A
// token listed in staleTokens gets the rst error 415; a request to a host in failHosts gets
// HTTP 500. A method the run gave no answer for gets HTTP 404.
package com.dorsazo.net

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class StandInCloud(port: Int, private val answers: Map<String, String>) {
    val staleTokens: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())
    val failHosts: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())
    /** Each request as "host method token", in arrival order. */
    val calls: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    /** The params of each method's last request. */
    val params: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    /** The params of every request, in arrival order. */
    val allParams: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val data = Json.parseToJsonElement(URLDecoder.decode(text.removePrefix("data="), "UTF-8")).jsonObject
        val method = data["method"]?.jsonPrimitive?.content ?: ""
        val token = data["auth"]?.jsonObject?.get("auth_token")?.jsonPrimitive?.content ?: ""
        data["params"]?.let { params[method] = it.toString(); allParams.add(it.toString()) }
        calls.add("$host $method $token")
        val (code, body) = when {
            host in failHosts -> 500 to "node $host down"
            token in staleTokens -> 200 to "{\"rst\":\"error\",\"error_code\":415,\"error_msg\":\"token expired\"}"
            else -> answers[method]?.let { 200 to it } ?: (404 to "no answer for $method")
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** The data's keys: port (0 for any), answers (method → response JSON), stale_tokens, fail_hosts. */
        @JvmStatic
        fun fromJson(data: JsonObject): StandInCloud {
            val answers = data["answers"]?.jsonObject?.mapValues { it.value.toString() } ?: emptyMap()
            return StandInCloud(data["port"]?.jsonPrimitive?.int ?: 0, answers).apply {
                data["stale_tokens"]?.jsonArray?.forEach { staleTokens.add(it.jsonPrimitive.content) }
                data["fail_hosts"]?.jsonArray?.forEach { failHosts.add(it.jsonPrimitive.content) }
            }
        }
    }
}
