/*
 * Checks the app shell with code "262232" and "plc": the tab bar and alert button swap the
 * fragment in the content frame, Power Off asks before requesting shutdown, and a password enables
 * a lock area. The static helpers read the latest popup, click inside it and find the current
 * fragment, and SystemTest reuses them. The popup helpers return the most recently shown window,
 * so a test dismisses one before expecting the next.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    static PopupWindow popup() {
        // Robolectric keeps the latest popup window even after it is dismissed, so callers check
        // isShowing where that matters.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String popupText() {
        // Joins the popup's texts; callers split on " | " to take the first, the prompt.
        return Launcher.texts(popup().getContentView());
    }

    static void click(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
        // The 100 ms wait after the click lets the handler's posted work run before the caller
        // asserts.
        Launcher.run(100);
    }

    static Object screen(MainActivity activity) {
        // Returns the fragment now shown in the content frame, or null if none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
    }

    @Test
    public void tabsPowerOffAndLock() {
        MainActivity activity = Home.start("262232", "plc");
        int[] tabs = {R.id.radioButtonOscilloscope, R.id.radioButtonAdvanced, R.id.radioButtonAdjustment, R.id.radioButtonViewDetail,
                R.id.radioButtonMicrowaveCalibration, R.id.radioButtonHistory, R.id.radioButtonSystem, R.id.radioButtonHome};
        // Index i of this array is the fragment expected after clicking tabs[i]; Home comes last,
        // so the loop ends on Home.
        Class<?>[] screens = {FragmentOscilloscope.class, FragmentAdvanced.class, FragmentAdjustment.class, FragmentViewDetail.class,
                FragmentMicrowaveCalibration.class, FragmentHistoryOutput.class, FragmentSystem.class, FragmentHome.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            Launcher.run(300);
            assertEquals(screens[i], screen(activity).getClass());
        }
        activity.findViewById(R.id.buttonAlert).performClick();
        Launcher.run(300);
        assertTrue(screen(activity) instanceof FragmentAlert);

        // Power off asks first: Cancel keeps the device on, OK shows the waiting dialog and asks the host.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        activity.findViewById(R.id.buttonPowerOff).performClick();
        // The first text of the popup is the prompt, followed by the button labels.
        assertEquals(activity.getString(R.string.power_off_prompt), popupText().split(" \\| ")[0]);
        click(popup(), R.id.buttonCancel);
        // Cancel starts no activity, so the device stays on.
        assertNull(app.getNextStartedActivity());
        activity.findViewById(R.id.buttonPowerOff).performClick();
        click(popup(), R.id.buttonOk);
        assertEquals(activity.getString(R.string.please_wait), popupText());
        Intent shutdown = app.getNextStartedActivity();
        // OK starts an activity whose intent carries the shutdown request action.
        assertEquals("com.android.internal.intent.action.REQUEST_SHUTDOWN", shutdown.getAction());
        // Dismissing it keeps this popup from being mistaken for the next one.
        popup().dismiss();

        // The lock: set a password on System, then the lock area covers the screen.
        activity.findViewById(R.id.radioButtonSystem).performClick();
        Launcher.run(300);
        // Without a password, the lock area stays hidden.
        assertEquals(View.INVISIBLE, activity.spaceAuth.getVisibility());
        activity.findViewById(R.id.switchPasswordEnable).performClick();
        ((EditText) popup().getContentView().findViewById(R.id.editTextPassword)).setText("1234");
        ((EditText) popup().getContentView().findViewById(R.id.editTextPasswordConfirm)).setText("1234");
        click(popup(), R.id.buttonOk);
        // Saving a matching password turns the lock on at once.
        assertEquals(View.VISIBLE, activity.spaceAuth.getVisibility());

        activity.spaceAuth.performClick();
        // Closed by the back key, the popup opens again on the next tap.
        popup().dismiss();
        activity.spaceAuth.performClick();
        PopupWindow auth = popup();
        assertTrue(auth.isShowing());
        EditText password = auth.getContentView().findViewById(R.id.editTextPassword);
        password.setText("4321");
        click(auth, R.id.buttonOk);
        assertEquals(activity.getString(R.string.wrong_password),
                ((TextView) auth.getContentView().findViewById(R.id.textViewResult)).getText().toString());
        assertTrue(auth.isShowing());
        // A wrong password shows the message, keeps the popup open and leaves the lock on.
        assertEquals(View.VISIBLE, activity.spaceAuth.getVisibility());
        password.setText("1234");
        click(auth, R.id.buttonOk);
        assertFalse(auth.isShowing());
        assertEquals(View.INVISIBLE, activity.spaceAuth.getVisibility());
        // It locks again after passwordValidDuration seconds (main looper time).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(GlobalData.passwordValidDuration - 1));
        assertEquals(View.INVISIBLE, activity.spaceAuth.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.spaceAuth.getVisibility());
    }
}
