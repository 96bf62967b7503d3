/*
 * Static facade over SPUtils for the app's key-value settings. Each method forwards its arguments
 * unchanged and returns SPUtils' result, so storage format, defaults and file choice all follow
 * SPUtils. Callers pass the keys defined in ConstantsCxjp, such as registerBh or ifLogin.
 */
package com.veltanix.changxingjiapei.manager;

import android.content.Context;

import com.xuyang.utilcode.util.SPUtils;

import java.util.Map;

public class SPManager {

    public static void put(Context context, String key, Object value) {
        SPUtils.put(context, key, value);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        return SPUtils.get(context, key, defaultValue);
    }

    /**
     * The default is typed Object, like in get, and is handed to SPUtils as is.
     */
    public static String getString(Context context, String key, Object defaultValue) {
        return SPUtils.getString(context, key, defaultValue);
    }

    public static void remove(Context context, String key) {
        SPUtils.remove(context, key);
    }

    public static void clear(Context context) {
        SPUtils.clear(context);
    }

    public static boolean contains(Context context, String key) {
        return SPUtils.contains(context, key);
    }

    public static Map<String, ?> getAll(Context context) {
        return SPUtils.getAll(context);
    }
}
