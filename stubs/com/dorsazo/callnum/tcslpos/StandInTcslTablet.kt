// Stand-in for the TCSL (Tiancai Shanglong) waiting-list tablet on the LAN, as TCSLCallManager finds
// and hears it: a UDP socket on 127.0.0.1 (port 9002 by default) answering the search
// {"shopId":"getPort"} with {"ip":"127.0.0.1","port":"<ws port>"} to the sender, and a WebSocket
// server (okhttp's MockWebServer) that sends the run's push messages to each client once it opens.
package com.dorsazo.callnum.tcslpos

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandInTcslTablet(udpPort: Int, private val pushes: List<String>) {
    private val ws = MockWebServer()
    private val udp = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort))
    }
    val searches = CopyOnWriteArrayList<String>()

    init {
        repeat(20) { ws.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                pushes.forEach { webSocket.send(it) }
            }
        })) }
        ws.start(InetAddress.getLoopbackAddress(), 0)
        Thread({
            val buf = ByteArray(2048)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try { udp.receive(packet) } catch (e: Exception) { break }
                val msg = String(packet.data, 0, packet.length)
                searches.add(msg)
                if (msg.contains("getPort")) {
                    val reply = "{\"ip\":\"127.0.0.1\",\"port\":\"${ws.port}\"}".toByteArray()
                    udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
        }, "StandInTcslTablet").apply { isDaemon = true }.start()
    }

    fun stop() {
        udp.close()
        ws.shutdown()
    }

    companion object {
        /** The data's keys: udp_port (9002 by default), pushes (the WebSocket messages, as JSON strings). */
        @JvmStatic
        fun fromJson(data: JsonObject) = StandInTcslTablet(data["udp_port"]?.jsonPrimitive?.int ?: 9002,
            data["pushes"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList())
    }
}
