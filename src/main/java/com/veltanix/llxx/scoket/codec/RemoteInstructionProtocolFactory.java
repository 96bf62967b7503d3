/*
 * Supplies this protocol's frame decoder and pass-through encoder to MINA's codec filter.
 */
package com.veltanix.llxx.scoket.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 远程指令协议编解码工厂，maxLength为一帧报文的最大字节数
 */
public class RemoteInstructionProtocolFactory implements ProtocolCodecFactory {

    /**
     * Each factory builds one encoder and one decoder and hands them to every session. The
     * decoder's only field is the final maxLength.
     */
    private final RemoteInstructionEncoder encoder = new RemoteInstructionEncoder();
    private final RemoteInstructionDecoder decoder;

    /**
     * maxLength limits a full frame, including its 3-byte header.
     */
    public RemoteInstructionProtocolFactory(int maxLength) {
        decoder = new RemoteInstructionDecoder(maxLength);
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }
}
