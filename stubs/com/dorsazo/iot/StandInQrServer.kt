// Stand-in for the gateway's table-QR service on the shop LAN (IotGateway's fixed 10.68.124.5:8020,
// reached at 127.0.0.1 when -Dnetcore.loopback.hosts lists 10.68.124.5): an HTTP server on
// 127.0.0.1 (JDK com.sun.net.httpserver) answering POST /shop/touchScreen/tableQrCodeAdress
// {"tableNo":"T"} with {"message":"<base>T"}, and HTTP 404 for a table it has no QR for.
package com.dorsazo.iot

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class StandInQrServer(port: Int, private val base: String, private val tables: Set<String>) {
    /** The table numbers asked for, in arrival order. */
    val asked: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/shop/touchScreen/tableQrCodeAdress") { exchange ->
            try {
                val tableNo = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).optString("tableNo")
                asked.add(tableNo)
                val (code, body) = if (tableNo in tables) 200 to JSONObject().put("message", base + tableNo).toString()
                    else 404 to "no qr for $tableNo"
                val bytes = body.toByteArray(Charsets.UTF_8)
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
