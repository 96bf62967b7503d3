/*
 * Splits the accumulated byte stream into whole frames, each a 3-byte header followed by a body.
 * It rejects any frame that is longer than maxLength.
 */
package com.veltanix.llxx.scoket.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * 把收到的数据拼成整帧（命令字1字节 + 长度2字节 + 消息体），每帧以byte[]交给下一层
 */
public class RemoteInstructionDecoder extends CumulativeProtocolDecoder {

    private static final int HEADER_LENGTH = 3;

    private final int maxLength;

    public RemoteInstructionDecoder(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // Returning false leaves the bytes in MINA's cumulative buffer until more data arrives.
        // The position has not moved, so the header is read again on the next call.
        if (in.remaining() < HEADER_LENGTH) {
            return false;
        }
        // Reads the 16-bit body length at offset 1 without moving the position. For example,
        // header bytes 0x10 0x00 0x05 give a frame of 3 + 5 = 8 bytes.
        int frameLength = HEADER_LENGTH + in.getUnsignedShort(in.position() + 1);
        // maxLength counts the header as well, so the limit applies to the whole frame.
        if (frameLength > maxLength) {
            throw new ProtocolDecoderException("报文长度" + frameLength + "超过" + maxLength);
        }
        if (in.remaining() < frameLength) {
            return false;
        }
        byte[] frame = new byte[frameLength];
        in.get(frame);
        out.write(frame);
        // After one frame is consumed, returning true lets the cumulative decoder call this method
        // again for any further frames still in the buffer.
        return true;
    }
}
