// Test: the vendor number helpers: cents in Chinese words and in RMB, MD5 hex and greatest common divisor.
package com.sankuai.ng.commonutils;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class CommonUtilsTest {
    @Test
    public void numberHelpers() {
        // 12345 cents is 123.45 yuan. The integer part is read as a number, and the two decimals
        // are spoken digit by digit after the point word.
        assertEquals("一百二十三点四五元", NumToCNUtils.centToYuan(12345));
        // 1250 cents gives 12.5; the trailing zero of 12.50 is not shown.
        assertEquals("¥12.5", NumberUtils.getPriceByCentRmb(1250));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.digest("abc".getBytes(StandardCharsets.UTF_8)));
        // The common divisors of 12 and 8 are 1, 2 and 4, so the result is 4.
        assertEquals(4, MathUtils.maxCommonDivisor(12, 8));
    }

    @Test
    public void negativeCentsInChineseWords() {
        // -150 cents is -1.5 yuan. The sign becomes a leading word rather than a minus character.
        assertEquals("负一点五元", NumToCNUtils.centToYuan(-150));
    }
}
