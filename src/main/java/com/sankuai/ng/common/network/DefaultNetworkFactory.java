/*
 * Builds one Retrofit from the given config provider on first use and creates each requested
 * service interface from that shared instance.
 */
package com.sankuai.ng.common.network;

import com.sankuai.ng.retrofit2.Retrofit;

/**
 * 默认的网络服务创建工厂
 *
 */

public class DefaultNetworkFactory implements INetworkFactory {

    private IConfigProvider mProvider;
    private volatile Retrofit mRetrofit;

    public DefaultNetworkFactory(IConfigProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("provider == null");
        }
        mProvider = provider;
    }

    @Override
    public <T> T getService(Class<T> cls) {
        // Built lazily, so the provider is not read until the first service is asked for.
        if (mRetrofit == null) {
            mRetrofit = HttpBuilder.createRetrofit(mProvider);
        }
        return mRetrofit.create(cls);
    }


}
