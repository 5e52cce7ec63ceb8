// Stand-in for the Android Things API on this machine (no Pi here): records the times and time
// formats the app sets in Wire.timesSet and Wire.timeFormatsSet; the machine's clock is not touched.
package com.google.android.things.device;

import com.google.android.things.pio.Wire;

public class TimeManager {
    private static final TimeManager INSTANCE = new TimeManager();

    TimeManager() {
    }

    public static TimeManager getInstance() {
        return INSTANCE;
    }

    public void setTime(long millis) {
        Wire.timesSet.add(millis);
    }

    public void setTimeFormat(int format) {
        Wire.timeFormatsSet.add(format);
    }
}
