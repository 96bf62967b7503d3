// Stand-in for com.xuyang.utilcode.util.DateUtils (library not served): one pattern (yyyy-MM-dd HH:mm:ss) both ways.
package com.xuyang.utilcode.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class DateUtils {

    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    /** 字符串转日期，格式不对时为 null */
    public static Date stringToDate(String text) {
        try {
            return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToString(Date date) {
        return date == null ? null : new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }

    /** 最晚的日期（跳过 null） */
    public static Date maxDate(List<Date> dates) {
        Date max = null;
        for (Date d : dates) {
            if (d != null && (max == null || d.after(max))) {
                max = d;
            }
        }
        return max;
    }
}
