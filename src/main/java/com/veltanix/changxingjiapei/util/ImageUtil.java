/*
 * Turns a Bitmap into full-quality JPEG bytes, and bytes into an uppercase hex string with two
 * characters per byte.
 */
package com.veltanix.changxingjiapei.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 图片上传用的转换
 */
public class ImageUtil {

    /**
     * bitmap转为JPEG字节数组
     */
    public static byte[] bitmap2byte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * 字节数组转为16进制字符串（大写，每字节两位）
     */
    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xF removes the sign extension of negative bytes: for (byte) 0xFF, b >> 4 is
            // -1 and masks to 15, which gives "F". So {0x0A, 0xFF} becomes "0AFF", and an empty
            // array gives "".
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return sb.toString();
    }
}
