// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The SDK's signatures: open-API parameter signs (SHA-1) and the POS request sign (HmacSHA1). */
public final class CryptoUtil {
    private CryptoUtil() {
    }

    /**
     * The key of the POS request sign. It is the vendor's secret, not in the repository: the run
     * gives it with -Dmeituan.pos.sign.key (empty by default).
     */
    public static String getSignKey() {
        return System.getProperty("meituan.pos.sign.key", "");
    }

    /** Base64 of HmacSHA1(data, key); an empty key is HMAC's all-zero key. */
    public static String HmacSHA1(String data, String key) {
        try {
            byte[] k = key.isEmpty() ? new byte[1] : key.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(k, "HmacSHA1"));
            return java.util.Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Open-API sign: lower-case hex SHA-1 of the key followed by name+value of each parameter
     * (sign and empty values left out) in name order.
     */
    public static String getSign(String signKey, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(signKey);
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!"sign".equals(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
                sb.append(e.getKey()).append(e.getValue());
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
