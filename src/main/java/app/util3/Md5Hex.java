/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as uppercase hexadecimal.
 */
package app.util3;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Hex {

    //计算并返回字符串的MD5值（全部大写）
    public static String md5Hex(String str) {
        try {
            // 获取MD5摘要实例
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算MD5值
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            // 将字节数组转换为十六进制字符串
            StringBuilder sb = new StringBuilder();
            // Each of the 16 digest bytes gives two hex digits, so the result is always 32
            // characters.
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xFF)); // &0xFF是为了确保无符号
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5算法不可用", e);
        } catch (Exception e) {
            throw new RuntimeException("编码错误", e);
        }
    }
}
