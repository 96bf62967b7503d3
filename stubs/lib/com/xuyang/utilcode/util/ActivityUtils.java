// Stand-in for com.xuyang.utilcode.util.ActivityUtils (library not served): isActivityAlive only.
package com.xuyang.utilcode.util;

import android.app.Activity;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    /** Activity 未结束、未销毁 */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
