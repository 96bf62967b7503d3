// Stand-in for com.xuyang.utilcode.util.ToastUtils (library not served): platform Toasts, shown on the main thread.
package com.xuyang.utilcode.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String text, int duration) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable r = () -> Toast.makeText(app, text, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
