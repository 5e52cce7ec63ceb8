// Stand-in for the Android Things API on this machine (no Pi here): a device on an I2C bus. Its
// registers are a map in Wire that tests preset and read.
package com.google.android.things.pio;

import java.io.Closeable;
import java.io.IOException;

public interface I2cDevice extends Closeable {
    void close() throws IOException;

    void readRegBuffer(int reg, byte[] buffer, int length) throws IOException;

    void writeRegByte(int reg, byte data) throws IOException;

    void writeRegBuffer(int reg, byte[] buffer, int length) throws IOException;
}
