// Stand-in for the Android Things API on this machine (no Pi here): a serial port. Its peer is
// Wire: writes are recorded, and each write lets the next answer queued in Wire arrive for read().
package com.google.android.things.pio;

import java.io.Closeable;
import java.io.IOException;

public interface UartDevice extends Closeable {
    int FLUSH_IN = 0;

    void close() throws IOException;

    void setBaudrate(int rate) throws IOException;

    void setParity(int mode) throws IOException;

    void setDataSize(int size) throws IOException;

    void setStopBits(int bits) throws IOException;

    void flush(int direction) throws IOException;

    int read(byte[] buffer, int length) throws IOException;

    int write(byte[] buffer, int length) throws IOException;
}
