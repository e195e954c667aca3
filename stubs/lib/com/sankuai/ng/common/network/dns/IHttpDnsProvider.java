// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.network.dns;

import java.util.List;

/** Settings of the HTTP-DNS resolver. */
public interface IHttpDnsProvider {
    String getAppId();

    boolean isUseHttps();

    boolean isDebug();

    boolean isUseHttpDns();

    List<String> getHostWhiteList();

    List<String> getHostBlackList();
}
