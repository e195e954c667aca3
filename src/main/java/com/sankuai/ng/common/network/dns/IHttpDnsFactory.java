/*
 * Supplies okhttp Dns resolvers, either a reused cached one or a fresh one.
 */
package com.sankuai.ng.common.network.dns;

import okhttp3.Dns;

public interface IHttpDnsFactory {

    Dns createCacheDns();

    Dns createNewDns();
}
