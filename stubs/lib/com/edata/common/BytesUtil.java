// Stand-in for com.edata.common.BytesUtil (library not served): str2Bcd only.
package com.edata.common;

public final class BytesUtil {

    private BytesUtil() {
    }

    /** 数字串转压缩 BCD（每字节两位，奇数位时左补 0），如 "12345" -> 01 23 45 */
    public static byte[] str2Bcd(String digits) {
        String s = digits.length() % 2 == 0 ? digits : "0" + digits;
        byte[] bcd = new byte[s.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 10);
            int lo = Character.digit(s.charAt(2 * i + 1), 10);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a decimal digit string: " + digits);
            }
            bcd[i] = (byte) ((hi << 4) | lo);
        }
        return bcd;
    }
}
