/*
 * Configures the shared network layer for the cloud API: a fixed HTTPS host, a form-encoded
 * content type header, no extra interceptors, RxJava2 call adapters and an OkHttp3-backed call
 * factory. getApi registers this provider with NetworkManager under its own key, then asks
 * NetworkManager for a CloudApi service built from that registration.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote;

import com.sankuai.ng.common.network.DefaultNetworkFactory;
import com.sankuai.ng.common.network.HttpBuilder;
import com.sankuai.ng.common.network.NetworkManager;
import com.sankuai.ng.common.network.provider.AbstractConfigProvider;
import com.sankuai.ng.retrofit2.CallAdapter;
import com.sankuai.ng.retrofit2.Interceptor;
import com.sankuai.ng.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.sankuai.ng.retrofit2.raw.RawCall;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.properties.PropertiesBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CloudApiProvider extends AbstractConfigProvider {
    /**
     * Ties the factory registration in getApi to the service lookup that follows it, so both calls
     * must use this same value.
     */
    private static final String UNIQUE_KEY = "CLOUD_API_PROVIDER";

    private PropertiesBuilder propertiesBuilder;


    @Override
    public String getHost() {
        return "https://open-api.example";
    }

    @Override
    public HashMap<String, String> getHeaders() {
        return new HashMap<String, String>() {{
            put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        }};
    }

    @Override
    public List<Interceptor> getCustomInterceptors() {
        return new ArrayList<>();
    }

    @Override
    public boolean isUseShark() {
        return false;
    }


    public CloudApiProvider(PropertiesBuilder propertiesBuilder) {
        this.propertiesBuilder = propertiesBuilder;
    }


    public CloudApi getApi() {
        // Registration must come first, because getService finds the factory by the same key.
        NetworkManager.addNetworkFactory(UNIQUE_KEY, new DefaultNetworkFactory(this));
        return NetworkManager.getService(UNIQUE_KEY, CloudApi.class);
    }


    @Override
    public List<CallAdapter.Factory> getCallAdapterFactoryList() {
        return Collections.<CallAdapter.Factory>singletonList(RxJava2CallAdapterFactory.create());
    }

    @Override
    public final RawCall.Factory getCallFactory() {
        // Each call builds a new OkHttp client through HttpBuilder and wraps it; the method is
        // final, so subclasses cannot swap the transport.
        return OkHttp3CallFactory.create(HttpBuilder.createOkHttp3());
    }

    @Override
    public long getCurrentTime() {
        return new Date().getTime();
    }


}
