/*
 * Base for factories that configure the HTTP DNS library from an IHttpDnsProvider and hand out
 * okhttp Dns resolvers built by a subclass's buildDns.
 */
package com.sankuai.ng.common.network.dns;

import okhttp3.Dns;

import com.meituan.android.httpdns.HttpDnsBaseConfig;

import java.util.Collections;

public abstract class AbstractHttpdnsFactory implements IHttpDnsFactory {

    private Dns cacheDns;

    protected IHttpDnsProvider provider;

    public AbstractHttpdnsFactory(IHttpDnsProvider provider) {
        if (provider == null) {
            throw new NullPointerException("IHttpDnsProvider can not be null");
        }
        this.provider = provider;
        // These writes go to a process-wide singleton, so each factory constructed overwrites the
        // settings of any earlier one.
        HttpDnsBaseConfig.getInstance().setAppId(provider.getAppId());
        HttpDnsBaseConfig.getInstance().setUseHttps(provider.isUseHttps());
        HttpDnsBaseConfig.getInstance().setEnableDebug(provider.isDebug());
        HttpDnsBaseConfig.getInstance().setEnableHttpDns(provider.isUseHttpDns());
        // Collections.unmodifiableList throws NullPointerException if the provider returns a null
        // list.
        HttpDnsBaseConfig.getInstance().setWhiteList(Collections.unmodifiableList(provider.getHostWhiteList()));
        HttpDnsBaseConfig.getInstance().setBlackList(Collections.unmodifiableList(provider.getHostBlackList()));
    }

    @Override
    public Dns createCacheDns() {
        // Built lazily on the first call and reused afterwards; createNewDns bypasses this field.
        if (cacheDns == null) {
            cacheDns = buildDns();
        }
        return cacheDns;
    }

    @Override
    public Dns createNewDns() {
        return buildDns();
    }

    protected abstract Dns buildDns();
}
