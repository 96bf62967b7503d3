/*
 * Toast helper that silently ignores calls with a null context or a null or empty message, and
 * otherwise forwards them to ToastUtils.
 */
package com.veltanix.changxingjiapei.manager;

import android.content.Context;
import android.text.TextUtils;

import com.xuyang.utilcode.util.ToastUtils;

public class ToastManager {
    public static void showToast(Context mContext, String mes) {
        // TextUtils.isEmpty is true for both null and "", so neither reaches ToastUtils.
        if (mContext == null || TextUtils.isEmpty(mes)) {
            return;
        }
        ToastUtils.showToast(mContext, mes);
    }

    public static void showLongToast(Context mContext, String mes) {
        if (mContext == null || TextUtils.isEmpty(mes)) {
            return;
        }
        ToastUtils.showLongToast(mContext, mes);
    }


}
