// Stand-in for com.edata.common.DateUtil (library not served): generateDateString and DateTimePattern only.
package com.edata.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    /** yyyy-MM-dd HH:mm:ss */
    public static final String DateTimePattern = "yyyy-MM-dd HH:mm:ss";

    private DateUtil() {
    }

    /** 按 pattern 格式化日期（本地时区） */
    public static String generateDateString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
