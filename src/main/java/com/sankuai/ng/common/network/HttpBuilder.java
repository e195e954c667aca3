/*
 * Builds the Retrofit instances and OkHttp clients used by the network layer. createRetrofit puts
 * a provider's call factory, host, call adapters and interceptors together with the Erp converter
 * factory and the IO scheduler. The createOkHttp3 overloads produce clients with either fixed or
 * caller-chosen timeouts. When no Dns is passed, a client resolves hostnames listed in the
 * comma-separated netcore.loopback.hosts system property to the loopback address and hands every
 * other hostname to the system DNS.
 */
package com.sankuai.ng.common.network;

import okhttp3.Dns;

import com.sankuai.ng.common.network.convert.ErpConverterFactory;
import com.sankuai.ng.common.network.interceptor.HeaderInterceptor;
import com.sankuai.ng.common.network.interceptor.LogInterceptor;
import com.sankuai.ng.common.network.interceptor.ParameterInterceptor;
import com.sankuai.ng.common.network.interceptor.SocketEOFInterceptor;
import com.sankuai.ng.common.threadpool.Schedulers;
import com.sankuai.ng.commonutils.CollectionsUtils;
import com.sankuai.ng.retrofit2.CallAdapter;
import com.sankuai.ng.retrofit2.Retrofit;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/**
 * @ Description:   http 相关构建器
 */
public final class HttpBuilder {

    private static final int CONNECT_TIMEOUT = 15;
    private static final int READ_TIMEOUT = 60;
    private static final int WRITE_TIMEOUT = 60;

    /**
     * Shared by every client from the timeout-taking overloads, so those clients reuse pooled
     * connections.
     */
    private static ConnectionPool connectionPool = new ConnectionPool();

    /** -Dnetcore.loopback.hosts=a,b: a run's hosts that resolve to 127.0.0.1, where its stand-ins listen. */
    private static final Dns LOOPBACK_HOSTS = hostname ->
            Arrays.asList(System.getProperty("netcore.loopback.hosts", "").split(",")).contains(hostname)
                    ? Collections.singletonList(InetAddress.getLoopbackAddress()) : Dns.SYSTEM.lookup(hostname);

    private HttpBuilder() {

    }

    /**
     * Uses the default timeouts (15 s connect, 60 s read and write), a new pool, retries on
     * connection failure and the loopback-aware resolver.
     */
    public static OkHttpClient createOkHttp3() {
        return createOkHttp3(null);
    }


    public static Retrofit createRetrofit(IConfigProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("provider == null");
        }
        Retrofit.Builder builder = new Retrofit.Builder();
        // No timeouts or DNS are set here; they come from whatever client backs the provider's
        // call factory, as in NetworkManager's health check.
        builder.callFactory(provider.getCallFactory())
               .addConverterFactory(ErpConverterFactory.create())
               .httpExecutor(Schedulers.io())
               .baseUrl(provider.getHost());
        // A null adapter list throws NullPointerException here; an empty list adds no adapters.
        for (CallAdapter.Factory factory : provider.getCallAdapterFactoryList()) {
            builder.addCallAdapterFactory(factory);
        }

        // Interceptors are registered in this order: the three built-in ones, then the provider's
        // custom list, then its default list, with LogInterceptor added last.
        builder.addInterceptor(new SocketEOFInterceptor())
               .addInterceptor(new HeaderInterceptor(provider))
               .addInterceptor(new ParameterInterceptor(provider));
        if (!CollectionsUtils.isEmpty(provider.getCustomInterceptors())) {
            builder.addInterceptors(provider.getCustomInterceptors());
        }
        if (!CollectionsUtils.isEmpty(provider.getDefaultInterceptors())) {
            builder.addInterceptors(provider.getDefaultInterceptors());
        }
        builder.addInterceptor(new LogInterceptor());
        return builder.build();
    }


    /**
     * 使用默认超时时间和新的连接池创建 OkHttpClient，dns 可为空
     */

    public static OkHttpClient createOkHttp3(Dns messageQueue) {
        OkHttpClient.Builder builder =  new OkHttpClient.Builder();
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
               .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
               .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
               .connectionPool(new ConnectionPool())
               .retryOnConnectionFailure(true);
        if (messageQueue != null) {
            builder.dns(messageQueue);
        } else {
            builder.dns(LOOPBACK_HOSTS);
        }
        return builder.build();
    }

    public static OkHttpClient createOkHttp3(int connectionTimeOut, int readTimeOut, int writeTimeOut,
                                             TimeUnit timeUnit, Dns messageQueue) {
        OkHttpClient.Builder builder =  new OkHttpClient.Builder();
        // Unlike the fixed-timeout overload, this one shares the static pool and does not retry on
        // connection failure, so a failed connect reaches the caller at once.
        builder.connectTimeout(connectionTimeOut, timeUnit)
               .readTimeout(readTimeOut, timeUnit)
               .writeTimeout(writeTimeOut, timeUnit)
               .connectionPool(connectionPool)
               .retryOnConnectionFailure(false);
        if (messageQueue != null) {
            builder.dns(messageQueue);
        } else {
            builder.dns(LOOPBACK_HOSTS);
        }
        return builder.build();
    }

    /**
     * Same as the five-argument form with no Dns, so the loopback-aware resolver is used.
     */
    public static OkHttpClient createOkHttp3(int connectionTimeOut, int readTimeOut, int writeTimeOut,
                                             TimeUnit timeUnit) {
        return createOkHttp3(connectionTimeOut, readTimeOut, writeTimeOut, timeUnit, null);
    }

}
