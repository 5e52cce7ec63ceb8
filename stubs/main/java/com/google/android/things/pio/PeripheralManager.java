// Stand-in for the Android Things API on this machine (no Pi here): lists and opens the pins and
// buses that Wire offers, the Pi's by default and none in phone mode.
package com.google.android.things.pio;

import java.io.IOException;
import java.util.List;

public class PeripheralManager {
    private static final PeripheralManager INSTANCE = new PeripheralManager();

    PeripheralManager() {
    }

    public static PeripheralManager getInstance() {
        return INSTANCE;
    }

    public List<String> getGpioList() {
        return Wire.offered(Wire.GPIO_NAMES);
    }

    public List<String> getUartDeviceList() {
        return Wire.offered(Wire.UART_NAMES);
    }

    public Gpio openGpio(String name) throws IOException {
        return Wire.open(name, Wire.GPIO_NAMES, new Wire.Pin(name));
    }

    public SpiDevice openSpiDevice(String name) throws IOException {
        return Wire.open(name, Wire.SPI_NAMES, new Wire.SpiPeer(name));
    }

    public I2cDevice openI2cDevice(String name, int address) throws IOException {
        return Wire.open(name, Wire.I2C_NAMES, new Wire.I2cPeer(name, address));
    }

    public UartDevice openUartDevice(String name) throws IOException {
        return Wire.open(name, Wire.UART_NAMES, new Wire.UartPeer(name));
    }
}
