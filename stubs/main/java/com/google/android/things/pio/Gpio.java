// Stand-in for the Android Things API on this machine (no Pi here): a GPIO pin as the app sees it.
// The pins are Wire's; Wire sets input levels and fires the edges, and records what outputs drive.
package com.google.android.things.pio;

import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;

public interface Gpio extends Closeable {
    int DIRECTION_IN = 0;
    int DIRECTION_OUT_INITIALLY_HIGH = 1;
    int DIRECTION_OUT_INITIALLY_LOW = 2;
    int ACTIVE_LOW = 0;
    int ACTIVE_HIGH = 1;
    int EDGE_NONE = 0;
    int EDGE_RISING = 1;
    int EDGE_FALLING = 2;
    int EDGE_BOTH = 3;

    void close() throws IOException;

    void setDirection(int direction) throws IOException;

    void setEdgeTriggerType(int type) throws IOException;

    void setActiveType(int activeType) throws IOException;

    void setValue(boolean value) throws IOException;

    String getName();

    boolean getValue() throws IOException;

    void registerGpioCallback(GpioCallback callback) throws IOException;

    void registerGpioCallback(Handler handler, GpioCallback callback) throws IOException;

    void unregisterGpioCallback(GpioCallback callback);
}
