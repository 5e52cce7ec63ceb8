package com.synonix.lib.hardware;

import android.util.Log;

import com.google.android.things.pio.SpiDevice;

import java.io.IOException;
import java.util.Arrays;

/**
 * An SPI device with one write and one read buffer exchanged whole. On a phone spiDevice is null.
 */
public class EsySpiDevice {
    private static final String TAG = "EsySpiDevice";

    public SpiDevice spiDevice;
    public byte[] bufferWrite;
    public byte[] bufferRead;

    EsySpiDevice(SpiDevice spiDevice) {
        this.spiDevice = spiDevice;
    }

    public void bufferPrepare(int size) {
        bufferWrite = new byte[size];
        bufferRead = new byte[size];
    }

    /**
     * Full duplex: sends bufferWrite and receives bufferRead. If the exchange fails bufferRead is
     * all zero, so the previous reply is not read again.
     */
    public void transfer() {
        try {
            if (spiDevice == null) {
                throw new IOException("no SPI device");
            }
            spiDevice.transfer(bufferWrite, bufferRead, bufferWrite.length);
        } catch (IOException e) {
            Log.e(TAG, "transfer failed", e);
            Arrays.fill(bufferRead, (byte) 0);
        }
    }
}
