/*
 * Drives the Home and Adjustment tabs of a device started with a PLC. ADC replies feed the live
 * panel, whose counts are differences between the board's cumulative totals. The home switches
 * take effect only after their popups are confirmed, and then show up in the next settings frame
 * sent to the board. On the Adjustment tab, parameters go to the PLC over the USB port as one
 * Modbus write.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.google.android.things.pio.Wire;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.device.EsyAdcDevice;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensExtPlcTest {
    @Test
    public void homeShowsTheLivePanelAndDrivesRejectionAndAdjustmentWritesThePlc() {
        MainActivity activity = Home.start("262232", "plc");
        View home = Screen.open(activity, R.id.radioButtonHome).getView();
        // The board's totals are cumulative: the second frame adds 50 sticks, 2 of them gaps and 1 missing.
        new AdcReply().samples(1000, 2000, 3000).active(1).object(1800, 1200, 15f, 3.7f).output(100).send();
        Launcher.run(300);
        // An output of 150 after 100 gives 50 sticks for this run.
        new AdcReply().samples(1000, 2000, 3000).active(1).object(1800, 1200, 15f, 3.7f).output(150, 1, 0, 0, 0, 2).send();
        Launcher.run(600);
        assertEquals(GlobalData.currentAnalysisSettings.name, Screen.text(home, R.id.textViewName));
        assertEquals(activity.getString(R.string.capsule), Screen.text(home, R.id.textViewWorkMode));
        assertEquals("50", Screen.text(home, R.id.textViewOutput));
        // Defective 3 is the 2 gaps plus the 1 missing object, so the qualified rate is (50 − 3) /
        // 50 = 94.000%.
        assertEquals("3", Screen.text(home, R.id.textViewDefective));
        assertEquals("2", Screen.text(home, R.id.textViewGapDetected));
        assertEquals("1", Screen.text(home, R.id.textViewMissingObject));
        assertEquals("94.000%", Screen.text(home, R.id.textViewQualifiedRate));
        assertEquals("2000", Screen.text(home, R.id.textViewCurDensity));
        assertEquals("1800", Screen.text(home, R.id.textViewCurHighValue));
        assertEquals("1200", Screen.text(home, R.id.textViewCurLowValue));

        home.findViewById(R.id.buttonClearWaste).performClick();
        assertEquals(activity.getString(R.string.clear_waste_prompt), Screen.popup());
        Screen.ok();
        Launcher.run(600);
        assertEquals("0", Screen.text(home, R.id.textViewDefective));
        // Clearing waste zeroes the defective count and takes the 3 out of output: 50 − 3 = 47.
        assertEquals("47", Screen.text(home, R.id.textViewOutput));

        home.findViewById(R.id.buttonClearOutput).performClick();
        // Clearing output is refused until a shift end is set.
        assertEquals(activity.getString(R.string.set_shift_end_first), Screen.popup());
        Screen.ok();

        // Turning rejection off asks first, then raises alert 31 and sends no reject rods.
        Switch reject = home.findViewById(R.id.switchRejectEnable);
        reject.setChecked(false);
        // The switch stays checked and rejection stays on until the popup is confirmed.
        assertTrue(reject.isChecked() && GlobalData.rejectEnabled);
        assertEquals(activity.getString(R.string.reject_enable_change_prompt), Screen.popup());
        Screen.ok();
        assertFalse(reject.isChecked() || GlobalData.rejectEnabled);
        // The new alert 31 sits at the head of alertList.
        assertEquals(31, GlobalData.alertList.get(0).category);
        new AdcReply().active(1).send();
        Launcher.run(300);
        // The next settings frame, sent after a reply, carries 0 reject rods.
        assertEquals(0, (int) Screen.sent(EsyAdcDevice.STICK_GLOBAL_SETTINGS_STICK_REJECT_RODS));

        // Manual reject goes out in exactly one frame and locks the switch for a second.
        Switch manual = home.findViewById(R.id.switchManualReject);
        home.findViewById(R.id.spaceManualReject).performClick();
        assertFalse(manual.isEnabled());
        new AdcReply().active(1).send();
        Launcher.run(300);
        // Manual reject is 1 in the first frame after the press and back to 0 in the next one.
        assertEquals(1, (int) Screen.sent(EsyAdcDevice.STICK_GLOBAL_SETTINGS_STICK_REJECT_IMMEDIATE));
        new AdcReply().active(1).send();
        Launcher.run(300);
        assertEquals(0, (int) Screen.sent(EsyAdcDevice.STICK_GLOBAL_SETTINGS_STICK_REJECT_IMMEDIATE));
        // The switch is still locked 600 ms after the press. By 1.5 s it is free again and
        // unchecked.
        assertFalse(manual.isEnabled());
        Launcher.run(900);
        assertTrue(manual.isEnabled() && !manual.isChecked());

        // The calibration switch starts a calibration run and locks itself.
        home.findViewById(R.id.spaceCalibration).performClick();
        assertFalse(((Switch) home.findViewById(R.id.switchCalibration)).isEnabled());
        // A started calibration run has sticks left to count.
        assertTrue(GlobalData.calibrationStickRemain > 0);

        // Adjustment with a PLC: the wheel and start/stop parameters go to the PLC as one block of 17 registers.
        // The PLC answers garbage, so its status polls fail at once instead of holding the writes up.
        for (int i = 0; i < 300; i++) {
            Wire.answer("USB1-1.2:1.0", ":00\r\n".getBytes());
        }
        View adjustment = Screen.open(activity, R.id.radioButtonAdjustment).getView();
        // A PLC that answers garbage leaves its version unread, shown as --.
        assertEquals("--", Screen.text(adjustment, R.id.textViewServoPlcVersion));
        Screen.type(adjustment, R.id.editTextBronzeWheelFrequency, "60");
        Screen.type(adjustment, R.id.editTextServoStartTimeT3, "250");
        // T3 is limited to 0–200, so 250 is refused.
        assertEquals(String.format(activity.getString(R.string.input_exceed_limit), "0", "200"), Screen.popup());
        Screen.ok();
        Screen.type(adjustment, R.id.editTextServoStartTimeT3, "150");
        // Function 10 on unit 01 writes 0011 (17) registers and 22 (34) bytes, starting at 0208.
        // The pattern checks the first register, skips the next 13 and ends at 0096, the 150 typed
        // for T3.
        assertTrue(Screen.servoSent(":011002080011221770(\\w{4}){13}0096"));
    }
}
