/*
 * A 12-digit time packed into 6 BCD bytes. It is built from display text by parse or from the wire
 * by decode, and toString turns it back into full display text.
 */
package com.veltanix.remoteinstruction.body;

import com.veltanix.remoteinstruction.RiUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 时间(6字节BCD yyMMddHHmmss)
 */
public class GpsTime implements RiBody {

    /** yyMMddHHmmss */
    private String time;

    /**
     * 由 yyyy-MM-dd HH:mm:ss 格式的文字得到时间
     */
    public static GpsTime parse(String text) {
        GpsTime gpsTime = new GpsTime();
        // Removes every non-digit and then drops the century. The text yyyy-MM-dd HH:mm:ss becomes
        // the 14 digits yyyyMMddHHmmss, and characters 2 to 13 of those give yyMMddHHmmss. Text
        // with fewer than 14 digits throws StringIndexOutOfBoundsException.
        gpsTime.time = text.replaceAll("\\D", "").substring(2, 14);
        return gpsTime;
    }

    @Override
    public void encode(DataOutputStream out) throws IOException {
        out.write(RiUtil.str2Bcd(time, 6));
    }

    @Override
    public void decode(ByteBuffer in) {
        byte[] bcd = new byte[6];
        in.get(bcd);
        time = RiUtil.bcd2Str(bcd);
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    @Override
    public String toString() {
        // Assumes the 21st century by putting "20" in front of the two-digit year.
        return "20" + time.substring(0, 2) + "-" + time.substring(2, 4) + "-" + time.substring(4, 6)
                + " " + time.substring(6, 8) + ":" + time.substring(8, 10) + ":" + time.substring(10, 12);
    }
}
