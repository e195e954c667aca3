/*
 * Base for interceptors that sign requests: it offers a fixed signing key, a check for whether a
 * request carries a JSON body, and an HMAC-SHA1 signature encoded in Base64; subclasses decide
 * what to sign and where the result goes.
 */
package com.sankuai.ng.common.network.interceptor;

import com.sankuai.ng.common.log.LogHelper;
import com.sankuai.ng.common.network.IConfigProvider;
import com.sankuai.ng.commonutils.Base64;
import com.sankuai.ng.retrofit2.Interceptor;
import com.sankuai.ng.retrofit2.Request;
import com.sankuai.ng.retrofit2.RequestBody;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class BaseSignInterceptor implements Interceptor {
    protected static final String TAG = "HTTP|LsSignInterceptor";
    private static final String KEY = "YOUR_SIGN_KEY";     //签名密钥
    protected IConfigProvider mProvider;

    public BaseSignInterceptor(IConfigProvider provider) {
        this.mProvider = provider;
    }

    /**
     * 签名密钥
     */
    protected final String getKey() {
        return KEY;
    }

    protected final boolean isJsonBody(Request request) {
        String method = request.method();
        RequestBody requestBody = request.body();
        // True only for POST or PUT, matched case-insensitively, with a non-null body whose
        // content type contains application/json in any case, e.g. "application/json;
        // charset=utf-8".
        return requestBody != null
                && ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method))
                && requestBody.contentType() != null
                && requestBody.contentType().toLowerCase().contains("application/json");
    }

    /**
     * 签名
     *
     * @param data 数据
     * @param key  密钥
     * @return 签名结果
     */
    protected final String signature(String data, String key) {
        // Stays an empty string if key setup or hashing throws; null data is signed as an empty
        // string, and both key and data become bytes through the platform default charset.
        String encrypt = "";
        if (data == null) {
            data = "";
        }
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            encrypt = Base64.encodeBytes(mac.doFinal(data.getBytes()));
        } catch (Exception e) {
            LogHelper.e(TAG, "data: " + data + "Signature error", e);
        }
        return encrypt;
    }
}
