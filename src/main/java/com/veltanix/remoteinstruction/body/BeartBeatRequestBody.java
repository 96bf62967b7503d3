/*
 * A heartbeat body that carries only a terminal number, packed into 6 BCD bytes.
 */
package com.veltanix.remoteinstruction.body;

import com.veltanix.remoteinstruction.RiUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 心跳(0x11)：终端号(6字节BCD)
 */
public class BeartBeatRequestBody implements RiBody {

    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public void encode(DataOutputStream out) throws IOException {
        // str2Bcd pads or trims the number to 12 digits before packing it.
        out.write(RiUtil.str2Bcd(number, 6));
    }

    @Override
    public void decode(ByteBuffer in) {
        byte[] bcd = new byte[6];
        in.get(bcd);
        // Decoding always yields 12 digits, including any leading zeros added during encoding.
        number = RiUtil.bcd2Str(bcd);
    }
}
