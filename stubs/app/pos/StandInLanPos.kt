// Stand-in for a LAN POS that the POS data hub's "qdm" module (app.pos.qdm.PosDiscoveryCache) polls:
// an HTTP server on 127.0.0.1 answering GET /api/<name> with the JSON a run gives it
// ({"code":0,"data":[...]}) and 404 for any other path; it keeps each path it was asked for.
package app.pos

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandInLanPos(port: Int, private val answers: Map<String, String>) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val asked = CopyOnWriteArrayList<String>()
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            asked.add(path)
            val body = answers[path]?.toByteArray()
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        /** The data's keys: port (the POS's 8080 or 8081), answers (path → response JSON). */
        @JvmStatic
        fun fromJson(data: JsonObject) = StandInLanPos(data["port"]?.jsonPrimitive?.int ?: 8081,
            data["answers"]?.jsonObject?.mapValues { it.value.toString() } ?: emptyMap())
    }
}
