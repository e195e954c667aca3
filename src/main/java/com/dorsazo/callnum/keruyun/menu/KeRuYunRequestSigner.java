/*
 * Builds signed query strings. Each public method appends appKey, shopIdenty, timestamp and
 * version to a "?k=v&..." string and puts the same pairs into a TreeMap. The map is then
 * concatenated in sorted key order into a signing buffer. signWithSecret or signWithToken appends
 * the secret or token to that buffer and hashes it with SHA-256. The 64-character hex digest
 * becomes the final sign parameter, so neither secret nor token appears in the URL.
 */
package com.dorsazo.callnum.keruyun.menu;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public abstract class KeRuYunRequestSigner {
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";


    /**
     * Signs with the token at version 2.0. Keys sort as appKey, shopIdenty, timestamp, version, so
     * the digest input is "appKey<key>shopIdenty<id>timestamp<ts>version2.0", then "body<body>"
     * when body is non-empty, then the token.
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

        // Whole seconds, so calls with equal inputs within one second give identical URLs, and the
        // next second changes the sign.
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
        // A null or empty body is left out, and the signature then covers only the query
        // parameters.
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
     * A null or empty token selects version 2.0 signed with the app secret; any other token
     * selects version 1.0 signed with that token.
     */
    public static String buildTokenSignedUrl(long shopIdenty, String token) {
        StringBuilder sb = new StringBuilder();
        sb.append("?");

        Map map = new TreeMap();
        map.put("appKey", APP_KEY);
        sb.append("appKey").append("=").append(map.get("appKey"));

        map.put("shopIdenty", shopIdenty);
        sb.append("&").append("shopIdenty").append("=").append(map.get("shopIdenty"));

        String version;
        if (TextUtils.isEmpty(token)) {
            version = "2.0";
        } else {
            version = "1.0";
        }
        map.put("version", version);
        sb.append("&").append("version").append("=").append(map.get("version"));


        // The URL lists version before timestamp, but the signature follows TreeMap order, where
        // timestamp precedes version. Reordering these appends therefore never changes the sign.
        long timestamp = currentTimeSeconds();
        map.put("timestamp", timestamp);
        sb.append("&").append("timestamp").append("=").append(map.get("timestamp"));

        // only the values go into the signature here, not the keys
        StringBuilder md5 = new StringBuilder();
        for (Object key : map.keySet()) {
            md5.append(map.get(key));
        }

        String sign;
        if (TextUtils.isEmpty(token)) {
            sign = signWithSecret(md5);
        } else {
            sign = signWithToken(md5, token);
        }
        map.put("sign", sign);
        sb.append("&").append("sign").append("=").append(map.get("sign"));

        return sb.toString();
    }

    /**
     * Always version 1.0 and the app secret; the digest input is the sorted key/value pairs
     * followed by the secret.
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
     * Appends to the caller's buffer, so the secret lands after every parameter, which is the
     * order the digest depends on.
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
     * Integer division drops the milliseconds, e.g. 12999 ms becomes 12.
     */
    private static long currentTimeSeconds() {
        long timestamp = System.currentTimeMillis() / 1000;
        return timestamp;
    }

    /**
     * Encodes the digest byte by byte. Masking with 0xFF maps negative bytes to 0..255, and a lone
     * digit gets a leading zero (0x0A gives "0a"), keeping the result at 64 lowercase characters.
     * If SHA-256 is unavailable it returns null, which callers append as the text "null".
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
