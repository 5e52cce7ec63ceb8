/*
 * One test runs through two Advanced sub-screens, checking each change against the settings stored
 * under the current name. On the check-ignore screen, fields are added, refused, modified,
 * re-sorted and deleted, and a decimal-comma locale is used to check that prefilled values still
 * parse. On the custom material screen, adding materials works only in work mode 4, stops at 24
 * materials and cannot remove the last one. The popup and list helpers from HistoryTest and
 * ShellTest drive the UI.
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
import static com.synonix.capanalyzer.Screen.text;
import static com.synonix.capanalyzer.ZoneLanguageTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class IgnoreMaterialTest {

    /** Fills the add or modify popup and presses OK; returns the popup's result line, null once it closed. */
    static String field(MainActivity activity, int button, String start, String end) {
        press(activity, button);
        View dialog = popup().getContentView();
        ((EditText) dialog.findViewById(R.id.editTextStartPoint)).setText(start);
        ((EditText) dialog.findViewById(R.id.editTextEndPoint)).setText(end);
        click(popup(), R.id.buttonOk);
        return popup().isShowing() ? text(dialog, R.id.textViewResult) : null;
    }

    static AnalysisSettings saved() {
        // Reads the stored copy by name, so the checks prove the change was saved and not just
        // held in memory.
        return AnalysisSettings.getSettings(GlobalData.currentAnalysisSettings.name);
    }

    @Test
    public void checkIgnoreFieldsAndCustomMaterials() {
        MainActivity activity = Home.start("262232", "plc");
        activity.findViewById(R.id.radioButtonAdvanced).performClick();
        Launcher.run(300);
        press(activity, R.id.buttonCheckIgnore);
        assertTrue(screen(activity) instanceof FragmentCheckIgnore);
        int rows = R.id.recyclerViewCheckIgnoreField;
        // An accepted field closes the popup, so null is returned; "x" is refused and the popup
        // stays open until Cancel.
        assertEquals(null, field(activity, R.id.buttonAdd, "1.5", "3.25"));
        assertEquals(null, field(activity, R.id.buttonAdd, "0.5", "1"));
        assertEquals(activity.getString(R.string.wrong_format), field(activity, R.id.buttonAdd, "x", "2"));
        click(popup(), R.id.buttonCancel);
        // Fields are sorted by start point and shown with two decimals.
        assertEquals("0.50 - 1.00", row(activity, rows, 0, R.id.textViewField));
        assertEquals("1.50 - 3.25", row(activity, rows, 1, R.id.textViewField));
        tapRow(activity, rows, 1);
        // Row 1 (1.50 - 3.25) becomes 0.20 - 0.40 and moves to row 0 when the list is re-sorted.
        assertEquals(null, field(activity, R.id.buttonModify, "0.2", "0.4"));
        assertEquals("0.20 - 0.40", row(activity, rows, 0, R.id.textViewField));
        // Deleting row 1 (0.50 - 1.00) leaves only 0.2 to 0.4.
        tapRow(activity, rows, 1);
        press(activity, R.id.buttonDelete);
        assertEquals(1, list(activity, rows).getAdapter().getItemCount());
        assertEquals(1, saved().ignoreFieldList.size());
        assertEquals(0.2f, saved().ignoreFieldList.get(0).startPoint, 0);
        // With a decimal comma in the locale, OK on the prefilled values keeps the field.
        Locale locale = Locale.getDefault();
        // This locale uses a decimal comma, so the prefilled text must parse back under the same
        // locale.
        Locale.setDefault(new Locale("vi", "VN"));
        try {
            tapRow(activity, rows, 0);
            press(activity, R.id.buttonModify);
            click(popup(), R.id.buttonOk);
            assertFalse(popup().isShowing());
        } finally {
            // Restored in finally so that later tests are not run with the changed default locale.
            Locale.setDefault(locale);
        }
        assertEquals(0.4f, saved().ignoreFieldList.get(0).endPoint, 0);

        // Custom materials only in the custom work mode.
        activity.findViewById(R.id.radioButtonAdvanced).performClick();
        Launcher.run(300);
        press(activity, R.id.buttonCustomizeMaterial);
        // Outside the custom work mode, the button shows only this message.
        assertEquals(activity.getString(R.string.switch_to_custom_mode_first), popupText().split(" \\| ")[0]);
        click(popup(), R.id.buttonOk);
        ((Spinner) content(activity).findViewById(R.id.spinnerWorkMode)).setSelection(4);
        Launcher.run(300);
        assertEquals(4, GlobalData.currentAnalysisSettings.workMode);
        press(activity, R.id.buttonCustomizeMaterial);
        assertTrue(screen(activity) instanceof FragmentCutomizeMaterial);
        // The count before adding, so the three new type codes can be found after it.
        int types = GlobalData.currentAnalysisSettings.customizedMaterialTypeList.size();
        press(activity, R.id.buttonAddCapsule);
        press(activity, R.id.buttonAddCompound);
        press(activity, R.id.buttonAddCelluloseAcetate);
        // Capsule, compound and cellulose acetate append type codes 0, 1 and 2.
        assertEquals(Arrays.asList(0, 1, 2), saved().customizedMaterialTypeList.subList(types, types + 3));
        assertEquals(types + 3, GlobalData.currentAnalysisSettings.materialSettingsList.size());
        // Clicks without running the launcher until the list holds 24 materials.
        while (GlobalData.currentAnalysisSettings.customizedMaterialTypeList.size() < 24) {
            content(activity).findViewById(R.id.buttonAddCapsule).performClick();
        }
        press(activity, R.id.buttonAddCompound);
        // A 25th material is refused with the limit of 24 in the message, and nothing is stored.
        assertEquals(String.format(activity.getString(R.string.no_more_material_allowed), 24), popupText().split(" \\| ")[0]);
        click(popup(), R.id.buttonOk);
        assertEquals(24, saved().customizedMaterialTypeList.size());
        int materials = R.id.recyclerViewMaterial;
        android.support.v7.widget.RecyclerView materialList = list(activity, materials);
        // Deletes the first row again and again until one material is left.
        while (GlobalData.currentAnalysisSettings.customizedMaterialTypeList.size() > 1) {
            materialList.findViewHolderForAdapterPosition(0).itemView.performClick();
            content(activity).findViewById(R.id.buttonDelete).performClick();
            Launcher.run(50);
        }
        assertEquals(Arrays.asList(0), saved().customizedMaterialTypeList);
        tapRow(activity, materials, 0);
        press(activity, R.id.buttonDelete);
        // Deleting the last material is refused, and the stored list and the shown list both keep
        // one entry.
        assertEquals(activity.getString(R.string.at_least_one_material_needed), popupText().split(" \\| ")[0]);
        assertEquals(1, saved().customizedMaterialTypeList.size());
        assertEquals(1, list(activity, materials).getAdapter().getItemCount());
    }
}
