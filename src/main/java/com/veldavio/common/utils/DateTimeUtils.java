package com.veldavio.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期与字符串互转
 */
public class DateTimeUtils {
    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    private static DateTimeUtils instance;

    public static DateTimeUtils getInstance() {
        if (instance == null) {
            instance = new DateTimeUtils();
        }
        return instance;
    }

    public String DateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 解析失败返回 null
     */
    public Date StringToDate(String value, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 把 fromPattern 格式的日期字符串转成 toPattern 格式；不符合 fromPattern 时返回 null
     */
    public String stringDateToStringData(String fromPattern, String toPattern, String value) {
        Date date = StringToDate(value, fromPattern);
        return date == null ? null : DateToString(date, toPattern);
    }

    /**
     * 解析 "yyyy-MM-dd HH:mm:ss"，失败返回 null
     */
    public static Date toDate(String value) {
        return getInstance().StringToDate(value, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 今天是星期几，如 "星期一"
     */
    public static String stringData() {
        return WEEK_DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * date 相对 now 的描述：刚刚、N分钟前、N小时前、N天前；30 天以上或在 now 之后显示日期时间
     */
    public String getUpdateDateString(Date date, Date now) {
        long minutes = (now.getTime() - date.getTime()) / 60000;
        if (minutes < 0 || minutes >= 30 * 24 * 60) {
            return DateToString(date, "yyyy-MM-dd HH:mm");
        }
        if (minutes < 1) {
            return "刚刚";
        }
        if (minutes < 60) {
            return minutes + "分钟前";
        }
        if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        }
        return minutes / (24 * 60) + "天前";
    }
}
