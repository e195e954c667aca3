// Stand-in for the vendor's HTTP-DNS library class (com.meituan.android.httpdns), which no registry serves: written from its callers.
package com.meituan.android.httpdns;

import java.util.Collections;
import java.util.List;

/** Process-wide HTTP-DNS settings. */
public final class HttpDnsBaseConfig {
    private static final HttpDnsBaseConfig INSTANCE = new HttpDnsBaseConfig();
    private String appId;
    private boolean useHttps;
    private boolean enableDebug;
    private boolean enableHttpDns;
    private List<String> whiteList = Collections.emptyList();
    private List<String> blackList = Collections.emptyList();

    public static HttpDnsBaseConfig getInstance() {
        return INSTANCE;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUseHttps(boolean useHttps) {
        this.useHttps = useHttps;
    }

    public void setEnableDebug(boolean enableDebug) {
        this.enableDebug = enableDebug;
    }

    public void setEnableHttpDns(boolean enableHttpDns) {
        this.enableHttpDns = enableHttpDns;
    }

    public void setWhiteList(List<String> whiteList) {
        this.whiteList = whiteList;
    }

    public void setBlackList(List<String> blackList) {
        this.blackList = blackList;
    }
}
