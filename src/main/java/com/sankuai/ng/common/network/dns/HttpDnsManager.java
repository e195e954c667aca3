/*
 * Process-wide access point that returns resolvers from whichever IHttpDnsFactory was last passed
 * to init; both getters return null until init is called.
 */
package com.sankuai.ng.common.network.dns;

import okhttp3.Dns;

public final class HttpDnsManager {
    private IHttpDnsFactory httpDnsFactory;

    public static HttpDnsManager getInstance() {
        return HOLDER.INSTANCE;
    }

    private HttpDnsManager() {
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily
     * under the JVM's class-initialization guarantees.
     */
    private static class HOLDER {
        private static final HttpDnsManager INSTANCE = new HttpDnsManager();
    }

    public Dns getCacheHttpDns() {
        if (httpDnsFactory == null) {
            return null;
        }
        return httpDnsFactory.createCacheDns();
    }

    public Dns getNewHttpDns() {
        if (httpDnsFactory == null) {
            return null;
        }
        return httpDnsFactory.createNewDns();
    }

    public void init(IHttpDnsFactory httpDnsFactory) {
        if (httpDnsFactory == null) {
            throw new NullPointerException("IHttpDnsFactory can not be null");
        }
        this.httpDnsFactory = httpDnsFactory;
    }
}
