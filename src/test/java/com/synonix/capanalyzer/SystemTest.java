/*
 * Drives the System screen: version texts, the numeric boxes and their limits, switches, the
 * password dialog, setting the time, Wi-Fi, reboot and the sub-screens it opens. stored reads a
 * key back from the JSON kept in the global table, so each change is checked in the database as
 * well as in GlobalData. loadGlobalSettings is called at the end to show that what was stored is
 * read back at start. Popup helpers come from ShellTest.
 */
package com.synonix.capanalyzer;

import static com.synonix.capanalyzer.Screen.text;
import static com.synonix.capanalyzer.ShellTest.click;
import static com.synonix.capanalyzer.ShellTest.popup;
import static com.synonix.capanalyzer.ShellTest.popupText;
import static com.synonix.capanalyzer.ShellTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.things.pio.Wire;
import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.ZonedDateTime;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    /** Types into a box and presses Done. */
    static void edit(View root, int id, String text) {
        Screen.type(root, id, text);
        // The wait lets the save run before the caller reads the database.
        Launcher.run(100);
    }

    static String stored(String key) throws Exception {
        // Reads the settings JSON from the first row of the global table.
        android.database.Cursor c = GlobalData.dbHelper.dbRead.rawQuery("SELECT settings FROM global", null);
        c.moveToFirst();
        String settings = c.getString(0);
        c.close();
        Object value = new com.fasterxml.jackson.databind.ObjectMapper().readValue(settings, java.util.HashMap.class).get(key);
        // Values come back through toString, so numbers and booleans are compared as text, such as
        // "700" and "true".
        return value == null ? null : value.toString();
    }

    @Test
    public void systemScreen() throws Exception {
        MainActivity activity = Home.start("262232", "plc");
        activity.findViewById(R.id.radioButtonSystem).performClick();
        Launcher.run(300);
        View view = activity.findViewById(R.id.frameLayoutContent);
        assertEquals("1.0.0", text(view, R.id.textViewVersion));
        assertEquals("0.0.0", text(view, R.id.textViewMcuProgramVersion));
        assertEquals("dev0001", text(view, R.id.textViewDeviceId));

        // The three boxes: a value out of range is refused with its limits, values in range are stored.
        edit(view, R.id.editTextRefreshInterval, "5000");
        // The refresh interval accepts 200 to 1000, so 5000 is refused and names both limits.
        assertEquals(String.format(activity.getString(R.string.input_exceed_limit), 200, 1000), popupText().split(" \\| ")[0]);
        click(popup(), R.id.buttonOk);
        assertNotEquals(5000, GlobalData.refreshInterval);
        edit(view, R.id.editTextRefreshInterval, "700");
        edit(view, R.id.editTextCalibrationCigarettes, "7");
        // 700 was in range and was stored, as was the cigarette count typed above.
        assertEquals("700", stored("refreshInterval"));
        assertEquals("7", stored("calibrationCigarettes"));

        // Record data asks first; auto-lock and std phase switch at once.
        activity.findViewById(R.id.switchRecordDataEnable).performClick();
        // Record data stays off until the prompt is accepted.
        assertFalse(GlobalData.recordDataEnable);
        assertEquals(activity.getString(R.string.record_data_enable_prompt), popupText().split(" \\| ")[0]);
        click(popup(), R.id.buttonOk);
        assertTrue(GlobalData.recordDataEnable);
        boolean stdPhase = GlobalData.currentAnalysisSettings.calibrationStdPhaseEnable;
        activity.findViewById(R.id.spaceAutoLockDataEnable).performClick();
        activity.findViewById(R.id.spaceCalibrationStdPhaseEnable).performClick();
        assertEquals("true", stored("autoLockData"));
        // The std phase flag is saved with the analysis settings, not in the global JSON.
        assertEquals(!stdPhase, AnalysisSettings.getSettings(GlobalData.currentAnalysisSettings.name).calibrationStdPhaseEnable);

        // Password on: empty and differing entries are refused; then the duration box opens.
        assertFalse(view.findViewById(R.id.editTextPasswordValidDuration).isEnabled());
        activity.findViewById(R.id.spacePasswordEnable).performClick();
        View dialog = popup().getContentView();
        click(popup(), R.id.buttonOk);
        // OK with both boxes empty is refused, and the dialog stays open.
        assertEquals(activity.getString(R.string.password_cannot_be_empty), text(dialog, R.id.textViewResult));
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText("12");
        ((EditText) dialog.findViewById(R.id.editTextPasswordConfirm)).setText("13");
        click(popup(), R.id.buttonOk);
        // Entries "12" and "13" differ, so they are refused.
        assertEquals(activity.getString(R.string.password_not_consistant), text(dialog, R.id.textViewResult));
        ((EditText) dialog.findViewById(R.id.editTextPasswordConfirm)).setText("12");
        click(popup(), R.id.buttonOk);
        assertFalse(popup().isShowing());
        assertEquals("12", stored("password"));
        edit(view, R.id.editTextPasswordValidDuration, "120");
        assertEquals("120", stored("passwordValidDuration"));
        activity.findViewById(R.id.spacePasswordEnable).performClick();
        // Turning the password off stores an empty password and keeps the lock hidden.
        assertEquals("", stored("password"));
        assertEquals(View.INVISIBLE, activity.spaceAuth.getVisibility());

        // What was stored is read back by the start's loader.
        GlobalData.refreshInterval = 0;
        GlobalData.calibrationCigarettes = 0;
        GlobalData.passwordValidDuration = 0;
        GlobalData.recordDataEnable = false;
        GlobalData.autoLockData = false;
        GlobalData.loadGlobalSettings();
        assertEquals(700, GlobalData.refreshInterval);
        assertEquals(7, GlobalData.calibrationCigarettes);
        assertEquals(120, GlobalData.passwordValidDuration);
        assertTrue(GlobalData.recordDataEnable && GlobalData.autoLockData);

        // Set time: other text gives wrong_format; the format sets the RTC and the clock.
        view.findViewById(R.id.buttonSetTime).performClick();
        View setTime = popup().getContentView();
        ((EditText) setTime.findViewById(R.id.editTextTime)).setText("2024-05-06 07:08");
        click(popup(), R.id.buttonOk);
        // A time without seconds is rejected with wrong_format, and no time reaches the RTC.
        assertEquals(activity.getString(R.string.wrong_format), popupText().split(" \\| ")[0]);
        click(popup(), R.id.buttonOk);
        assertTrue(Wire.timesSet.isEmpty());
        ((EditText) setTime.findViewById(R.id.editTextTime)).setText("2024-05-06 07:08:09");
        setTime.findViewById(R.id.buttonOk).performClick();
        // The expected instant is worked out in the configured time zone, so a wrong zone would
        // change the epoch milliseconds.
        assertEquals(ZonedDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneId.of(GlobalData.timeZone)).toInstant().toEpochMilli(),
                (long) Wire.timesSet.get(Wire.timesSet.size() - 1));

        // Wi-Fi switch and state.
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiOn = wifi.isWifiEnabled();
        view.findViewById(R.id.spaceWifiEnable).performClick();
        assertEquals(!wifiOn, wifi.isWifiEnabled());
        // The network name shows "--".
        assertEquals("--", text(view, R.id.textViewWifiName));

        // Reboot asks, then goes through the host.
        view.findViewById(R.id.buttonReboot).performClick();
        click(popup(), R.id.buttonCancel);
        // Cancel leaves the reboot count at zero; OK raises it to one and shows the waiting popup.
        assertEquals(0, Wire.reboots.get());
        view.findViewById(R.id.buttonReboot).performClick();
        click(popup(), R.id.buttonOk);
        assertEquals(1, Wire.reboots.get());
        assertEquals(activity.getString(R.string.please_wait), popupText());
        popup().dismiss();

        int[] buttons = {R.id.buttonTimeZone, R.id.buttonLanguage, R.id.buttonDailyCheckPoint};
        Class<?>[] screens = {FragmentTimeZone.class, FragmentLanguage.class, FragmentDailyCheckPoint.class};
        for (int i = 0; i < buttons.length; i++) {
            // System is reopened on each pass, because every button leaves it for another screen.
            activity.findViewById(R.id.radioButtonSystem).performClick();
            Launcher.run(300);
            activity.findViewById(R.id.frameLayoutContent).findViewById(buttons[i]).performClick();
            Launcher.run(300);
            assertEquals(screens[i], screen(activity).getClass());
        }
    }
}
