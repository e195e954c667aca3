/*
 * One static method that builds a new Mac on every call, so concurrent callers share no state. Any
 * failure in the crypto setup becomes an unchecked IllegalStateException.
 */
package com.dorsazo.callnum.Resto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a Resto open-API request: lower-case hex HmacSHA256, keyed with the app secret, over
 * appKey + timestamp + body (the RS-OpenAPI-Signature header).
 */
final class Codec {
    private Codec() {
    }

    static String sign(String appKey, String appSecret, String timestamp, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((appKey + timestamp + body).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0–255 and padded to two digits, so the 32-byte digest
                // always gives 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
