// Stand-in for the HDL server that the V3s tasks ask at hdl.DeviceManager.hdlUrl (-Dhdl.url): an
// HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) answering each POST {"cmd": NAME} with
// {"result":200,"data":..} from the run's data: "devices" ([{"serial_id","table_no"}]),
// "order_list" ([table]), and "images" and "firmware" as {name: URL}, each file (the run's
// name → content) served here at GET /files/NAME/<name>; a table's QR request {"tableNo": T}
// (SingleScreenQrTask) gets {"result":200,"message": T's QR text}. A command or table the run has
// no answer for gets result 404. It keeps what it was asked (the command, or "qr T"), in order.
package hdl

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandInHdlServer(port: Int = 0, private val lists: Map<String, String> = emptyMap(),
                       private val files: Map<String, Map<String, String>> = emptyMap(),
                       private val qr: Map<String, String> = emptyMap()) {
    val asked = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    /** The address to give hdl.DeviceManager.hdlUrl. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/hdl"

    init {
        server.createContext("/") { ex ->
            ex.use {
                val path = ex.requestURI.path
                val body = if (ex.requestMethod == "GET") {
                    files[path.removePrefix("/files/").substringBefore('/')]?.get(path.substringAfterLast('/'))
                } else {
                    val req = JSONObject(ex.requestBody.readBytes().decodeToString())
                    val cmd = if (req.has("tableNo")) "qr " + req.getString("tableNo") else req.optString("cmd")
                    asked.add(cmd)
                    when {
                        req.has("tableNo") -> qr[req.getString("tableNo")]?.let { JSONObject().put("result", 200).put("message", it).toString() }
                        cmd in lists -> "{\"result\":200,\"data\":${lists[cmd]}}"
                        cmd in files -> JSONObject().put("result", 200).put("data",
                            JSONObject(files.getValue(cmd).mapValues { "http://127.0.0.1:${server.address.port}/files/$cmd/${it.key}" })).toString()
                        else -> null
                    } ?: "{\"result\":404,\"message\":\"no answer for $cmd\"}"
                }
                val bytes = (body ?: "no file $path").toByteArray()
                ex.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        /** The data's keys: port (0: any free one), devices, order_list, images, firmware (name → content), qr (table → text). */
        @JvmStatic
        fun fromJson(data: JsonObject) = StandInHdlServer(data["port"]?.jsonPrimitive?.int ?: 0,
            listOf("devices", "order_list").filter { it in data }.associateWith { data.getValue(it).toString() },
            listOf("images", "firmware").filter { it in data }.associateWith { cmd -> data.getValue(cmd).jsonObject.mapValues { it.value.jsonPrimitive.content } },
            data["qr"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap())
    }
}
