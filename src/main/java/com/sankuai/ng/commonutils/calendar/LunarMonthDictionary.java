/*
 * Holds a fixed year-to-month lookup that is filled once in the static block and read through
 * getLunarMonth. Per the class doc, the value is the leap month of that lunar year, and only years
 * that have one are keys, from 1900 to 2099. The map is private and is only written by the static
 * block, so its contents stay the same after class initialisation.
 */
package com.sankuai.ng.commonutils.calendar;

import java.util.HashMap;
import java.util.Map;

/**
 * 农历闰月字典
 *
 * 本字典为1900年至2099年闰月信息
 */
public final class LunarMonthDictionary {

    /**
     * 农历月份字典
     */
    private static final Map<Integer, Integer> LUNCAR_MONTH_MAP = new HashMap<>();

    static {
        // Entries are sparse, and listed years are two or three apart. A year that is not listed,
        // such as 1901, has no entry at all rather than a zero.
        LUNCAR_MONTH_MAP.put(1900, 8);
        LUNCAR_MONTH_MAP.put(1903, 5);
        LUNCAR_MONTH_MAP.put(1906, 4);
        LUNCAR_MONTH_MAP.put(1909, 2);
        LUNCAR_MONTH_MAP.put(1911, 6);
        LUNCAR_MONTH_MAP.put(1914, 5);
        LUNCAR_MONTH_MAP.put(1917, 2);
        LUNCAR_MONTH_MAP.put(1919, 7);
        LUNCAR_MONTH_MAP.put(1922, 5);
        LUNCAR_MONTH_MAP.put(1925, 4);
        LUNCAR_MONTH_MAP.put(1928, 2);
        LUNCAR_MONTH_MAP.put(1930, 6);
        LUNCAR_MONTH_MAP.put(1933, 5);
        LUNCAR_MONTH_MAP.put(1936, 3);
        LUNCAR_MONTH_MAP.put(1938, 7);
        LUNCAR_MONTH_MAP.put(1941, 6);
        LUNCAR_MONTH_MAP.put(1944, 4);
        LUNCAR_MONTH_MAP.put(1947, 2);
        LUNCAR_MONTH_MAP.put(1949, 7);
        LUNCAR_MONTH_MAP.put(1952, 5);
        LUNCAR_MONTH_MAP.put(1955, 3);
        LUNCAR_MONTH_MAP.put(1957, 8);
        LUNCAR_MONTH_MAP.put(1960, 6);
        LUNCAR_MONTH_MAP.put(1963, 4);
        LUNCAR_MONTH_MAP.put(1966, 3);
        LUNCAR_MONTH_MAP.put(1968, 7);
        LUNCAR_MONTH_MAP.put(1971, 5);
        LUNCAR_MONTH_MAP.put(1974, 4);
        LUNCAR_MONTH_MAP.put(1976, 8);
        LUNCAR_MONTH_MAP.put(1979, 6);
        LUNCAR_MONTH_MAP.put(1982, 4);
        // The stored months range from 2 to 11; 1984 maps to 10 and 2033 maps to 11.
        LUNCAR_MONTH_MAP.put(1984, 10);
        LUNCAR_MONTH_MAP.put(1987, 6);
        LUNCAR_MONTH_MAP.put(1990, 5);
        LUNCAR_MONTH_MAP.put(1993, 3);
        LUNCAR_MONTH_MAP.put(1995, 8);
        LUNCAR_MONTH_MAP.put(1998, 5);
        LUNCAR_MONTH_MAP.put(2001, 4);
        LUNCAR_MONTH_MAP.put(2004, 2);
        LUNCAR_MONTH_MAP.put(2006, 7);
        LUNCAR_MONTH_MAP.put(2009, 5);
        LUNCAR_MONTH_MAP.put(2012, 4);
        LUNCAR_MONTH_MAP.put(2014, 9);
        LUNCAR_MONTH_MAP.put(2017, 6);
        LUNCAR_MONTH_MAP.put(2020, 4);
        LUNCAR_MONTH_MAP.put(2023, 2);
        LUNCAR_MONTH_MAP.put(2025, 6);
        LUNCAR_MONTH_MAP.put(2028, 5);
        LUNCAR_MONTH_MAP.put(2031, 3);
        LUNCAR_MONTH_MAP.put(2033, 11);
        LUNCAR_MONTH_MAP.put(2036, 6);
        LUNCAR_MONTH_MAP.put(2039, 5);
        LUNCAR_MONTH_MAP.put(2042, 2);
        LUNCAR_MONTH_MAP.put(2044, 7);
        LUNCAR_MONTH_MAP.put(2047, 5);
        LUNCAR_MONTH_MAP.put(2050, 3);
        LUNCAR_MONTH_MAP.put(2052, 8);
        LUNCAR_MONTH_MAP.put(2055, 6);
        LUNCAR_MONTH_MAP.put(2058, 4);
        LUNCAR_MONTH_MAP.put(2061, 3);
        LUNCAR_MONTH_MAP.put(2063, 7);
        LUNCAR_MONTH_MAP.put(2066, 5);
        LUNCAR_MONTH_MAP.put(2069, 4);
        LUNCAR_MONTH_MAP.put(2071, 8);
        LUNCAR_MONTH_MAP.put(2074, 6);
        LUNCAR_MONTH_MAP.put(2077, 4);
        LUNCAR_MONTH_MAP.put(2080, 3);
        LUNCAR_MONTH_MAP.put(2082, 7);
        LUNCAR_MONTH_MAP.put(2085, 5);
        LUNCAR_MONTH_MAP.put(2088, 4);
        LUNCAR_MONTH_MAP.put(2090, 8);
        LUNCAR_MONTH_MAP.put(2093, 6);
        LUNCAR_MONTH_MAP.put(2096, 4);
        // 2099 is the last key, while CalendarConstants accepts Gregorian years up to 2100, so
        // looking up 2100 returns null.
        LUNCAR_MONTH_MAP.put(2099, 2);
    }

    private LunarMonthDictionary(){ }

    /**
     * Returns the boxed month for the year. A year with no entry returns null, so assigning the
     * result straight to an int would throw NullPointerException. Example: getLunarMonth(2023)
     * gives 2, and getLunarMonth(2024) gives null.
     */
    public static Integer getLunarMonth(int year){
        return LUNCAR_MONTH_MAP.get(year);
    }

}
