// Stand-in: the HLL (pelvatix) POS on the LAN, as CBDShowManager reaches it. An HTTP server on
// 127.0.0.1 answers each POST path (/saas/kds/getKDSUserInfo/v2, /saas/openapi/getsoldoutfoodlst,
// /saas/openapi/getbasicinfo, /saas/openapi/getcurrentorder) with the body the run gives it, and
// announce() sends the POS's UDP broadcast (see udp.UdpManager) to 127.0.0.1, so the program
// finds the POS at this machine. It holds the cross-JVM lock on 8998 (host.lockPort), so two test
// JVMs' POS broadcasts don't reach each other's program; port is 8999 for the POS 2.0 that is polled
// there, else any free port.
package com.dorsazo.callnum.pelvatix

import com.sun.net.httpserver.HttpServer
import host.lockPort
import org.json.JSONObject
import udp.UdpManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class StandInHllPos(answers: Map<String, String>, port: Int = 0) {
    init { lockPort(UdpManager.PORT) }
    val answers = ConcurrentHashMap(answers)
    /** Paths asked, in order. */
    val asked: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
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
