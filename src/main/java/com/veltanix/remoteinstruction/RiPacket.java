/*
 * Holds a command byte and an optional body, and converts them to and from a frame made of the
 * command, a 2-byte big-endian body length and the body bytes. array() encodes the body first so
 * its size is known for the length field. Before calling from(), the caller must set a body of the
 * matching type, because decoding fills that existing object.
 */
package com.veltanix.remoteinstruction;

import com.veltanix.remoteinstruction.body.RiBody;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 远程指令报文：命令字(1字节) | 消息体长度(2字节，大端) | 消息体
 */
public class RiPacket {

    private byte command;
    private RiBody body;

    public byte getCommand() {
        return command;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public RiBody getBody() {
        return body;
    }

    public void setBody(RiBody body) {
        this.body = body;
    }

    /**
     * 整个报文的字节
     */
    public byte[] array() {
        try {
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
            // A null body produces a 3-byte frame with length 0.
            if (body != null) {
                body.encode(new DataOutputStream(bodyBytes));
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream(bodyBytes.size() + 3);
            DataOutputStream out = new DataOutputStream(frame);
            out.writeByte(command);
            // writeShort keeps only the low 16 bits, so the length field is accurate only for
            // bodies up to 65535 bytes.
            out.writeShort(bodyBytes.size());
            bodyBytes.writeTo(out);
            return frame.toByteArray();
        } catch (IOException e) {
            // All writes go to in-memory streams, so an IOException is not expected; if one occurs
            // it is rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 从整个报文读出命令字，并填充之前设置的消息体（未设置时只读命令字）
     */
    public void from(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame);
        command = in.get();
        // Masking with 0xFFFF reads the length as unsigned. For example, bytes 0x80 0x00 give
        // 32768 and not -32768.
        int length = in.getShort() & 0xFFFF;
        if (body != null) {
            // slice() gives the body a buffer that starts at position 0 and ends at the declared
            // length, so decode cannot read past the body.
            body.decode(ByteBuffer.wrap(frame, 3, length).slice());
        }
    }
}
