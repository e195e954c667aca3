// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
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

        public void reportHttpDns(String host, java.util.List<String> ips) {
            LogHelper.i("CatMonitor", "httpdns " + host + " " + ips);
        }
    }
}
