/*
 * Byte helpers for the remote instruction protocol: an XOR checksum, and conversion between digit
 * strings and packed BCD bytes.
 */
package com.veltanix.remoteinstruction;

/**
 * 远程指令协议工具类
 */
public class RiUtil {

    /**
     * 所给字节逐个异或的结果（报文校验值）
     */
    public static byte getXor(byte[] bytes) {
        // An empty array gives 0.
        byte xor = 0;
        for (byte b : bytes) {
            xor ^= b;
        }
        return xor;
    }

    /**
     * 数字串转为size字节的BCD码，左补0，超长时取右边的位数（每位按十六进制取值）
     */
    public static byte[] str2Bcd(String digits, int size) {
        StringBuilder sb = new StringBuilder(digits == null ? "" : digits);
        // Pads the string to exactly two characters per byte. For example, "12345" with size 3
        // becomes "012345" and then the bytes 0x01 0x23 0x45.
        while (sb.length() < size * 2) {
            sb.insert(0, '0');
        }
        // If the input is too long, only its rightmost size*2 characters are kept.
        String s = sb.substring(sb.length() - size * 2);
        byte[] bcd = new byte[size];
        for (int i = 0; i < size; i++) {
            int high = Character.digit(s.charAt(2 * i), 16);
            int low = Character.digit(s.charAt(2 * i + 1), 16);
            bcd[i] = (byte) ((high << 4) | low);
        }
        return bcd;
    }

    /**
     * BCD码转为数字串，每字节两位
     */
    public static String bcd2Str(byte[] bcd) {
        StringBuilder sb = new StringBuilder(bcd.length * 2);
        for (byte b : bcd) {
            // Each nibble becomes one lower-case hex digit, so the byte 0x45 gives "45".
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }
}
