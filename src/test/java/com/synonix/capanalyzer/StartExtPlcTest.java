/*
 * Starting the app over a database whose version is newer than DATABASE_VERSION keeps the stored
 * global settings and gives the external layout with the PLC servo system.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.synonix.capanalyzer.data.DeviceDbHelper;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.device.EsyServoSystemPlc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartExtPlcTest {
    @Test
    public void showsExternalHomeWithPlcServos() {
        // A database of a newer version is opened as it is, with its stored settings.
        DeviceDbHelper newer = new DeviceDbHelper(RuntimeEnvironment.getApplication());
        // Stores the count as the JSON string "7"; the start must still read it as the int 7.
        newer.dbWrite.execSQL("UPDATE global SET settings = ?", new Object[]{"{\"calibrationCigarettes\":\"7\"}"});
        // The version is raised above the app's own version before the app opens the database.
        newer.dbWrite.setVersion(DeviceDbHelper.DATABASE_VERSION + 1);
        // Closed before the start, so the app opens the database itself.
        newer.close();
        MainActivity activity = Home.start("262232", "plc");
        assertEquals(7, GlobalData.calibrationCigarettes);
        assertNotNull(activity.findViewById(R.id.textViewSpeed));
        assertTrue(GlobalData.servoSystem instanceof EsyServoSystemPlc);
    }
}
