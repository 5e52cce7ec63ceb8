/*
 * Starts a product through the launcher and runs 2100 ms. It then checks what each start must
 * show: the Home fragment in the content area, a clock that has ticked, the database file with its
 * analysis settings table, and no internal error message box. Each test calls this first and works
 * on the activity it returns.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import com.synonix.capanalyzer.data.DeviceDbHelper;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.launcher.Launcher;

import org.robolectric.RuntimeEnvironment;


/**
 * Starts a product as the launcher does and checks what every product shows at start.
 */
class Home {

    static MainActivity start(String productId, String servoSystemType) {
        MainActivity activity = Launcher.start(productId, servoSystemType).get();
        // Read before running, so a change shows that the clock display updates.
        String clock = activity.textViewTime.getText().toString();
        Launcher.run(2100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent) instanceof FragmentHome);
        assertFalse(activity.textViewTime.getText().toString().equals(clock));
        assertTrue(activity.getDatabasePath(DeviceDbHelper.DATABASE_NAME).exists());
        assertEquals(1, GlobalData.dbHelper.dbRead.rawQuery("SELECT name FROM sqlite_master WHERE name = ?",
                new String[]{DeviceDbHelper.ANALYSIS_SETTINGS_TABLE}).getCount());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails only if the most recent popup is visible and shows the internal error text.
        assertFalse(popup != null && popup.isShowing() && activity.getString(R.string.internal_error)
                .equals(((TextView) popup.getContentView().findViewById(R.id.messageBoxContent)).getText().toString()));
        return activity;
    }
}
