package com.synonix.capanalyzer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.device.EsyServoSystemPlc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExtPlcTest {
    @Test
    public void showsExternalHomeWithPlcServos() {
        MainActivity activity = Home.start("262232", "plc");
        assertNotNull(activity.findViewById(R.id.textViewSpeed));
        assertTrue(GlobalData.servoSystem instanceof EsyServoSystemPlc);
    }
}
