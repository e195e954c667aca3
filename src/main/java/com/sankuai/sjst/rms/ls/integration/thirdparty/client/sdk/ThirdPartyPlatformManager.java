/*
 * Keeps one SDK-wide instance that connects to a local server over a socket, gets an app auth
 * token from the cloud and checks that the link is still alive. init must run first, because
 * getInstance and the constructor read the static properties and listener it stores. start
 * registers and connects the socket and sets up monitor parameters. It then gets a token through
 * two signed cloud calls, unless one is already cached. Last, it starts a 30-second alive poll
 * that clears and regenerates the token on code 402 and reports a disconnect on any failure.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk;

import com.google.gson.Gson;
import com.sankuai.ng.common.threadpool.Schedulers;
import com.sankuai.ng.common.websocket.IMessageHandler;
import com.sankuai.ng.common.websocket.SocketIOFactory;
import com.sankuai.ng.common.websocket.WebSocketManager;
import com.sankuai.ng.common.websocket.monitor.ISocketMonitorParamProvider;
import com.sankuai.ng.common.websocket.monitor.SocketMonitorHelper;
import com.sankuai.ng.commonutils.StringUtils;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.domain.DeviceInfo;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.domain.WebSocketConfig;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.listener.EventListener;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.properties.PropertiesBuilder;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.CloudApi;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.CloudApiProvider;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.LsApi;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.LsApiProvider;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to.AliveResp;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to.AppAuthReq;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to.AppAuthResp;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to.DevelopAuthResResp;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to.OpenApiReq;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support.CacheManager;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support.DeviceDiscoverManager;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support.ILogger;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support.LogHelper;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.utils.CryptoUtil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThirdPartyPlatformManager {

    private static final String TAG = "[ThirdPartyPlatform]";

    /**
     * Code from the alive response that makes the poll drop the cached token and authorize again.
     */
    private static final int UNAUTHORIZED_ACCESS = 402;


    private static ThirdPartyPlatformManager thirdPartyPlatformManager;
    private static PropertiesBuilder properties;
    private static EventListener eventListenerInstance;
    /**
     * Used only by stop; searchMasterPos calls static methods of the class instead.
     */
    private static DeviceDiscoverManager deviceDiscoverManager = new DeviceDiscoverManager();

    private Gson mGson = new Gson();
    /**
     * Ensures the alive task is scheduled at most once per instance, even if start is called
     * again.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);

    private CacheManager cacheManager;
    private CloudApi cloudApi;
    private LsApi lsApi;


    /**
     * properties is non-null here only because getInstance checks it before constructing.
     */
    private ThirdPartyPlatformManager() {
        cacheManager = new CacheManager(properties.getCacheFile());
        cloudApi = new CloudApiProvider(properties).getApi();
        lsApi = new LsApiProvider(properties).getApi();
    }

    private void alive() {
        if (mStarted.compareAndSet(false, true)) {
            // Runs the first check at once (delay 0), then every 30 seconds on a new scheduler
            // thread.
            Schedulers.newThread().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        // get() blocks this thread until the local server answers and throws on
                        // failure; the catch below handles that.
                        AliveResp resp = lsApi.alive().toFuture().get();
                        if (resp.getCode() == UNAUTHORIZED_ACCESS) {
                            // The token must be cleared first, because genAuthToken returns early
                            // while a token is cached.
                            cacheManager.updateAuthToken(null);
                            genAuthToken();
                        }
                    } catch (Exception e) {
                        // Any exception is reported as a disconnect, once per failing tick,
                        // including the RuntimeException from a failed genAuthToken.
                        LogHelper.w(TAG, "disconnect", e);
                        eventListenerInstance.onDisconnect();
                    }
                }
            }, 0, 30, TimeUnit.SECONDS);
        }
    }


    private void genAuthToken() {
        try {
            // With a cached token for the merchant, no cloud calls are made.
            if (!StringUtils.isEmpty(getAppToken())) {
                return;
            }
            OpenApiReq req = new OpenApiReq();
            req.genSign();
            // The first signed call fetches developer resources; a code other than OP_SUCCESS, or
            // null or empty resources, is treated as expired developer authorization.
            DevelopAuthResResp developAuthResResp = cloudApi.getResources(req.toMap()).toFuture().get();
            if (!developAuthResResp.getCode().equals("OP_SUCCESS") || developAuthResResp.getData().getResources() == null
                    || developAuthResResp.getData().getResources().isEmpty()) {
                eventListenerInstance.onDeveloperAuthExpire();
                return;
            }
            AppAuthReq appAuthReq = new AppAuthReq();
            appAuthReq.setAuthedOrgIds(developAuthResResp.getOrgIds());
            appAuthReq.setCode(properties.getAppCode());
            appAuthReq.setSn(properties.getSn());
            appAuthReq.setMerchantNo(properties.getMerchantNo());
            // The same request object is reused with the auth payload as biz, so the signature
            // must be regenerated on the next line.
            req.setBiz(this.mGson.toJson(appAuthReq));
            req.genSign();

            AppAuthResp appAuthResp = cloudApi.appAuth(req.toMap()).toFuture().get();
            if (!appAuthResp.getCode().equals("OP_SUCCESS") || StringUtils.isEmpty(appAuthResp.getData().getAuthToken())) {
                eventListenerInstance.onDeveloperAuthExpire();
                return;
            }
            // getAppToken later reads the stored token back by merchant number.
            cacheManager.updateAuthToken(appAuthResp.getData().getAuthToken());

        } catch (Exception e) {
            LogHelper.e(TAG, "genAuthToken fail", e);
            // Every failure, including a null code, is logged and rethrown as RuntimeException;
            // from start this skips alive().
            throw new RuntimeException("应用授权失败");
        }
    }

    /**
     * Double-checked creation; it throws until init has set both properties and listener.
     */
    public static ThirdPartyPlatformManager getInstance() {
        if (thirdPartyPlatformManager == null) {
            synchronized (ThirdPartyPlatformManager.class) {
                if (thirdPartyPlatformManager == null) {
                    if (properties == null || eventListenerInstance == null) {
                        throw new RuntimeException("ThirdPartyPlatformManager not init");
                    }
                    thirdPartyPlatformManager = new ThirdPartyPlatformManager();
                }
            }
        }
        return thirdPartyPlatformManager;
    }

    public static PropertiesBuilder getProperties() {
        return properties;
    }


    /**
     * Calling init again replaces the statics, but an existing instance keeps the cache and API
     * clients built from the earlier properties.
     */
    public static void init(PropertiesBuilder propertiesBuilder, EventListener eventListener, ILogger logger) {
        if (propertiesBuilder == null) {
            throw new RuntimeException("propertiesBuilder is null");
        }
        if (eventListener == null) {
            throw new RuntimeException("eventListener is null");
        }
        if (logger == null) {
            throw new RuntimeException("logger is null");
        }
        LogHelper.setLogger(logger);
        properties = propertiesBuilder;
        eventListenerInstance = eventListener;
        LogHelper.i(TAG, "ThirdPartyPlatformManager init finish");
    }

    public static DeviceInfo searchMasterPos(String ip) {
        DeviceDiscoverManager.start();
        return DeviceDiscoverManager.discoverDevice(ip);
    }

    public void addMessageHandler(String id, IMessageHandler iMessageHandler) {
        WebSocketManager.getInstance().getWebSocket().addMessageHandler(id,iMessageHandler);
    }


    /**
     * HMAC-SHA1 over bizData + sysData + timestamp; for example bizData "{}", sysData "x" and
     * timestamp "123" sign "{}x123". Only one of bizData and sysData has to be non-empty.
     */
    public String genSign(String timestamp, String bizData, String sysData) {
        if (StringUtils.isEmpty(timestamp)) {
            throw new RuntimeException("timeToken is null");
        }
        if (StringUtils.isEmpty(bizData) && StringUtils.isEmpty(sysData)) {
            throw new RuntimeException("param is null");
        }
        return CryptoUtil.HmacSHA1(bizData + sysData + timestamp, CryptoUtil.getSignKey());
    }


    /**
     * Null or empty until genAuthToken has stored a token for the configured merchant.
     */
    public String getAppToken() {
        return cacheManager.queryAuthToken(properties.getMerchantNo());
    }

    public void start() {
        // The factory has to be registered before getWebSocket is called, or there is no socket to
        // connect.
        WebSocketManager.getInstance().addWebSocketFactory(
                "KEY_LOCAL_SERVER", new SocketIOFactory(new WebSocketConfig()));
        WebSocketManager.getInstance().getWebSocket().connect();
        SocketMonitorHelper.getInstance().init(new ISocketMonitorParamProvider() {
            @Override
            public int getPoiId() {
                // POI and device ids are reported to the monitor as fixed zeros, matching
                // deviceId=0 in the socket URL.
                return 0;
            }

            @Override
            public int getAppCode() {
                return properties.getAppCode();
            }

            @Override
            public int getDeviceId() {
                return 0;
            }

            @Override
            public String getAppVersion() {
                return properties.getVersionName();
            }
        });
        // If this throws, alive() is never reached and the exception reaches the caller.
        genAuthToken();
        alive();
    }


    /**
     * The alive task keeps running after this, and mStarted stays true, so a later start schedules
     * no second task.
     */
    public void stop() {
        deviceDiscoverManager.stop();
        WebSocketManager.getInstance().getWebSocket().disconnect();
    }


}
