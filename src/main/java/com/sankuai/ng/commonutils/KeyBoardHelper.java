package com.sankuai.ng.commonutils;

public final class KeyBoardHelper {

    private KeyBoardHelper() {

    }

    /**
     * Unparsable text gives 0; null throws NullPointerException, which parseDouble raises instead
     * of NumberFormatException.
     */
    public static double atod(String number) {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Decimal text such as "1.5" also gives 0.
     */
    public static int atoi(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 删除最后一位, 为空或只剩一位时返回 "0"
     *
     * @param value 原始数值
     * @return 最终合法值数值
     */
    public static String deleteCheck(String value) {
        if (StringUtils.isEmpty(value)) {
            value = "0";
        }

        return value.length() > 1 ? value.substring(0, value.length() - 1) : "0";
    }

    /**
     * 校验差值增量是否合法 - 最小分割为1时, 无法进行输入
     *
     * @param value   原始数值
     * @param valueDf delta值
     * @param split   最小分割
     * @return true-合法, false-不合法
     */
    public static boolean deltaCheck(String value, double valueDf, double split) {
        // value is read as an int. Example: value "10", valueDf 4, split 3 gives 6 % 3 = 0, true;
        // split 4 gives 2, false. A split of 0 yields NaN and false.
        int diffValue = atoi(value);
        double remainder = (diffValue - valueDf) % split;
        if (Double.compare(remainder, 0) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 校验输入增量是否合法
     *
     * @param value 原始数值
     * @param delta 输入值
     * @return 最终合法值数值
     */
    public static String inputCheck(String value, String delta) {
        if (StringUtils.isEmpty(value)) {
            value = "0";
        }

        // A lone "0" is replaced by the next digit ("0" + "5" is "5"), but "." extends it to "0.";
        // a second "." is ignored.
        if ("0".equals(value)) {
            if (".".equals(delta)) {
                value += delta;
            } else {
                value = delta;
            }
        } else {
            if (value.contains(".") && ".".equals(delta)) {
                return value;
            }
            value += delta;
        }

        return value;
    }

    /**
     * 校验最大值
     *
     * @param value    原始数值
     * @param delta    增量
     * @param maxValue 最大值
     * @return true-合法, false-不合法
     */
    public static boolean maxCheck(String value, String delta, double maxValue) {
        if (StringUtils.isEmpty(value)) {
            value = "0";
        }
        // Tests the value as it would be after appending delta, e.g. "9" + "9" is 99.
        value += delta;
        return atod(value) <= maxValue;
    }

    /**
     * 校验最大值
     *
     * @param value    原始数值
     * @param maxValue 最大值
     * @return true-合法, false-不合法
     */
    public static boolean maxCheck(String value, double maxValue) {
        if (StringUtils.isEmpty(value)) {
            value = "0";
        }
        return atod(value) <= maxValue;
    }

    /**
     * 最小值校验
     *
     * @param value    原始数值
     * @param minValue 最小值
     * @return true-合法, false-不合法
     */
    public static boolean minCheck(String value, double minValue) {
        if (StringUtils.isEmpty(value)) {
            value = "0";
        }
        return atod(value) >= minValue;
    }

    /**
     * 合法性校验
     *
     * @param value 原始数值
     * @param delta 校验值
     * @param scale 小数点
     * @return true-合法, false-不合法
     */
    public static boolean scaleCheck(String value, String delta, int scale) {
        if (StringUtils.isEmpty(value)) {
            value = "0";
        }

        // Counts digits after '.' once delta is appended. Example, scale 2: "1.2" + "3" passes (3
        // >= 3), "1.23" + "4" fails (3 >= 4). Without a '.' in value the check always passes.
        if (!value.contains(".")) {
            return true;
        } else {
            return value.indexOf(".") + scale >= (value + delta).length() - 1;
        }
    }
}
