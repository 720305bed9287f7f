/*
 * Static helpers that format epoch timestamps as yyMMddHHmmss, yyyyMMdd or MM-dd HH:mm:ss strings,
 * parse such strings back into millisecond or second timestamps, and test whether a time falls on
 * today or whether now lies between two bounds. Most methods use the JVM's default zone;
 * getEpochTime and getSecondTime instead read strings in fixed GMT+8 through zoneFormatter.
 * isToday(String) compares that GMT+8 result with the default-zone midnight from
 * getTodayFirstTime.
 */
package com.zw.convert_images.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.springframework.util.Assert;

/**
 * <B>说	明：时间</B>
 *
 */
public class DateTimeUtil {
    /**
     * Fixed to GMT+8 whatever the host zone is, so on a host running at UTC, getSecondTime and
     * convertToSecondTimestamp return values 28800 seconds apart for the same string.
     */
    private static final DateTimeFormatter zoneFormatter = DateTimeFormatter.ofPattern("yyMMddHHmmss").withZone(ZoneId.of("GMT+8"));

    //格式化
    static String TIME_FORMT_YY_MM_DD_HH_MM_SS = "yyMMddHHmmss";
    static String TIME_FORMT_YYYY_MM_DD = "yyyyMMdd";
    static String TIME_FORMT_MM_DD_HH_MM_SS = "MM-dd HH:mm:ss";

    /**
     * The two-letter "yy" parses against base year 2000, so parsed strings land in 2000 to 2099.
     */
    static DateTimeFormatter YY_MM_DD_HH_MM_SS_DTF = DateTimeFormatter.ofPattern(TIME_FORMT_YY_MM_DD_HH_MM_SS);
    static DateTimeFormatter YYYY_MM_DD_DTF = DateTimeFormatter.ofPattern(TIME_FORMT_YYYY_MM_DD);
    static DateTimeFormatter MM_DD_HH_MM_SS_DTF = DateTimeFormatter.ofPattern(TIME_FORMT_MM_DD_HH_MM_SS);

    /**
     * @description: 输入毫秒级时间戳，返回yyMMddHHmmss格式的字符串时间
     * @param: timeStamp 毫秒级时间戳
     * @return: java.lang.String
     */
    public static String getTimsStampToyymmddhhmmss(long timeStamp) {
        Assert.notNull(timeStamp, "time is null");
        Instant instant = Instant.ofEpochMilli(timeStamp);
        ZoneId zone = ZoneId.systemDefault();
        return LocalDateTime.ofInstant(instant, zone).format(YY_MM_DD_HH_MM_SS_DTF);
    }

    /**
     * @description: 输出当前时间的yyMMddHHmmss格式的字符串时间
     * @return: java.lang.String
     */
    public static String getNowTimeToyymmddhhmmss() {
        // ScheduledService builds each worker id from this.
        Instant instant = Instant.ofEpochMilli(System.currentTimeMillis());
        ZoneId zone = ZoneId.systemDefault();
        return LocalDateTime.ofInstant(instant, zone).format(YY_MM_DD_HH_MM_SS_DTF);
    }

    /**
     * @description: 输出当前时间的MM-dd HH:mm:ss格式的字符串时间
     * @return: java.lang.String
     */
    public static String getNowTimeTommddhhmmss() {
        Instant instant = Instant.ofEpochMilli(System.currentTimeMillis());
        ZoneId zone = ZoneId.systemDefault();
        return LocalDateTime.ofInstant(instant, zone).format(MM_DD_HH_MM_SS_DTF);
    }

    /**
     * @description: 输入毫秒级时间戳，返回yyyyMMdd格式的字符串时间
     * @param: timeStamp 毫秒级时间戳
     * @return: java.lang.String
     */
    public static String getTimsStampToyyyymmdd(Long timeStamp) {
        Assert.notNull(timeStamp, "time is null");
        Instant instant = Instant.ofEpochMilli(timeStamp);
        ZoneId zone = ZoneId.systemDefault();
        return LocalDateTime.ofInstant(instant, zone).format(YYYY_MM_DD_DTF);
    }

    /**
     * @description: 输入毫秒级时间戳，返回MM-dd HH:mm:ss格式的字符串时间
     * @param: timeStamp 毫秒级时间戳
     * @return: java.lang.String
     */
    public static String getTimsStamp(long timeStamp) {
        Assert.notNull(timeStamp, "time is null");
        Instant instant = Instant.ofEpochMilli(timeStamp);
        ZoneId zone = ZoneId.systemDefault();
        return LocalDateTime.ofInstant(instant, zone).format(MM_DD_HH_MM_SS_DTF);
    }

    /**
     * @description: 输入yyyyMMdd格式的字符串时间，返回毫秒级时间戳，解析失败返回0
     * @param: time yyyyMMdd格式的时间
     * @return: java.lang.Long
     */
    public static Long convertTimeyyyymmddToLong(String time) {
        // A null, wrongly sized or impossible date string raises inside the try, and the catch
        // turns every such case into 0.
        try {
            Assert.notNull(time, "time is null");
            LocalDateTime parse = LocalDate.parse(time, YYYY_MM_DD_DTF).atStartOfDay();
            return parse.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * @param: time yyMMddHHmmss格式的时间
     * @return: java.lang.Long 秒级时间戳，解析失败返回0
     */
    public static Long convertToSecondTimestamp(String time) {
        try {
            Assert.notNull(time, "time is null");
            LocalDateTime parse = LocalDateTime.parse(time, YY_MM_DD_HH_MM_SS_DTF);
            // Integer division truncates, so 1500 ms gives 1 second.
            return parse.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() / 1000;
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * @param: time yyMMddHHmmss格式的时间
     * @return: java.lang.Long 毫秒级时间戳，解析失败返回0
     */
    public static Long convertToTimestamp(String time) {
        try {
            Assert.notNull(time, "time is null");
            LocalDateTime parse = LocalDateTime.parse(time, YY_MM_DD_HH_MM_SS_DTF);
            return parse.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * 获取当前时间秒级时间戳
     *
     * @return
     */
    public static Long getNowSecondTimestamp() {
        // getEpochSecond floors, matching the truncating division in convertToSecondTimestamp for
        // times after the epoch.
        Instant instant = Instant.ofEpochMilli(System.currentTimeMillis());
        return instant.getEpochSecond();
    }

    /**
     * 获取当前时间毫秒级时间戳
     *
     * @return
     */
    public static Long getNowTimestamp() {
        Instant instant = Instant.ofEpochMilli(System.currentTimeMillis());
        return instant.toEpochMilli();
    }


    public static long getEpochTime(String time) {
        // Unlike convertToTimestamp, a bad string is not caught here and propagates as a
        // DateTimeParseException.
        return ZonedDateTime.parse(time, zoneFormatter).toInstant().toEpochMilli();
    }

    public static long getSecondTime(String time) {
        return ZonedDateTime.parse(time, zoneFormatter).toInstant().getEpochSecond();
    }

    /**
     * 判断是否为今天
     */
    public static boolean isToday(Long time) {
        // The argument is in seconds and is scaled to milliseconds; the days are compared as
        // yyyyMMdd strings in the default zone. A null argument throws NullPointerException on
        // unboxing, before the assertion is reached.
        return Objects.equals(getTimsStampToyyyymmdd(System.currentTimeMillis()), getTimsStampToyyyymmdd(time * 1000));
    }

    /**
     * 判断是否为今天
     */
    public static boolean isToday(String time) {
        try {
            long targetTime = getSecondTime(time);
            // Only a lower bound is tested: any instant after today's midnight returns true, while
            // exactly midnight returns false; any parse failure returns false.
            return targetTime > getTodayFirstTime();
        }catch (Exception ex){
            return Boolean.FALSE;
        }
    }

    /**
     * Combines today's date in the default zone with the given time; LocalTime.of throws
     * DateTimeException for values out of range, such as hour 24.
     */
    public static LocalDateTime getDateTime(int hour, int minute, int second) {
        LocalTime localTime = LocalTime.of(hour, minute, second);
        return LocalDateTime.of(LocalDate.now(), localTime);
    }

    public static Long getTodayFirstTime() {
        // Seconds since the epoch for 00:00:00 today in the default zone, used as the threshold in
        // isToday(String).
        return getDateTime(0, 0, 0).atZone(ZoneId.systemDefault()).toInstant().getEpochSecond();
    }

    // 当前时间前后比较
    public static boolean getDateTime(LocalDateTime beginTime, LocalDateTime endTime) {
        // 当前时间
        LocalDateTime nowDateTime = LocalDateTime.now();
        // 始于开始时间
        boolean beginFlage = nowDateTime.isAfter(beginTime);
        // 止于结束时间
        boolean endFlage = nowDateTime.isBefore(endTime);
        // Both bounds are exclusive, so now equal to either bound gives false, and a begin after
        // end always gives false.
        return beginFlage && endFlage;
    }
}
