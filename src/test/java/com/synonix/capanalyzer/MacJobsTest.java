package com.synonix.capanalyzer;

import static com.synonix.capanalyzer.Peers.count;
import static com.synonix.capanalyzer.Peers.hasAlert;
import static com.synonix.capanalyzer.Peers.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.things.pio.Wire;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 270877: the two servos' low and high speeds over USB, the start and stop keys and the servo
 * breakdown poll.
 */
@RunWith(RobolectricTestRunner.class)
public class MacJobsTest {
    static final String USB = "USB1-1.2:1.0";

    @Test
    public void runsTheDeviceJobs() {
        Home.start("270877", "");
        // Change speed servo breakdown input low: alert 61, the enable stays off.
        waitFor(2500, () -> hasAlert(61));
        Wire.setInput("BCM21", true);
        Wire.setInput("BCM22", true);
        Wire.setInput("BCM5", true);
        Launcher.run(300);
        Wire.setInput("BCM22", false);
        Launcher.run(300);
        assertTrue(Wire.level("BCM24"));
        Wire.setInput("BCM5", false);
        Launcher.run(200);
        assertFalse(Wire.level("BCM24"));
        Wire.setInput("BCM22", true);
        Launcher.run(300);
        Wire.setInput("BCM22", false);
        Launcher.run(300);
        assertTrue(Wire.level("BCM24"));
        Wire.setInput("BCM13", true);
        waitFor(2500, () -> hasAlert(62) && !Wire.level("BCM24"));
        // 5 s after start: decelerator low speed twice, stick sender low and high; nobody
        // answers, so each is written again with its alert.
        waitFor(4000, () -> count(USB, ":01100114000408000001F4000001F4E4\r\n") >= 2
                && count(USB, ":02100114000408000001F4000003E8ED\r\n") >= 2 && hasAlert(56) && hasAlert(55));
    }
}
