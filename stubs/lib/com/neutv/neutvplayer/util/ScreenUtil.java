// Plain stand-in for com.neutv.neutvplayer.util.ScreenUtil (the Neutv video renderer is not served).
package com.neutv.neutvplayer.util;

import android.content.Context;

public final class ScreenUtil {

    private ScreenUtil() {
    }

    /** 屏幕高度（像素） */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
