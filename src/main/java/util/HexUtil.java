/*
 * Converts bytes to upper-case hex and back; fromHex goes one step further and decodes the bytes
 * as a string.
 */
package util;

import java.util.Locale;

import app.util.CommonUtils;

/**
 * Hex text for serial and ZigBee bytes: two upper-case digits a byte, no separators (a parent MAC
 * of all 0xFF reads "FFFFFFFFFFFFFFFF").
 */
public abstract class HexUtil {

    public static String toHexString(byte[] bytes) {
        // Locale.ROOT keeps the upper-casing independent of the device language.
        return CommonUtils.toHex(bytes).toUpperCase(Locale.ROOT);
    }

    /**
     * A null text gives null.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // The length is halved, rounding down, so an odd trailing digit is ignored: "0A1" gives
        // one byte, 0x0A.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed as 0 to 255 and narrowed, so "FF" gives 255, stored as -1; a
            // non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The bytes of the hex text read as characters.
     */
    public static String fromHex(String hex) {
        // new String(byte[]) decodes with the platform's default charset.
        return new String(hexToBytes(hex));
    }
}
