package com.sankuai.ng.common.network.dns;

import netdns.DnsResolver;

/**
 * In AbstractHttpdnsFactory, createCacheDns reuses one resolver and createNewDns builds another
 * each time.
 */
public interface IHttpDnsFactory {

    DnsResolver createCacheDns();

    DnsResolver createNewDns();
}
