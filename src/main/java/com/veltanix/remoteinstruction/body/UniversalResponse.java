/*
 * A fixed three-byte reply body, written and read in the same field order with no length prefixes.
 * The no-argument constructor gives an empty instance that RiPacket.from can fill through decode.
 */
package com.veltanix.remoteinstruction.body;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 通用应答：应答的命令字(1字节) | 应答报文的异或校验值(1字节) | 结果(1字节：0成功，1数据错误，2令牌无效)
 */
public class UniversalResponse implements RiBody {

    private byte zxl;
    private byte bwjyh;
    private byte result;

    public UniversalResponse() {
    }

    public UniversalResponse(byte zxl, byte bwjyh, byte result) {
        this.zxl = zxl;
        this.bwjyh = bwjyh;
        this.result = result;
    }

    public byte getZxl() {
        return zxl;
    }

    public byte getBwjyh() {
        return bwjyh;
    }

    public byte getResult() {
        return result;
    }

    @Override
    public void encode(DataOutputStream out) throws IOException {
        out.writeByte(zxl);
        out.writeByte(bwjyh);
        out.writeByte(result);
    }

    @Override
    public void decode(ByteBuffer in) {
        // Reads exactly 3 bytes. A shorter body throws BufferUnderflowException.
        zxl = in.get();
        bwjyh = in.get();
        result = in.get();
    }
}
