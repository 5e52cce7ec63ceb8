// Stand-in for the Android Things API on this machine (no Pi here): the edge callback that Wire
// calls when a test or run changes an input's level.
package com.google.android.things.pio;

public interface GpioCallback {
    /**
     * Returning false unregisters the callback.
     */
    boolean onGpioEdge(Gpio gpio);
}
