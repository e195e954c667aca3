/*
 * MD5 helpers that return a lowercase hex string or the raw 16 bytes, for byte arrays and for
 * files. Errors give null instead of an exception.
 */
package com.sankuai.ng.commonutils;

import java.io.File;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public final class MD5 {

    private MD5() {

    }

    /**
     * Masking with 0xFF turns negative bytes into 0–255, and single digits are padded with '0'.
     * For example, 0x0A becomes "0a" and -1 becomes "ff".
     */
    static public String byteArrayToHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            String tmp = Integer.toHexString(b[i] & 0XFF);
            if (tmp.length() == 1) {
                sb.append('0');
            }
            sb.append(tmp);
        }

        return sb.toString();
    }

    public static final String digest(byte[] data) {
        final char hexDigits[] = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            java.security.MessageDigest md =
                    java.security.MessageDigest.getInstance("MD5");
            md.update(data);
            byte[] digestBytes = md.digest();
            int length = digestBytes.length;
            char str[] = new char[length * 2];
            int k = 0;
            for (int i = 0; i < length; i++) {
                byte byte0 = digestBytes[i];
                // The byte is promoted to a sign-extended int before >>>, and & 0xf keeps only the
                // high nibble. For example, -1 (0xFF) gives 'f' and then 'f'. The output matches
                // byteArrayToHex: 32 characters for 16 bytes.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }

            return new String(str);
        } catch (Exception e) {
            return null;
        }
    }

    public static final byte[] digestBytes(byte[] data) {
        try {
            java.security.MessageDigest md =
                    java.security.MessageDigest.getInstance("MD5");
            md.update(data);
            return md.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The loop body is empty because each read through the DigestInputStream already updates the
     * digest. buffer_size must be positive: with 0 the first read returns 0 and the loop ends at
     * once.
     */
    public static String getFileMD5String(File file, int buffer_size) {
        FileInputStream fis = null;
        DigestInputStream dis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            dis = new DigestInputStream(fis, md);
            byte[] buffer = new byte[buffer_size];
            while (dis.read(buffer) > 0) {
            }
            md = dis.getMessageDigest();
            byte[] bytes = md.digest();
            return byteArrayToHex(bytes);
        } catch (Exception e) {
            // Ignored
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
                // Ignored
            }

            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                // Ignored
            }
        }

        // Reached on any failure, such as a missing file or a negative buffer size.
        return null;
    }
}
