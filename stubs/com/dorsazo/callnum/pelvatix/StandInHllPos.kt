// Stand-in: the HLL (pelvatix) POS on the LAN, as CBDShowManager reaches it. An HTTP server on
// 127.0.0.1 answers each POST path (/saas/kds/getKDSUserInfo/v2, /saas/openapi/getsoldoutfoodlst,
// /saas/openapi/getbasicinfo, /saas/openapi/getcurrentorder) with the body the run gives it, and
// announce() sends the POS's UDP broadcast (see udp.UdpManager) to 127.0.0.1, so the program
// finds the POS at this machine.
package com.dorsazo.callnum.pelvatix

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import udp.UdpManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class StandInHllPos(answers: Map<String, String>) {
    val answers = ConcurrentHashMap(answers)
    /** Paths asked, in order. */
    val asked: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            asked.add(ex.requestURI.path)
            val body = this@StandInHllPos.answers[ex.requestURI.path]
            val bytes = (body ?: "").toByteArray()
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
        start()
    }
    val port: Int get() = server.address.port

    /** Sends one broadcast, e.g. {"type":"host","port":N} with this server's port. */
    fun announce(msg: JSONObject) {
        val data = msg.toString().toByteArray()
        DatagramSocket().use { it.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), UdpManager.PORT)) }
    }

    fun announceHost() = announce(JSONObject().put("type", "host").put("port", port))

    fun stop() = server.stop(0)
}
