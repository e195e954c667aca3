/*
 * Builds the request signature and time values. getSign hashes appId and timestamp with MD5 into
 * lowercase hex, getTimestamp gives epoch seconds, and getTimeStr gives today's date as
 * yyyy-MM-dd. replaceAllBlank strips whitespace from the text results.
 */
package com.dorsazo.callnum.kebide;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUtil {

    /**
     * Hashes the string's bytes in the platform default charset and writes each of the 16 digest
     * bytes as two lowercase hex digits, giving 32 characters. Example: byte -1 becomes 255 and
     * then "ff", while byte 10 becomes "a", padded to "0a". Returns "" if MD5 is unavailable.
     */
    public static String getMd5Value(String sSecret) {
        try {
            MessageDigest bmd5 = MessageDigest.getInstance("MD5");
            bmd5.update(sSecret.getBytes());
            int i;
            StringBuffer buf = new StringBuffer();
            byte[] b = bmd5.digest();
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return replaceAllBlank(buf.toString());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Example: appId "a" and timestamp 1000 hash the text "a1000".
     */
    public static String getSign(String appId, long timestamp) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(appId);
        stringBuilder.append(timestamp);
        String signature = getMd5Value(stringBuilder.toString());
        return signature;
    }

    // 获取  年-月-日
    public static String getTimeStr() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return replaceAllBlank(sdf.format(new Date()));
    }

    // 获取  时间戳
    public static long getTimestamp() {
        long secTimestamp = System.currentTimeMillis() / 1000;
        return secTimestamp;
    }

    /**
     * Removes every whitespace character. A null input gives "".
     */
    private static String replaceAllBlank(final String str){
        String dest = "";
        if (str!=null) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }
}
