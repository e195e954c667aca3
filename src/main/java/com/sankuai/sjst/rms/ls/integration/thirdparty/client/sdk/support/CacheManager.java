/*
 * Persists an auth token as JSON in one file. The constructor loads the file into a Config once,
 * queryAuthToken reads that in-memory Config, and updateAuthToken changes it and rewrites the
 * whole file. Reads are not synchronized; config is volatile so that a Config created by an update
 * is seen by readers on other threads. If the file is missing, blank or unparsable, config stays
 * null and every query returns null until the first non-empty update.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support;

import com.google.gson.Gson;
import com.sankuai.ng.commonutils.StringUtils;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.domain.Config;
import com.sankuai.ng.commonutils.FileUtils;

import java.io.File;

/**
 * 各种缓存的管理类；
 * 目前只对认证Token进行了持久化处理
 *
 */
public class CacheManager {

    private static final String TAG = "[ThirdPartyPlatform][CacheManager]";

    private File cacheFile;
    private volatile Config config;

    private Gson mGson;

    public CacheManager(String filePath) {
        mGson = new Gson();
        this.cacheFile = new File(filePath);
        if (FileUtils.isFile(cacheFile)) {
            String data = FileUtils.readFile(cacheFile);
            if (data != null && data.trim().length() > 0) {
                try {
                    // A parse failure is logged and swallowed, so construction never fails and
                    // config stays null.
                    config = mGson.fromJson(data, Config.class);
                } catch (Exception e) {
                    LogHelper.e(TAG, "load config fail", e);
                }
            }
        }
    }

    /**
     * 查询当前商家的认证Token
     *
     * @param merchantNo 商家编号
     * @return 认证Token,不存在时返回null
     */
    public String queryAuthToken(String merchantNo) {
        if (config == null) {
            return null;
        } else if (StringUtils.isEmpty(merchantNo)) {
            //TODO:此处需要开发者根据merchantNo与对应的token进行关联
            return null;
        } else {
            // One token is kept for all merchants, so any non-empty merchantNo gets the same
            // value.
            return config.getAuthToken();
        }
    }

    /**
     * 更新认证Token<br/>
     * 方法为同步方法
     *
     * @param authToken 需要更新的Token
     */
    public synchronized void updateAuthToken(String authToken) {

        // An empty token clears the cached one, so the next genAuthToken asks the cloud again.
        if (StringUtils.isEmpty(authToken)) {
            if (config == null) {
                return;
            }
            // Clearing still goes through the write below, so the file is rewritten with a null
            // token rather than deleted.
            authToken = null;
        }

        if (config == null) {
            config = new Config();
        }

        config.setAuthToken(authToken);

        if (config != null && FileUtils.createOrExistsFile(cacheFile)) {
            // The whole Config is serialized on every update, not just the changed token.
            FileUtils.writeFile(cacheFile, mGson.toJson(config), false);
        }
    }
}
