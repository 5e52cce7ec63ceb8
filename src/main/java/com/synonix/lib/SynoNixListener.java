package com.synonix.lib;

import com.google.android.things.pio.Gpio;

public interface SynoNixListener {
    /**
     * Called on the GPIO callback thread for every edge of an input opened with an edge type.
     */
    void onGpioEdgeCallback(Gpio gpio);

    /**
     * Called on a debounced press (true) or release (false) of the key on pin tag, e.g. "BCM22".
     */
    void onGpioKeyCallback(String tag, boolean isPressed);
}
