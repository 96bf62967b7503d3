// Backend stand-in (test/start class path only) for the TCP instruction server remote.example:40020: MINA 2
// NioSocketAcceptor with the app's own codec (RemoteInstructionProtocolFactory) and frames (RiPacket and bodies).
// Each lesson frame (0x10) is checked (token issued and current, same learner, known period) and counted as one
// minute slice of its period; every frame is answered with UniversalResponse (command, XOR of the frame, result
// 0 ok / 1 data error / 2 token refused).
package com.veltanix.stub;

import com.veltanix.llxx.scoket.codec.RemoteInstructionProtocolFactory;
import com.veltanix.remoteinstruction.RiPacket;
import com.veltanix.remoteinstruction.RiUtil;
import com.veltanix.remoteinstruction.body.BeartBeatRequestBody;
import com.veltanix.remoteinstruction.body.LessionRequest;
import com.veltanix.remoteinstruction.body.UniversalResponse;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Start binds one acceptor, and messageReceived casts each decoded message to a byte array whose
 * first byte picks heartbeat or lesson parsing. Any other command, or a runtime failure while
 * parsing, yields result 1, and the reply echoes that command. lesson reads and updates the shared
 * Store only while holding its lock.
 */
final class InstructionServer extends IoHandlerAdapter {

    static final byte LESSON = 0x10, HEARTBEAT = 0x11;

    static void start(InetAddress local, int port) throws IOException {
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        acceptor.setReuseAddress(true);
        acceptor.getFilterChain().addLast("remoteInstructioncoder",
                new ProtocolCodecFilter(new RemoteInstructionProtocolFactory(20480)));
        acceptor.setHandler(new InstructionServer());
        acceptor.bind(new InetSocketAddress(local, port));
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        byte[] frame = (byte[]) message;
        byte result;
        try {
            result = frame[0] == LESSON ? lesson(frame) : frame[0] == HEARTBEAT ? heartbeat(frame) : 1;
        } catch (RuntimeException e) {
            result = 1;
        }
        RiPacket answer = new RiPacket();
        answer.setCommand(frame[0]);
        answer.setBody(new UniversalResponse(frame[0], RiUtil.getXor(frame), result));
        session.write(IoBuffer.wrap(answer.array()));
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        // 报文超长等解码错误：断开这个连接
        session.closeNow();
    }

    private static byte heartbeat(byte[] frame) {
        RiPacket packet = new RiPacket();
        packet.setBody(new BeartBeatRequestBody());
        packet.from(frame);
        return 0;
    }

    private static byte lesson(byte[] frame) {
        RiPacket packet = new RiPacket();
        packet.setBody(new LessionRequest());
        packet.from(frame);
        LessionRequest body = (LessionRequest) packet.getBody();
        Store s = Backend.store();
        synchronized (s) {
            Store.Token t = body.getToken() == null ? null : s.tokens.get(body.getToken());
            if (t == null) {
                return 2;
            }
            Store.Learner l = s.learner(t.studentId);
            String number = body.getNumber().replaceFirst("^0+", "");
            if (!l.idcard.equals(new String(body.getPersonNumber(), StandardCharsets.UTF_8))
                    || !l.loginName.replaceFirst("^0+", "").equals(number)) {
                return 1;
            }
            Store.Period p = s.period(String.valueOf(body.getLessionNumber()));
            long start = Store.parse(body.getGpstime().toString()) / 1000;
            if (p == null || !p.studentId.equals(l.studentId) || start == 0) {
                return 1;
            }
            p.addTcpSlice(start);
            return 0;
        }
    }
}
