/*
 * Shows a full-screen popup over an activity with a message and either an OK button or OK and
 * Cancel buttons. The popup is dismissed before the optional listener is told which button was
 * pressed, as RESULT_OK or RESULT_CANCEL.
 */
package com.synonix.capanalyzer;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synonix.lib.EsyUtils;

public class MessageBox {
    public static interface OnResultListener{
        public void onResult(View view, int result);
    }
    /**
     * MODE_* picks the layout and buttons; RESULT_* is the value passed to the listener.
     */
    public static final int MODE_OKCANEL = 0;
    public static final int MODE_OK = 1;
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;

    /**
     * OK-only box with no listener.
     */
    public static void show(final String content){
        show(content, MODE_OK, null);
    }

    public static void show(final String content, int mode, OnResultListener onResultListener){
        // Shows over EsyUtils.app.
        show(EsyUtils.app, content, mode, onResultListener);
    }

    public static void show(Activity activity, final String content, int mode, final OnResultListener onResultListener){
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Any mode other than MODE_OKCANEL gets the OK-only layout.
        View contentView = inflater.inflate(mode == MODE_OKCANEL ? R.layout.messagebox_okcancel : R.layout.messagebox_ok, null);
        // The popup fills the parent and is focusable with outside touches off, so it takes input
        // until a button is pressed.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        TextView textViewContent = (TextView) contentView.findViewById(R.id.messageBoxContent);
        textViewContent.setText(content);
        Button buttonOk = (Button) contentView.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The listener may be null; the box is dismissed before it runs.
                if(onResultListener != null) onResultListener.onResult(v, RESULT_OK);
            }
        });
        // Only the OK/Cancel layout has a Cancel button to wire.
        if (mode == MODE_OKCANEL) {
            Button buttonCancel = (Button) contentView.findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    if(onResultListener != null)onResultListener.onResult(v, RESULT_CANCEL);
                }
            });
        }
        // Anchored to the activity's decor view and centred.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
