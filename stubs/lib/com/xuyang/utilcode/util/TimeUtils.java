// Stand-in for com.xuyang.utilcode.util.TimeUtils (library not served): millis2StringClock only.
package com.xuyang.utilcode.util;

import java.util.Locale;

public final class TimeUtils {

    private TimeUtils() {
    }

    /** 毫秒转为 HH:mm:ss（小时可超过 24） */
    public static String millis2StringClock(long millis) {
        long seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
