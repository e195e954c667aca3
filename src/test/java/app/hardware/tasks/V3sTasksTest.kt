package app.hardware.tasks

import app.hardware2.UsbManager2
import hdl.DeviceManager
import hdl.StandInHdlServer
import host.Services
import host.await
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The V3s sync and order-list tasks UsbManager2 runs ask the HDL server (a stand-in here). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class V3sTasksTest {
    @Test
    fun syncAndOrderListAskHdlServer() {
        val hdl = StandInHdlServer(lists = mapOf("devices" to "[{\"serial_id\":\"0102030405060708\",\"table_no\":\"A3\"}]", "order_list" to "[\"A3\"]"))
        try {
            Services.startPending()
            DeviceManager.hdlUrl = hdl.url
            UsbManager2.getInstance().startPollTask()
            assertTrue(await { DeviceManager.getInstance().belongsToThisScreen("0102030405060708") })
            // The close task starts only once the poll has filled DeviceManager, which keeps the
            // two requests in that order.
            UsbManager2.getInstance().startCloseTask()
            assertTrue(await { "order_list" in hdl.asked })
        } finally {
            hdl.stop()
        }
    }
}
