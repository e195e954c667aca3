/*
 * Base for the Erp converters that fixes, at construction, whether request or response data is
 * logged.
 */
package com.sankuai.ng.common.network.convert;

public abstract class AbstractErpConverter {

    private boolean enableLog;

    protected AbstractErpConverter(boolean enableLog) {
        this.enableLog = enableLog;
    }

    protected boolean isEnableLog() {
        return enableLog;
    }
}
