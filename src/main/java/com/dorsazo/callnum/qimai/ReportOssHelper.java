/*
 * Sends one fixed call_menu_event report through the shared EventReporter instance.
 */
package com.dorsazo.callnum.qimai;

import app.report.EventReporter;

public final class ReportOssHelper {
    public final void report(){
        EventReporter.Companion.getInstance().report("call_menu_event", "json", 4);
    }
}
