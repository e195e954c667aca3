// Test: a POS module registered with PosManager, as MApplication registers its own, sets its status from a worker
// thread; the status reaches the main looper (PosModule's handler) and becomes the module's status, which
// PosManager's listeners get and its status map shows.
package app.pos

import android.net.Uri
import android.os.Looper
import app.posdata.PosDataListener
import com.dorsazo.data.PosId
import com.dorsazo.data.Status
import host.await
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PosModuleStatusTest {
    /** No config key: PosManager starts it when it is registered. */
    private class WorkerModule : PosModule("worker", 1, null) {
        /**
         * queryData returns an empty map; only the status path is used.
         */
        override fun queryData(query: Uri): HashMap<*, *> = HashMap<String, Any>()
        override fun onConfigUpdated(config: JSONObject) {}
        override fun onStart(config: JSONObject) {
            // A plain thread, off any looper, reports the error status while onStart returns.
            Thread { updateStatus(Status.error("from worker")) }.start()
        }
        override fun onStop() {}
    }

    @Test
    fun statusSetOffTheMainLooperBecomesTheModulesStatus() {
        val seen = CopyOnWriteArrayList<String>()
        val manager = PosManager.getInstance()
        manager.addListener(object : PosDataListener {
            override fun onDataChanged(pos: PosId, category: String) {}
            override fun onStatusChanged(pos: PosId, status: Status) {
                // Each entry records state, extra, and whether the callback ran on the main
                // looper; changes from other modules are ignored.
                if (pos.name == "worker") seen.add("${status.state} ${status.extra} ${Looper.myLooper() == Looper.getMainLooper()}")
            }
        })
        // The listener is added before register, so the status set from onStart cannot be missed.
        manager.register(WorkerModule())

        assertTrue(await { seen.isNotEmpty() })
        // Exactly one change is expected, and it must have arrived on the main looper.
        assertEquals(listOf("error from worker true"), seen)
        // statusMap must hold exactly one entry for worker, and its extra must match the text set
        // by the worker thread.
        val status = (manager.statusMap as Map<*, *>).entries.single { (it.key as PosId).name == "worker" }.value as Status
        assertEquals("from worker", status.extra)
    }
}
