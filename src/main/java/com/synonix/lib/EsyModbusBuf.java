package com.synonix.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Frame buffer with two encodings, chosen by the mode given to create: mode 1 is Modbus ASCII
 * (an EsyModbusAsciiBuf), mode 0 (this class) writes values raw and little-endian, as the SPI frame
 * to the ADC board expects.
 */
public class EsyModbusBuf {

    public ByteBuffer byteBuffer;
    public byte[] buffer;

    private int bitByte;
    private int bitIndex = 8;

    /**
     * Wraps the array without copying it, so writes go straight into buf.
     */
    public static EsyModbusBuf create(byte[] buf, int mode) {
        if (mode == 1) {
            return EsyModbusAsciiBuf.create(buf);
        }
        EsyModbusBuf mb = new EsyModbusBuf();
        mb.buffer = buf;
        mb.byteBuffer = ByteBuffer.wrap(mb.buffer).order(ByteOrder.LITTLE_ENDIAN);
        return mb;
    }

    public static EsyModbusBuf create(int size, int mode) {
        return create(new byte[size], mode);
    }

    public void prepareHeader(byte start, int unit, int fun) {
        byteBuffer.put(start);
        putByte(unit);
        putByte(fun);
    }

    public void putByte(int i) {
        byteBuffer.put((byte) i);
    }

    public void putShort(int i) {
        byteBuffer.putShort((short) i);
    }

    public void putInt(int i) {
        byteBuffer.putInt(i);
    }

    public int getByte() {
        return byteBuffer.get() & 0x00FF;
    }

    public int getShort() {
        return byteBuffer.getShort() & 0x0000FFFF;
    }

    public int getInt() {
        return byteBuffer.getInt();
    }

    /**
     * Returns the next bit, 0 or 1, least significant bit of each byte first; after eight bits
     * the next byte is read with getByte.
     */
    public int getBit() {
        if (bitIndex == 8) {
            bitByte = getByte();
            bitIndex = 0;
        }
        return (bitByte >> bitIndex++) & 1;
    }

    /**
     * The raw frame has no tail.
     */
    public void prepareTail() {
    }

}
