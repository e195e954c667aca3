// Stand-in for a LAN POS speaking the shuTuo protocol, as the HuKu (PosCallHelper) and ShuYi LAN
// helpers find and poll it: a UDP socket on 127.0.0.1 (port 28422 by default) answering the
// {"udpType":999} search with {"udpType":888,"msg":{"httpServerIp","httpServerPort"}} to the sender,
// and an HTTP server on 127.0.0.1 answering POST <path>?method=NAME with the run's reply for NAME
// (getcalllist, allfood, getsoldout, getcurrentorder); it keeps the methods it was asked for (and
// each method's last request body), and push(udpType) sends the POS's refetch push (9991 menu,
// 9992 order, 9993 calls, 9994 sold-out) to the socket that last searched for it; a run's pushes
// are sent 3 s apart after the first search is answered.
package com.dorsazo.callnum.hukupos

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandInShuTuoPos(udpPort: Int, private val replies: Map<String, String>, pushes: List<Int> = emptyList()) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val udp = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort))
    }
    val asked = CopyOnWriteArrayList<String>()
    val bodies = java.util.concurrent.ConcurrentHashMap<String, String>()
    @Volatile
    private var searcher: java.net.SocketAddress? = null

    init {
        http.createContext("/") { ex ->
            val method = ex.requestURI.query?.substringAfter("method=")?.substringBefore('&') ?: ""
            bodies[method] = ex.requestBody.readBytes().decodeToString()
            asked.add(method)
            val body = (replies[method] ?: "{\"code\":\"404\",\"message\":\"no such method\"}").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
            ex.close()
        }
        http.start()
        Thread({
            val buf = ByteArray(2048)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try { udp.receive(packet) } catch (e: Exception) { break }
                if (String(packet.data, 0, packet.length).contains("\"udpType\":999")) {
                    val msg = "{\"httpServerIp\":\"127.0.0.1\",\"httpServerPort\":\"${http.address.port}\"}"
                    val reply = "{\"udpType\":888,\"version\":\"1.0\",\"msg\":${org.json.JSONObject.quote(msg)}}".toByteArray()
                    val first = searcher == null
                    searcher = packet.socketAddress
                    udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                    if (first && pushes.isNotEmpty()) Thread({
                        pushes.forEach { Thread.sleep(3000); if (!udp.isClosed) push(it) }
                    }, "StandInShuTuoPos-pushes").apply { isDaemon = true }.start()
                }
            }
        }, "StandInShuTuoPos").apply { isDaemon = true }.start()
    }

    fun push(udpType: Int) {
        val push = "{\"udpType\":$udpType,\"version\":\"1.0\",\"uuid\":\"p$udpType\"}".toByteArray()
        udp.send(DatagramPacket(push, push.size, searcher))
    }

    @Synchronized
    fun stop() {
        if (udp.isClosed) return
        udp.close()
        http.stop(0)
    }

    companion object {
        /** The data's keys: udp_port (28422 by default), replies (method → reply JSON), pushes (udpTypes). */
        @JvmStatic
        fun fromJson(data: JsonObject) = StandInShuTuoPos(data["udp_port"]?.jsonPrimitive?.int ?: 28422,
            data["replies"]?.jsonObject?.mapValues { it.value.toString() } ?: emptyMap(),
            data["pushes"]?.jsonArray?.map { it.jsonPrimitive.int } ?: emptyList())
    }
}
