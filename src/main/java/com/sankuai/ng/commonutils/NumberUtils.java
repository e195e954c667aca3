/*
 * Static numeric helpers. Arithmetic methods build BigDecimal from the decimal string form of each
 * double, so results follow the printed digits rather than the binary value. Division helpers
 * return sentinels when the division fails. Unboxing helpers replace null with a default. Parsing
 * helpers return a default instead of throwing. The price formatters turn cents into text through
 * a per-thread reusable StringBuffer obtained from obtainBuilder.
 */
package com.sankuai.ng.commonutils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.regex.Pattern;

/**
 * 数值转换工具类
 */
public final class NumberUtils {

    /**
     * FieldPosition for DecimalFormat.format calls.
     */
    private static final FieldPosition POSITION = new FieldPosition(0);

    private NumberUtils() {
    }

    /**
     * 加
     *
     * @param v1 被加数
     * @param v2 加数
     * @return 两个参数的和
     */
    public static double add(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // Because the operands come from Double.toString, 0.1 plus 0.2 gives exactly 0.3 rather
        // than 0.30000000000000004.
        return b1.add(b2).doubleValue();
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指定精度，以后的数字按银行家舍入法舍入。
     *
     * @param v1    被除数
     * @param v2    除数
     * @param scale 表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */
    public static double divide(double v1, double v2, int scale) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // A zero divisor throws ArithmeticException, which is not caught here. Example with scale
        // 2: 1 divided by 3 gives 0.33.
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_EVEN).doubleValue();
    }

    public static BigDecimal divideBigDecimalResult(int v1, int v2) {
        BigDecimal b1 = new BigDecimal(Integer.toString(v1));
        BigDecimal b2 = new BigDecimal(Integer.toString(v2));
        BigDecimal bigDecimal;
        try {
            // This divide keeps the scale of b1, which is 0 for an integer string, so the quotient
            // is rounded to a whole number: 7/2 gives 4 and 5/3 gives 2. A zero divisor throws and
            // is replaced by Long.MAX_VALUE.
            bigDecimal = b1.divide(b2, BigDecimal.ROUND_HALF_UP);
        } catch (Exception e) {
            bigDecimal = new BigDecimal(Long.MAX_VALUE);
        }
        return bigDecimal;
    }

    public static BigDecimal divideBigDecimalResult(long v1, long v2) {
        BigDecimal b1 = new BigDecimal(Long.toString(v1));
        BigDecimal b2 = new BigDecimal(Long.toString(v2));
        BigDecimal bigDecimal;
        try {
            // Same as the int overload: the result is rounded half up to an integer, and a zero
            // divisor gives Long.MAX_VALUE.
            bigDecimal = b1.divide(b2, BigDecimal.ROUND_HALF_UP);
        } catch (Exception e) {
            bigDecimal = new BigDecimal(Long.MAX_VALUE);
        }
        return bigDecimal;
    }

    public static double divideDoubleResult(int v1, int v2, int scale) {
        BigDecimal b1 = new BigDecimal(Integer.toString(v1));
        BigDecimal b2 = new BigDecimal(Integer.toString(v2));
        double returnResult;
        try {
            // Any exception, such as a zero divisor, makes the result Double.MAX_VALUE; otherwise
            // the quotient is rounded half up to scale places.
            returnResult = b1.divide(b2, scale, RoundingMode.HALF_UP).doubleValue();
        } catch (Exception e) {
            returnResult = Double.MAX_VALUE;
        }
        return returnResult;
    }

    public static double divideDoubleResult(long v1, long v2, int scale) {
        BigDecimal b1 = new BigDecimal(Long.toString(v1));
        BigDecimal b2 = new BigDecimal(Long.toString(v2));
        double returnResult;
        try {
            // Same as the int overload: Double.MAX_VALUE replaces any failed division.
            returnResult = b1.divide(b2, scale, RoundingMode.HALF_UP).doubleValue();
        } catch (Exception e) {
            returnResult = Double.MAX_VALUE;
        }
        return returnResult;
    }

    /**
     * double类型比较是否相等
     */
    public static boolean doubleEquals(double value1, double value2) {
        // Double.compare makes NaN equal to NaN and equal infinities equal. The tolerance catches
        // values that are almost equal, and also 0.0 against -0.0, which Double.compare treats as
        // different.
        return Double.compare(value1, value2) == 0 || Math.abs(value1 - value2) < 0.0000001;
    }

    public static String formatTrimDouble(double value, String decRule) {
        // A new DecimalFormat is built on each call from the given pattern.
        return new DecimalFormat(decRule).format(value);
    }

    public static BigDecimal getBigDecimal(double value) {
        // Uses the decimal string, so 0.1 becomes exactly 0.1 and not the long binary expansion
        // new BigDecimal(0.1) would give.
        return new BigDecimal(Double.toString(value));
    }

    public static BigDecimal getBigDecimal(int value) {
        return new BigDecimal(Integer.toString(value));
    }

    public static BigDecimal getBigDecimal(long value) {
        return new BigDecimal(Long.toString(value));
    }

    public static boolean getBoolean(Boolean in, boolean defaultValue) {
        boolean rtn = defaultValue;
        if (null != in) {
            rtn = in;
        }
        return rtn;
    }

    public static byte getByte(Byte in, byte defaultValue) {
        byte rtn = defaultValue;
        if (null != in) {
            rtn = in;
        }
        return rtn;
    }

    public static char getChar(Character in, char defaultValue) {
        char rtn = defaultValue;
        if (null != in) {
            rtn = in;
        }
        return rtn;
    }

    public static double getDouble(Double in, double defaultValue) {
        double rtn = defaultValue;
        if (null != in) {
            rtn = in;
        }
        return rtn;
    }

    public static double getDoubleValue(Double in, double defaultValue) {
        double rtn = defaultValue;
        if (null != in) {
            rtn = in;
        }
        return rtn;
    }

    public static double getDoubleValue(Integer in, double defaultValue) {
        double rtn = defaultValue;
        if (null != in) {
            rtn = in;
        }
        return rtn;
    }

    public static float getFloat(Float in, float defaultValue) {
        float rtn = defaultValue;
        if (null != in) {
            rtn = in;
        }
        return rtn;
    }

    public static float getFloatValue(Float in, float defaultValue) {
        float rtn = defaultValue;
        if (null != in) {
            rtn = in;
        }
        return rtn;
    }

    public static int getInt(Integer in, int defaultValue) {
        int rtn = defaultValue;
        if (null != in) {
            rtn = in;
        }
        return rtn;
    }

    public static int getIntegerValue(Integer in, int defaultValue) {
        int rtn = defaultValue;
        if (null != in) {
            rtn = in;
        }
        return rtn;
    }

    public static long getLong(Long in, long defaultValue) {
        long rtn = defaultValue;
        if (null != in) {
            rtn = in;
        }
        return rtn;
    }

    public static long getLongValue(Long in, long defaultValue) {
        long rtn = defaultValue;
        if (null != in) {
            rtn = in;
        }
        return rtn;
    }

    public static String getPriceByCent(int cent, MONEYUNIT unit, String... suffix) {
        // The buffer is per thread and is cleared on each call, so only the returned String may be
        // kept.
        StringBuffer buffer = obtainBuilder();
        if (unit != null) {
            buffer.append(unit.unit);
        }
        // BigDecimal.divide without a scale returns the exact quotient, which always ends for a
        // divisor of 100. For example, 1250 gives 12.5, 1200 gives 12 and 5 gives 0.05, so RMB
        // with 1250 returns "¥12.5". Null or empty suffixes are skipped below.
        buffer.append(getBigDecimal(cent).divide(new BigDecimal(100)));
        if (!ObjectUtils.isEmpty(suffix)){
            for (String tempStr : suffix) {
                if (!StringUtils.isEmpty(tempStr)) {
                    buffer.append(tempStr);
                }
            }
        }
        return buffer.toString();
    }

    public static String getPriceByCent(long cent, MONEYUNIT unit, String... suffix) {
        StringBuffer buffer = obtainBuilder();
        if (unit != null) {
            buffer.append(unit.unit);
        }
        // Same conversion as the int overload, for amounts beyond int range.
        buffer.append(getBigDecimal(cent).divide(NumberUtils.getBigDecimal(100)).toString());
        if (!ObjectUtils.isEmpty(suffix)){
            for (String tempStr : suffix) {
                if (!StringUtils.isEmpty(tempStr)) {
                    buffer.append(tempStr);
                }
            }
        }
        return buffer.toString();
    }

    public static String getPriceByCentRmb(int cent) {
        // The explicit (String[]) null passes a null array, which ObjectUtils.isEmpty treats as no
        // suffixes.
        return getPriceByCent(cent, MONEYUNIT.RMB, (String[]) null);
    }

    public static String getPriceByCentRmb(int cent, String... suffix) {
        return getPriceByCent(cent, MONEYUNIT.RMB, suffix);
    }

    public static String getPriceByCentRmb(long cent) {
        return getPriceByCent(cent, MONEYUNIT.RMB, (String[]) null);
    }

    public static String getPriceByCentRmbNoUnit(int cent) {
        return getPriceByCent(cent, null, (String[]) null);
    }

    public static String getPriceByCentRmbNoUnit(long cent) {
        return getPriceByCent(cent, null, (String[]) null);
    }

    public static String getTrimmedDoubleString(double value) {
        return getTrimmedDoubleString(value, 2);
    }

    public static String getTrimmedDoubleString(double value, int scale) {
        if (scale <= 0) {
            // A scale of 0 or below returns an empty string, not the whole number.
            return "";
        }
        StringBuilder decRule = new StringBuilder("#.");
        for (int i = 0; i < scale; i++) {
            decRule.append("#");
        }
        // The pattern "#." followed by scale '#' signs drops trailing zeros. With scale 2, 3.10
        // gives "3.1" and 3.0 gives "3".
        return new DecimalFormat(decRule.toString()).format(value);
    }

    public static boolean hasFenDigit(int price) {
        // Reports whether the last decimal digit is nonzero: 1230 gives false and 1235 gives true.
        return price % 10 != 0;
    }

    public static boolean hasJiaoDigit(int price) {
        // Reports whether the value is not a multiple of 100: 1230 gives true and 1200 gives
        // false.
        return price % 100 != 0;
    }

    public static boolean hasYuanDigit(int price) {
        return price % 1000 != 0;
    }

    public static boolean isDouble(String str) {
        // Only strings that parse to a value above zero count, so "0", "-1.5" and unparsable text
        // all give false.
        return parseDouble(str) > 0;
    }

    public static boolean isNumber(String str) {
        if (StringUtils.isEmpty(str)) {
            // A null or empty string counts as a number here.
            return true;
        }
        // The pattern allows an optional sign followed by any mix of dots and digits, so "1.2.3",
        // "." and "+" match as well as "12.5".
        Pattern pattern = Pattern.compile("^[-+]?[.\\d]*$");
        return pattern.matcher(str).matches();
    }

    public static boolean isZero(int number) {
        return number == 0;
    }

    public static boolean isZero(double value) {
        return doubleEquals(value, 0d);
    }

    public static double multiply(double v1, double v2, int scale) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // Rounds half to even, while the int overloads below round half up. With scale 2, 2.345
        // times 1.0 gives 2.34 here, but 2.345 times 1 gives 2.35 in the next method.
        return b1.multiply(b2).setScale(scale, BigDecimal.ROUND_HALF_EVEN).doubleValue();
    }

    public static double multiply(double v1, int v2, int scale) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Integer.toString(v2));
        return b1.multiply(b2).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static double multiply(double v1, int v2, int v3, int scale) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Integer.toString(v2));
        BigDecimal b3 = new BigDecimal(Integer.toString(v3));
        return b1.multiply(b2).multiply(b3).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static BigDecimal multiplyBigDecimalResult(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.multiply(b2);
    }

    public static BigDecimal multiplyBigDecimalResult(double v1, int v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Integer.toString(v2));
        return b1.multiply(b2);
    }

    public static BigDecimal multiplyBigDecimalResult(int v1, int v2) {
        BigDecimal b1 = new BigDecimal(Integer.toString(v1));
        BigDecimal b2 = new BigDecimal(Integer.toString(v2));
        return b1.multiply(b2);
    }

    public static int multiplyIntResult(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // intValue truncates toward zero: 2.5 times 3 gives 7, while the (double, int) overload
        // rounds half up and gives 8.
        return b1.multiply(b2).intValue();
    }

    public static int multiplyIntResult(double v1, int v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Integer.toString(v2));
        return b1.multiply(b2).setScale(0, RoundingMode.HALF_UP).intValue();
    }

    /**
     * Reuses one StringBuffer per thread so that price formatting does not allocate a new buffer
     * on each call.
     */
    private static StringBuffer obtainBuilder() {
        StringBuffer builder = sThreadLocal.get();
        if (builder == null) {
            builder = new StringBuffer();
            sThreadLocal.set(builder);
        } else {
            builder.delete(0, builder.length());
        }
        return builder;
    }

    private static ThreadLocal<StringBuffer> sThreadLocal = new ThreadLocal<>();

    public static double parseDouble(String s, double defaultVal) {
        double rtn = defaultVal;
        if (StringUtils.isEmpty(s)) {
            return rtn;
        }
        // Trimming runs before the second empty check, so whitespace-only input also returns the
        // default.
        s = s.trim();
        try {
            if (!StringUtils.isEmpty(s)) {
                rtn = Double.parseDouble(s);
            }
        } catch (Exception e) {
            // 解析失败时返回默认值
        }
        return rtn;
    }

    public static double parseDouble(String s) {
        return parseDouble(s, 0);
    }

    public static float parseFloat(String s, float defaultVal) {
        float rtn = defaultVal;
        if (StringUtils.isEmpty(s)) {
            // Same flow as parseDouble: empty, blank or unparsable text gives the default.
            return rtn;
        }
        s = s.trim();
        try {
            if (!StringUtils.isEmpty(s)) {
                rtn = Float.parseFloat(s);
            }
        } catch (Exception e) {
            // 解析失败时返回默认值
        }
        return rtn;
    }

    public static int parseInt(String s, int defaultVal) {
        int rtn = defaultVal;
        if (StringUtils.isEmpty(s)) {
            // Surrounding whitespace is trimmed first, so " 42 " parses as 42.
            return rtn;
        }
        s = s.trim();
        try {
            if (!StringUtils.isEmpty(s)) {
                rtn = Integer.parseInt(s);
            }
        } catch (Exception e) {
            // 解析失败时返回默认值
        }
        return rtn;
    }

    public static int parseInteger(String s) {
        // Unlike parseInt, this does no trimming, so " 42" fails to parse and gives 0.
        int rtn = 0;
        if (s == null) {
            return rtn;
        }
        try {
            rtn = Integer.parseInt(s);
        } catch (Exception e) {
            // 解析失败时返回 0
        }
        return rtn;
    }

    public static long parseLong(String s, long defaultVal) {
        long rtn = defaultVal;
        if (StringUtils.isEmpty(s)) {
            return rtn;
        }
        // Trims before parsing; values outside long range fail to parse and return the default.
        s = s.trim();
        try {
            if (!StringUtils.isEmpty(s)) {
                rtn = Long.parseLong(s);
            }
        } catch (Exception e) {
            // 解析失败时返回默认值
        }
        return rtn;
    }

    public static long parseLong(String s) {
        // Like parseInteger, this does no trimming, so " 42" fails to parse and gives 0.
        long rtn = 0;
        if (s == null) {
            return rtn;
        }
        try {
            rtn = Long.parseLong(s);
        } catch (Exception e) {
            // 解析失败时返回 0
        }
        return rtn;
    }

    public static double sub(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // Subtracts the decimal string forms, so 0.3 minus 0.1 gives exactly 0.2.
        return b1.subtract(b2).doubleValue();
    }

    /**
     * The currency symbol is written before the amount by getPriceByCent.
     */
    public enum MONEYUNIT {
        RMB("¥"), USD("$");

        public String unit;

        MONEYUNIT(String unit) {
            this.unit = unit;
        }
    }
}
