/*
 * Converts timestamps, Dates and Calendars into ChineseCalendar objects and lunar date strings.
 * The long and Date overloads of formatLunarDate both feed formatLunarDate(ChineseCalendar,
 * String). That method swaps the placeholder letters J, x, T, C and Q for text read from the
 * calendar, then hands the rest of the pattern to a SimpleDateFormat over the same instant.
 * getLunarDay builds on that formatter, and isValidateCalendar is a separate year-range check
 * against CalendarConstants.
 */
package com.sankuai.ng.commonutils.calendar;

import com.sankuai.ng.commonutils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 农历日历工具类
 */
public final class ChineseCalendarUtil {

    private ChineseCalendarUtil() {
    }

    /**
     * 将时间戳转成农历生日格式
     *
     * @param millis 时间戳，毫秒
     * @return 农历日期字符串
     */
    public static String formatLunarBirthday(long millis) {
        ChineseCalendar calendar = getLunarCalendar(millis);
        return calendar.getChineseDateString();
    }

    /**
     * 按给定的格式将农历日期按格式输出
     *     J: 甲子年
     *     T: XX月
     *     C: 初X
     *     Q: YY
     *     x: 生肖
     */
    public static String formatLunarDate(ChineseCalendar calendar, String pattern){
        // 甲子年
        String j = calendar.getChinese(806)+calendar.getChinese(807);
        // 生肖
        String x = calendar.getChinese(808);
        // XX月
        String t = calendar.getChinese(802);
        // 初X
        String c = calendar.getChinese(803);
        // YY
        String q = calendar.getChinese(888);

        // 将符号替换为真实的日期字符串
        pattern = pattern.replace("J", j);
        pattern = pattern.replace("x", x);
        // 对于月份，将"月"去掉
        t = t.replace("月","");
        // Stripping 月 first lets getLunarDay's pattern "T月C" print the month word only once.
        pattern = pattern.replace("T", t);
        pattern = pattern.replace("C", c);
        pattern = pattern.replace("Q", q);

        // Letters still left in the pattern, such as yyyy, are formatted from calendar.getTime().
        // The placeholders therefore have to be replaced before this point, or SimpleDateFormat
        // would read them as its own symbols. Every occurrence is replaced, so "JJ" prints the
        // year text twice.
        SimpleDateFormat sdf =  DateUtils.generateSimpleDateFormat(pattern);

        return sdf.format(calendar.getTime());
    }

    /**
     * 获取默认的农历日历
     */
    public static ChineseCalendar getInitLunarCalendar() {
        // Built from CalendarConstants.CALENDAR_INIT_VALUE_YEAR, month 1, day 1; the boolean flag
        // is passed through unchanged.
        ChineseCalendar chineseCalendar = new ChineseCalendar(true, CalendarConstants.CALENDAR_INIT_VALUE_YEAR, 1, 1);
        return chineseCalendar;
    }

    public static ChineseCalendar getLunarCalendar(long millis) {
        Calendar calendar = DateUtils.generateCalendar(millis);
        return getLunarCalendar(calendar);
    }

    public static ChineseCalendar getLunarCalendar(Calendar calendar) {
        ChineseCalendar chineseCalendar = new ChineseCalendar(calendar);
        // 触发农历日期的计算
        chineseCalendar.getChineseDateString();
        return chineseCalendar;
    }

    /**
     * 获取农历日期中的日，只获取日期的中文描述
     */
    public static String getLunarDay(long millis) {
        ChineseCalendar calendar = new ChineseCalendar(new Date(millis));

        // Field 803 is the same one shown for the C placeholder. When it equals 1, the month text
        // is put in front of the day; otherwise only the day text is returned.
        if (calendar.get(803) == 1) {
            // 每月第一天时带上月份
            return formatLunarDate(calendar, "T月C");
        }

        return formatLunarDate(calendar, "C");
    }

    /**
     * 将时间戳转换为对应的农历日期
     *
     * @param pattern 日期的输出格式，J: 甲子年; x: 生肖; T: XX月; C: 初X; Q: YY
     */
    public static String formatLunarDate(long millis,String pattern){
        return formatLunarDate(new Date(millis), pattern);
    }

    /**
     * 将时间戳转换为对应的农历日期
     *
     * @param pattern 日期的输出格式，J: 甲子年; x: 生肖; T: XX月; C: 初X; Q: YY
     */
    public static String formatLunarDate(Date date,String pattern) {
        ChineseCalendar chineseCalendar = new ChineseCalendar(date);
        return formatLunarDate(chineseCalendar, pattern);
    }

    /**
     * 校验日历对象是否合法
     * 不生成，只是做合法性校验
     */
    public static boolean isValidateCalendar(Calendar calendar) {
        if (calendar == null) {
            return false;
        }
        int currentYear = calendar.get(Calendar.YEAR);
        // The lower bound is exclusive and the upper inclusive: 1901 gives false, 1902 and 2100
        // give true, 2101 gives false.
        return currentYear > CalendarConstants.YEAR_INIT_VALUE && currentYear <= CalendarConstants.YEAR_MAX_VALUE;
    }
}
