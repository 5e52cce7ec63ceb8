package com.synonix.capanalyzer;

import com.google.android.things.pio.Wire;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Plays the ADC board on the wire: a reply frame of little-endian records (u16 tag, u16 length,
 * value) ending with tag 1099, given to the next SPI0.0 transfer, then a data-ready edge on BCM26.
 */
class AdcReply {
    private final ByteBuffer buffer = ByteBuffer.allocate(2000).order(ByteOrder.LITTLE_ENDIAN);

    private ByteBuffer record(int tag, int length) {
        return buffer.putShort((short) tag).putShort((short) length);
    }

    AdcReply samples(int... values) {
        record(1005, 2).putShort((short) values.length);
        record(1001, values.length * 2);
        for (int value : values) {
            buffer.putShort((short) value);
        }
        return this;
    }

    AdcReply active(int sampleActive) {
        record(1008, 1).put((byte) sampleActive);
        return this;
    }

    AdcReply alert(int alert) {
        record(1002, 2).putShort((short) alert);
        return this;
    }

    /** An object with its phase and width in mm. */
    AdcReply object(int highValue, int lowValue, float phase, float width) {
        record(1100, 0);
        record(1101, 2).putShort((short) highValue);
        record(1102, 2).putShort((short) lowValue);
        record(1103, 2).putShort((short) Math.round(phase * 100));
        record(1104, 2).putShort((short) Math.round(width * 100));
        record(1199, 0);
        return this;
    }

    /** The board's cumulative totals: output, then the defects by tag 0x04B2 onwards. */
    AdcReply output(int output, int... defects) {
        record(1200, 0);
        record(0x04B1, 4).putInt(output);
        for (int i = 0; i < defects.length; i++) {
            record(0x04B2 + i, 4).putInt(defects[i]);
        }
        record(0x0513, 0);
        return this;
    }

    byte[] bytes() {
        ByteBuffer frame = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        frame.putShort((short) 1099).putShort((short) 0);
        return Arrays.copyOf(frame.array(), frame.position());
    }

    /** Queues the frame and raises the data-ready edge. */
    void send() {
        Wire.answer("SPI0.0", bytes());
        Wire.setInput("BCM26", false);
        Wire.setInput("BCM26", true);
    }
}
