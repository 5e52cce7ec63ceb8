/*
 * Starting with code "262232" and four servo names gives the external layout, a servo type with
 * four bits set, and the no-PLC servo system.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.device.EsyServoSystemNoPlc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExtNoPlcTest {
    @Test
    public void showsExternalHomeWithServosWithoutPlc() {
        // The second argument lists servo names separated by "|".
        MainActivity activity = Home.start("262232", "stick_sender|major|dec|acc");
        assertNotNull(activity.findViewById(R.id.textViewSpeed));
        // The four flags add up to 0x1E.
        assertEquals(0x02 | 0x08 | 0x10 | 0x04, GlobalData.esyServoSystemType);
        assertTrue(GlobalData.servoSystem instanceof EsyServoSystemNoPlc);
    }
}
