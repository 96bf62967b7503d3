/*
 * Checks the remote-instruction frame codec from end to end. Frames are built with RiPacket and a
 * body class, fed to the decoder from RemoteInstructionProtocolFactory in chunks of chosen sizes,
 * and parsed back with RiPacket.from into a fresh body. decode() is the shared path: it cycles
 * through the given chunk sizes, so the same stream can arrive whole or cut anywhere, and it
 * collects each whole frame the decoder writes out as a byte array. The tests cover the round trip
 * of every field, the check value an answer carries, reassembly of a cut stream of mixed frames,
 * and the length limit given to the factory.
 */
package com.veltanix.remoteinstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.edata.common.BytesUtil;
import com.edata.common.Charsets;
import com.edata.common.DateUtil;
import com.veltanix.llxx.scoket.codec.RemoteInstructionProtocolFactory;
import com.veltanix.remoteinstruction.body.BeartBeatRequestBody;
import com.veltanix.remoteinstruction.body.GpsTime;
import com.veltanix.remoteinstruction.body.LessionRequest;
import com.veltanix.remoteinstruction.body.RiBody;
import com.veltanix.remoteinstruction.body.UniversalResponse;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.junit.Test;

public class RemoteInstructionProtocolTest {

    /**
     * This fixed instant makes the expected date string the same on every run, and both sides
     * format it through DateUtil with the same pattern.
     */
    private static final long START = 1700000000000L;
    private static final String TITLE = "第一章 道路交通安全法";

    /** 与XLTCPRequestManager.postTheroryInfo相同的步骤组一帧学时报文 */
    private static byte[] lessonFrame() {
        RiPacket packet = new RiPacket();
        // The command goes in the first byte of the frame, as the hand-built header in the
        // max-length test shows.
        packet.setCommand((byte) 16);
        LessionRequest body = new LessionRequest();
        body.setNumber("13800138000");
        body.setPersonNumber("110101199001011234".getBytes());
        body.setLessionNumber(Long.valueOf("1700000000"));
        body.setGpstime(GpsTime.parse(DateUtil.generateDateString(new Date(START), DateUtil.DateTimePattern)));
        // The lesson code is packed with BytesUtil.str2Bcd, so the decode test compares byte
        // arrays, not strings.
        body.setLessionCode(BytesUtil.str2Bcd("2101"));
        // The size is the title's UTF-8 byte count, not its char count; for non-ASCII text these
        // differ, and the decoded size is checked against the same byte count.
        body.setLearnContentSize((short) TITLE.getBytes(Charsets.UTF8).length);
        body.setLearnContent(TITLE);
        body.setToken("token-abc");
        packet.setBody(body);
        // array() gives the whole frame as sent, header included, and the tests compare decoded
        // frames against these bytes.
        return packet.array();
    }

    /**
     * Builds any other frame, such as a heartbeat or an answer, from just a command and a body.
     */
    private static byte[] frame(byte command, RiBody body) {
        RiPacket packet = new RiPacket();
        packet.setCommand(command);
        packet.setBody(body);
        return packet.array();
    }

    /** 按给定的块长依次把数据喂给解码器，收集输出的整帧 */
    private static List<Object> decode(int maxLength, byte[] stream, int... chunks) throws Exception {
        // Each call gets a new session and a new decoder, so no bytes left over from an earlier
        // stream can reach this one.
        IoSession session = new DummySession();
        // 与TCP一样数据可能分片，解码器才会累积
        ((DummySession) session).setTransportMetadata(new DefaultTransportMetadata(
                "test", "tcp", false, true, SocketAddress.class, IoSessionConfig.class, Object.class));
        // The last test shows that maxLength is the largest whole frame, header included, that the
        // decoder accepts.
        ProtocolDecoder decoder = new RemoteInstructionProtocolFactory(maxLength).getDecoder(session);
        final List<Object> frames = new ArrayList<>();
        // Only write matters here: each whole frame the decoder emits is appended in order. flush
        // is empty because the frames are read straight from the list.
        ProtocolDecoderOutput out = new ProtocolDecoderOutput() {
            @Override
            public void write(Object message) {
                frames.add(message);
            }

            @Override
            public void flush(IoFilter.NextFilter nextFilter, IoSession s) {
            }
        };
        // i counts chunks and pos counts bytes consumed; the loop stops once the stream is used
        // up, even partway through the size pattern.
        for (int pos = 0, i = 0; pos < stream.length; i++) {
            // Chunk sizes repeat in turn, and the last piece is cut at the stream's end. For
            // example, sizes 1, 2, 5 on a 10-byte stream give pieces of 1, 2, 5, 1 and 1 bytes.
            int end = Math.min(stream.length, pos + chunks[i % chunks.length]);
            decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(stream, pos, end)), out);
            pos = end;
        }
        return frames;
    }

    @Test
    public void lessonFrameDecodesToSameFieldsAndAnswerMatchesRecordCode() throws Exception {
        byte[] sent = lessonFrame();
        // The whole frame goes in as one chunk, so exactly one decoded frame is expected at index
        // 0.
        byte[] received = (byte[]) decode(20480, sent, sent.length).get(0);

        RiPacket packet = new RiPacket();
        LessionRequest lesson = new LessionRequest();
        packet.setBody(lesson);
        // The caller picks the body: from() fills the LessionRequest set on this packet with the
        // parsed fields.
        packet.from(received);
        assertEquals(16, packet.getCommand());
        // The 11-digit number comes back with a leading 0, padded to 12 digits.
        assertEquals("013800138000", lesson.getNumber());
        assertEquals("110101199001011234", new String(lesson.getPersonNumber()));
        assertEquals(1700000000L, lesson.getLessionNumber());
        assertEquals(DateUtil.generateDateString(new Date(START), DateUtil.DateTimePattern), lesson.getGpstime().toString());
        assertArrayEquals(BytesUtil.str2Bcd("2101"), lesson.getLessionCode());
        assertEquals(TITLE.getBytes(Charsets.UTF8).length, lesson.getLearnContentSize());
        assertEquals(TITLE, lesson.getLearnContent());
        assertEquals("token-abc", lesson.getToken());

        // 服务端用收到的整帧算校验值应答，客户端按应答找回记录的code
        byte[] answer = frame((byte) 16, new UniversalResponse((byte) 0x10, RiUtil.getXor(received), (byte) 0));
        RiPacket reply = new RiPacket();
        reply.setBody(new UniversalResponse());
        reply.from((byte[]) decode(20480, answer, answer.length).get(0));
        UniversalResponse ur = (UniversalResponse) reply.getBody();
        // The answer carries the check value of the received frame. That equals the check value of
        // the sent frame because decoding hands back identical bytes. Both are narrowed to short
        // before comparing.
        assertEquals(Short.toString((short) RiUtil.getXor(sent)), Short.toString((short) ur.getBwjyh()));
        // 0x10 equals 16, the command of the lesson frame being answered.
        assertEquals(0x10, ur.getZxl());
        assertEquals(0, ur.getResult());
    }

    @Test
    public void streamSplitAtOddPlacesGivesSameFrames() throws Exception {
        BeartBeatRequestBody beat = new BeartBeatRequestBody();
        beat.setNumber("13800138000");
        byte[][] frames = {lessonFrame(), frame((byte) 17, beat),
                frame((byte) 16, new UniversalResponse((byte) 0x11, (byte) 0x5A, (byte) 2)), lessonFrame()};
        // Auto-expand lets the joined frames fit whatever their total size.
        IoBuffer all = IoBuffer.allocate(256).setAutoExpand(true);
        for (byte[] f : frames) {
            all.put(f);
        }
        // flip switches the buffer from writing to reading, so remaining() is the stream length.
        all.flip();
        byte[] stream = new byte[all.remaining()];
        all.get(stream);

        // These uneven sizes cut frames inside headers and bodies; the first 1-byte chunk alone
        // splits the 3-byte header. Each frame must still come out byte for byte and in order.
        List<Object> decoded = decode(20480, stream, 1, 2, 5, 7, 13, 64);
        assertEquals(frames.length, decoded.size());
        for (int i = 0; i < frames.length; i++) {
            assertArrayEquals(frames[i], (byte[]) decoded.get(i));
        }
        RiPacket packet = new RiPacket();
        BeartBeatRequestBody read = new BeartBeatRequestBody();
        packet.setBody(read);
        // Index 1 is the heartbeat; parsing it shows its fields survive reassembly.
        packet.from((byte[]) decoded.get(1));
        assertEquals(17, packet.getCommand());
        assertEquals("013800138000", read.getNumber());
    }

    @Test
    public void frameOfMaxLengthPassesAndLongerIsRefused() throws Exception {
        // The header is the command byte plus a 16-bit big-endian length that counts the bytes
        // after those three. So 20480 - 3 = 20477 makes the whole frame exactly 20480 bytes, the
        // limit.
        byte[] largest = new byte[20480];
        largest[0] = 16;
        largest[1] = (byte) ((20480 - 3) >> 8);
        largest[2] = (byte) (20480 - 3);
        // In 1000-byte chunks the frame arrives over 21 calls and still comes out as one.
        assertEquals(1, decode(20480, largest, 1000).size());
        try {
            // 0x50, 0x00 declares 0x5000 = 20480 bytes after the header, 20483 in all, which is
            // over the limit. Only the three header bytes are sent, so the refusal comes from the
            // header alone.
            decode(20480, new byte[] {16, (byte) 0x50, 0x00}, 3);
            throw new AssertionError("an over-long frame was accepted");
        } catch (ProtocolDecoderException expected) {
            // 报文头声明的长度超过maxLength即拒收
        }
    }
}
