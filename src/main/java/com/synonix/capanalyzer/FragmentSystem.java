/*
 * Shows the system settings screen: app and MCU versions, device ID, MQTT connection state and
 * Wi-Fi details. It also lets the user change settings that are saved through GlobalData, set the
 * RTC time, reboot, and check for and download an update. onCreateView wires every control and
 * registers the fragment as an MQTT and Wi-Fi listener, and those callbacks repaint the network
 * labels; onDestroy removes both listeners and stops the periodic refresh. The update check and
 * the download run on worker threads and post their dialogs and progress back through mHandler.
 * Settings live in GlobalData static fields, and currentAnalysisSettings is read and written under
 * GlobalData.lock.
 */
package com.synonix.capanalyzer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.EsyOneNetMqttClient;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.EsyVersionData;
import com.synonix.lib.EsyWifiUtils;
import com.synonix.lib.ui.EsyEditText;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class FragmentSystem extends Fragment implements EsyOneNetMqttClient.EsyMqttListener, EsyWifiUtils.OnWifiStateChangedListener
{
    /**
     * Filled by the worker thread in checkUpdate and replaced on every check; it holds the whole
     * list read from the version URL, not just the chosen entry.
     */
    public ArrayList<EsyVersionData> mVersionDataList;
    public static final String TAG = "FRAGMENT_SYSTEM";

    private Button buttonLanguage;
    private Button buttonTimeZone;

    public TextView textViewWifiName;
    public TextView textViewWifiSignalLevel;
    public TextView textViewIpAddress;

    private TextView spaceRecordDataEnable;
    private Switch switchRecordDataEnable;

    private TextView spaceAutoLockDataEnable;
    private Switch switchAutoLockDataEnable;

    private TextView spacePasswordEnable;
    private Switch switchPasswordEnable;
    private EsyEditText editTextPasswordValidDuration;

    private TextView spaceWifiEnable;
    private Switch switchWifiEnable;

    private TextView spaceCalibrationStdPhaseEnable;
    private Switch switchCalibrationStdPhaseEnable;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment; the worker
     * threads in checkUpdate and download post every dialog and progress update through it.
     */
    public Handler mHandler = new Handler();
    /**
     * Count of bytes received so far, written by the download thread and read by the progress
     * runnables it posts.
     */
    public int downloadProgress;
    /**
     * When false, the next switch-on event of the password switch is taken as already confirmed
     * and enables auth directly instead of opening the new-password dialog.
     */
    private boolean showNewPasswordDialog = true;
    /**
     * Set while the new-password popup is open so that a second switch-on cannot stack another
     * popup over it.
     */
    private boolean isDialogNewPasswordShown = false;
    /**
     * When false, the next record-data switch event is saved without asking; the confirmation
     * callback clears it just before re-applying the user's choice.
     */
    private boolean showRecordDataEnableChangePrompt = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_system, container, false);
        AnalysisSettings currentAnalysisSettings;
        // Clones under the shared lock so the switch below starts from a consistent snapshot;
        // later changes go to the live object under the same lock.
        synchronized(GlobalData.lock)
        {
            currentAnalysisSettings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
        }
        ((TextView)view.findViewById(R.id.textViewVersion)).setText(EsyUtils.versionCode2Str(GlobalData.versionCode));
        ((TextView)view.findViewById(R.id.textViewMcuProgramVersion)).setText(EsyUtils.versionCode2Str(GlobalData.getCurrentAnalysisResult().mcuProgramVersion));
        ((TextView)view.findViewById(R.id.textViewDeviceId)).setText(GlobalData.esyDeviceId);
        // Passes the freshly inflated view because getView() still returns null until onCreateView
        // returns.
        refreshNetworkState(view);
        ((Button)view.findViewById(R.id.buttonCheckUpdate)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkUpdate();
            }
        });
        ((Button)view.findViewById(R.id.buttonSetTime)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setTime();
            }
        });
        ((Button)view.findViewById(R.id.buttonReboot)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MessageBox.show(EsyUtils.app.getResources().getString(R.string.reboot_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener()
                {
                    @Override
                    public void onResult(View view, int result)
                    {
                        if (result == MessageBox.RESULT_OK)
                        {
                            DialogWaiting.show();
                            EsyUtils.reboot();
                        }
                    }
                });
            }
        });
        ((EsyEditText)view.findViewById(R.id.editTextRefreshInterval)).setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener()
        {
            @Override
            public void onEditTextDone(EsyEditText editText, String text)
            {
                // Saves the current GlobalData.refreshInterval field rather than the text
                // argument, so the stored value is whatever that field holds when editing
                // finishes.
                GlobalData.setGlobalSettingsItem("refreshInterval", String.valueOf(GlobalData.refreshInterval));
            }
        });
        ((EsyEditText)view.findViewById(R.id.editTextCalibrationCigarettes)).setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener()
        {
            @Override
            public void onEditTextDone(EsyEditText editText, String text)
            {
                // Same pattern as the refresh interval: the GlobalData field is saved, not the
                // edited text.
                GlobalData.setGlobalSettingsItem("calibrationCigarettes", String.valueOf(GlobalData.calibrationCigarettes));
            }
        });
        editTextPasswordValidDuration = (EsyEditText)view.findViewById(R.id.editTextPasswordValidDuration);
        // The duration field is only editable while a non-empty password is stored.
        editTextPasswordValidDuration.setEnabled(GlobalData.password.length() > 0);
        editTextPasswordValidDuration.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener()
        {
            @Override
            public void onEditTextDone(EsyEditText editText, String text)
            {
                GlobalData.setGlobalSettingsItem("passwordValidDuration", String.valueOf(GlobalData.passwordValidDuration));
            }
        });

        buttonTimeZone = (Button) view.findViewById(R.id.buttonTimeZone);
        buttonTimeZone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)EsyUtils.app).showFragmentTimeZone();
            }
        });
        buttonLanguage = (Button) view.findViewById(R.id.buttonLanguage);
        buttonLanguage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)EsyUtils.app).showFragmentLanguage();
            }
        });
        view.findViewById(R.id.buttonDailyCheckPoint).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)EsyUtils.app).showDailyCheckPoint();
            }
        });
        // The checked state is set before the listener is attached, so showing the screen never
        // triggers the confirmation prompt.
        switchRecordDataEnable = (Switch) view.findViewById(R.id.switchRecordDataEnable);
        switchRecordDataEnable.setChecked(GlobalData.recordDataEnable);
        switchRecordDataEnable.setOnCheckedChangeListener(recordDataEnableChangeListener);
        spaceRecordDataEnable = (TextView) view.findViewById(R.id.textViewRecordDataEnableText);
        // Tapping the label toggles the switch, which then goes through the same listener and
        // prompt as a direct touch.
        spaceRecordDataEnable.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchRecordDataEnable.setChecked(!switchRecordDataEnable.isChecked());
            }
        });
        switchAutoLockDataEnable = (Switch) view.findViewById(R.id.switchAutoLockDataEnable);
        // Set before the listener is attached so the initial state is not written back to the
        // settings.
        switchAutoLockDataEnable.setChecked(GlobalData.autoLockData);
        switchAutoLockDataEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                GlobalData.autoLockData = isChecked;
                GlobalData.setGlobalSettingsItem("autoLockData", String.valueOf(GlobalData.autoLockData));
            }
        });
        spaceAutoLockDataEnable = (TextView) view.findViewById(R.id.spaceAutoLockDataEnable);
        spaceAutoLockDataEnable.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchAutoLockDataEnable.setChecked(!switchAutoLockDataEnable.isChecked());
            }
        });
        switchCalibrationStdPhaseEnable = (Switch) view.findViewById(R.id.switchCalibrationStdPhaseEnable);
        switchCalibrationStdPhaseEnable.setChecked(currentAnalysisSettings.calibrationStdPhaseEnable);
        // Writes into the live settings object under the lock, then saves outside it so the lock
        // is not held during saving.
        switchCalibrationStdPhaseEnable.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            synchronized(GlobalData.lock)
            {
                GlobalData.currentAnalysisSettings.calibrationStdPhaseEnable = isChecked;
            }
            GlobalData.saveCurrentSettings();
        });
        spaceCalibrationStdPhaseEnable = (TextView)view.findViewById(R.id.spaceCalibrationStdPhaseEnable);
        spaceCalibrationStdPhaseEnable.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchCalibrationStdPhaseEnable.setChecked(!switchCalibrationStdPhaseEnable.isChecked());
            }
        });
        switchPasswordEnable = (Switch)view.findViewById(R.id.switchPasswordEnable);
        // A non-empty stored password means protection is on; set before the listener so opening
        // the screen does not open the dialog.
        switchPasswordEnable.setChecked(GlobalData.password.length() > 0);
        switchPasswordEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Switching on has two paths: a programmatic confirmation after the dialog
                // succeeded, or a user action that must first collect a new password.
                if (isChecked)
                {
                    // Reached only from the dialog's OK handler, which clears the flag just before
                    // calling setChecked(true).
                    if (!showNewPasswordDialog)
                    {
                        editTextPasswordValidDuration.setEnabled(true);
                        showNewPasswordDialog = true;
                        ((MainActivity)EsyUtils.app).enableAuth();
                    }
                    else
                    {
                        // Reverts the switch at once; this nested call runs the unchecked branch
                        // below, so the stored password is cleared and disableAuth is called
                        // before the dialog opens.
                        buttonView.setChecked(false);
                        if (isDialogNewPasswordShown)
                        {
                            // A dialog is already open, so only the revert above takes effect.
                            return;
                        }
                        isDialogNewPasswordShown = true;
                        LayoutInflater layoutInflater = (LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View contentView = layoutInflater.inflate(R.layout.dialog_new_password, null);
                        // Full-screen popup; focusable so its EditTexts get keyboard input, and
                        // touches outside do not dismiss it.
                        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        popupWindow.setFocusable(true);
                        popupWindow.setOutsideTouchable(false);
                        popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                        contentView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                EditText editTextPassword = (EditText)contentView.findViewById(R.id.editTextPassword);
                                EditText editTextPasswordConfirm = (EditText)contentView.findViewById(R.id.editTextPasswordConfirm);
                                TextView textViewResult = (TextView)contentView.findViewById(R.id.textViewResult);
                                // An empty password is refused with a message in the dialog, which
                                // stays open.
                                if (editTextPassword.getText().length() == 0)
                                {
                                    textViewResult.setText(EsyUtils.app.getString(R.string.password_cannot_be_empty));
                                    return;
                                }
                                // Both entries must match character for character, e.g. "abc" and
                                // "abd" stop here and keep the dialog open.
                                if (String.valueOf(editTextPassword.getText()).compareTo(String.valueOf(editTextPasswordConfirm.getText())) != 0)
                                {
                                    textViewResult.setText(EsyUtils.app.getString(R.string.password_not_consistant));
                                    return;
                                }
                                GlobalData.password = String.valueOf(editTextPassword.getText());
                                GlobalData.setGlobalSettingsItem("password", GlobalData.password);
                                editTextPasswordValidDuration.setEnabled(true);
                                // Clearing the flag makes the setChecked(true) below take the
                                // direct branch that enables auth; the flag is restored right
                                // after so later user actions open the dialog again.
                                showNewPasswordDialog = false;
                                switchPasswordEnable.setChecked(true);
                                showNewPasswordDialog = true;
                                popupWindow.dismiss();
                                // Cleared after dismissing so the next switch-on by the user can
                                // open a new dialog.
                                isDialogNewPasswordShown = false;
                            }
                        });
                        contentView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Cancel leaves the switch off, as reverted earlier, and makes
                                // sure no password stays stored.
                                if (GlobalData.password.length() > 0)
                                {
                                    GlobalData.password = "";
                                    GlobalData.setGlobalSettingsItem("password", GlobalData.password);
                                }
                                showNewPasswordDialog = true;
                                isDialogNewPasswordShown = false;
                                popupWindow.dismiss();
                            }
                        });
                    }
                }
                else
                {
                    // Switching off saves an empty password, locks the duration field and turns
                    // authentication off.
                    GlobalData.password = "";
                    GlobalData.setGlobalSettingsItem("password", GlobalData.password);
                    editTextPasswordValidDuration.setEnabled(false);
                    ((MainActivity)EsyUtils.app).disableAuth();
                }
            }
        });
        spacePasswordEnable = (TextView)view.findViewById(R.id.spacePasswordEnable);
        spacePasswordEnable.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchPasswordEnable.setChecked(!switchPasswordEnable.isChecked());
            }
        });
        WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        switchWifiEnable = (Switch) view.findViewById(R.id.switchWifiEnable);
        // Shows the current Wi-Fi radio state and is set before the listener, so no enable or
        // disable call is made on open.
        switchWifiEnable.setChecked(wifiMgr.isWifiEnabled());
        switchWifiEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                WifiManager wifiMgr = (WifiManager) EsyUtils.app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Only asks the system to change the radio; the labels are updated later by
                // onWifiStateChanged when the state really changes.
                wifiMgr.setWifiEnabled(isChecked);
            }
        });
        spaceWifiEnable = (TextView)view.findViewById(R.id.spaceWifiEnable);
        spaceWifiEnable.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchWifiEnable.setChecked(!switchWifiEnable.isChecked());
            }
        });

        // Both registrations are undone in onDestroy so this fragment stops receiving callbacks
        // once it is gone.
        GlobalData.mqttClient.addListener(this);
        EsyWifiUtils.addOnWifiStateChangedListener(this);

        textViewWifiName = (TextView) view.findViewById(R.id.textViewWifiName);
        textViewWifiSignalLevel = (TextView) view.findViewById(R.id.textViewWifiSignalLevel);
        textViewIpAddress = (TextView) view.findViewById(R.id.textViewIpAddress);
        // Must run after the three TextView fields above are assigned, since it writes to them.
        refreshWifiState();

        // Starts the self-rescheduling refresh loop, which runs until onDestroy removes it.
        refresh();
        return view;
    }

    /**
     * Kept in a field so the listener can detach and re-attach itself while reverting the switch.
     */
    private CompoundButton.OnCheckedChangeListener recordDataEnableChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Confirmed path: saves the new value and turns the prompt back on for the next
            // change.
            if (!showRecordDataEnableChangePrompt)
            {
                GlobalData.recordDataEnable = isChecked;
                GlobalData.setGlobalSettingsItem("recordDataEnable", String.valueOf(GlobalData.recordDataEnable));
                showRecordDataEnableChangePrompt = true;
            }
            else
            {
                // Revert the switch until the user confirms the change
                boolean promptIsChecked = isChecked;
                // The listener is detached while the switch is reverted so the revert does not
                // re-enter here and open a second prompt.
                switchRecordDataEnable.setOnCheckedChangeListener(null);
                switchRecordDataEnable.setChecked(!isChecked);
                switchRecordDataEnable.setOnCheckedChangeListener(recordDataEnableChangeListener);
                MessageBox.show(getResources().getString(R.string.record_data_enable_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener()
                {
                    @Override
                    public void onResult(View view, int buttonType)
                    {
                        if (buttonType == MessageBox.RESULT_OK)
                        {
                            showRecordDataEnableChangePrompt = false;
                            // With the flag cleared, this setChecked re-enters the listener on its
                            // direct path, which saves the value; on cancel the reverted state
                            // stays and nothing is saved.
                            switchRecordDataEnable.setChecked(promptIsChecked);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onWifiStateChanged()
    {
        // Wi-Fi changes can also change MQTT connectivity, so both the Wi-Fi labels and the
        // connection label are repainted.
        refreshWifiState();
        refreshNetworkState(null);
    }

    public void refreshWifiState()
    {
        // Placeholder shown in all three labels when there is no Wi-Fi manager or no connection.
        String hintText = "--";
        WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr == null)
        {
            textViewWifiName.setText(hintText);
            textViewWifiSignalLevel.setText(hintText);
            textViewIpAddress.setText(hintText);
            return;
        }
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // Android reports the SSID wrapped in quotes and reports "<unknown ssid>" when not
        // connected; dropping the first and last character turns that into "unknown ssid", which
        // counts as not connected.
        if (wifiInfo == null || wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1).compareTo("unknown ssid") == 0)
        {
            textViewWifiName.setText(hintText);
            textViewWifiSignalLevel.setText(hintText);
            textViewIpAddress.setText(hintText);
            return;
        }
        String ssid = wifiInfo.getSSID();
        // Strips the surrounding quotes, e.g. "\"Lab\"" is shown as Lab.
        textViewWifiName.setText(ssid.substring(1, ssid.length() - 1));
        // With 101 levels the RSSI maps to 0..100, shown as a percentage, e.g. level 57 becomes
        // "57%".
        textViewWifiSignalLevel.setText(WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101) + "%");
        // The IP address comes from EsyUtils.getLocalHostLANAddress rather than from WifiInfo, and
        // falls back to the placeholder when it is null.
        InetAddress addr = EsyUtils.getLocalHostLANAddress();
        textViewIpAddress.setText((addr != null) ? addr.getHostAddress() : hintText);
    }

    public void refreshNetworkState(View view)
    {
        // Callbacks can arrive after the fragment is detached, when getResources() and getView()
        // are not usable, so it does nothing then.
        if (!isAdded())
        {
            return;
        }
        if (view == null)
        {
            // Callers outside onCreateView pass null and the attached root view is used instead.
            view = getView();
        }
        ((TextView)view.findViewById(R.id.textViewNetworkState)).setText(getResources().getText(GlobalData.mqttClient.client.isConnected() ? R.string.connected : R.string.disconnected));
    }

    /**
     * The entered text is handed to the RTC parser; the popup closes only when parsing succeeds.
     */
    public void setTime()
    {
        LayoutInflater layoutInflater = (LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.dialog_set_time, null);
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        contentView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText editTextTime = (EditText)contentView.findViewById(R.id.editTextTime);
                try
                {
                    // Any exception from parsing keeps the dialog open and shows the wrong-format
                    // message.
                    GlobalData.ds3231Rtc.parse(editTextTime.getText().toString());
                    popupWindow.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    MessageBox.show(EsyUtils.app.getString(R.string.wrong_format));
                }
            }
        });
        contentView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * The network read runs on a new thread because Android forbids network access on the main
     * thread; every result is shown through mHandler.
     */
    public void checkUpdate()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Jackson builds an ArrayList for a List target by default, which the cast
                    // relies on.
                    mVersionDataList = (ArrayList<EsyVersionData>) EsyUtils.om.readValue(new URL(GlobalConst.VERSION_CHECK_URL), new TypeReference<List<EsyVersionData>>(){});
                    // Prefer the entry targeting this device, otherwise fall back to the first one
                    EsyVersionData curVersionData = null;
                    // Takes the first entry whose deviceIdArray contains this device's ID; with
                    // entries A (other IDs) and B (this ID), B is chosen, and with no match A, the
                    // first entry, is used.
                    for (EsyVersionData versionData : mVersionDataList)
                    {
                        for (String targetDeviceId : versionData.deviceIdArray)
                        {
                            if (targetDeviceId.compareTo(GlobalData.esyDeviceId) == 0)
                            {
                                curVersionData = versionData;
                                break;
                            }
                        }
                        if (curVersionData != null)
                        {
                            break;
                        }
                    }
                    if (curVersionData == null)
                    {
                        // An empty list makes get(0) throw, which ends in the network-error
                        // message below.
                        curVersionData = mVersionDataList.get(0);
                    }
                    // Final copies so the UI-thread runnable can capture them after the loop
                    // variable is gone.
                    final String urlSpec = curVersionData.url;
                    final int newVersion = curVersionData.versionCode;
                    // Only a strictly higher code offers an update; e.g. a remote 12 against an
                    // installed 11 prompts, while 11 against 11 reports up to date.
                    if (curVersionData.versionCode > GlobalData.versionCode)
                    {
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MessageBox.show(String.format(EsyUtils.app.getResources().getString(R.string.version_update_prompt), EsyUtils.versionCode2Str(newVersion)), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener()
                                {
                                    @Override
                                    public void onResult(View view, int buttonType)
                                    {
                                        if (buttonType == MessageBox.RESULT_OK)
                                        {
                                            download(urlSpec);
                                        }
                                    }
                                });
                            }
                        });
                    }
                    else
                    {
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MessageBox.show(getResources().getString(R.string.already_up_to_date));
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MessageBox.show(EsyUtils.app.getResources().getString(R.string.network_error));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows a full-screen progress popup, streams the file on a worker thread, then offers a
     * reboot or reports an error.
     */
    public void download(final String urlSpec)
    {
        final LayoutInflater layoutInflater = (LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.dialog_download, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        final ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(urlSpec);
                    HttpURLConnection hcont = (HttpURLConnection) url.openConnection();
                    hcont.setConnectTimeout(GlobalConst.HTTP_CONNECT_TIMEOUT);
                    hcont.setReadTimeout(GlobalConst.HTTP_READ_TIMEOUT);
                    hcont.connect();
                    InputStream is = hcont.getInputStream();
                    final int contentLength = hcont.getContentLength();
                    // Progress is in thousandths of the content length, giving finer steps than
                    // percent.
                    progressBar.setMax(1000);
                    // The package is always written to one fixed name in the external storage
                    // root; any old copy is deleted first.
                    String path = Environment.getExternalStorageDirectory().toString() + File.separator + "com.synonix.capanalyzer.apk";
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    OutputStream os = new FileOutputStream(path);
                    downloadProgress = 0;
                    byte[] buff = new byte[1024];
                    int len = 0;
                    long lastShowTime = 0;
                    // Reads up to 1024 bytes per pass until the stream reports end of data with
                    // -1.
                    while ((len = is.read(buff)) != -1)
                    {
                        os.write(buff, 0, len);
                        downloadProgress += len;
                        // Throttle progress updates to at most one every 100 ms
                        if (System.currentTimeMillis() - lastShowTime >= 100)
                        {
                            lastShowTime = System.currentTimeMillis();
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The multiplication is done in long so large files do not
                                    // overflow int; e.g. 3,000,000 of 6,000,000 bytes gives
                                    // 3,000,000,000 / 6,000,000 = 500.
                                    progressBar.setProgress((int) (downloadProgress * 1000L / contentLength));
                                }
                            });
                        }
                    }
                    is.close();
                    os.close();
                    os.flush();
                    // After the whole stream is written, the popup is closed and a reboot is
                    // offered; OK shows the waiting dialog and calls EsyUtils.reboot.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            popupWindow.dismiss();
                            MessageBox.show(EsyUtils.app.getResources().getString(R.string.download_complete_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener()
                            {
                                @Override
                                public void onResult(View view, int buttonType)
                                {
                                    if (buttonType == MessageBox.RESULT_OK)
                                    {
                                        DialogWaiting.show();
                                        EsyUtils.reboot();
                                    }
                                }
                            });
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Any failure, including file errors, closes the progress popup and shows the
                    // network-error message.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            popupWindow.dismiss();
                            MessageBox.show(EsyUtils.app.getResources().getString(R.string.network_error));
                        }
                    });
                }
            }
        }.start();
    }

    public void refreshTitle()
    {
        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.system));
    }

    /**
     * A separate handler from mHandler, used only for the periodic title refresh.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable = () -> refresh();
    /**
     * Removes any pending run before posting the next one, so repeated calls keep at most one
     * pending callback; each run reschedules itself after GlobalData.refreshInterval milliseconds.
     */
    public void refresh()
    {
        handler.removeCallbacks(refreshRunnable);
        refreshTitle();
        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters from the MQTT client and Wi-Fi utility and cancels the pending refresh so no
        // callback touches this fragment after destruction.
        GlobalData.mqttClient.removeListener(this);
        EsyWifiUtils.removeOnWifiStateChangedListener(this);
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onMqttConnectionLost()
    {
        // The view is updated on the UI thread, and isAdded is checked again there because the
        // fragment may detach before the runnable runs.
        EsyUtils.app.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isAdded())
                {
                    return;
                }
                refreshNetworkState(null);
            }
        });
    }

    @Override
    public void onMqttMessageArrived(String topic, MqttMessage message)
    {

    }

    @Override
    public void onMqttConnectSuccess()
    {
        // Same as for a lost connection: the label is repainted on the UI thread only while the
        // fragment is still attached.
        EsyUtils.app.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isAdded())
                {
                    return;
                }
                refreshNetworkState(null);
            }
        });
    }

    @Override
    public void onMqttConnectFailed()
    {

    }

    @Override
    public void onMqttPublishSuccess(IMqttToken asyncActionToken)
    {

    }

    @Override
    public void onMqttPublishFailed(IMqttToken asyncActionToken)
    {

    }
}
