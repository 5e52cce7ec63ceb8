/*
 * Fills the preset table straight through AnalysisSettings, then drives the preset screen as a
 * user would: paging, loading, renaming, deleting with confirmation and emptying the list. Saving
 * each preset one second apart fixes the list order, newest first, and the row indices in the
 * later steps rely on that order. Frames on the servo USB port show that a load reapplies the
 * preset's servo speed.
 */
package com.synonix.capanalyzer;

import static com.synonix.capanalyzer.HistoryTest.content;
import static com.synonix.capanalyzer.HistoryTest.list;
import static com.synonix.capanalyzer.HistoryTest.press;
import static com.synonix.capanalyzer.HistoryTest.row;
import static com.synonix.capanalyzer.ShellTest.click;
import static com.synonix.capanalyzer.ShellTest.popup;
import static com.synonix.capanalyzer.ShellTest.popupText;
import static com.synonix.capanalyzer.ShellTest.screen;
import static com.synonix.capanalyzer.SystemTest.edit;
import static com.synonix.capanalyzer.SystemTest.stored;
import static com.synonix.capanalyzer.ZoneLanguageTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.things.pio.Wire;
import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresetTest {

    /**
     * Matches a plain substring in each frame already written to the servo port. Unlike
     * Screen.servoSent, it neither waits nor uses a regex.
     */
    static boolean servoSent(String hex) {
        return Wire.sent("USB1-1.2:1.0").stream().anyMatch(frame -> new String(frame).contains(hex));
    }

    @Test
    public void presetsPagedDeletedAndLoaded() throws Exception {
        MainActivity activity = Home.start("270877", "");
        // Twelve stored presets, P12 the newest; P5 with its own servo speed.
        AnalysisSettings current = GlobalData.currentAnalysisSettings;
        long now = System.currentTimeMillis();
        // Each preset is a clone, so the twelve do not share one object. Pi gets low speed 1000 +
        // i and time now − 60 s + i s, so P12 is the newest and all of them lie in the past.
        for (int i = 1; i <= 12; i++) {
            GlobalData.currentAnalysisSettings = (AnalysisSettings) current.clone();
            GlobalData.currentAnalysisSettings.name = "P" + i;
            GlobalData.currentAnalysisSettings.deceleratorServoLowSpeed = 1000 + i;
            AnalysisSettings.saveCurrentSettings(now - 60000 + i * 1000);
        }
        // Restores the original object, so the running settings are not one of the saved presets.
        GlobalData.currentAnalysisSettings = current;

        activity.findViewById(R.id.radioButtonAdvanced).performClick();
        Launcher.run(300);
        press(activity, R.id.buttonPresetLoad);
        assertTrue(screen(activity) instanceof FragmentPreset);
        int rows = R.id.recyclerViewPreset;
        // A page holds eleven rows: page one runs from P12 down to P2, and page two holds only P1.
        assertEquals(11, list(activity, rows).getAdapter().getItemCount());
        assertEquals("P12", row(activity, rows, 0, R.id.textViewName));
        assertEquals("P2", row(activity, rows, 10, R.id.textViewName));
        press(activity, R.id.buttonPageDown);
        assertEquals("P1", row(activity, rows, 0, R.id.textViewName));
        press(activity, R.id.buttonPageUp);
        assertEquals("P12", row(activity, rows, 0, R.id.textViewName));

        // Load: the preset becomes current, the servo settings go out again, Advanced opens and saving is on.
        GlobalData.isHistorySettings = true;
        press(activity, R.id.buttonLoad);
        assertTrue(screen(activity) instanceof FragmentPreset);
        // Counting down from P12 at row 0, row 7 is P5. Its low speed of 1000 + 5 = 1005 is 3ED in
        // hex.
        tapRow(activity, rows, 7);
        // Selecting a row sends nothing; only the Load press does.
        assertFalse(servoSent("000003ED"));
        press(activity, R.id.buttonLoad);
        Peers.waitFor(3000, () -> servoSent("000003ED"));
        assertEquals("P5", GlobalData.currentAnalysisSettings.name);
        assertEquals("P5", stored("last_settings_name"));
        assertTrue(screen(activity) instanceof FragmentAdvanced);
        // isHistorySettings was set true before the load, and after it the title colour is opaque
        // black.
        assertEquals(0xFF000000, activity.textViewTitle.getCurrentTextColor());
        // Typing a new name stores the settings as a preset under that name.
        edit(content(activity), R.id.editTextStickName, "P5B");
        assertNotNull(AnalysisSettings.getSettings("P5B"));

        // Delete asks first; deleting the last loaded preset forgets its name.
        press(activity, R.id.buttonPresetLoad);
        assertEquals("P5B", row(activity, rows, 0, R.id.textViewName));
        tapRow(activity, rows, 0);
        press(activity, R.id.buttonDelete);
        assertEquals(activity.getString(R.string.delete_preset_prompt), popupText().split(" \\| ")[0]);
        click(popup(), R.id.buttonCancel);
        assertNotNull(AnalysisSettings.getSettings("P5B"));
        press(activity, R.id.buttonDelete);
        click(popup(), R.id.buttonOk);
        assertNull(AnalysisSettings.getSettings("P5B"));
        // Deleting the preset that had been loaded last clears the stored last_settings_name.
        assertEquals("", stored("last_settings_name"));
        assertEquals("P12", row(activity, rows, 0, R.id.textViewName));

        // Deleting the only preset left empties the list, so Load has nothing to apply.
        GlobalData.dbHelper.dbWrite.delete("analysis_settings", "name != ?", new String[]{"P12"});
        // Reopening Advanced rebuilds the preset list from the trimmed table.
        Screen.open(activity, R.id.radioButtonAdvanced);
        press(activity, R.id.buttonPresetLoad);
        tapRow(activity, rows, 0);
        press(activity, R.id.buttonDelete);
        click(popup(), R.id.buttonOk);
        assertEquals(0, list(activity, rows).getAdapter().getItemCount());
    }
}
