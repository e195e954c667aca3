package com.sankuai.ng.business.common.monitor.cat;

import com.sankuai.ng.common.log.LogHelper;

/** Entry point of the monitoring reports; this box has no monitoring server, so reports go to the log. */
public final class CatMonitorManager {
    private static final CatMonitorManager INSTANCE = new CatMonitorManager();

    private final CatMonitorService service = new CatMonitorService();

    private CatMonitorManager() {
    }

    public static CatMonitorManager getInstance() {
        return INSTANCE;
    }

    public CatMonitorService getCatMonitorService() {
        return service;
    }

    public static final class CatMonitorService {
        public void report(CatHttpInfo info) {
            LogHelper.i("CatMonitor", info);
        }
    }
}
