/*
 * Spells a non-negative or negative number in Chinese digits for amounts. numToCN handles the sign
 * and then joins the integer part from getRMBIntPart and up to two decimal digits from
 * getRMBDecPart with "点". centToYuan uses numToCN for cent amounts. The integer part is split into
 * 亿, 万 and lower groups. Each group is spelled digit by digit and then cleaned of repeated and
 * trailing zeros.
 */
package com.sankuai.ng.commonutils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public final class NumToCNUtils {

    private static final DecimalFormat MONEY_FORMAT = new DecimalFormat("#.##");
    private static String[] unitStrArray = {"", "十", "百", "千", "万", "亿"};
    private static String[] numStrArray = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    private NumToCNUtils() {
        // will never invoke this
    }

    public static String centToYuan(long cent) {
        // Divides by 100.0 to get yuan. For example, 1250 becomes 12.5, which is spelled "十二点五",
        // and "元" is appended.
        return numToCN(cent / 100.0) + "元";
    }

    /**
     * 获取数字的小数部分的中文描述
     *
     * @param num 数字
     * @return 数字的小数部分的中文描述
     */
    private static String getRMBDecPart(double num) {
        // "#.##" keeps at most two decimals and drops trailing zeros. So 12.50 formats as "12.5"
        // and becomes "五", 12.05 becomes "零五", and a whole number gives no dot and so "".
        String[] part = MONEY_FORMAT.format(num).split("\\.");
        if (part.length != 2) {
            return "";
        }
        String decString = part[1];
        StringBuilder str = new StringBuilder();
        for (char decNum : decString.toCharArray()) {
            str.append(numStrArray[Character.getNumericValue(decNum)]);
        }
        return str.toString();
    }

    /**
     * 获取数字的整数部分的中文描述
     *
     * @param num 数字
     * @return 数字的整数部分的中文描述
     */
    private static String getRMBIntPart(double num) {
        BigDecimal b = new BigDecimal(num);
        b = b.setScale(2, BigDecimal.ROUND_HALF_UP);
        // intValue truncates the value after rounding to two places. The value is then split:
        // billion is the count of 100000000s, million is the 4-digit count of 10000s, and thousand
        // is the remaining four digits.
        int Number = b.intValue();
        int billion = Number / 100000000;
        int million = (Number - billion * 100000000) / 10000;
        int thousand = Number - billion * 100000000 - million * 10000;

        if (Number == 0) {
            return numStrArray[0];
        }

        String str = "";
        if (billion != 0) {
            str = numStrArray[billion] + "亿";
        }

        if (million != 0) {
            // Each of the four places appends a digit, plus a unit when the digit is nonzero. For
            // 10500, million=1 gives "零零零一", which is collapsed to "零一", and then "万" is added.
            // thousand=500 appends "零五百零零", and collapsing and trimming the end leave "零一万零五百".
            // The leading 零 is removed below, giving "一万零五百".
            for (int i = 3; i >= 0; i--) {
                double pow = Math.pow(10, i);
                int a = million / (int) pow;
                if (a == 0) {
                    str = str + numStrArray[a];
                } else {
                    str = str + numStrArray[a] + unitStrArray[i];
                }
                million = million - (a * (int) pow);
            }
            while (str.contains("零零")) {
                str = str.replaceAll("零零", "零");
            }
            if (str.endsWith("零")) {
                str = str.substring(0, str.length() - 1);
            }

            str = str + "万";
        }

        if (thousand != 0) {
            for (int i = 3; i >= 0; i--) {
                double pow = Math.pow(10, i);
                int a = thousand / (int) pow;
                if (a == 0) {
                    str = str + numStrArray[a];
                } else {
                    str = str + numStrArray[a] + unitStrArray[i];
                }
                thousand = thousand - (a * (int) pow);
            }
            while (str.contains("零零")) {
                str = str.replaceAll("零零", "零");
            }
            if (str.endsWith("零")) {
                str = str.substring(0, str.length() - 1);
            }
        }

        if (str.startsWith("零")) {
            str = str.substring(1);
        }
        // "一十" 开头时省略 "一"
        if (str.startsWith("一十")) {
            str = str.substring(1);
        }
        return str;
    }

    /**
     * 获取数字的中文描述
     *
     * @param num 数字
     * @return 数字对应的中文描述
     */
    public static String numToCN(double num) {
        if (num < 0) {
            return "负" + numToCN(-num);
        }
        String rmbInt = getRMBIntPart(num);
        String rmbDec = getRMBDecPart(num);
        if (StringUtils.isEmpty(rmbDec)) {
            return rmbInt;
        } else {
            return rmbInt + "点" + rmbDec;
        }
    }
}
