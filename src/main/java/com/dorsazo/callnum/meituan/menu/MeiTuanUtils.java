/*
 * Builds the signed parameter map for a request body. It holds seven fixed or caller-supplied
 * entries plus a sign computed by CryptoUtil.getSign over them with SIGN_KEY.
 */
package com.dorsazo.callnum.meituan.menu;

import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.utils.CryptoUtil;

import java.util.HashMap;

public class MeiTuanUtils {

    public static final String KEY_BIZ = "biz";

    private static final String DEVELOPER_ID = "YOUR_DEVELOPER_ID";

    public static final String KEY_BUSINESS_ID = "businessId";

    public static final String KEY_CHARSET = "charset";

    public static final String KEY_TIMESTAMP = "timestamp";

    public static final String KEY_DEVELOPER_ID = "developerId";

    public static final String KEY_APP_AUTH_TOKEN = "appAuthToken";

    public static final String KEY_SIGN = "sign";

    public static final String KEY_VERSION = "version";

    private static final String SIGN_KEY = "YOUR_SIGN_KEY";

    /**
     * The sign is put in after getSign has read the map, so the signature covers the other seven
     * entries but not itself. Any entry put after this line would not be covered by the signature.
     */
    public static HashMap<String, String> getBodyParams(String appAuthToken, String biz) {
        HashMap<String, String> params = new HashMap<>();
        params.put(KEY_TIMESTAMP, "" + getTimestamp());
        params.put(KEY_DEVELOPER_ID, DEVELOPER_ID);
        params.put(KEY_BIZ, biz);
        params.put(KEY_VERSION, "2");
        params.put(KEY_CHARSET, "UTF-8");
        params.put(KEY_BUSINESS_ID, "18");
        params.put(KEY_APP_AUTH_TOKEN, appAuthToken);
        params.put(KEY_SIGN, CryptoUtil.getSign(SIGN_KEY, params));
        return params;
    }

    /**
     * Unix time in whole seconds, truncated from milliseconds.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
