/*
 * Shared helpers reach views inside the current content fragment, and one test walks the output
 * history from end to end. The test adds, modifies and deletes daily check points and reloads them
 * from storage. It builds an output total from two ADC replies and lets the clock pass a check
 * point so that a record is saved. It then pages through the history, opens the detail, deletes
 * and clears records, and loads a record's settings. Each helper runs the launcher briefly after
 * it acts so the UI catches up, and IgnoreMaterialTest reuses these helpers.
 */
package com.synonix.capanalyzer;

import static com.synonix.capanalyzer.ShellTest.click;
import static com.synonix.capanalyzer.ShellTest.popup;
import static com.synonix.capanalyzer.ShellTest.popupText;
import static com.synonix.capanalyzer.ShellTest.screen;
import static com.synonix.capanalyzer.SystemTest.edit;
import static com.synonix.capanalyzer.SystemTest.stored;
import static com.synonix.capanalyzer.Screen.text;
import static com.synonix.capanalyzer.ZoneLanguageTest.open;
import static com.synonix.capanalyzer.ZoneLanguageTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.data.HistoryCheckPoint;
import com.synonix.capanalyzer.data.OutputData;
import com.synonix.launcher.Launcher;
import com.synonix.lib.EsyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    static View content(MainActivity activity) {
        return activity.findViewById(R.id.frameLayoutContent);
    }

    static RecyclerView list(MainActivity activity, int id) {
        // Runs 200 ms first so that any pending adapter update lands before the list is looked up.
        Launcher.run(200);
        return content(activity).findViewById(id);
    }

    static String row(MainActivity activity, int listId, int pos, int id) {
        RecyclerView list = list(activity, listId);
        // Scrolls first because findViewHolderForAdapterPosition returns null for a position that
        // is not laid out.
        list.scrollToPosition(pos);
        Launcher.run(200);
        return text(list.findViewHolderForAdapterPosition(pos).itemView, id);
    }

    static void press(MainActivity activity, int id) {
        content(activity).findViewById(id).performClick();
        Launcher.run(200);
    }

    /** Opens the add or modify popup, types the text and presses OK; returns the popup's result line. */
    static String checkPoint(MainActivity activity, int button, String hhmm) {
        press(activity, button);
        View dialog = popup().getContentView();
        ((EditText) dialog.findViewById(R.id.editTextShiftEnd)).setText(hhmm);
        click(popup(), R.id.buttonOk);
        // The popup stays open only when the input is refused; null means OK accepted it and
        // closed the popup.
        return popup().isShowing() ? text(dialog, R.id.textViewResult) : null;
    }

    static int records() {
        // Counts the rows of the output_data table, which is where saved records are kept.
        return (int) android.database.DatabaseUtils.queryNumEntries(GlobalData.dbHelper.dbRead, "output_data");
    }

    @Test
    public void checkPointsStoreRecordsShownInHistory() throws Exception {
        MainActivity activity = Home.start("262232", "plc");
        // Daily check points: other text than HH:mm is refused; the list stays sorted and is stored.
        String now = EsyUtils.getDateFormat("HH:mm", GlobalData.timeZone).format(System.currentTimeMillis());
        open(activity, R.id.buttonDailyCheckPoint);
        String wrong = activity.getString(R.string.wrong_format);
        // Hours run from 00 to 23, so "24:00" is refused and the popup stays open.
        assertEquals(wrong, checkPoint(activity, R.id.buttonAdd, "24:00"));
        click(popup(), R.id.buttonCancel);
        assertNull(checkPoint(activity, R.id.buttonAdd, "23:59"));
        assertNull(checkPoint(activity, R.id.buttonAdd, "00:00"));
        // Although "00:00" was added after "23:59", it is listed first because the list stays
        // sorted.
        assertEquals("00:00", row(activity, R.id.recyclerViewCheckPoint, 0, R.id.textViewShiftEnd));
        // Row 1 is 23:59; it is changed to the current time.
        tapRow(activity, R.id.recyclerViewCheckPoint, 1);
        assertEquals(wrong, checkPoint(activity, R.id.buttonModify, "8"));
        click(popup(), R.id.buttonCancel);
        assertNull(checkPoint(activity, R.id.buttonModify, now));
        tapRow(activity, R.id.recyclerViewCheckPoint, 0);
        // Deleting row 0 (00:00) leaves only the current time, and the stored JSON shows that.
        press(activity, R.id.buttonDelete);
        assertEquals("[{\"hhmmText\":\"" + now + "\"}]", stored("dailyShiftEndList"));
        // Empties the list in memory and reloads it from storage to prove it was persisted.
        GlobalData.historyCheckPointList = new ArrayList<>();
        GlobalData.loadGlobalSettings();
        assertEquals(now, GlobalData.historyCheckPointList.get(0).hhmmText);

        // The board's totals: the first frame is the baseline, the second adds 30 with 2 + 1 defects.
        new AdcReply().samples(1000, 1000).output(100).send();
        Launcher.run(500);
        // Output 130 with 2 missing and 1 overlapping defects; the detail view later shows 2, 1
        // and 3 in total.
        new AdcReply().samples(1000, 1000).output(130, 2, 1).send();
        Launcher.run(500);
        assertEquals(30, GlobalData.currentOutputData.output);
        // The clock passes the check point: the last tick was just before it.
        long checkPoint = HistoryCheckPoint.getCurrentCheckPointTimeStamp(0);
        // With the last tick one millisecond before the check point, the next tick crosses it,
        // saves a record and resets the output to 0.
        GlobalData.lastTickTime = checkPoint - 1;
        Launcher.run(1100);
        assertEquals(1, records());
        assertEquals(0, GlobalData.currentOutputData.output);
        // Eleven older records fill more than one page.
        for (int k = 1; k <= 11; k++) {
            GlobalData.currentOutputData.output = k;
            OutputData.saveCurrentData(checkPoint - k * 60000L);
        }

        // History: newest first, eleven a page, page down and up.
        activity.findViewById(R.id.radioButtonHistory).performClick();
        int rows = R.id.recyclerViewAlert;
        // Twelve records at eleven a page fill the first page: 30 first, then 1 to 10.
        assertEquals(11, list(activity, rows).getAdapter().getItemCount());
        assertEquals("30", row(activity, rows, 0, R.id.textViewOutput));
        assertEquals("3", row(activity, rows, 0, R.id.textViewDefective));
        assertEquals(EsyUtils.getDateFormat("yyyy-MM-dd HH:mm", GlobalData.timeZone).format(checkPoint),
                row(activity, rows, 0, R.id.textViewDate));
        assertEquals("10", row(activity, rows, 10, R.id.textViewOutput));
        press(activity, R.id.buttonPageDown);
        // The second page holds only record 11.
        assertEquals(1, list(activity, rows).getAdapter().getItemCount());
        assertEquals("11", row(activity, rows, 0, R.id.textViewOutput));
        press(activity, R.id.buttonPageUp);
        assertEquals("30", row(activity, rows, 0, R.id.textViewOutput));

        // Detail needs a selection; it shows the record's counts; Back removes it.
        press(activity, R.id.buttonDetail);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        tapRow(activity, rows, 0);
        press(activity, R.id.buttonDetail);
        Fragment detail = activity.getSupportFragmentManager().getFragments().get(1);
        assertTrue(detail instanceof FragmentHistoryOutputDetail);
        assertEquals("30", text(detail.getView(), R.id.textViewOutput));
        assertEquals("3", text(detail.getView(), R.id.textViewDefective));
        assertEquals("2", text(detail.getView(), R.id.textViewMissingObject));
        assertEquals("1", text(detail.getView(), R.id.textViewOverlappingObject));
        detail.getView().findViewById(R.id.buttonBack).performClick();
        Launcher.run(200);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        // Delete the selected record; Clear all asks first.
        tapRow(activity, rows, 10);
        press(activity, R.id.buttonDelete);
        assertEquals(11, records());
        assertEquals("11", row(activity, rows, 10, R.id.textViewOutput));
        press(activity, R.id.buttonClear);
        // Cancel on the confirm popup keeps every record.
        click(popup(), R.id.buttonCancel);
        assertEquals(11, records());

        // Load settings: the record's settings become current, Advanced opens with a red title and saving is off.
        tapRow(activity, rows, 0);
        press(activity, R.id.buttonDetail);
        detail = activity.getSupportFragmentManager().getFragments().get(1);
        // The record selected for the detail view is held here; loading makes its settings object
        // current.
        OutputData record = GlobalData.lockedOutputData;
        detail.getView().findViewById(R.id.buttonLoadSettings).performClick();
        Launcher.run(1000);
        assertSame(record.settings, GlobalData.currentAnalysisSettings);
        assertTrue(screen(activity) instanceof FragmentAdvanced);
        assertEquals(0xFFC50500, activity.textViewTitle.getCurrentTextColor());
        // Renaming the loaded settings changes them only in memory, so nothing is stored under
        // "HIST".
        edit(content(activity), R.id.editTextStickName, "HIST");
        assertEquals("HIST", GlobalData.currentAnalysisSettings.name);
        assertNull(AnalysisSettings.getSettings("HIST"));

        activity.findViewById(R.id.radioButtonHistory).performClick();
        Launcher.run(200);
        press(activity, R.id.buttonClear);
        // popupText joins the popup's texts with " | ", and the first part is the message.
        assertEquals(activity.getString(R.string.clear_history_ouput_prompt), popupText().split(" \\| ")[0]);
        click(popup(), R.id.buttonOk);
        assertEquals(0, records());
        assertEquals(0, list(activity, rows).getAdapter().getItemCount());
        assertFalse(popup().isShowing());

        // Deleting the only record, with none newer, empties the page.
        GlobalData.currentOutputData.output = 5;
        OutputData.saveCurrentData(checkPoint);
        Screen.open(activity, R.id.radioButtonHome);
        Screen.open(activity, R.id.radioButtonHistory);
        tapRow(activity, rows, 0);
        press(activity, R.id.buttonDelete);
        assertEquals(0, list(activity, rows).getAdapter().getItemCount());
    }
}
