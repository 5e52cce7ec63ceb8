/*
 * Drives the System screen's time-zone and language pickers by tapping rows and buttons inside the
 * content frame, with Launcher.run stepping the looper after each tap. The time-zone choice is
 * checked three ways: in stored settings, in the JVM's default zone and in the clock text. The
 * language choice must lead to a reboot prompt. A second activity, built in the same process
 * afterwards, must then show Vietnamese strings. The test shares the same activity across steps,
 * so the time-zone step, the language step and the restart depend on this order.
 */
package com.synonix.capanalyzer;

import static com.synonix.capanalyzer.ShellTest.click;
import static com.synonix.capanalyzer.ShellTest.popup;
import static com.synonix.capanalyzer.ShellTest.popupText;
import static com.synonix.capanalyzer.ShellTest.screen;
import static com.synonix.capanalyzer.SystemTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.things.pio.Wire;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.launcher.Launcher;
import com.synonix.lib.EsyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ZoneLanguageTest {

    /** Taps row pos of the list in the current screen. */
    static void tapRow(MainActivity activity, int listId, int pos) {
        // Looks the list up inside the content frame, so the id resolves in the screen shown now.
        RecyclerView list = activity.findViewById(R.id.frameLayoutContent).findViewById(listId);
        // Scrolling and running the looper first lays out the row;
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and the
        // click would then throw.
        list.scrollToPosition(pos);
        Launcher.run(200);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        Launcher.run(200);
    }

    /**
     * Switches to the System tab first, so it works from any screen; each step gets 300 ms of
     * looper time.
     */
    static void open(MainActivity activity, int buttonId) {
        activity.findViewById(R.id.radioButtonSystem).performClick();
        Launcher.run(300);
        activity.findViewById(R.id.frameLayoutContent).findViewById(buttonId).performClick();
        Launcher.run(300);
    }

    @Test
    public void timeZoneAndLanguage() throws Exception {
        MainActivity activity = Home.start("262232", "plc");
        assertEquals("GMT+8", GlobalData.timeZone);

        // GMT+14 .. GMT-12: row 19 is GMT-5. The clock follows it, and it is stored.
        open(activity, R.id.buttonTimeZone);
        // Counting down one hour per row from +14 gives 14 − 19 = −5.
        tapRow(activity, R.id.recyclerViewTimeZone, 19);
        activity.findViewById(R.id.frameLayoutContent).findViewById(R.id.buttonOk).performClick();
        Launcher.run(1100);
        assertEquals("GMT-5", stored("time_zone"));
        // The default zone is JVM-wide, so it stays GMT-5 for the rest of this test.
        assertEquals(TimeZone.getTimeZone("GMT-5"), TimeZone.getDefault());
        assertTrue(screen(activity) instanceof FragmentSystem);
        // Parses the label as GMT-5 time; if the clock still showed GMT+8 time, the two would
        // differ by 13 hours and fail the 5 s bound.
        long shown = EsyUtils.getDateFormat("yyyy-MM-dd\nHH:mm:ss", "GMT-5").parse(activity.textViewTime.getText().toString()).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 5000);

        // Language: the current one is marked; tapping it again leaves nothing picked, so OK does nothing.
        open(activity, R.id.buttonLanguage);
        tapRow(activity, R.id.recyclerViewLanguage, 0);
        View content = activity.findViewById(R.id.frameLayoutContent);
        content.findViewById(R.id.buttonOk).performClick();
        // A missing or hidden popup shows that OK did nothing with no language picked.
        assertTrue(popup() == null || !popup().isShowing());
        // Row 2 is the language that the restart below expects as vi-VN.
        tapRow(activity, R.id.recyclerViewLanguage, 2);
        content.findViewById(R.id.buttonOk).performClick();
        // Only the first " | "-separated text is compared, which is the prompt itself.
        assertEquals(activity.getString(R.string.language_change_prompt), popupText().split(" \\| ")[0]);
        click(popup(), R.id.buttonOk);
        assertEquals(1, Wire.reboots.get());
        // After OK, the popup's text becomes the wait message.
        assertEquals(activity.getString(R.string.please_wait), popupText());

        // The next start applies the stored locale before any resource is read: the screen is in Vietnamese.
        assertNotEquals(new Locale("vi", "VN"), activity.getResources().getConfiguration().getLocales().get(0));
        // create() builds a second activity in this process, which reads the stored locale while
        // starting.
        ActivityController<MainActivity> restart = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity next = restart.get();
        assertEquals(new Locale("vi", "VN"), next.getResources().getConfiguration().getLocales().get(0));
        // Turned to landscape as the host does; the locale applied at start is no configuration change.
        Configuration landscape = new Configuration(next.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        restart.configurationChange(landscape, next.getResources().getDisplayMetrics(), ActivityInfo.CONFIG_ORIENTATION);
        Launcher.run(1100);
        // The tab label, read after the orientation change, must still be in Vietnamese.
        assertEquals("Trang chủ", ((TextView) next.findViewById(R.id.radioButtonHome)).getText().toString());
        // The status suffix of the title must be localized as well.
        assertTrue(next.textViewTitle.getText().toString().endsWith(" - Đã dừng cấp que"));
    }
}
