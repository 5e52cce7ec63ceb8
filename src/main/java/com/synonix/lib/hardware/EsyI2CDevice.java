package com.synonix.lib.hardware;

import com.google.android.things.pio.I2cDevice;

/**
 * A device on an I2C bus; callers use device directly.
 */
public class EsyI2CDevice {
    public I2cDevice device;

    EsyI2CDevice(I2cDevice device) {
        this.device = device;
    }
}
