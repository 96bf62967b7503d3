// Stand-in for com.xuyang.utilcode.util.ImageUtils (library not served): bitmap rotate/resize/compress and Base64.
package com.xuyang.utilcode.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public final class ImageUtils {

    private ImageUtils() {
    }

    /** 绕 (px, py) 旋转 degrees 度 */
    public static Bitmap rotate(Bitmap src, int degrees, float px, float py) {
        if (src == null || degrees == 0) {
            return src;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, px, py);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /** 缩放到 newWidth x newHeight */
    public static Bitmap resizeImage(Bitmap src, int newWidth, int newHeight) {
        return src == null ? null : Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
    }

    /** 按质量压缩为 JPEG 后再解码 */
    public static Bitmap compressByQuality(Bitmap src, int quality) {
        if (src == null) {
            return null;
        }
        byte[] bytes = toBytes(src, Bitmap.CompressFormat.JPEG, quality);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** 压缩后转为 Base64（不换行） */
    public static String encodeBitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        return Base64.encodeToString(toBytes(bitmap, format, quality), Base64.NO_WRAP);
    }

    /** Base64 转 Bitmap，不是图片时为 null */
    public static Bitmap decodeBase64ToBitmap(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static byte[] toBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }
}
