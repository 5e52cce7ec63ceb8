/*
 * Starts the app as a phone without peripherals and checks that the demo stick is analysed, locked
 * and named in the title, with no SPI traffic.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.things.pio.Wire;
import com.synonix.capanalyzer.data.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A phone offers no peripherals: the analysis shows the code's demo stick once, as a locked result.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    @Test
    public void showsTheDemoStick() {
        // Set before Home.start, so the app starts already seeing a phone.
        Wire.setPhone(true);
        MainActivity activity = Home.start("262232", "plc");
        assertEquals(306, GlobalData.currentAnalysisResult.sampleBuffer[0]);
        assertFalse(GlobalData.currentAnalysisResult.objectList.isEmpty());
        assertNotNull(GlobalData.lockedAnalysisResult);
        assertTrue(activity.textViewTitle.getText().toString().contains(GlobalData.getLockedResultTitle()));
        // An empty SPI0.0 history shows the demo result came without the ADC board.
        assertTrue(Wire.sent("SPI0.0").isEmpty());
    }
}
