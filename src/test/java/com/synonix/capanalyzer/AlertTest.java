/*
 * Robolectric test of the Alert screen on a 262232 device. Alerts raised through ADC frames are
 * listed newest first. Locking a result freezes the list and hides Clear, unlocking shows the
 * alerts raised in the meantime, and Clear empties the list. The screen, row and button helpers
 * come from the other tests.
 */
package com.synonix.capanalyzer;

import static com.synonix.capanalyzer.HistoryTest.content;
import static com.synonix.capanalyzer.HistoryTest.list;
import static com.synonix.capanalyzer.HistoryTest.press;
import static com.synonix.capanalyzer.HistoryTest.row;
import static com.synonix.capanalyzer.ShellTest.screen;
import static com.synonix.capanalyzer.ZoneLanguageTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.synonix.capanalyzer.data.Alert;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    /**
     * Sends a frame with two samples of 1000, sample-active 1 and the alert category, then runs
     * the app for 500 ms so the alert is processed.
     */
    static void alert(int category) {
        new AdcReply().samples(1000, 1000).active(1).alert(category).send();
        Launcher.run(500);
    }

    static void showAlerts(MainActivity activity) {
        activity.findViewById(R.id.buttonAlert).performClick();
        Launcher.run(300);
    }

    /** The categories the Alert screen lists, top first. */
    static java.util.List<Integer> shown(MainActivity activity) {
        java.util.List<Integer> categories = new java.util.ArrayList<>();
        // Reads the adapter's list rather than the row views, so the order checked is the
        // adapter's order.
        for (Alert alert : ((FragmentAlert.RecyclerViewAlertAdapter) list(activity, R.id.recyclerViewAlert).getAdapter()).list) {
            categories.add(alert.category);
        }
        return categories;
    }

    @Test
    public void alertListLockAndUnlock() {
        // The idle servo and microwave links raise their own alerts too, so the checks look for 4, 5 and 6.
        MainActivity activity = Home.start("262232", "plc");
        alert(4);
        alert(5);
        showAlerts(activity);
        java.util.List<Integer> shown = shown(activity);
        // Alert 5 was raised after 4, so it must be listed above it.
        assertTrue(shown.indexOf(5) >= 0 && shown.indexOf(5) < shown.indexOf(4));
        int rows = R.id.recyclerViewAlert;
        Alert older = GlobalData.alertList.stream().filter(a -> a.category == 4).findFirst().get();
        // The row label is the alert's toString followed by "(".
        assertTrue(row(activity, rows, shown.indexOf(4), R.id.textViewCategory).startsWith(older.toString() + "("));

        // Lock the selected alert's result: View Detail opens; the alert list then keeps the snapshot.
        tapRow(activity, rows, shown.indexOf(4));
        press(activity, R.id.buttonLock);
        assertTrue(screen(activity) instanceof FragmentViewDetail);
        // The locked result is the one taken at the selected alert's time.
        assertEquals(older.time, GlobalData.lockedAnalysisResult.timeStamp);
        alert(6);
        showAlerts(activity);
        // Alert 6 came while the result was locked, so the list still equals the snapshot taken
        // before it.
        assertEquals(shown, shown(activity));
        assertEquals(View.INVISIBLE, content(activity).findViewById(R.id.buttonClear).getVisibility());
        press(activity, R.id.buttonUnlock);
        assertNull(GlobalData.lockedAnalysisResult);
        assertTrue(shown(activity).contains(6));
        assertEquals(View.VISIBLE, content(activity).findViewById(R.id.buttonClear).getVisibility());

        // Without a selection Lock takes the current result.
        press(activity, R.id.buttonLock);
        // With no row selected, Lock holds the very same current result object.
        assertSame(GlobalData.currentAnalysisResult, GlobalData.lockedAnalysisResult);
        assertTrue(screen(activity) instanceof FragmentViewDetail);
        showAlerts(activity);
        press(activity, R.id.buttonUnlock);
        // The result is unlocked first, because Clear is hidden while locked.
        press(activity, R.id.buttonClear);
        assertTrue(shown(activity).isEmpty());
        assertTrue(GlobalData.alertList.stream().noneMatch(a -> a.category == 6));
    }
}
