/*
 * Wraps the event type and note into an EventRptItem stamped with the current time and encodes it
 * as JSON. It then posts the upload, as a ReportEventApi request for the current screen, to
 * App.mainTask. report returns at once, and failures are only logged.
 */
package app.report

import app.screen.ScreenClient2
import ashy.earl.common.app.App
import ashy.earl.common.task.Func0Task
import app.util.Logger
import apirequest.ResultCallback
import com.dorsazo.net.NetCoreException
import com.dorsazo.checklib.checknet.EventRptItem
import com.dorsazo.reportdata.ReportEventApi
import kotlinx.serialization.json.Json

/**
 * Uploads one event ({"event","time","note"}, as NetCheckManager sends them) through
 * ReportEventApi for this screen. Without screen info nothing is sent.
 */
class EventReporter private constructor() {
    companion object {
        private const val TAG = "EventReporter"
        private val INSTANCE = EventReporter()

        @JvmStatic
        fun getInstance(): EventReporter = INSTANCE
    }

    /** [level] is the callers' priority of the event; the upload API has no field for it. */
    fun report(type: String, json: String, level: Int) {
        // The screen info is read once here, so the id sent is the one current when the event is
        // reported.
        val screenInfo = ScreenClient2.getInstance().getScreenInfo() ?: return
        // The json argument becomes the note field as a string, not as nested JSON.
        val item = Json.encodeToString(EventRptItem.serializer(), EventRptItem(type, System.currentTimeMillis(), json))
        Logger.debug(TAG, "report[$level] $item")
        // Uploaded from the main task: the request calls back on its caller's loop, and the shared retry policy is the main task's.
        App.mainTask.postTask(Func0Task {
            // Success is ignored; a failure is logged once and not retried here.
            ReportEventApi(screenInfo.id, item).makeRequest(ResultCallback<Boolean, NetCoreException> { _, error ->
                if (error != null) Logger.error(TAG, "report $type failed: $error")
            })
        })
    }
}
