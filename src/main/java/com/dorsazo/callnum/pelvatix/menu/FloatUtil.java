/*
 * Lenient parsers that never throw on bad text: unit texts fall back to 1 and prices to 0. Also
 * rounds to two decimals.
 */
package com.dorsazo.callnum.pelvatix.menu;

/**
 * Number helpers for menu prices and unit texts.
 */
public class FloatUtil {
    /**
     * Reads the digits of a unit text, e.g. "4个" gives 4; a text without digits counts as 1.
     */
    public static int getStringToInt(String value) {
        // All digits are joined, so "2x3" gives 23; a digit string too long for an int falls back
        // to 1.
        String digits = value == null ? "" : value.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return 1;
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Parses a price text; an empty or unreadable text gives 0.
     */
    public static double getStringToDouble(String value) {
        // Trimmed before parsing, so " 12.5 " gives 12.5.
        if (value == null || value.trim().isEmpty()) return 0;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rounds half up to two decimals: 3.14159 becomes 3.14.
     */
    public static double getFloatScale(double value) {
        return Math.round(value * 100) / 100d;
    }
}
