/*
 * Configures the network layer for the local service on the master POS. Unlike a fixed host, the
 * host and headers are computed from PropertiesBuilder each time they are read, so they reflect
 * the current IP and identity values at that moment. The appToken header comes from the
 * ThirdPartyPlatformManager singleton instead. getApi registers this provider with NetworkManager
 * under its own key, then fetches an LsApi service from it.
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
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.ThirdPartyPlatformManager;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.properties.PropertiesBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LsApiProvider extends AbstractConfigProvider {
    private static final String UNIQUE_KEY = "LS_API_PROVIDER";

    private PropertiesBuilder propertiesBuilder;


    @Override
    public String getHost() {
        return "http://" + propertiesBuilder.getMasterPosIp() + ":3028";
    }

    @Override
    public HashMap<String, String> getHeaders() {
        return new HashMap<String, String>() {{
            put("Content-Type", "application/json;charset=UTF-8");
            put("Accept", "application/json");
            // String.valueOf turns a null Integer app code into the string "null" instead of
            // throwing.
            put("appCode", String.valueOf(propertiesBuilder.getAppCode()));
            put("sn", propertiesBuilder.getSn());
            put("merchantNo", propertiesBuilder.getMerchantNo());
            put("appToken", ThirdPartyPlatformManager.getInstance().getAppToken());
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


    public LsApiProvider(PropertiesBuilder propertiesBuilder) {
        this.propertiesBuilder = propertiesBuilder;
    }


    public LsApi getApi() {
        // Registration must come first, because getService finds the factory by the same key.
        NetworkManager.addNetworkFactory(UNIQUE_KEY, new DefaultNetworkFactory(this));
        return NetworkManager.getService(UNIQUE_KEY, LsApi.class);
    }


    @Override
    public List<CallAdapter.Factory> getCallAdapterFactoryList() {
        return Collections.<CallAdapter.Factory>singletonList(RxJava2CallAdapterFactory.create());
    }

    @Override
    public final RawCall.Factory getCallFactory() {
        return OkHttp3CallFactory.create(HttpBuilder.createOkHttp3());
    }

    @Override
    public long getCurrentTime() {
        return new Date().getTime();
    }


}
