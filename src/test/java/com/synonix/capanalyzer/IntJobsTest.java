package com.synonix.capanalyzer;

import static com.synonix.capanalyzer.Peers.hasAlert;
import static com.synonix.capanalyzer.Peers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.things.pio.Wire;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 262233: ARD pulses from a run of phase deviations, and the stick sensor alert on BCM16.
 */
@RunWith(RobolectricTestRunner.class)
public class IntJobsTest {

    @Test
    public void runsTheDeviceJobs() {
        Home.start("262233", "");
        GlobalData.currentAnalysisSettings.ardEnabled = true;
        // Three frames of alert 7 with object 1 at +1.0 of its standard phase 0 (1000 samples of a
        // 120 mm stick): 1000 * 1.0 / 2 per step, capped at 5 pulses, on the right output.
        for (int i = 0; i < 3; i++) {
            frame(1f);
        }
        waitFor(1000, () -> GlobalData.ardState == 3);
        assertEquals(1 + 2 * 5, Wire.history("BCM25").size());
        assertEquals(1, Wire.history("BCM23").size());
        // After the 3 skipped frames, a deviation past the tolerance against the correction raises
        // alert 29 and turns ARD off for the frames that follow.
        for (int i = 0; i < 4; i++) {
            frame(-1f);
        }
        waitFor(1000, () -> hasAlert(29));
        assertFalse(GlobalData.currentAnalysisSettings.ardEnabled);
        Wire.setInput("BCM27", true);
        Wire.setInput("BCM16", true);
        Wire.setInput("BCM16", false);
        Launcher.run(200);
        assertTrue(hasAlert(27));
    }

    /** An alert 7 frame of 1000 samples with object 1 at the given phase. */
    private static void frame(float phase) {
        byte[] reply = new AdcReply().samples(1000, 1002).active(1).alert(7).object(1800, 1200, phase, 3.7f).bytes();
        Wire.answer("SPI0.0", ByteBuffer.allocate(8 + reply.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 1004).putShort((short) 4).putInt(1000).put(reply).array());
        Wire.setInput("BCM26", false);
        Wire.setInput("BCM26", true);
        Launcher.run(300);
    }
}
