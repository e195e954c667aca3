/*
 * Builds the token from values the request also carries in the clear, plus openKey, which enters
 * only the digest.
 */
package com.dorsazo.callnum.qimai.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Request token of the QiMai open API: SHA-1 hex of grantCode, nonce, openId, timestamp and
 * openKey, joined in that order.
 */
public final class QiMaiTokenUtil {
    private QiMaiTokenUtil() {
    }

    public static String getToken(String grantCode, String openId, String openKey, int nonce, long timestamp) {
        // The parts are joined with no separators, with nonce and timestamp written as decimal
        // digits. For example, grantCode "g", nonce 12345 and openId "o" begin the text as
        // "g12345o".
        String text = grantCode + nonce + openId + timestamp + openKey;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // For a byte argument %x adds 256 to negative values, so -1 prints as "ff". Two
                // digits per byte give a 40-character token.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
