/*
 * Code "262233" with no servo names gives the internal layout: no speed or ruptured-capsule views,
 * no servo system, and an ARD left output.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.synonix.capanalyzer.data.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartIntTest {
    @Test
    public void showsInternalHomeWithoutServos() {
        MainActivity activity = Home.start("262233", "");
        assertNull(activity.findViewById(R.id.textViewSpeed));
        assertNull(activity.findViewById(R.id.textViewRupturedCapsule));
        assertNull(GlobalData.servoSystem);
        assertNotNull(GlobalData.gpioOutArdLeft);
    }
}
