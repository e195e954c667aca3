// Test: a screen app bound to CallNumService queries POS data; PosManager answers it from the
// StarbucksContentProvider that MApplication registers, holding the Starbucks price file's product.
package app.pos

import com.dorsazo.callnum.StandInVendorApi
import host.await
import host.startScreen
import android.content.Intent
import android.os.Parcel
import com.dorsazo.callnumserver.CallNumService
import com.dorsazo.data.PosQueryRst
import com.dorsazo.data.ScreenInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PosQueryTest {
    /**
     * Taken once so both ends of the price window come from one instant: it opens 3,600,000 ms
     * (one hour) before and closes 600,000 ms (ten minutes) after, so the whole test runs inside
     * it.
     */
    private val now = System.currentTimeMillis()
    private val files = mapOf(
        "/price" to "{\"prodList\":[{\"spuCode\":\"p\",\"spuName\":\"拿铁\",\"priceList\":[{\"price\":32," +
            "\"pricePosTimeBegin\":${now - 3600000},\"pricePosTimeEnd\":${now + 600000}}]}]}",
        "/soldout" to "[]",
    )
    // The Starbucks price server: the plain price and sold-out files.
    private val server = StandInVendorApi(0, files)

    @After
    fun stop() = server.stop()

    /**
     * Calls the service's binder directly in the AIDL parcel layout: the interface token and query
     * string go in, and an exception header and a list of results come out.
     */
    private fun query(service: CallNumService, pos: String): List<PosQueryRst> {
        val data = Parcel.obtain().apply {
            // Must match the descriptor the service's stub enforces, or the call is refused before
            // the query is read.
            writeInterfaceToken("com.dorsazo.callnumserver.ICallNumAidlInterface")
            writeString(pos)
        }
        val reply = Parcel.obtain()
        service.onBind(Intent("com.dorsazo.callnumserver.ICallNumAidlInterface"))!!.transact(3, data, reply, 0)
        // After the call the reply's position sits at its end, so it is rewound before anything is
        // read.
        reply.setDataPosition(0)
        // Rethrows any exception the service wrote into the reply instead of misreading it as list
        // data.
        reply.readException()
        val list = ArrayList<PosQueryRst>()
        reply.readList(list, PosQueryRst::class.java.classLoader)
        return list
    }

    @Test
    fun screenAppQueryIsAnsweredWithStarbucksPrices() {
        val base = "http://127.0.0.1:${server.port}"
        startScreen(ScreenInfo(id = 1, name = "menu", envToken = "starbucks-sh-01"), mapOf(
            "dmb_store_price" to "{\"price_url\":\"$base/price\"}",
            "dmb_prod_soldout" to "{\"data_url\":\"$base/soldout\"}",
        ), "menu-json")
        val service = Robolectric.buildService(CallNumService::class.java).create().get()

        // Early queries find no product until the price file has been fetched, so this polls for
        // up to 15 s for one result with a non-empty product list.
        assertTrue(await(15000) { query(service, "q?pos=newStarbucks&type=product").singleOrNull()?.data?.get("product")?.isNotEmpty() == true })
        val rst = query(service, "q?pos=newStarbucks&type=product").single()
        assertEquals("newStarbucks", rst.name)
        val product = rst.data.getValue("product").single().json
        assertEquals("拿铁", product.getString("name"))
        // A module the query does not name is not asked.
        assertEquals(emptyList<PosQueryRst>(), query(service, "q?pos=hdl"))
    }
}
