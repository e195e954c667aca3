/*
 * Base IConfigProvider that supplies default network settings: an RxJava2 call adapter, a call
 * factory backed by OkHttp3, cached HTTP DNS from HttpDnsManager, no interceptors, empty headers
 * and params, debug and Shark both off, and a current time of 0. Subclasses override only the
 * settings they need to change.
 */
package com.sankuai.ng.common.network.provider;

import okhttp3.Dns;

import com.sankuai.ng.common.network.HttpBuilder;
import com.sankuai.ng.common.network.IConfigProvider;
import com.sankuai.ng.common.network.dns.HttpDnsManager;
import com.sankuai.ng.retrofit2.CallAdapter;
import com.sankuai.ng.retrofit2.Interceptor;
import com.sankuai.ng.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.OkHttp3CallFactory;
import com.sankuai.ng.retrofit2.raw.RawCall;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractConfigProvider implements IConfigProvider {
    @Override
    public List<CallAdapter.Factory> getCallAdapterFactoryList() {
        // Arrays.asList returns a fixed-size list, so a caller cannot add factories to the
        // returned list.
        return Arrays.asList(RxJava2CallAdapterFactory.create());
    }

    @Override
    public RawCall.Factory getCallFactory() {
        // HttpBuilder.createOkHttp3() is called again on every invocation; no client is kept in a
        // field.
        return OkHttp3CallFactory.create(HttpBuilder.createOkHttp3());
    }

    @Override
    public List<Interceptor> getCustomInterceptors() {
        return Collections.emptyList();
    }

    @Override
    public List<Interceptor> getDefaultInterceptors() {
        return Collections.emptyList();
    }

    @Override
    public Dns getDns() {
        return HttpDnsManager.getInstance().getCacheHttpDns();
    }

    @Override
    public HashMap<String, String> getHeaders() {
        // A new mutable map is returned on each call, so a caller can fill it without affecting
        // later results.
        return new HashMap<>();
    }

    @Override
    public HashMap<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public boolean isUseShark() {
        return false;
    }

    @Override
    public long getCurrentTime() {
        return 0l;
    }
}
