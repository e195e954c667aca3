// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.network.interceptor;

import com.sankuai.ng.common.network.IConfigProvider;
import com.sankuai.ng.retrofit2.Interceptor;
import com.sankuai.ng.retrofit2.Request;
import com.sankuai.ng.retrofit2.raw.RawResponse;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;

/** Adds the provider's common parameters to each request's query. */
public class ParameterInterceptor implements Interceptor {
    private final IConfigProvider provider;

    public ParameterInterceptor(IConfigProvider provider) {
        this.provider = provider;
    }

    @Override
    public RawResponse intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Map<String, String> params = provider.getParams();
        HttpUrl url = HttpUrl.parse(request.url());
        if (params == null || params.isEmpty() || url == null) {
            return chain.proceed(request);
        }
        HttpUrl.Builder builder = url.newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.setQueryParameter(e.getKey(), e.getValue());
        }
        return chain.proceed(request.newBuilder().url(builder.build().toString()).build());
    }
}
