package com.synonix.capanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.things.pio.Wire;
import com.synonix.lib.ui.EsyEditText;
import com.synonix.launcher.Launcher;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.regex.Pattern;

/**
 * What a user does on a tab: opens it, types into boxes, answers popups, touches charts; and what
 * the app last sent to the ADC board.
 */
class Screen {

    static Fragment open(MainActivity activity, int radioButtonId) {
        activity.findViewById(radioButtonId).performClick();
        Launcher.run(300);
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
    }

    /** Types text into a box and presses Done. */
    static void type(View root, int id, String text) {
        EsyEditText box = root.findViewById(id);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the popup showing now, or null. */
    static String popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null || !popup.isShowing() ? null
                : ((TextView) popup.getContentView().findViewById(R.id.messageBoxContent)).getText().toString();
    }

    static void ok() {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.buttonOk).performClick();
    }

    /** Lays the view out at the given size and touches it at x. */
    static void touch(View view, int width, int height, float x) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, height / 2f, 0));
    }

    /** The value of tag in the last settings frame sent to the ADC board, or null. */
    static Integer sent(int tag) {
        List<byte[]> frames = Wire.sent("SPI0.0");
        ByteBuffer frame = ByteBuffer.wrap(frames.get(frames.size() - 1)).order(ByteOrder.LITTLE_ENDIAN);
        int end = frame.getShort(0);
        frame.position(2);
        while (frame.position() < end) {
            int recordTag = frame.getShort();
            int length = frame.getShort();
            if (recordTag == tag) {
                return length == 1 ? frame.get() : length == 2 ? frame.getShort() : frame.getInt();
            }
            frame.position(frame.position() + length);
        }
        return null;
    }

    /** Whether the servo port gets a frame starting with the regex head within 5 s; no servo answers, so each write waits out its timeout. */
    static boolean servoSent(String head) {
        for (int t = 0; t < 5000; t += 100) {
            for (byte[] frame : Wire.sent("USB1-1.2:1.0")) {
                if (Pattern.compile(head).matcher(new String(frame)).lookingAt()) {
                    return true;
                }
            }
            Launcher.run(100);
        }
        return false;
    }
}
