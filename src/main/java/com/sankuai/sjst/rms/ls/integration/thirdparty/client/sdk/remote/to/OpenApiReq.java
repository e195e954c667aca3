/*
 * Builds a signed request for the third-party platform: fields default from
 * ThirdPartyPlatformManager properties and the current time, genSign signs six of them with
 * developAuthSignKey through CryptoUtil, and toMap exports them plus sign. Call genSign after the
 * last field change and before toMap, or sign is null or stale.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to;

import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.ThirdPartyPlatformManager;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.utils.CryptoUtil;
import lombok.Data;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * rms对接第三方平台外部网络请求
 */
@Data
public class OpenApiReq {
    private String charset = "UTF-8";
    private String biz = "{}";
    /**
     * Read at construction, so later property changes do not reach an existing request.
     */
    private String developerId = ThirdPartyPlatformManager.getProperties().getDeveloperId();
    private String appAuthToken = ThirdPartyPlatformManager.getProperties().getAccessToken();
    private String sign;
    private String version = "2";
    /**
     * Unix seconds at construction, e.g. 1700000000123 ms becomes "1700000000".
     */
    private String timestamp = String.valueOf(new Date().getTime() / 1000L);

    public void genSign() {
        String privateKey = ThirdPartyPlatformManager.getProperties().getDevelopAuthSignKey();
        Map<String, String> map = new HashMap<>();
        map.put("timestamp", this.timestamp);
        map.put("developerId", this.developerId);
        map.put("biz", this.biz);
        map.put("version", this.version);
        map.put("charset", this.charset);
        map.put("appAuthToken", this.appAuthToken);
        this.sign = CryptoUtil.getSign(privateKey, map);
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("timestamp", this.timestamp);
        map.put("developerId", this.developerId);
        map.put("biz", this.biz);
        map.put("version", this.version);
        map.put("charset", this.charset);
        map.put("appAuthToken", this.appAuthToken);
        map.put("sign", this.sign);
        return map;
    }

}
