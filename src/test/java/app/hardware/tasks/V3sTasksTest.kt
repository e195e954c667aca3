package app.hardware.tasks

import app.hardware2.UsbManager2
import com.sun.net.httpserver.HttpServer
import hdl.DeviceManager
import host.Services
import host.await
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** The V3s sync and order-list tasks UsbManager2 runs ask the HDL server (a stand-in here). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class V3sTasksTest {
    @Test
    fun syncAndOrderListAskHdlServer() {
        val asked = CopyOnWriteArrayList<String>()
        val hdl = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        hdl.createContext("/") { ex ->
            val cmd = JSONObject(String(ex.requestBody.readBytes())).getString("cmd")
            asked.add(cmd)
            val data = if (cmd == "devices") "[{\"serial_id\":\"0102030405060708\",\"table_no\":\"A3\"}]" else "[\"A3\"]"
            val body = "{\"result\":200,\"data\":$data}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        hdl.start()
        try {
            Services.startPending()
            DeviceManager.hdlUrl = "http://127.0.0.1:${hdl.address.port}/hdl"
            UsbManager2.getInstance().startPollTask()
            assertTrue(await { DeviceManager.getInstance().belongsToThisScreen("0102030405060708") })
            UsbManager2.getInstance().startCloseTask()
            assertTrue(await { "order_list" in asked })
        } finally {
            hdl.stop(0)
        }
    }
}
