// Stand-in for the Android Things API on this machine (no Pi here): an SPI device. Its peer is
// Wire: a transfer records the frame sent and copies in the reply queued for it.
package com.google.android.things.pio;

import java.io.Closeable;
import java.io.IOException;

public interface SpiDevice extends Closeable {
    void setFrequency(int frequencyHz) throws IOException;

    void setBitJustification(int justification) throws IOException;

    void setDelay(int delayUs) throws IOException;

    void setMode(int mode) throws IOException;

    void setBitsPerWord(int bitsPerWord) throws IOException;

    void transfer(byte[] txBuffer, byte[] rxBuffer, int length) throws IOException;

    void close() throws IOException;
}
