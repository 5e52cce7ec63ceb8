/*
 * Keeps one open wrapper per peripheral name in a shared map, and passes GPIO edge and key events
 * out to a listener list. Each open method looks the name up under the map's lock and returns the
 * held wrapper when it has the wanted type. Otherwise it closes whatever holds the name, opens and
 * configures the device, and stores the new wrapper only after setup succeeded. close removes the
 * entry under the lock and releases the device outside it. Listeners are copied before dispatch,
 * so callbacks run without holding the list's lock.
 */
package com.synonix.lib.hardware;

import android.os.Handler;
import android.util.Log;

import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.GpioCallback;
import com.google.android.things.pio.I2cDevice;
import com.google.android.things.pio.PeripheralManager;
import com.google.android.things.pio.SpiDevice;
import com.google.android.things.pio.UartDevice;
import com.synonix.lib.SynoNixListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opens the Android Things peripherals, keeps them by name and passes GPIO edges and key changes to
 * the registered listeners. Opening a name that is already open returns the wrapper already held.
 */
public class SynoNixUtils {
    private static final String TAG = "SynoNixUtils";

    /**
     * Set once at class load. isPhone reads it right away, so it must stay declared above isPhone,
     * or it would still be null there.
     */
    public static PeripheralManager manager = PeripheralManager.getInstance();
    /**
     * A manager that offers no GPIO means no Pi peripherals: a phone. GPIO and SPI wrappers are
     * then opened without a device, and callers skip the rest of the hardware.
     */
    public static boolean isPhone = manager.getGpioList().isEmpty();

    /**
     * Values are EsyGpioIn, EsyGpioOut, EsyGpioKey, EsySpiDevice, EsyI2CDevice or EsyUartDevice,
     * the types close dispatches on. Every access goes through synchronized (deviceMap).
     */
    private static final HashMap<String, Object> deviceMap = new HashMap<>();
    private static final ArrayList<SynoNixListener> listenerList = new ArrayList<>();

    public static void addListener(SynoNixListener listener) {
        synchronized (listenerList) {
            // indexOf compares with equals, so a listener already in the list is not added twice
            // and gets each event once.
            if (listenerList.indexOf(listener) == -1) {
                listenerList.add(listener);
            }
        }
    }

    public static void removeListener(SynoNixListener listener) {
        synchronized (listenerList) {
            listenerList.remove(listener);
        }
    }

    /**
     * The copy is taken under the lock, so a listener may add or remove listeners from inside a
     * callback without a ConcurrentModificationException and without blocking other threads.
     */
    private static ArrayList<SynoNixListener> listeners() {
        synchronized (listenerList) {
            return new ArrayList<>(listenerList);
        }
    }

    /**
     * Dispatches over a snapshot, so a listener registered during this dispatch gets only later
     * events.
     */
    static void dispatchGpioKey(String tag, boolean isPressed) {
        for (SynoNixListener listener : listeners()) {
            listener.onGpioKeyCallback(tag, isPressed);
        }
    }

    public static EsyGpioIn gpioInOpen(String name, int activeType, int edgeTriggerType) {
        return gpioInOpen(name, activeType, edgeTriggerType, null);
    }

    /**
     * With an edge type other than EDGE_NONE every edge goes to onGpioEdgeCallback of the
     * listeners, on handler's thread if one is given.
     */
    public static EsyGpioIn gpioInOpen(String name, int activeType, int edgeTriggerType, Handler handler) {
        synchronized (deviceMap) {
            Object device = deviceMap.get(name);
            // This matches the exact class, unlike the instanceof checks of the other open
            // methods, so a subclass instance held under name is closed and replaced.
            if (device != null && device.getClass() == EsyGpioIn.class) {
                return (EsyGpioIn) device;
            }
            // Releases a wrapper of another type held under the same name, so the pin is free
            // before openGpio reopens it.
            close(name);
            EsyGpioIn gpioIn = new EsyGpioIn(name, openGpio(name, Gpio.DIRECTION_IN, activeType));
            if (edgeTriggerType != Gpio.EDGE_NONE) {
                gpioIn.listen(edgeTriggerType, handler, new GpioCallback() {
                    @Override
                    public boolean onGpioEdge(Gpio gpio) {
                        for (SynoNixListener listener : listeners()) {
                            listener.onGpioEdgeCallback(gpio);
                        }
                        // Returning true keeps the callback registered for later edges.
                        return true;
                    }
                });
            }
            deviceMap.put(name, gpioIn);
            return gpioIn;
        }
    }

    /**
     * useEventQueue starts the event queue and its worker thread, needed for pushEvent.
     */
    public static EsyGpioOut gpioOutOpen(String name, int direction, int activeType, boolean useEventQueue) {
        synchronized (deviceMap) {
            Object device = deviceMap.get(name);
            if (device instanceof EsyGpioOut) {
                return (EsyGpioOut) device;
            }
            close(name);
            EsyGpioOut gpioOut = new EsyGpioOut(name, openGpio(name, direction, activeType), useEventQueue);
            deviceMap.put(name, gpioOut);
            return gpioOut;
        }
    }

    public static EsyGpioKey gpioKeyOpen(String name, EsyGpioKey.LogicState logic, int debounceMs) {
        synchronized (deviceMap) {
            Object device = deviceMap.get(name);
            if (device instanceof EsyGpioKey) {
                return (EsyGpioKey) device;
            }
            close(name);
            // The pin is opened active-high whatever logic says; logic and debounceMs go only to
            // the wrapper.
            EsyGpioKey gpioKey = new EsyGpioKey(name, openGpio(name, Gpio.DIRECTION_IN, Gpio.ACTIVE_HIGH), logic, debounceMs);
            deviceMap.put(name, gpioKey);
            return gpioKey;
        }
    }

    /**
     * The last argument is the bit justification (0 = MSB first).
     */
    public static EsySpiDevice spiDeviceOpen(String name, int mode, int frequencyHz, int bitsPerWord, int bitJustification) {
        synchronized (deviceMap) {
            Object device = deviceMap.get(name);
            if (device instanceof EsySpiDevice) {
                return (EsySpiDevice) device;
            }
            close(name);
            // Stays null on a phone, so the wrapper is created without a device.
            SpiDevice spiDevice = null;
            if (!isPhone) {
                try {
                    spiDevice = manager.openSpiDevice(name);
                    spiDevice.setMode(mode);
                    spiDevice.setFrequency(frequencyHz);
                    spiDevice.setBitsPerWord(bitsPerWord);
                    spiDevice.setBitJustification(bitJustification);
                } catch (IOException e) {
                    // Releases a device opened before a failing setter. close above has already
                    // unmapped the name, so a failed open leaves nothing under it.
                    closeQuietly(spiDevice);
                    throw new UncheckedIOException(e);
                }
            }
            EsySpiDevice esySpiDevice = new EsySpiDevice(spiDevice);
            deviceMap.put(name, esySpiDevice);
            return esySpiDevice;
        }
    }

    /**
     * Kept under the name "bus:address", e.g. "I2C1:104".
     */
    public static EsyI2CDevice i2cDeviceOpen(String bus, int address) throws IOException {
        String name = bus + ":" + address;
        synchronized (deviceMap) {
            Object device = deviceMap.get(name);
            if (device instanceof EsyI2CDevice) {
                return (EsyI2CDevice) device;
            }
            // An IOException here propagates before the map is touched.
            I2cDevice i2cDevice = manager.openI2cDevice(bus, address);
            EsyI2CDevice esyI2CDevice = new EsyI2CDevice(i2cDevice);
            deviceMap.put(name, esyI2CDevice);
            return esyI2CDevice;
        }
    }

    /**
     * Returns null if the port cannot be opened or configured.
     */
    public static EsyUartDevice uartDeviceOpen(String name, int baudrate, int dataSize, int parity, int stopBits, int bufferSize) {
        synchronized (deviceMap) {
            Object device = deviceMap.get(name);
            if (device instanceof EsyUartDevice) {
                return (EsyUartDevice) device;
            }
            close(name);
            UartDevice uartDevice = null;
            try {
                uartDevice = manager.openUartDevice(name);
                uartDevice.setBaudrate(baudrate);
                uartDevice.setDataSize(dataSize);
                uartDevice.setParity(parity);
                uartDevice.setStopBits(stopBits);
            } catch (Exception e) {
                Log.e(TAG, "open " + name + " failed", e);
                closeQuietly(uartDevice);
                return null;
            }
            EsyUartDevice esyUartDevice = new EsyUartDevice(name, uartDevice, bufferSize);
            deviceMap.put(name, esyUartDevice);
            return esyUartDevice;
        }
    }

    /**
     * Closes what is open under name and forgets it; a UART's worker stops and its pending events
     * are dropped.
     */
    public static void close(String name) {
        Object device;
        synchronized (deviceMap) {
            // The entry is removed under the lock but closed outside it, so a slow close does not
            // block other open calls. An unknown name gives null, and nothing is closed.
            device = deviceMap.remove(name);
        }
        if (device instanceof EsyGpioIn) {
            ((EsyGpioIn) device).close();
        } else if (device instanceof EsyGpioOut) {
            ((EsyGpioOut) device).close();
        } else if (device instanceof EsySpiDevice) {
            // SPI and I2C wrappers expose the raw device, which closeQuietly releases and which
            // may be null on a phone.
            closeQuietly(((EsySpiDevice) device).spiDevice);
        } else if (device instanceof EsyI2CDevice) {
            closeQuietly(((EsyI2CDevice) device).device);
        } else if (device instanceof EsyUartDevice) {
            ((EsyUartDevice) device).close();
        }
    }

    /**
     * Null on a phone. A pin that cannot be opened throws unchecked, so the caller's error path
     * (the internal error message) runs.
     */
    private static Gpio openGpio(String name, int direction, int activeType) {
        if (isPhone) {
            return null;
        }
        // Stays null until openGpio returns, so a failure inside openGpio itself skips the close
        // in the catch.
        Gpio gpio = null;
        try {
            gpio = manager.openGpio(name);
            gpio.setDirection(direction);
            gpio.setActiveType(activeType);
            return gpio;
        } catch (IOException e) {
            closeQuietly(gpio);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Accepts null and never throws: close errors are only logged, so close(String) and the
     * failure paths above carry on.
     */
    static void closeQuietly(AutoCloseable device) {
        if (device == null) {
            return;
        }
        try {
            device.close();
        } catch (Exception e) {
            Log.e(TAG, "close failed", e);
        }
    }
}
