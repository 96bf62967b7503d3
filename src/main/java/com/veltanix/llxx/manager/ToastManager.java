/*
 * Wraps the utility toast calls so that a null context, or null or empty text, shows nothing
 * instead of reaching ToastUtils.
 */
package com.veltanix.llxx.manager;

import android.content.Context;
import android.text.TextUtils;

import com.xuyang.utilcode.util.ToastUtils;

public class ToastManager {
    /**
     * 显示toast
     * @param context
     */
    public static void showToast(Context context, String text){
        if (context == null || TextUtils.isEmpty(text)){
            return;
        }
        ToastUtils.showToast(context, text);
    }

    /**
     * 显示ToastLong
     * @param context
     */
    public static void showLongToast(Context context, String text){
        // Same guard as showToast; only the display length differs.
        if (context == null || TextUtils.isEmpty(text)){
            return;
        }
        ToastUtils.showLongToast(context, text);
    }
}
