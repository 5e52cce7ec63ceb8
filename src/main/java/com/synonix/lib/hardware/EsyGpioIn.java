/*
 * Wraps one input pin: reads its level and registers at most one edge callback, and releases both
 * in close. Read failures are logged and read as false instead of thrown.
 */
package com.synonix.lib.hardware;

import android.os.Handler;
import android.util.Log;

import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.GpioCallback;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * An input pin. On a phone gpio is null and the value is always false.
 */
public class EsyGpioIn {
    private static final String TAG = "EsyGpioIn";

    final String name;
    final Gpio gpio;
    private GpioCallback callback;

    EsyGpioIn(String name, Gpio gpio) {
        this.name = name;
        this.gpio = gpio;
    }

    /**
     * The value after the active type; false if the pin cannot be read.
     */
    public boolean getValue() {
        if (gpio == null) {
            return false;
        }
        try {
            return gpio.getValue();
        } catch (IOException e) {
            Log.e(TAG, "read " + name + " failed", e);
            return false;
        }
    }

    /**
     * With a handler the callback runs on that handler's thread; without one it runs on the GPIO
     * callback thread.
     */
    void listen(int edgeTriggerType, Handler handler, GpioCallback callback) {
        if (gpio == null) {
            return;
        }
        try {
            gpio.setEdgeTriggerType(edgeTriggerType);
            if (handler != null) {
                gpio.registerGpioCallback(handler, callback);
            } else {
                gpio.registerGpioCallback(callback);
            }
            // Kept only once registration has succeeded, so close unregisters only a callback that
            // was really registered.
            this.callback = callback;
        } catch (IOException e) {
            // Failure surfaces unchecked, so callers such as a constructor need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    void close() {
        if (gpio == null) {
            return;
        }
        if (callback != null) {
            // Unregistered before the pin is closed.
            gpio.unregisterGpioCallback(callback);
        }
        SynoNixUtils.closeQuietly(gpio);
    }
}
