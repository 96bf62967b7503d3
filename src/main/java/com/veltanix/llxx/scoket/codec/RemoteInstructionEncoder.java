/*
 * Passes outgoing messages to the session unchanged. A raw byte array is wrapped in an IoBuffer
 * first; any other object, such as an IoBuffer, is written exactly as received.
 */
package com.veltanix.llxx.scoket.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 报文已由RiPacket编好，IoBuffer与byte[]原样发出
 */
public class RemoteInstructionEncoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        if (message instanceof byte[]) {
            out.write(IoBuffer.wrap((byte[]) message));
        } else {
            out.write(message);
        }
    }
}
