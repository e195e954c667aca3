/*
 * Maps string keys to network factories and caches the service instances those factories create. A
 * service interface names its key through @UniqueKey. getService resolves that key and returns the
 * cached instance, or else asks the registered factory, so addNetworkFactory must run for a key
 * before its first lookup. The networkAvailable methods call the health-check service off the main
 * thread and return true only for an HTTP success whose body code is 0.
 */
package com.sankuai.ng.common.network;

import com.sankuai.ng.common.log.LogHelper;
import com.sankuai.ng.common.network.dns.HttpDnsManager;
import com.sankuai.ng.common.network.provider.AbstractConfigProvider;
import com.sankuai.ng.commonutils.StringUtils;
import com.sankuai.ng.commonutils.ThreadUtils;
import com.sankuai.ng.retrofit2.Call;
import com.sankuai.ng.retrofit2.Response;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.OkHttp3CallFactory;
import com.sankuai.ng.retrofit2.raw.RawCall;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 网络请求管理器
 *
 */

public final class NetworkManager {

    /**
     * Host used only for the one-off health check with custom timeouts; the registered rmsAPI
     * factory is not involved there.
     */
    private static final String PROD_URL = "https://pos.example";

    private NetworkManager() {

    }

    /**
     * Keyed by unique key; the first factory registered for a key stays in place.
     */
    private static Map<String, INetworkFactory> sNetworkFactoryMap = new ConcurrentHashMap<>();

    /**
     * For each key, a map from service interface to the instance that key's factory created.
     */
    private static Map<String, Map<Class<?>, Object>> sServiceCache = new ConcurrentHashMap();

    /**
     * 添加NetworkFactory
     *
     * @param uniqueKey
     * @param factory
     */
    public static void addNetworkFactory(String uniqueKey, INetworkFactory factory) {
        if (StringUtils.isEmpty(uniqueKey)) {
            throw new IllegalArgumentException("uniqueKey is null or blank");
        }

        if (factory == null) {
            throw new IllegalArgumentException("factory == null");
        }

        // A repeated key is logged and ignored, so a later factory cannot replace an earlier one.
        if (sNetworkFactoryMap.containsKey(uniqueKey)) {
            LogHelper.i("NetworkManager", "uniqueuekey:" + uniqueKey + " registered");
            return;
        }

        sNetworkFactoryMap.put(uniqueKey, factory);
    }

    /**
     * 获取对应实例
     * @param cls
     * @param <T>
     * @return
     */
    public static <T> T getService(Class<T> cls) {
        String uniqueKey = null;
        // Without the annotation the key stays null, and the two-argument getService rejects it
        // with IllegalArgumentException.
        if (cls.isAnnotationPresent(UniqueKey.class)) {
            UniqueKey anno = cls.getAnnotation(UniqueKey.class);
            uniqueKey = anno.value();
        }
        return getService(uniqueKey, cls);
    }


    /**
     * 验证是否可以在线的使用, 必须在子线程调用
     */
    public static boolean networkAvailable() {
        if (ThreadUtils.isMainThread(Thread.currentThread().getId())) {
            throw new IllegalThreadStateException("请在非主线程调用网络检测");
        }
        // The service lookup happens here, outside the helper's try, so a missing factory for the
        // rmsAPI key throws IllegalStateException instead of returning false.
        return networkAvailable(getService(NetCheckService.class));
    }

    /**
     * 验证是否可以在线的使用, 必须在子线程调用
     */
    @Deprecated
    public static boolean pingUniqueHost() {
        return networkAvailable();
    }

    /**
     * 验证是否可以在线的使用, 必须在子线程调用
     * @param timeout 连接超时时间
     * @param timeUnit 超时时间单位
     * @return
     */
    public static boolean networkAvailable(int timeout, TimeUnit timeUnit) {
        if (ThreadUtils.isMainThread(Thread.currentThread().getId())) {
            throw new IllegalThreadStateException("请在非主线程调用网络检测");
        }
        // A throwaway factory for each call, never stored in sServiceCache. Its client uses the
        // given timeout for connect, read and write, together with the cached HTTP DNS from
        // HttpDnsManager.
        INetworkFactory networkFactory = new DefaultNetworkFactory(new AbstractConfigProvider() {
            @Override
            public RawCall.Factory getCallFactory() {
                return OkHttp3CallFactory.create(HttpBuilder.createOkHttp3(timeout, timeout, timeout, timeUnit,
                        HttpDnsManager.getInstance().getCacheHttpDns()));
            }

            @Override
            public String getHost() {
                return PROD_URL;
            }
        });

        NetCheckService pingService = networkFactory.getService(NetCheckService.class);
        return networkAvailable(pingService);
    }

    private static boolean networkAvailable(NetCheckService pingService) {
        if (pingService == null) {
            return false;
        }
        // Every failure ends in false: an HTTP error status, an empty body, a body code other than
        // 0, or any exception from building or executing the call.
        try {
            Call<ApiResponse> call = pingService.checkNetAliviable();
            Response<ApiResponse> response = call.execute();
            if (!response.isSuccessful()) {
                return false;
            }
            if (response.body() == null) {
                return false;
            }
            return response.body().isSuccessful();
        } catch (Exception e) {
            return false;
        }
    }

    public static <T> T getService(String uniqueKey, Class<T> cls) {
        if (StringUtils.isEmpty(uniqueKey)) {
            throw new IllegalArgumentException("uniqueKey is null or blank");
        }

        if (cls == null) {
            throw new IllegalArgumentException("service == null");
        }

        // Locks per service class, so lookups of different interfaces do not wait on each other.
        synchronized (cls) {
            Map<Class<?>, Object> map = sServiceCache.get(uniqueKey);
            // The first service under this key starts a new map, which is stored in the cache
            // below.
            if (map == null) {
                map = new HashMap<>();
            } else {
                T service = (T) map.get(cls);
                if (service != null) {
                    return service;
                }
            }

            INetworkFactory networkFactory = sNetworkFactoryMap.get(uniqueKey);
            if (networkFactory == null) {
                throw new IllegalStateException("networkFactory is null for service : " + cls.getName());
            }

            T service = networkFactory.getService(cls);

            // A null from the factory is not cached, so the next call asks the factory again.
            if (service != null) {
                map.put(cls, service);
            }

            sServiceCache.put(uniqueKey, map);
            return service;
        }
    }
}
