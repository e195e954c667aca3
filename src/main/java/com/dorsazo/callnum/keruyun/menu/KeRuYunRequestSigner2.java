/*
 * Produces signed query strings the same way as KeRuYunRequestSigner, but with its own app key and
 * secret. It offers only a token-signed form, which can cover a request body, and a secret-signed
 * form at version 1.0. Parameters are mirrored into a TreeMap, concatenated as sorted key/value
 * pairs, suffixed with token or secret, and hashed with SHA-256 into the sign parameter.
 */
package com.dorsazo.callnum.keruyun.menu;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public abstract class KeRuYunRequestSigner2 {
    private static final String APP_KEY = "YOUR_SECOND_APP_KEY";
    private static final String APP_SECRET = "YOUR_SECOND_APP_SECRET";
    /**
     * Token-signed at version 2.0. A non-empty body is added as "body<body>" after the sorted
     * pairs and before the token, so any change to the body changes the sign.
     */
    public static String buildBodySignedUrl(long shopIdenty, String token, String body) {
        StringBuilder sb = new StringBuilder();
        sb.append("?");

        //TreeMap特性：
        //1. KEY有顺序，即为按照字典的排序顺序
        //2,同一个TreeMap对象在循环在时候，它的顺序始终是不变的。
        Map map = new TreeMap();
        map.put("appKey", APP_KEY);
        sb.append("appKey").append("=").append(map.get("appKey"));

        map.put("shopIdenty", shopIdenty);
        sb.append("&").append("shopIdenty").append("=").append(map.get("shopIdenty"));

        long timestamp = currentTimeSeconds();
        map.put("timestamp", timestamp);
        sb.append("&").append("timestamp").append("=").append(map.get("timestamp"));

        map.put("version", "2.0");
        sb.append("&").append("version").append("=").append(map.get("version"));

        StringBuilder md5 = new StringBuilder();
        for (Object key : map.keySet()) {
            md5.append(key);
            md5.append(map.get(key));
        }
        if (!TextUtils.isEmpty(body)) {
            md5.append("body");
            md5.append(body);
        }

        String sign = signWithToken(md5, token);
        map.put("sign", sign);
        sb.append("&").append("sign").append("=").append(map.get("sign"));
        return sb.toString();
    }

    /**
     * The digest input is the appKey, shopIdenty, timestamp and version pairs in that sorted
     * order, followed by the app secret; no body is covered.
     */
    public static String buildSignedUrl(long shopIdenty) {
        StringBuilder sb = new StringBuilder();
        sb.append("?");

        Map map = new TreeMap();
        map.put("appKey", APP_KEY);
        sb.append("appKey").append("=").append(map.get("appKey"));

        map.put("shopIdenty", shopIdenty);
        sb.append("&").append("shopIdenty").append("=").append(map.get("shopIdenty"));

        long timestamp = currentTimeSeconds();
        map.put("timestamp", timestamp);
        sb.append("&").append("timestamp").append("=").append(map.get("timestamp"));

        map.put("version", "1.0");
        sb.append("&").append("version").append("=").append(map.get("version"));

        StringBuilder md5 = new StringBuilder();

        for (Object key : map.keySet()) {
            md5.append(key);
            md5.append(map.get(key));
        }

        String sign = signWithSecret(md5);
        map.put("sign", sign);
        sb.append("&").append("sign").append("=").append(map.get("sign"));
        return sb.toString();
    }

    /**
     * Appends to the caller's buffer, so it must run once, after all parameters have been added.
     */
    private static String signWithSecret(StringBuilder sb) {
        sb.append(APP_SECRET);
        return sha256Hex(sb.toString());
    }

    private static String signWithToken(StringBuilder sbMD5, String token) {
        sbMD5.append(token);
        return sha256Hex(sbMD5.toString());
    }

    /**
     * The same seconds value goes into both the URL and the signed text, so the two always agree.
     */
    private static long currentTimeSeconds() {
        long timestamp = System.currentTimeMillis() / 1000;
        return timestamp;
    }

    /**
     * Lowercase hex with per-byte zero padding gives a 64-character string; returns null if
     * SHA-256 is unavailable.
     */
    private static String sha256Hex(String signString) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(signString.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
                if (shaHex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(shaHex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
