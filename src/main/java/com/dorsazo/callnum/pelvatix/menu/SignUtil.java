/*
 * Two static transforms for request forms, a SHA-1 signature and an AES encryption. Each wraps any
 * crypto failure in an unchecked RuntimeException.
 */
package com.dorsazo.callnum.pelvatix.menu;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs and encrypts the open API's request forms. The keys are the placeholders the request
 * classes carry (YOUR_APP_SECRET).
 */
public class SignUtil {
    private static final String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * Signature of the JSON to sign: its text without white space, SHA-1, lower-case hex.
     */
    public static String calcSign(String signJson) {
        try {
            // White space inside string values is removed too, so "a b" is signed as "ab".
            String text = signJson.replaceAll("\\s", "");
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Two lower-case hex digits per byte: 40 characters for the 20-byte SHA-1 digest.
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("sign failed", e);
        }
    }

    /**
     * AES/ECB/PKCS5Padding of the body with the app secret (padded to 16 bytes), Base64 without
     * line breaks.
     */
    public static String AESEncode(String body) {
        try {
            // Arrays.copyOf cuts the secret's bytes past 16 and zero-fills a shorter secret, so
            // the result is always a 16-byte AES-128 key.
            byte[] key = Arrays.copyOf(APP_SECRET.getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] out = cipher.doFinal(body.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException("encrypt failed", e);
        }
    }
}
