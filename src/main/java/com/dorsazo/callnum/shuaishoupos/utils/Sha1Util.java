/*
 * Always yields 40 lower-case hex characters, two per digest byte, with leading zeros kept: a byte
 * 0x0a becomes "0a".
 */
package com.dorsazo.callnum.shuaishoupos.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a string's UTF-8 bytes as lower-case hex, the ShuaiShou gateway's request signature.
 */
public class Sha1Util {
    public static String shaEncrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff widens the byte to 0..255 before formatting, so a byte -1 prints as
                // "ff" and never as a signed value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is required on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
