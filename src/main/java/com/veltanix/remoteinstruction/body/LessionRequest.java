/*
 * A lesson body that writes and reads its fields in one fixed order, mixing BCD, length-prefixed
 * byte arrays, a long, a nested GpsTime and UTF-8 strings. The frame carries no field tags, so
 * encode and decode must keep exactly the same order and widths. Any change to one method must be
 * mirrored in the other.
 */
package com.veltanix.remoteinstruction.body;

import com.veltanix.remoteinstruction.RiUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 学时(0x10)：终端号(6字节BCD) | 身份证号(1字节长度+字节) | 课堂编号(8字节) | 时间(6字节BCD)
 * | 课程编码(1字节长度+BCD) | 学习内容长度(2字节) | 学习内容(UTF-8) | 令牌(2字节长度+UTF-8)
 */
public class LessionRequest implements RiBody {

    private String number;
    private byte[] personNumber;
    private long lessionNumber;
    private GpsTime gpstime;
    private byte[] lessionCode;
    private short learnContentSize;
    private String learnContent;
    private String token;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public byte[] getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(byte[] personNumber) {
        this.personNumber = personNumber;
    }

    public long getLessionNumber() {
        return lessionNumber;
    }

    public void setLessionNumber(long lessionNumber) {
        this.lessionNumber = lessionNumber;
    }

    public GpsTime getGpstime() {
        return gpstime;
    }

    public void setGpstime(GpsTime gpstime) {
        this.gpstime = gpstime;
    }

    public byte[] getLessionCode() {
        return lessionCode;
    }

    public void setLessionCode(byte[] lessionCode) {
        this.lessionCode = lessionCode;
    }

    public short getLearnContentSize() {
        return learnContentSize;
    }

    public void setLearnContentSize(short learnContentSize) {
        this.learnContentSize = learnContentSize;
    }

    public String getLearnContent() {
        return learnContent;
    }

    public void setLearnContent(String learnContent) {
        this.learnContent = learnContent;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void encode(DataOutputStream out) throws IOException {
        // The terminal number, packed into 6 BCD bytes.
        out.write(RiUtil.str2Bcd(number, 6));
        // writeByte keeps only the low 8 bits, so the prefix matches the data only for arrays up
        // to 255 bytes. decode reads the prefix back as unsigned.
        out.writeByte(personNumber.length);
        out.write(personNumber);
        // The class number, as an 8-byte big-endian value.
        out.writeLong(lessionNumber);
        // The nested time writes its own 6 bytes directly into this stream.
        gpstime.encode(out);
        out.writeByte(lessionCode.length);
        out.write(lessionCode);
        // learnContentSize is written exactly as set and is not computed from learnContent. decode
        // reads that many bytes as the content, so it has to equal the UTF-8 byte length of
        // learnContent for the fields after it to line up.
        out.writeShort(learnContentSize);
        out.write(learnContent.getBytes(StandardCharsets.UTF_8));
        // A null token is written with length 0. decode turns that back into an empty string, not
        // null.
        byte[] tokenBytes = token == null ? new byte[0] : token.getBytes(StandardCharsets.UTF_8);
        out.writeShort(tokenBytes.length);
        out.write(tokenBytes);
    }

    @Override
    public void decode(ByteBuffer in) {
        byte[] bcd = new byte[6];
        in.get(bcd);
        number = RiUtil.bcd2Str(bcd);
        // Masking with 0xFF reads the length byte as a value from 0 to 255.
        personNumber = new byte[in.get() & 0xFF];
        in.get(personNumber);
        lessionNumber = in.getLong();
        // A new GpsTime decodes itself from the same buffer, which advances the position by 6
        // bytes.
        gpstime = new GpsTime();
        gpstime.decode(in);
        lessionCode = new byte[in.get() & 0xFF];
        in.get(lessionCode);
        learnContentSize = in.getShort();
        // The size is read as unsigned (0 to 65535) to count the bytes, while the stored short
        // keeps the signed value.
        learnContent = readString(in, learnContentSize & 0xFFFF);
        token = readString(in, in.getShort() & 0xFFFF);
    }

    /**
     * Reads exactly length bytes and decodes them as UTF-8. If fewer bytes remain, it throws
     * BufferUnderflowException.
     */
    private static String readString(ByteBuffer in, int length) {
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
