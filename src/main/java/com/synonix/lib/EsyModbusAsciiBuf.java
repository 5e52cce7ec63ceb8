/*
 * Builds and reads Modbus ASCII frames in one byte array, where each value byte is stored as two
 * uppercase hex characters. A frame is built by calling prepareHeader, then the put methods, then
 * prepareTail; each call advances the shared ByteBuffer position. The get methods decode from that
 * same position. calLrc and verify read the raw array directly instead.
 */
package com.synonix.lib;

import java.nio.ByteBuffer;

public class EsyModbusAsciiBuf extends EsyModbusBuf {

    public static final byte FUN_READ_COIL_STATUS = 0x01;
    public static final byte FUN_READ_INPUT_STATUS = 0x02;
    public static final byte FUN_READ_HOLDING_REGISTERS = 0x03;
    public static final byte FUN_FORCE_SINGLE_COIL = 0x05;
    public static final byte FUN_PRESET_SINGLE_REGISTER = 0x06;
    public static final byte FUN_FORCE_MULTIPLE_COILS = 0x0F;
    public static final byte FUN_PRESET_MULTIPLE_REGISTER = 0x10;

    public static EsyModbusAsciiBuf create(byte[] buf) {
        EsyModbusAsciiBuf mb = new EsyModbusAsciiBuf();
        mb.buffer = buf;
        mb.byteBuffer = ByteBuffer.wrap(mb.buffer);
        return mb;
    }

    public static EsyModbusAsciiBuf create(int size) {
        EsyModbusAsciiBuf mb = new EsyModbusAsciiBuf();
        mb.buffer = new byte[size];
        mb.byteBuffer = ByteBuffer.wrap(mb.buffer);
        return mb;
    }

    public void prepareHeader(byte start, int unit, int fun) {
        byteBuffer.put(start);
        putByte(unit);
        putByte(fun);
    }

    /**
     * Maps a nibble 0..15 to '0'..'9' or 'A'..'F'; for example, 11 becomes 'B'.
     */
    private byte byte2Ascii(byte src) {
        byte dst;
        if (src <= 0x09) {
            dst = (byte) (src + '0');
        } else {
            dst = (byte) (src - 0x0a + 'A');
        }
        return dst;
    }

    /**
     * The high nibble goes first, so 0x3C writes '3' then 'C'. A value outside 0..255 gives
     * non-hex characters.
     */
    public void putByte(int i) {
        byteBuffer.put(byte2Ascii((byte) (i / 16)));
        byteBuffer.put(byte2Ascii((byte) (i % 16)));
    }

    public void putShort(int i) {
        putByte((i & 0xFF00) >> 8);
        putByte(i & 0x00FF);
    }

    public void putInt(int i) {
        putShort((i & 0xFFFF0000) >> 16);
        putShort(i & 0x0000FFFF);
    }

    private byte ascii2byte(byte src) {
        byte dst;
        if (src <= '9') {
            dst = (byte) (src - '0');
        } else {
            dst = (byte) (src - 'A' + 0x0a);
        }
        return dst;
    }

    public int getByte() {
        // The mask keeps the result in 0..255.
        return (ascii2byte(byteBuffer.get()) * 16 + ascii2byte(byteBuffer.get())) & 0x00FF;
    }

    public int getShort() {
        // Here + binds tighter than &, so the mask applies to the whole sum.
        return (getByte() << 8) + getByte() & 0x0000FFFF;
    }

    public int getInt() {
        return (getShort() << 16) + getShort();
    }

    public void prepareTail() {
        // The LRC covers everything before the current position, so call this only after all data
        // has been put.
        putByte(calLrc(byteBuffer.position()));
        byteBuffer.put((byte)'\r');//0x0d
        byteBuffer.put((byte)'\n');//0x0a
    }

    public boolean verify() {
        // Assumes the array is exactly one frame long, ending in two LRC characters followed by CR
        // LF.
        int lrc = calLrc(buffer.length - 4);
        byte lrcH = byte2Ascii((byte) (lrc / 16));
        byte lrcL = byte2Ascii((byte) (lrc % 16));
        return buffer[buffer.length - 4] == lrcH && buffer[buffer.length - 3] == lrcL;
    }

    public int calLrc(int endPos) {
        int sum = 0;
        // Starts at 1 to skip the start character and decodes character pairs. For bytes 0x01 and
        // 0x03 the sum is 4, giving (~4+1)&0xFF = 0xFC.
        for (int i = 1; i < endPos; i+=2) {
            sum += ascii2byte(buffer[i]) * 16 + ascii2byte(buffer[i + 1]);
        }
        return ((~sum)+1) & 0xFF;
    }

    /**
     * Prints the stored characters' codes, not the decoded values, so ':' shows as 3A.
     */
    public String toString(int size) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < size; i++) {
            s.append(String.format("%02X", buffer[i]));
            if (i != size - 1) {
                s.append(" ");
            }
        }
        return s.toString();
    }

}
