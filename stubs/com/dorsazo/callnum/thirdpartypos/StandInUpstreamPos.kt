// Stand-in: the upstream third-party POS server that ThirdPartyPosModule in client mode (call_mode
// other than "1") finds and joins through socket.SocketManager. A UDP socket on 27414 (the port
// the client's udpsocket.UdpManager writes its {"type":"clientAsk"} to; taken once free) answers
// the sender with {"type":"server","serverIp":"127.0.0.1","serverPort":P}, and the program's own
// oksocket ChannelServer on P sends each client that registers the run's type-64 call data and
// keeps the type-64 texts the clients send back.
package com.dorsazo.callnum.thirdpartypos

import com.smart.oksocket.core.ChannelServer
import com.smart.oksocket.core.PacketCodec
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketException
import java.util.concurrent.CopyOnWriteArrayList

class StandInUpstreamPos(private val callData: String) {
    /** Type-64 texts the clients sent. */
    val received = CopyOnWriteArrayList<String>()
    val port: Int = ServerSocket(0).use { it.localPort }
    private val server = ChannelServer(9).apply {
        registerConverter(64, object : PacketCodec {
            override fun asString(data: Any) = data.toString()
            override fun asData(string: String): Any = string
        })
        addListener(object : ChannelServer.ChannelListener {
            override fun onMessage(from: ChannelServer.ClientInfo2, type: Int, msg: Any): Boolean {
                if (type == 64) received.add(msg.toString())
                return type == 64
            }

            override fun onClientStateChanged(client: ChannelServer.ClientInfo2) {
                if (client.state == 3) sendToClient(client, 64, callData)
            }

            override fun onServerStateChanged(connect: Boolean) {}
        })
        setPort(port)
    }
    private val udp: DatagramSocket = bindUdp()

    init {
        Thread({
            val buf = ByteArray(4096)
            while (!udp.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { udp.receive(p) } catch (e: Exception) { break }
                if (JSONObject(String(buf, 0, p.length)).optString("type") != "clientAsk") continue
                val reply = JSONObject().put("type", "server").put("serverIp", "127.0.0.1").put("serverPort", port).toString().toByteArray()
                udp.send(DatagramPacket(reply, reply.size, p.socketAddress))
            }
        }, "StandInUpstreamPos").apply { isDaemon = true }.start()
    }

    /** Not shared (no SO_REUSEADDR): waits while another process holds 27414. */
    private fun bindUdp(): DatagramSocket {
        val end = System.currentTimeMillis() + 120000
        while (true) {
            try {
                return DatagramSocket(InetSocketAddress(27414))
            } catch (e: SocketException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }

    fun stop() {
        udp.close()
        server.stop()
    }
}
