/*
 * Drives the Home, Oscilloscope and Adjustment screens of the app started with code "262233",
 * checking the BCM4 pin history, screen texts and stored settings. All screens share one current
 * AnalysisSettings through GlobalData, so a change made on one screen shows up on the next. Each
 * action is followed by Launcher.run, which gives queued work, timers and sent ADC replies time to
 * be handled. Settings such as the ignore field and workMode are changed before a frame is sent,
 * so the result built from that frame uses them.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Switch;

import com.google.android.things.pio.Wire;
import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensIntTest {
    @Test
    public void homeShowsRejectOnTheValveAndOscilloscopeMovesTheOriginAndFrequency() {
        // The same code with an empty second argument gives the internal layout without servos in
        // StartIntTest.
        MainActivity activity = Home.start("262233", "");
        AnalysisSettings settings = GlobalData.currentAnalysisSettings;

        // Home: no prompt; rejection off drives BCM4 in a pulse pattern, on holds it low.
        View home = Screen.open(activity, R.id.radioButtonHome).getView();
        ((Switch) home.findViewById(R.id.switchRejectEnable)).setChecked(false);
        // Turning rejection off opens no confirmation, unlike record data on the System screen.
        assertNull(Screen.popup());
        assertFalse(GlobalData.rejectEnabled);
        // Counts the level changes BCM4 has seen so far; the next assert compares against this
        // count.
        int changes = Wire.history("BCM4").size();
        Launcher.run(2500);
        // At least two new changes in 2500 ms show that the pin keeps toggling while rejection is
        // off.
        assertTrue(Wire.history("BCM4").size() >= changes + 2);
        ((Switch) home.findViewById(R.id.switchRejectEnable)).setChecked(true);
        // This wait comes before the new count is taken, so no change caused by the switch itself
        // is counted below.
        Launcher.run(300);
        changes = Wire.history("BCM4").size();
        Launcher.run(1100);
        // No change in 1100 ms, and the pin reads low afterwards, so the output is held while
        // rejection is on.
        assertEquals(changes, Wire.history("BCM4").size());
        assertFalse(Wire.level("BCM4"));

        // Oscilloscope: the chart, its ignore field and first phase come from the current result.
        settings.ignoreFieldList.add(new AnalysisSettings.IgnoreField());
        // The end point is set before the frame below is sent, so the result built from that frame
        // sees it.
        settings.ignoreFieldList.get(0).endPoint = 30;
        // One object with a first phase of 15f; the asserts below expect that value.
        new AdcReply().samples(1000, 2000, 3000, 4000).active(1).object(1800, 1200, 15f, 3.7f).send();
        Launcher.run(300);
        View scope = Screen.open(activity, R.id.radioButtonOscilloscope).getView();
        Launcher.run(600);
        // The axis maximum is the stick length followed by the millimetre unit string.
        assertEquals(settings.stickLength + activity.getString(R.string.millimeter), Screen.text(scope, R.id.textViewAxisXMax));
        // The phase is formatted with two decimals, so 15f shows as "15.00" after the label.
        assertEquals(String.format("%s %.2f", activity.getString(R.string.first_phase), 15f), Screen.text(scope, R.id.textViewFirstFragment));
        View chart = scope.findViewById(R.id.viewOscilloscope);
        // x = 600 on a chart 1200 px wide is the middle, so the cursor X expected below is half
        // the stick length.
        Screen.touch(chart, 1200, 400, 600);
        // Draws into an offscreen bitmap of the same 1200 x 400 size used for the touch, running
        // the draw path with the cursor set.
        chart.draw(new Canvas(Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888)));
        // For example, a stick length of 50 would show "25.00" followed by the unit.
        assertEquals(String.format("%.2f", settings.stickLength / 2f) + activity.getString(R.string.millimeter), Screen.text(scope, R.id.textViewCheckDataX));
        // 3000 is the third of the four samples, shown as a float.
        assertEquals("3000.0", Screen.text(scope, R.id.textViewCheckDataY));
        // In pure stick mode each object is drawn between its ignore fields; the second object
        // has none on its right.
        settings.workMode = 1;
        // Two objects at phases 15 and 45, so the second object has no ignore field to its right.
        new AdcReply().samples(1000, 2000, 3000, 4000).active(1).object(1800, 1200, 15f, 3.7f).object(1800, 1200, 45f, 3.7f).send();
        Launcher.run(300);
        chart.draw(new Canvas(Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888)));
        // Puts the default mode back before the origin steps below.
        settings.workMode = 0;

        // The origin set at the cursor, nudged by 0.25 both ways, then typed.
        scope.findViewById(R.id.textViewCheckDataX).performClick();
        // Tapping the cursor X value asks for confirmation before it becomes the origin.
        assertEquals(activity.getString(R.string.sample_org_set_prompt), Screen.popup());
        Screen.ok();
        // After OK, the origin adjustment equals the cursor position, half the stick length.
        assertEquals(settings.stickLength / 2f, GlobalData.currentAnalysisSettings.sampleOrgAdjustment, 0);
        assertEquals(View.INVISIBLE, scope.findViewById(R.id.textViewCheckDataX).getVisibility());
        scope.findViewById(R.id.buttonSampleOrgAdjustUp).performClick();
        // Up subtracts 0.25 from the origin.
        assertEquals(settings.stickLength / 2f - 0.25f, GlobalData.currentAnalysisSettings.sampleOrgAdjustment, 0);
        scope.findViewById(R.id.buttonSampleOrgAdjustDown).performClick();
        scope.findViewById(R.id.buttonSampleOrgAdjustDown).performClick();
        // Two Downs from L/2 − 0.25 give L/2 + 0.25, shown in the box as String.valueOf of the
        // float.
        assertEquals(String.valueOf(settings.stickLength / 2f + 0.25f), Screen.text(scope, R.id.editTextSampleOrgAdjustment));
        Screen.type(scope, R.id.editTextSampleOrgAdjustment, "12.5");
        assertEquals(12.5f, GlobalData.currentAnalysisSettings.sampleOrgAdjustment, 0);
        // The typed value is also found in the settings looked up again by name, not only in the
        // current object.
        assertEquals(12.5f, AnalysisSettings.getSettings(settings.name).sampleOrgAdjustment, 0);

        // The locked frequency stepped by 1 both ways.
        int frequency = GlobalData.currentAnalysisSettings.lockedFrequency;
        scope.findViewById(R.id.buttonLockedFrequencyAdjustDown).performClick();
        // On this screen Down adds 1 to the locked frequency and Up subtracts 1.
        assertEquals(frequency + 1, GlobalData.currentAnalysisSettings.lockedFrequency);
        scope.findViewById(R.id.buttonLockedFrequencyAdjustUp).performClick();
        scope.findViewById(R.id.buttonLockedFrequencyAdjustUp).performClick();
        assertEquals(frequency - 1, GlobalData.currentAnalysisSettings.lockedFrequency);

        // Adjustment with ARD outputs: the ARD switch enables its boxes; a box edit saves its field.
        View adjustment = Screen.open(activity, R.id.radioButtonAdjustment).getView();
        // The starting state is read first, so the test holds whichever value it starts from.
        boolean ard = GlobalData.currentAnalysisSettings.ardEnabled;
        adjustment.findViewById(R.id.spaceArdEnable).performClick();
        assertEquals(!ard, GlobalData.currentAnalysisSettings.ardEnabled);
        // The ARD max-times box is enabled only while ARD is enabled.
        assertEquals(!ard, adjustment.findViewById(R.id.editTextArdTimesMax).isEnabled());
        Screen.type(adjustment, R.id.editTextArdTimesMax, "9");
        // The typed box value is found in the stored settings looked up by name.
        assertEquals(9, AnalysisSettings.getSettings(settings.name).ardTimesMax);
    }
}
