/*
 * Year bounds used by the calendar validity check, and the default year used when building the
 * initial lunar calendar.
 */
package com.sankuai.ng.commonutils.calendar;

/**
 * 日历常量
 */
public final class CalendarConstants {

    private CalendarConstants() {
    }

    /**
     * 支持的年份起始值
     */
    public static final int YEAR_INIT_VALUE = 1901;
    /**
     * 支持的年份最大值
     */
    public static final int YEAR_MAX_VALUE = 2100;

    /**
     * 年份初始值
     */
    public static final int CALENDAR_INIT_VALUE_YEAR = 1970;
}
