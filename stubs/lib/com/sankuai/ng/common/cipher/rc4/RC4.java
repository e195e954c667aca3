// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.cipher.rc4;

import java.nio.charset.StandardCharsets;

/** RC4 stream cipher (the same operation encrypts and decrypts). */
public final class RC4 {

    private RC4() {
    }

    public static byte[] encry_RC4_byte(String data, String key) {
        if (data == null || key == null) {
            return null;
        }
        return rc4(data.getBytes(StandardCharsets.UTF_8), key);
    }

    public static byte[] encry_RC4_byte(byte[] data, String key) {
        if (data == null || key == null) {
            return null;
        }
        return rc4(data, key);
    }

    /** Decrypts data; with hex set, data holds the cipher bytes as hex text. */
    public static byte[] decry_RC4(byte[] data, String key, boolean hex) {
        if (data == null || key == null) {
            return null;
        }
        if (hex) {
            String text = new String(data, StandardCharsets.US_ASCII);
            data = new byte[text.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
        }
        return rc4(data, key);
    }

    private static byte[] rc4(byte[] input, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[input.length];
        for (int n = 0, i = 0, j = 0; n < input.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (input[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
