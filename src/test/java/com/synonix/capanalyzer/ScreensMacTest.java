/*
 * Drives the microwave calibration and Adjustment screens of the bench layout started with code
 * "270877". A scan steps the calibration frequency by 50 from 2600000, adding one density point
 * per refresh interval. The test then picks a point by touch, copies its frequency to the locked
 * frequency, and checks the step and limit rules. Finally it types servo and stick settings and
 * confirms that they are written out after the next ADC frame.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.device.EsyAdcDevice;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensMacTest {
    @Test
    public void microwaveScanLocksAPointAndAdjustmentDrivesBothServos() {
        MainActivity activity = Home.start("270877", "");
        // Both samples are 2000 and there is no active object, so every plotted density below is
        // 2000.
        new AdcReply().samples(2000, 2000).active(0).send();
        Launcher.run(300);

        // Scan: 50 kHz steps from the band's start, each plotting the density; no band change meanwhile.
        View calibration = Screen.open(activity, R.id.radioButtonMicrowaveCalibration).getView();
        ViewMicrowaveCalibration chart = calibration.findViewById(R.id.viewMicrowaveCalibration);
        calibration.findViewById(R.id.buttonScanStart).performClick();
        assertEquals(activity.getString(R.string.pause_scan), Screen.text(calibration, R.id.buttonScanStart));
        // Seven refresh intervals plus 200 ms let the scan take several steps.
        Launcher.run(GlobalData.refreshInterval * 4 + GlobalData.refreshInterval * 3 + 200);
        calibration.findViewById(R.id.buttonNextFrequencyBand).performClick();
        // Changing the band during a scan is refused with a popup.
        assertEquals(activity.getString(R.string.cannot_be_modified_during_microwave_calibration), Screen.popup());
        Screen.ok();
        calibration.findViewById(R.id.buttonScanStart).performClick();
        // The second press pauses the scan, and the button then offers to resume.
        assertEquals(activity.getString(R.string.resume_scan), Screen.text(calibration, R.id.buttonScanStart));
        Launcher.run(GlobalData.refreshInterval * 2);
        int points = chart.dataList.size();
        assertTrue(points >= 4);
        // Each point adds 50 to the band start: for example, 4 points give 2600200.
        assertEquals(2600000 + 50 * points, GlobalData.calibrationFrequency);
        assertEquals(2000, (int) chart.dataList.get(0));
        calibration.findViewById(R.id.buttonScanStart).performClick();
        Launcher.run(GlobalData.refreshInterval * 2 + 100);
        // Two intervals after resuming add exactly two points, one per interval.
        assertEquals(points + 2, chart.dataList.size());
        // Paused and resumed while a step is queued, the scan still takes one step an interval.
        calibration.findViewById(R.id.buttonScanStart).performClick();
        // Pausing and resuming at once must not add an extra step: two intervals still give two
        // points.
        calibration.findViewById(R.id.buttonScanStart).performClick();
        Launcher.run(GlobalData.refreshInterval * 2 + 100);
        assertEquals(points + 4, chart.dataList.size());
        // The scan is paused and one interval passes, so the point list is steady before the
        // touch.
        calibration.findViewById(R.id.buttonScanStart).performClick();
        Launcher.run(GlobalData.refreshInterval);

        // The band of 12000 kHz across 1200 px puts a point every 5 px: x = 12 is the third point.
        Screen.touch(chart, 1200, 400, 12);
        // 12000 over 1200 px is 10 per px, and a 50 step is 5 px, so 12 / 5 gives index 2.
        assertEquals(2, chart.checkDataIndex);
        assertEquals("2000", Screen.text(calibration, R.id.textViewCheckDataDensity));
        // Index 2 is 2600000 + 2 × 50, shown as the number followed by the unit text.
        assertEquals("2600100MHz", Screen.text(calibration, R.id.textViewCheckDataFrequency));
        calibration.findViewById(R.id.textViewCheckDataFrequency).performClick();
        assertEquals(activity.getString(R.string.locked_frequency_set_prompt), Screen.popup());
        Screen.ok();
        // OK copies the picked point's frequency into the locked frequency box.
        assertEquals("2600100", Screen.text(calibration, R.id.editTextLockedFrequency));

        // The locked frequency stepped by 50 both ways, then typed within its limits and beyond them.
        calibration.findViewById(R.id.buttonLockedFrequencyAdjustUp).performClick();
        // Here Up subtracts 50 (2600100 → 2600050), and two Downs then give 2600150.
        assertEquals(2600050, GlobalData.currentAnalysisSettings.lockedFrequency);
        calibration.findViewById(R.id.buttonLockedFrequencyAdjustDown).performClick();
        calibration.findViewById(R.id.buttonLockedFrequencyAdjustDown).performClick();
        assertEquals("2600150", Screen.text(calibration, R.id.editTextLockedFrequency));
        Screen.type(calibration, R.id.editTextLockedFrequency, "3300");
        // 3300 lies within the limits 3250 to 3780 shown in the popup below, so it is taken.
        assertEquals(3300, GlobalData.currentAnalysisSettings.lockedFrequency);
        Screen.type(calibration, R.id.editTextLockedFrequency, "5000");
        // 5000 is above 3780, so the popup names both limits and the box goes back to 3300.
        assertEquals(String.format(activity.getString(R.string.input_exceed_limit), "3250", "3780"), Screen.popup());
        assertEquals("3300", Screen.text(calibration, R.id.editTextLockedFrequency));
        Screen.ok();

        // Adjustment: low and high speeds of the stick sender (servo 2), low speed of the decelerator (servo 1).
        View adjustment = Screen.open(activity, R.id.radioButtonAdjustment).getView();
        Screen.type(adjustment, R.id.editTextStickSenderServoLowSpeed, "1234");
        Screen.type(adjustment, R.id.editTextStickSenderServoSpeedHigh, "2345");
        Screen.type(adjustment, R.id.editTextDeceleratorServoLowSpeed, "345");
        // The reject, ruptured-capsule and flip wave settings go out in the next ADC frame.
        Screen.type(adjustment, R.id.editTextRejectRods, "7");
        Screen.type(adjustment, R.id.editTextRupturedCapsuleThreshold, "1.5");
        adjustment.findViewById(R.id.spaceFlipWave).performClick();
        // An ADC frame with no active object; the wait after it lets the pending servo and stick
        // settings go out.
        new AdcReply().active(0).send();
        Launcher.run(300);
        // Each servo write is matched as one whole text frame, the first for servo 2 and the next
        // for servo 1.
        assertTrue(Screen.servoSent(":02100114000408000004D200000929"));
        assertTrue(Screen.servoSent(":0110011400040800000159"));
        assertEquals(7, (int) Screen.sent(EsyAdcDevice.STICK_GLOBAL_SETTINGS_STICK_REJECT_RODS));
        // 1.5 typed is sent as 150, the value scaled by 100.
        assertEquals(150, (int) Screen.sent(EsyAdcDevice.STICK_SETTINGS_RUPTURED_CAPSULE_THRESHOLD));
        // One tap on the flip wave area turns it on, which is sent as 1.
        assertEquals(1, (int) Screen.sent(EsyAdcDevice.STICK_SETTINGS_FLIP_WAVE));
    }
}
