/*
 * Sends one report JSON for a screen, wrapped as the single element of "event_ds_abn_rpt", through
 * the "upt_json" API call.
 */
package com.dorsazo.reportdata

import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore

class ReportEventApi(private val screenId: Long, val json: String) :
    ApiRequest("report_event_method") {

    override fun requestApi(engine: NetCore): Boolean {
        val params =
            "{\"sid\": \"" + screenId + "\",\"event_ds_abn_rpt\":[" + json + "]}"
        return engine.callApi("GC", "/geo/api_ds/json", "upt_json", params, {
            true
        })
    }

}
