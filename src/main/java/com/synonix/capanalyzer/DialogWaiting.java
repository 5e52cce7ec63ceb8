package com.synonix.capanalyzer;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.synonix.lib.EsyUtils;

/**
 * A full-screen "please wait" popup shown before a reboot or power-off. It has no button and is
 * never dismissed, since the device goes down.
 */
public class DialogWaiting {
    public static void show(){
        LayoutInflater inflater = (LayoutInflater) EsyUtils.app.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dialog_waiting, null);
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
