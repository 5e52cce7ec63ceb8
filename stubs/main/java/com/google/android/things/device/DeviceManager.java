// Stand-in for the Android Things API on this machine (no Pi here): reboot() only counts the call
// in Wire.reboots; the machine is never rebooted.
package com.google.android.things.device;

import com.google.android.things.pio.Wire;

public class DeviceManager {
    private static final DeviceManager INSTANCE = new DeviceManager();

    DeviceManager() {
    }

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public void reboot() {
        Wire.reboots.incrementAndGet();
    }
}
