/*
 * Read-only configuration source; LsApiProvider reads the master POS IP, app code, serial number
 * and merchant number from it to build its host and headers.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.properties;

public interface PropertiesBuilder {

    Integer getAppCode();

    /**
     * @return 开发者id
     */
    String getDeveloperId();

    /**
     * 开发授权签名密钥
     */
    String getDevelopAuthSignKey();

    String getSn();

    String getMerchantNo();

    String getMasterPosIp();

    int getVersionCode();

    String getVersionName();

    String getAccessToken();

    int getPoiId();

    String getCacheFile();
}
