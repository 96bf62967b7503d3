/*
 * The contract for a frame body: encode appends the body's bytes to a stream, and decode reads
 * them from a buffer positioned at the start of the body.
 */
package com.veltanix.remoteinstruction.body;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 远程指令报文的消息体
 */
public interface RiBody {

    void encode(DataOutputStream out) throws IOException;

    void decode(ByteBuffer in);
}
