/*
 * Code "270877" gives the bench layout: the ruptured-capsule view but no speed view, and the
 * two-servo Mac servo system.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.device.EsyServoSystemMac;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartMacTest {
    @Test
    public void showsBenchHomeWithTwoServos() {
        MainActivity activity = Home.start("270877", "");
        assertNull(activity.findViewById(R.id.textViewSpeed));
        assertNotNull(activity.findViewById(R.id.textViewRupturedCapsule));
        assertTrue(GlobalData.servoSystem instanceof EsyServoSystemMac);
    }
}
