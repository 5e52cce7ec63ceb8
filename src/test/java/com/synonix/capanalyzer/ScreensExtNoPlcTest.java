/*
 * Drives the Adjustment, View Detail and Advanced tabs of a device started without a PLC, typing
 * into boxes and feeding ADC replies so the screens refresh. Each step checks one of three
 * outputs: frames written to the servo port, the last settings frame sent to the ADC board, or the
 * stored settings. The preset name read at the start is the one checked in storage later. The
 * Advanced steps leave the settings in work mode 1 for the checks at the end.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.things.pio.Wire;
import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.device.EsyAdcDevice;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensExtNoPlcTest {
    /**
     * The colour a phase takes when it is off its standard, as getCurrentTextColor returns it with
     * full alpha.
     */
    private static final int RED = 0xffc50500;

    @Test
    public void adjustmentViewDetailAndAdvancedEditTheSettings() {
        MainActivity activity = Home.start("262232", "stick_sender|major|dec|acc");
        String preset = GlobalData.currentAnalysisSettings.name;

        // Adjustment without a PLC: each servo gets its own speed; the calibration factors scale the speed shown.
        // The servos answer garbage, so the status polls fail at once instead of holding the writes up.
        for (int i = 0; i < 300; i++) {
            // Queued in advance, so replies remain for all the exchanges during the servoSent
            // waits, each of which can run up to 5 s.
            Wire.answer("USB1-1.2:1.0", ":00\r\n".getBytes());
        }
        View adjustment = Screen.open(activity, R.id.radioButtonAdjustment).getView();
        Screen.type(adjustment, R.id.editTextStickSenderServoSpeed, "1200");
        Screen.type(adjustment, R.id.editTextAcceleratorServoSpeed, "1300");
        Screen.type(adjustment, R.id.editTextStickSentSpeedCalFactor1, "3");
        Screen.type(adjustment, R.id.editTextStickSentSpeedCalFactor2, "4");
        // Unit 02 gets 04B0 (1200) and unit 04 gets 0514 (1300) at register 0114, one write for
        // each servo.
        assertTrue(Screen.servoSent(":02100114000204000004B0"));
        assertTrue(Screen.servoSent(":0410011400020400000514"));
        new AdcReply().samples(1000).active(0).send();
        // Waiting one refresh interval plus 100 ms lets the screen redraw from the new reply.
        Launcher.run(GlobalData.refreshInterval + 100);
        // The speed shown is majorServoSpeed × factor 1 / factor 2 in integer maths. With factors
        // 3 and 4, a speed of 1000 would show 750.
        assertEquals(String.valueOf(GlobalData.currentAnalysisSettings.majorServoSpeed * 3 / 4), Screen.text(adjustment, R.id.textViewSpeed));

        // View Detail: nine objects; the first on its standard phase, the second 15 mm off and coloured.
        View detail = Screen.open(activity, R.id.radioButtonViewDetail).getView();
        Screen.type(detail, R.id.editTextStdPhase1, "15");
        Screen.type(detail, R.id.editTextStdPhase2, "");
        // A cleared standard phase falls back to 0 and shows as 0.00.
        assertEquals("0.00", Screen.text(detail, R.id.editTextStdPhase2));
        // The factor typed as 1.2 goes to the board scaled by 1000, as 1200.
        Screen.type(detail, R.id.editTextHighValueUpperBound, "1.2");
        AdcReply reply = new AdcReply().samples(1000, 2000).active(1);
        for (int i = 0; i < 9; i++) {
            reply.object(1800, 1200, 15f, 3.7f);
        }
        reply.send();
        Launcher.run(GlobalData.refreshInterval + 100);
        assertEquals(1200, (int) Screen.sent(EsyAdcDevice.STICK_SETTINGS_MATERIAL_SETTINGS_HIGH_VALUE_UPPER_BOUND_FACTOR));
        TextView phase1 = detail.findViewById(R.id.textViewCurPhase1);
        TextView phase2 = detail.findViewById(R.id.textViewCurPhase2);
        // All nine objects sit at phase 15. Object 1, against its standard of 15, shows +0.00 in
        // the normal colour; object 2, against 0, shows +15.00 in red.
        assertEquals("+0.00", phase1.getText().toString());
        assertFalse(phase1.getCurrentTextColor() == RED);
        assertEquals("+15.00", phase2.getText().toString());
        assertEquals(RED, phase2.getCurrentTextColor());
        // Objects 1-3 are set to the first material; turning pages keeps them, also in the stored preset.
        for (int id : new int[]{R.id.spinnerType1, R.id.spinnerType2, R.id.spinnerType3}) {
            ((Spinner) detail.findViewById(id)).setSelection(1);
        }
        Launcher.run(300);
        // After paging down, row 1 shows the ninth object alone and row 2 is empty, so a page
        // holds eight objects.
        detail.findViewById(R.id.textViewPageDownText).performClick();
        assertEquals("+15.00", phase1.getText().toString());
        assertEquals("--", phase2.getText().toString());
        ((Spinner) detail.findViewById(R.id.spinnerType1)).setSelection(1);
        ((Spinner) detail.findViewById(R.id.spinnerValueDisplayMode)).setSelection(0);
        Launcher.run(300);
        // Selection 1 in the first spinner on page two set object index 8 to material 0, so
        // spinner position n maps to materialIndex n − 1.
        assertEquals(0, GlobalData.currentAnalysisSettings.objectSettingsList[8].materialIndex);
        assertFalse(GlobalData.currentAnalysisSettings.usePercentange);
        detail.findViewById(R.id.textViewPageUpText).performClick();
        Launcher.run(300);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, GlobalData.currentAnalysisSettings.objectSettingsList[i].materialIndex);
            // The material also reaches the stored preset, so the change is saved as well as
            // applied.
            assertEquals(0, AnalysisSettings.getSettings(preset).objectSettingsList[i].materialIndex);
        }

        // Advanced: a new name saves a new preset; the stick length resets the origin and is range checked.
        View advanced = Screen.open(activity, R.id.radioButtonAdvanced).getView();
        Screen.type(advanced, R.id.editTextStickName, "Other");
        // The old preset remains next to the new one.
        assertNotNull(AnalysisSettings.getSettings("Other"));
        assertNotNull(AnalysisSettings.getSettings(preset));
        GlobalData.currentAnalysisSettings.sampleOrgAdjustment = 5;
        Screen.type(advanced, R.id.editTextStickLength, "150");
        // Changing the stick length to 150 reset sampleOrgAdjustment from 5 to 0.
        assertEquals(0, GlobalData.currentAnalysisSettings.sampleOrgAdjustment, 0);
        Screen.type(advanced, R.id.editTextStickLength, "250");
        // 250 is outside the 60–200 range, so a popup names the limits and the box goes back to
        // the last accepted value.
        assertEquals(String.format(activity.getString(R.string.input_exceed_limit), "60", "200"), Screen.popup());
        Screen.ok();
        assertEquals("150", Screen.text(advanced, R.id.editTextStickLength));
        new AdcReply().samples(1000, 3000).active(1).send();
        Launcher.run(GlobalData.refreshInterval + 100);
        // The new length reaches the board only in the settings frame sent after the next reply.
        assertEquals(150, (int) Screen.sent(EsyAdcDevice.STICK_SETTINGS_STICK_LENGTH));
        assertEquals("2000", Screen.text(advanced, R.id.textViewCurDensity));

        // A new work mode resets objects, materials and ignore fields; custom materials need custom mode.
        GlobalData.currentAnalysisSettings.ignoreFieldList.add(new AnalysisSettings.IgnoreField());
        ((Spinner) advanced.findViewById(R.id.spinnerWorkMode)).setSelection(1);
        ((Spinner) advanced.findViewById(R.id.spinnerSensorMode)).setSelection(2);
        ((Spinner) advanced.findViewById(R.id.spinnerTriggerMode)).setSelection(1);
        Launcher.run(300);
        AnalysisSettings settings = GlobalData.currentAnalysisSettings;
        // Work mode 1 set the object materials to −1 and emptied the ignore fields. The sensor and
        // trigger modes kept the chosen positions 2 and 1.
        assertEquals(1, settings.workMode);
        assertEquals(-1, settings.objectSettingsList[0].materialIndex);
        assertTrue(settings.ignoreFieldList.isEmpty());
        assertEquals(2, settings.sensorMode);
        assertEquals(1, settings.triggerMode);
        advanced.findViewById(R.id.buttonCustomizeMaterial).performClick();
        // Work mode 1 is not custom mode, so the button only shows a warning.
        assertEquals(activity.getString(R.string.switch_to_custom_mode_first), Screen.popup());
        Screen.ok();
        advanced.findViewById(R.id.buttonCheckIgnore).performClick();
        Launcher.run(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent) instanceof FragmentCheckIgnore);
        advanced = Screen.open(activity, R.id.radioButtonAdvanced).getView();
        // In work mode 1 the peak check width box is disabled.
        assertFalse(advanced.findViewById(R.id.editTextPeakCheckWidth).isEnabled());
        advanced.findViewById(R.id.buttonPresetLoad).performClick();
        Launcher.run(300);
        // The preset load button opens the preset screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent) instanceof FragmentPreset);
    }
}
