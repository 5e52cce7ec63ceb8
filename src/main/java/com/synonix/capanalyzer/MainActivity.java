/*
 * Runs the analyzer's single landscape screen and wires the device's hardware, network and storage
 * into the app-wide state kept in GlobalData. After the locale is applied, onCreate forces
 * landscape and only then calls initAll, which must run initData (manifest metadata and saved
 * settings), initUI (tabs, a one-second ticker, auth popup) and initDevice (HTTP server, MQTT,
 * GPIO, servo, ADC) in that order. Hardware and network events return through the MQTT listener,
 * GPIO edge and key callbacks and the PWM-end callback, which update GlobalData, raise alerts and
 * start or stop the servo. Several paths take GlobalData.lock before touching shared data.
 */
package com.synonix.capanalyzer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synonix.capanalyzer.data.Alert;
import com.synonix.capanalyzer.data.DeviceDbHelper;
import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.data.HistoryCheckPoint;
import com.synonix.capanalyzer.data.OutputData;
import com.synonix.capanalyzer.device.EsyAdcDevice;
import com.synonix.capanalyzer.device.EsyServoSystemMac;
import com.synonix.capanalyzer.device.EsyServoSystemNoPlc;
import com.synonix.capanalyzer.device.EsyServoSystemPlc;
import com.synonix.capanalyzer.http.EsyHttpServer;
import com.synonix.lib.SynoNixListener;
import com.synonix.lib.EsyLocaleHelper;
import com.synonix.lib.EsyOneNetMqttClient;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.hardware.EsyGpioKey;
import com.synonix.lib.hardware.EsyGpioOut;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.ui.EsyEditText;
import com.google.android.things.pio.Gpio;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.loader.a.PluginAppCompatActivity;
import com.qihoo360.replugin.model.PluginInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MainActivity extends PluginAppCompatActivity implements EsyOneNetMqttClient.EsyMqttListener, SynoNixListener, EsyGpioOut.OnGpioOutPwmEndListener {

    /**
     * Log tag used for every log line this activity writes.
     */
    public static final String TAG = "MAIN_ACTIVITY";

    /**
     * Created while the activity is constructed on the main thread, so everything posted here runs
     * on the UI thread: the one-second ticker, the Z-window expiry checks, the alert timeout and
     * the auth re-show; onDestroy clears it.
     */
    public Handler handler = new Handler();

    public TextView textViewTime = null;

    public TextView textViewTitle = null;

    public TextView textViewAlert = null;

    public TextView spaceAuth = null;

    /**
     * Maps each tab radio button id to the Fragment class shown for it; the class is created by
     * reflection, so every class here needs a public no-argument constructor.
     */
    public HashMap<Integer, Class> tabConfigMap = new HashMap<>();

    public PopupWindow popupWindowAlert = null;

    public TextView textViewAlertPopupContent = null;

    /**
     * Keeps a second auth popup from opening while one is already on screen.
     */
    public boolean isAuthPopupShown = false;

    /**
     * Thread currently running startServo; stopServo interrupts it so the delayed enable of servo
     * 1 does not happen after a stop.
     */
    public Thread servoStartThread = null;

    /**
     * Sets the locale before any resources are loaded, so this activity's strings come out in the
     * chosen language. Manifest metadata supplies the defaults, falling back to zh and CN, and
     * EsyLocaleHelper is given these as defaults for the persisted choice. If anything throws, for
     * example when the manifest has no metadata, the trace is printed and the locale update is
     * skipped.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String defaultLanguageWithCountry = ai.metaData.getString("default_language");
            if (defaultLanguageWithCountry == null) {
                defaultLanguageWithCountry = "zh";
            }
            String defaultCountry = ai.metaData.getString("default_country");
            if (defaultCountry == null) {
                defaultCountry = "CN";
            }
            GlobalData.language = EsyLocaleHelper.getPersistedLanguage(getBaseContext(), defaultLanguageWithCountry);
            GlobalData.country = EsyLocaleHelper.getPersistedCountry(getBaseContext(), defaultCountry);
            EsyLocaleHelper.updateResourcesLegacy(getBaseContext(), GlobalData.language, GlobalData.country);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);// 软键盘弹出时平移窗口
        // Lowers the priority of the calling main thread; the Z-signal thread created below runs
        // at urgent-audio priority instead.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
        // Runs before initAll, whose steps read EsyUtils.app and EsyUtils.packageName.
        EsyUtils.init(this, "com.synonix.capanalyzer", 0, 768, 1.5f);
        // The callback runs when an edit field's value breaks its limit. The view's tag is the key
        // into settingsContraintMap, and the pair holds the two bounds put into the message. A tag
        // type of "S" chooses the string-length message, any other type the value message. For
        // example, a pair of (1, 100) formats the message with "1" and "100". Views with no tag or
        // no entry show nothing.
        EsyEditText.initStatic(GlobalData.lock, GlobalData.class.getName(), GlobalData.settingsContraintMap, (v) -> {
            if (v.getTag() == null) {
                return;
            }
            Pair constraint = GlobalData.settingsContraintMap.get(String.valueOf(v.getTag()));
            if (constraint == null) {
                return;
            }
            MessageBox.show(String.format(getResources().getString(v.tagType.compareTo("S") == 0 ? R.string.input_string_length_exceed_limit : R.string.input_exceed_limit), String.valueOf(constraint.first), String.valueOf(constraint.second)));
        });
        // Until landscape is requested only the placeholder layout is shown. The full layout and
        // initAll run once landscape is in effect, either here or in onConfigurationChanged.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.dummy);
        } else {
            setContentView(R.layout.activity_main);
            initAll();
        }
    }

    /**
     * Order matters: initData fills in the product id, device credentials, servo type bits and
     * password that initUI and initDevice read.
     */
    private void initAll() {
        initData();
        initUI();
        initDevice();
    }

    private void initUI() {
        // Makes the tab buttons mutually exclusive by hand. Checking one unchecks all the others
        // and replaces the content area with a new instance of that button's mapped Fragment
        // class.
        CompoundButton.OnCheckedChangeListener tabChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Uncheck events, including those the loop below causes, are ignored, so only the
                // newly checked button swaps the fragment.
                if (!b) {
                    return;
                }
                for (Map.Entry<Integer, Class> entry : tabConfigMap.entrySet()) {
                    // The Integer key is unboxed for the comparison with the int id, so the ids
                    // are compared by value.
                    if (entry.getKey() != compoundButton.getId()) {
                        ((RadioButton)findViewById(entry.getKey())).setChecked(false);
                    }
                    else {
                        // 显示对应界面
                        try {
                            // If creating the fragment fails, the trace is printed and the content
                            // area keeps its current fragment.
                            Fragment newFragment = (Fragment) entry.getValue().newInstance();
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.frameLayoutContent, newFragment);
                            transaction.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        };
        // Eight tabs; each id below must exist in activity_main as a RadioButton, or the loop that
        // attaches the listener fails on the cast or on null.
        tabConfigMap.put(R.id.radioButtonHome, FragmentHome.class);
        tabConfigMap.put(R.id.radioButtonOscilloscope, FragmentOscilloscope.class);
        tabConfigMap.put(R.id.radioButtonAdvanced, FragmentAdvanced.class);
        tabConfigMap.put(R.id.radioButtonAdjustment, FragmentAdjustment.class);
        tabConfigMap.put(R.id.radioButtonViewDetail, FragmentViewDetail.class);
        tabConfigMap.put(R.id.radioButtonMicrowaveCalibration, FragmentMicrowaveCalibration.class);
        tabConfigMap.put(R.id.radioButtonHistory, FragmentHistoryOutput.class);
        tabConfigMap.put(R.id.radioButtonSystem, FragmentSystem.class);
        for (Integer id : tabConfigMap.keySet()) {
            ((RadioButton) findViewById(id)).setOnCheckedChangeListener(tabChangeListener);
        }
        ((Button) findViewById(R.id.buttonAlert)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alert view is not a tab, so every tab is unchecked first; each uncheck
                // reaches the tab listener with false and does nothing.
                uncheckAllTabs();
                Fragment newFragment = new FragmentAlert();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameLayoutContent, newFragment);
                transaction.commit();
            }
        });

        textViewAlert = (TextView) findViewById(R.id.textViewAlert);
        textViewTime = (TextView) findViewById(R.id.textViewTime);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);

        // Ticker that reposts itself every 1000 ms until onDestroy clears the handler. Under
        // GlobalData.lock, and only while history checkpoints exist, it saves the output for the
        // current checkpoint and publishes the newest unreported output over MQTT. It then updates
        // the clock text.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long timeStamp = System.currentTimeMillis();
                synchronized (GlobalData.lock) {
                    if (!GlobalData.historyCheckPointList.isEmpty()) {
                        // 存储已有打点时间点的输出
                        long pointTimeStamp = HistoryCheckPoint.getCurrentCheckPointTimeStamp(GlobalData.lastTickTime);
                        if (timeStamp >= pointTimeStamp) {
                            OutputData.saveCurrentData(pointTimeStamp);
                        }
                        // 上报最后的输出数据
                        if (GlobalData.mqttClient.client.isConnected() && !GlobalData.isReportingHistory) {
                            OutputData lastUnreportedOutputData = OutputData.loadLastUnreported();
                            // The record is sent only if its time is not in the future and it is
                            // newer than the last acknowledged timestamp, so rows already
                            // confirmed are not sent again.
                            if (lastUnreportedOutputData != null && timeStamp >= lastUnreportedOutputData.timeStamp && lastUnreportedOutputData.timeStamp > GlobalData.reportedHistoryTimeStamp) {
                                GlobalData.isReportingHistory = true;
                                // Builds a payload with a single "output" datastream holding one
                                // point, stamped with the record's timestamp and carrying the
                                // whole record as its value.
                                EsyOneNetMqttClient.DataStreamType1 dsType1 = new EsyOneNetMqttClient.DataStreamType1();
                                EsyOneNetMqttClient.DataStreamType1.DataStream ds = new EsyOneNetMqttClient.DataStreamType1.DataStream();
                                dsType1.datastreams.add(ds);
                                ds.id = "output";
                                EsyOneNetMqttClient.DataStreamType1.DataPoint dp = new EsyOneNetMqttClient.DataStreamType1.DataPoint();
                                dp.at = String.valueOf(lastUnreportedOutputData.timeStamp);
                                dp.value = lastUnreportedOutputData;
                                ds.datapoints.add(dp);
                                try {
                                    // The OutputData passed last is what the publish callbacks
                                    // expect, since they act only on tokens whose user context is
                                    // an OutputData.
                                    GlobalData.mqttClient.report1(dsType1, 0, lastUnreportedOutputData);
                                } catch (Exception e) {
                                    GlobalData.isReportingHistory = false;
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Written outside the lock after the checks above, so the next tick derives its
                // checkpoint from this tick's time.
                GlobalData.lastTickTime = timeStamp;
                // Shows the date and the time on two lines in the configured time zone.
                textViewTime.setText(EsyUtils.getDateFormat("yyyy-MM-dd\nHH:mm:ss", GlobalData.timeZone).format(new Date(timeStamp)));
                handler.postDelayed(this, 1000);
            }
        }, 1000);

        findViewById(R.id.buttonPowerOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Powers off only after the user confirms; a waiting dialog is shown first.
                MessageBox.show(getResources().getString(R.string.power_off_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View v, int resultType) {
                        if (resultType == MessageBox.RESULT_OK) {
                            DialogWaiting.show();
                            EsyUtils.powerOff();
                        }
                    }
                });
            }
        });

        ((RadioButton) findViewById(R.id.radioButtonHome)).setChecked(true);

        spaceAuth = (TextView) findViewById(R.id.spaceAuth);
        // The auth area is shown only when a password is set; an empty password hides it from the
        // start.
        spaceAuth.setVisibility(GlobalData.password.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        spaceAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAuthPopupShown) {
                    return;
                }
                isAuthPopupShown = true;
                // Full-screen, focusable popup built from dialog_auth; touches outside it do not
                // dismiss it.
                View contentView = ((LayoutInflater)EsyUtils.app.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_auth, null);
                PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                // The back key also dismisses the popup, so the flag is cleared on every dismiss.
                popupWindow.setOnDismissListener(() -> isAuthPopupShown = false);
                contentView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText editTextPassword = (EditText) contentView.findViewById(R.id.editTextPassword);
                        TextView textViewResult = (TextView) contentView.findViewById(R.id.textViewResult);
                        // Needs an exact match with the stored password; on a mismatch an error
                        // text is shown and the popup stays open.
                        if (String.valueOf(editTextPassword.getText()).compareTo(GlobalData.password)!= 0) {
                            textViewResult.setText(EsyUtils.app.getString(R.string.wrong_password));
                            return;
                        }
                        // A correct password hides the auth area for passwordValidDuration
                        // seconds, for example 60 gives 60000 ms. After that the area's visibility
                        // is set again from whatever password is then in force.
                        spaceAuth.setVisibility(View.INVISIBLE);
                        isAuthPopupShown = false;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                spaceAuth.setVisibility(GlobalData.password.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                            }
                        },GlobalData.passwordValidDuration * 1000);
                        // Dismissing also runs the dismiss listener, which clears isAuthPopupShown
                        // as well.
                        popupWindow.dismiss();
                    }
                });
                contentView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel closes the popup without changing the auth area.
                        popupWindow.dismiss();
                        isAuthPopupShown = false;
                    }
                });
            }
        });

    }
    /**
     * Any exception stops the rest of this method and leaves the later GlobalData fields at their
     * earlier values. This includes missing metadata, which also means dbHelper is not created and
     * loadGlobalSettings is not called. The database helper is kept ahead of loadGlobalSettings.
     */
    private void initData() {
        try {
            // JVM-wide default connect and read timeouts for URL connections, taken from
            // GlobalConst.
            System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(GlobalConst.HTTP_CONNECT_TIMEOUT));
            System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(GlobalConst.HTTP_READ_TIMEOUT));
            // 版本号
            PluginInfo pi = RePlugin.getPluginInfo(EsyUtils.packageName);
            if (pi == null) {
                PackageInfo packageInfo = EsyUtils.getPackageInfo(EsyUtils.app);
                GlobalData.versionCode = packageInfo.versionCode;
            } else {
                GlobalData.versionCode = pi.getVersion();
            }
            // 硬件
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            GlobalData.esyChannel = ai.metaData.getString("esy_channel");
            // String.valueOf turns a missing key into the text "null" rather than a null
            // reference, so these fields hold "null" when the key is absent.
            GlobalData.esyProductId = String.valueOf(ai.metaData.get("esy_product_id"));
            GlobalData.esyDeviceId = String.valueOf(ai.metaData.get("esy_device_id"));
            GlobalData.esyDeviceAuth = String.valueOf(ai.metaData.get("esy_device_auth"));
            // A missing key yields "null", which matches none of the names below, so no servo bit
            // is added in that case.
            String temp = String.valueOf(ai.metaData.get("esy_servo_system_type"));
            if (temp != null && !temp.isEmpty()) {
                // The value is a '|'-separated list whose items are ORed into the existing bits
                // without clearing them first. For example "plc|major" adds SERVO_TYPE_PLC and
                // SERVO_TYPE_MAJOR; unknown items are skipped.
                String[] tempSplit = temp.split("\\|");
                for (String tempItem : tempSplit) {
                    if (tempItem.compareTo("plc") == 0) {
                        GlobalData.esyServoSystemType |= GlobalConst.SERVO_TYPE_PLC;
                    } else if (tempItem.compareTo("stick_sender") == 0) {
                        GlobalData.esyServoSystemType |= GlobalConst.SERVO_TYPE_STICK_SENDER;
                    } else if (tempItem.compareTo("acc") == 0) {
                        GlobalData.esyServoSystemType |= GlobalConst.SERVO_TYPE_ACC;
                    } else if (tempItem.compareTo("major") == 0) {
                        GlobalData.esyServoSystemType |= GlobalConst.SERVO_TYPE_MAJOR;
                    } else if (tempItem.compareTo("dec") == 0) {
                        GlobalData.esyServoSystemType |= GlobalConst.SERVO_TYPE_DEC;
                    }
                }
            } else {
                GlobalData.esyServoSystemType = GlobalConst.SERVO_TYPE_NONE;
            }
            // Bundle.getBoolean gives false when the key is missing.
            GlobalData.uiRtl = ai.metaData.getBoolean("ui_rtl");
            // Parsed like the servo type list: '|'-separated names ORed into esyFeature, with
            // unknown names and the "null" of a missing key matching nothing.
            temp = String.valueOf(ai.metaData.get("esy_feature"));
            if (temp != null && !temp.isEmpty()) {
                String[] tempSplit = temp.split("\\|");
                for (String tempItem : tempSplit) {
                    if (tempItem.compareTo("hide_ard") == 0) {
                        GlobalData.esyFeature |= GlobalConst.FEATURE_HIDE_ARD;
                    } else if (tempItem.compareTo("hide_high_n_low_value") == 0) {
                        GlobalData.esyFeature |= GlobalConst.FEATURE_HIDE_HIGH_N_LOW_VALUE;
                    } else if (tempItem.compareTo("fix_work_mode_capsule") == 0) {
                        GlobalData.esyFeature |= GlobalConst.FEATURE_FIX_WORK_MODE_CAPSULE;
                    } else if (tempItem.compareTo("simple_reject") == 0) {
                        GlobalData.esyFeature |= GlobalConst.FEATURE_SIMPLE_REJECT;
                    } else if (tempItem.compareTo("fix_cal_mode_std") == 0) {
                        GlobalData.esyFeature |= GlobalConst.FEATURE_FIX_CAL_MODE_STD;
                    }
                }
            }
            // parseBoolean is true only for "true" in any case, so a missing key ("null") gives
            // false.
            GlobalData.useStickSensor = Boolean.parseBoolean(String.valueOf(ai.metaData.get("use_stick_sensor")));
            GlobalData.defaultTimeZone = String.valueOf(ai.metaData.get("default_time_zone"));
            // 数据库
            GlobalData.dbHelper = new DeviceDbHelper(getApplicationContext());
            // 其他数据
            GlobalData.loadGlobalSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background thread whose looper delivers the Z-pin and external-alert edge events handed to
     * gpioInOpen below. It is started in initDevice and quit in onDestroy.
     */
    private HandlerThread handlerThreadZSignal = new HandlerThread("SynoNixUtils", android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    /**
     * Sets up the servers, the MQTT link and each product's GPIO. One try block covers everything
     * after the HTTP server, so a failure at any step skips the remaining steps and offers a
     * reboot.
     */
    private void initDevice() {
        // The record server (GET /record) starts once; a failure to start it stops nothing else.
        if (GlobalData.httpServer == null) {
            try {
                GlobalData.httpServer = new EsyHttpServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The listener is added before connect, so callbacks from the first connection attempt
            // reach this activity.
            GlobalData.mqttClient.addListener(MainActivity.this);
            GlobalData.mqttClient.connect(GlobalData.esyDeviceId, GlobalData.esyProductId, GlobalData.esyDeviceAuth, GlobalConst.MQTT_RECONNECT_INTERVAL);
            handlerThreadZSignal.start();
            // Z-pin edges run on the Z-signal thread and are handled in onGpioEdgeCallback under
            // PIN_Z.
            SynoNixUtils.gpioInOpen(GlobalConst.PIN_Z, 1, 1, new Handler(handlerThreadZSignal.getLooper()));
            // The external alert input sits on a different pin for each product; the edge callback
            // checks the matching pin name.
            if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0) {
                SynoNixUtils.gpioInOpen(GlobalConst.PIN_EXTERNAL_ALERT_EXT, 1, 2, new Handler(handlerThreadZSignal.getLooper()));
            } else if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {
                SynoNixUtils.gpioInOpen(GlobalConst.PIN_EXTERNAL_ALERT_INT, 1, 2, new Handler(handlerThreadZSignal.getLooper()));
            }
            // Per-product hardware: the EXT analyzer has a PLC or a non-PLC variant, chosen by the
            // servo type bits; the INT analyzer drives ARD, encoder-alert and reject outputs; the
            // MAC analyzer has its own servo and object-detect pins.
            if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0) {
                GlobalData.gpioOutServoStopIndicator = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_SERVO_STOP_INDICATOR, 1, 1, true);
                if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_PLC) != 0) { // plc
                    GlobalData.gpioOutRpiReady = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_RPI_READY, 2, 1, false);
                    GlobalData.gpioInDecelerateWheelBreakdown = SynoNixUtils.gpioInOpen(GlobalConst.PIN_ALERT_DECELERATE_WHEEL_BREAKDOWN, 0, 0);
                    GlobalData.gpioInStickSenderWheelBreakdown = SynoNixUtils.gpioInOpen(GlobalConst.PIN_ALERT_STICK_SENDER_WHEEL_BREAKDOWN, 0, 0);
                    GlobalData.servoSystem = new EsyServoSystemPlc();
                } else { // 非 plc
                    GlobalData.gpioInStickBlockSide = SynoNixUtils.gpioInOpen(GlobalConst.PIN_STICK_BLOCK_SIDE, 1, 0);
                    // Press events for the start and stop keys arrive in onGpioKeyCallback, tagged
                    // with these pin names.
                    SynoNixUtils.gpioKeyOpen(GlobalConst.PIN_SERVO_START, EsyGpioKey.LogicState.PRESSED_WHEN_LOW, 100); // 启动按钮
                    GlobalData.gpioInServoStop = SynoNixUtils.gpioKeyOpen(GlobalConst.PIN_SERVO_STOP, EsyGpioKey.LogicState.PRESSED_WHEN_LOW, 40); // 停止按钮
                    GlobalData.gpioOutNegtivePressureFan = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_NEGTIVE_PRESSURE_FAN, 2, 1, false);
                    GlobalData.gpioOutEnableServo1 = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_ENABLE_SERVO_1, 2, 1, false);
                    GlobalData.gpioOutEnableServo2 = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_ENABLE_SERVO_2, 2, 1, false);
                    GlobalData.gpioOutServoStartIndicator = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_SERVO_START_INDICATOR, 2, 1, true);
                    GlobalData.gpioInAlertServoBreakdown = SynoNixUtils.gpioInOpen(GlobalConst.PIN_ALERT_SERVO_BREAKDOWN, 1, 0);
                    GlobalData.gpioInAlertBrassMantle = SynoNixUtils.gpioInOpen(GlobalConst.PIN_ALERT_BRASS_MANTLE, 1, 0);
                    GlobalData.gpioInAlertMaterialGate = SynoNixUtils.gpioInOpen(GlobalConst.PIN_ALERT_MATERIAL_GATE, 1, 0);
                    GlobalData.gpioInAlertDeccGate = SynoNixUtils.gpioInOpen(GlobalConst.PIN_ALERT_DECC_GATE, 1, 0);
                    // 轮询报警输入，出现报警时停止伺服
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (SynoNixUtils.isPhone) {
                                return;
                            }
                            while (GlobalData.isRunning) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Brass mantle, material gate and decc gate count as alarms when
                                // they read true; stick block side and servo breakdown count as
                                // alarms when they read false. An alarm that stays active is
                                // reported again on every poll, while stopServo returns at once
                                // when the servo is already stopped.
                                if (GlobalData.gpioInAlertBrassMantle.getValue()) {
                                    Alert.addAlert(Alert.TYPE_BRONZE_WHEEL_MANTLE);
                                    ((MainActivity)EsyUtils.app).stopServo(true);
                                } else if (GlobalData.gpioInAlertMaterialGate.getValue()) {
                                    Alert.addAlert(Alert.TYPE_MATERIAL_GATE);
                                    ((MainActivity)EsyUtils.app).stopServo(true);
                                } else if (GlobalData.gpioInAlertDeccGate.getValue()) {
                                    Alert.addAlert(Alert.TYPE_DECC_WHEEL_GATE);
                                    ((MainActivity)EsyUtils.app).stopServo(true);
                                } else if (!GlobalData.gpioInStickBlockSide.getValue()) {
                                    Alert.addAlert(Alert.TYPE_STICK_BLOCK_SIDE);
                                    ((MainActivity)EsyUtils.app).stopServo(true);
                                } else if (!GlobalData.gpioInAlertServoBreakdown.getValue()) {
                                    Alert.addAlert(Alert.TYPE_SERVO_BREAKDOWN);
                                    ((MainActivity)EsyUtils.app).stopServo(true);
                                }
                            }
                        }
                    }).start();
                    // Assigned after the poll thread starts; that thread does not read
                    // servoSystem.
                    GlobalData.servoSystem = new EsyServoSystemNoPlc();
                }
                // Opens whichever servo system the PLC check chose; the USB receiver later opens
                // or closes it again on attach and detach.
                GlobalData.servoSystem.open();
            } else if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {
                GlobalData.gpioOutResetNotify = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_RESET_NOTIFY, 1, 1, true);

                GlobalData.gpioOutArdLeft = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_ARD_LEFT, 2, 1, true);
                // When an ARD pulse sequence on either side ends, the ARD state returns to
                // comparing if ARD is enabled, or to idle if it is not. The update is made under
                // GlobalData.lock.
                GlobalData.gpioOutArdLeft.addPwmEndListener(new EsyGpioOut.OnGpioOutPwmEndListener() {
                    @Override
                    public void onGpioOutPwmEnd(String tag) {
                        synchronized (GlobalData.lock) {
                            GlobalData.ardState = GlobalData.currentAnalysisSettings.ardEnabled ? GlobalConst.ARD_STATE_COMPARING : GlobalConst.ARD_STATE_IDLE;
                        }
                    }
                });
                GlobalData.gpioOutArdRight = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_ARD_RIGHT, 2, 1, true);
                GlobalData.gpioOutArdRight.addPwmEndListener(new EsyGpioOut.OnGpioOutPwmEndListener() {
                    @Override
                    public void onGpioOutPwmEnd(String tag) {
                        synchronized (GlobalData.lock) {
                            GlobalData.ardState = GlobalData.currentAnalysisSettings.ardEnabled ? GlobalConst.ARD_STATE_COMPARING : GlobalConst.ARD_STATE_IDLE;
                        }
                    }
                });

                GlobalData.gpioOutAlertEncoder = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_ALERT_ENCODER, 1, 1, true);
                // Sets the encoder alert output high at startup; the Z-window expiry check pushes
                // the same event each time the window runs out.
                GlobalData.gpioOutAlertEncoder.pushEvent(new EsyGpioOut.GpioEventOutGpio(true), true);

                GlobalData.gpioOutRejectSolenoidValveEnable = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_REJECT_SOLENOID_VALVE_ENABLE, 1, 1, true);
                GlobalData.displayRejectSolenoidValveEnable();
            } else if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_MAC_ANALYZER) == 0) {
                SynoNixUtils.gpioKeyOpen(GlobalConst.PIN_SERVO_START, EsyGpioKey.LogicState.PRESSED_WHEN_LOW, 100); // 启动按钮
                SynoNixUtils.gpioKeyOpen(GlobalConst.PIN_SERVO_STOP, EsyGpioKey.LogicState.PRESSED_WHEN_LOW, 40); // 停止按钮
                GlobalData.gpioOutEnableServo1 = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_ENABLE_SERVO_MAC, 2, 1, false);
                GlobalData.gpioInObjectDetect = SynoNixUtils.gpioInOpen(GlobalConst.PIN_OBJ_DETECT_MAC, 1, 3);
                GlobalData.gpioOutObjectDetectRelay = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_OBJ_DETECT_MAC_RELAY, 2, 1, false);
                // Copies the object-detect input to its relay once at startup; later edges on that
                // pin copy it again in onGpioEdgeCallback.
                GlobalData.gpioOutObjectDetectRelay.setValue(GlobalData.gpioInObjectDetect.getValue());
                GlobalData.gpioInAlertChangeSpeedServoBreakdown = SynoNixUtils.gpioInOpen(GlobalConst.PIN_ALERT_CHANGE_SPEED_SERVO_BREAKDOWN, 1, 0);
                GlobalData.gpioInAlertDecelaratorServoBreakdown = SynoNixUtils.gpioInOpen(GlobalConst.PIN_ALERT_DECELARATOR_SERVO_BREAKDOWN, 1, 0);
                GlobalData.servoSystem = new EsyServoSystemMac();
                GlobalData.servoSystem.open();
                // 轮询伺服故障输入，出现故障时关闭伺服使能
                new Thread(() -> {
                    if (SynoNixUtils.isPhone) {
                        return;
                    }
                    while (GlobalData.isRunning) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!GlobalData.gpioInAlertChangeSpeedServoBreakdown.getValue()) {
                            Alert.addAlert(Alert.TYPE_CHANGE_SPEED_SERVO_BREAKDOWN);
                            GlobalData.gpioOutEnableServo1.setValue(false);
                            continue;
                        }
                        if (GlobalData.gpioInAlertDecelaratorServoBreakdown.getValue()) {
                            Alert.addAlert(Alert.TYPE_DECELATOR_SERVO_BREAKDOWN);
                            GlobalData.gpioOutEnableServo1.setValue(false);
                        }
                    }
                }).start();
            }
            // Edges on the data-sync pin queue ADC events in onGpioEdgeCallback.
            SynoNixUtils.gpioInOpen(GlobalConst.PIN_DATA_SYNC, 1, 1);
            GlobalData.ds3231Rtc.open();
            GlobalData.adcDevice.open();
            GlobalData.microwaveController.open();
            // Registered last, after every pin and GlobalData field used by the edge and key
            // callbacks has been set.
            SynoNixUtils.addListener(MainActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
            // Shows an internal-error box; OK shows a waiting dialog and reboots the device.
            MessageBox.show(EsyUtils.app.getResources().getString(R.string.internal_error), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                @Override
                public void onResult(View v, int resultType) {
                    if (resultType == MessageBox.RESULT_OK) {
                        DialogWaiting.show();
                        EsyUtils.reboot();
                    }
                }
            });
        }
    }

    /**
     * 监听USB插拔
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        // Only the servo USB device, matched by vendor and product id and only on the EXT or MAC
        // analyzers, opens or closes the servo system. Other devices are only logged.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (device != null) {
                    Log.e(TAG, "device attached" + device.getVendorId() + ", " + device.getProductId());
                    if ((GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0
                    || GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_MAC_ANALYZER) == 0)
                            && device.getVendorId() == GlobalConst.SERVO_USB_VENDOR_ID
                            && device.getProductId() == GlobalConst.SERVO_USB_PRODUCT_ID
                    ) {
                        GlobalData.servoSystem.open();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.e(TAG, "device detached" + device.getVendorId() + ", " + device.getProductId());
                if ((GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0
                || GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_MAC_ANALYZER) == 0)
                        && device.getVendorId() == GlobalConst.SERVO_USB_VENDOR_ID
                        && device.getProductId() == GlobalConst.SERVO_USB_PRODUCT_ID
                ) {
                    GlobalData.servoSystem.close();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so attach and detach events are
        // handled only while the activity is in the foreground.
        IntentFilter usbDeviceStateFilter = new IntentFilter();
        usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, usbDeviceStateFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(usbReceiver);
    }

    /**
     * Each uncheck reaches the tab listener with false, which returns at once, so the content area
     * is not changed here.
     */
    public void uncheckAllTabs() {
        for (Map.Entry<Integer, Class> entry : tabConfigMap.entrySet()) {
            ((RadioButton)findViewById(entry.getKey())).setChecked(false);
        }
    }

    /**
     * Screens that are not tabs uncheck every tab and then replace the content area with a new
     * instance.
     */
    public void showFragmentPreset() {
        uncheckAllTabs();
        Fragment newFragment = new FragmentPreset();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }

    public void showDailyCheckPoint() {
        uncheckAllTabs();
        Fragment newFragment = new FragmentDailyCheckPoint();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();

    }

    public void showCheckIngore() {
        uncheckAllTabs();
        Fragment newFragment = new FragmentCheckIgnore();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }

    public void showCustomizeMaterial() {
        uncheckAllTabs();
        Fragment newFragment = new FragmentCutomizeMaterial();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }
    /**
     * Checking the radio button fires the tab listener, which replaces the content with a new
     * FragmentAdvanced.
     */
    public void showFragmentAdvanced() {
        ((RadioButton)findViewById(R.id.radioButtonAdvanced)).setChecked(true);
    }

    public void showFragmentViewDetail() {
        ((RadioButton)findViewById(R.id.radioButtonViewDetail)).setChecked(true);
    }

    public void showFragmentSystem() {
        ((RadioButton)findViewById(R.id.radioButtonSystem)).setChecked(true);
    }

    public void showFragmentTimeZone() {
        uncheckAllTabs();
        Fragment newFragment = new FragmentTimeZone();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }

    public void showFragmentLanguage() {
        uncheckAllTabs();
        Fragment newFragment = new FragmentLanguage();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }

    /**
     * Added rather than replaced, so the detail screen sits on top of the current fragment and
     * removeFragment can take it off again.
     */
    public void showFragmentHistoryOutputDataDetail() {
        Fragment newFragment = new FragmentHistoryOutputDetail();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }
    public void removeFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    /**
     * Only ids registered in tabConfigMap carry the listener that swaps the fragment.
     */
    public void showFragment(int id) {
        ((RadioButton)findViewById(id)).setChecked(true);
    }

    /**
     * The title is drawn in opaque dark red while history settings are in use and in black
     * otherwise. The status suffix reads as stopped once the Z window has expired, and text equal
     * to what is shown is not set again.
     */
    public void setTitle(String title) {
        textViewTitle.setTextColor(GlobalData.isHistorySettings ? 0xFFC50500 : 0xFF000000);
        String displayTitle = title + GlobalData.getLockedResultTitle() + " - " +
                getResources().getString(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime ? R.string.stick_sent_stop : R.string.stick_sending);
        if (textViewTitle.getText().toString().compareTo(displayTitle) == 0) return;
        textViewTitle.setText(displayTitle);
    }

    /**
     * Any pending clear is removed first, so the newest alert always stays for the full
     * ALERT_SHOW_DURATION before the text is emptied.
     */
    public void setAlert(String alert) {
        handler.removeCallbacks(alertExpiredCallback);
        if (alert.compareTo(textViewAlert.getText().toString()) != 0) {
            textViewAlert.setText(alert);
        }
        handler.postDelayed(alertExpiredCallback, GlobalConst.ALERT_SHOW_DURATION);
    }
    private Runnable alertExpiredCallback = new Runnable() {
        @Override
        public void run() {
            textViewAlert.setText("");
        }
    };

    /**
     * When the orientation changes to landscape, the full layout is set and initAll runs again;
     * portrait changes are ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setContentView(R.layout.activity_main);
                initAll();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the alarm polling threads once their current sleep finishes.
        GlobalData.isRunning = false;
        GlobalData.adcDevice.close();
        GlobalData.servoSystem.close();
        GlobalData.microwaveController.close();
        SynoNixUtils.removeListener(MainActivity.this);
        GlobalData.mqttClient.removeListener(MainActivity.this);
        EsyUtils.cleanup();
        if (GlobalData.dbHelper != null) GlobalData.dbHelper.close();
        // Ends the one-second ticker and the pending Z checks, and the Z-signal thread.
        handler.removeCallbacksAndMessages(null);
        // quitSafely lets messages already due on the Z-signal thread finish before its looper
        // stops.
        handlerThreadZSignal.quitSafely();
    }

    @Override
    public void onMqttConnectionLost() {
        Log.e(TAG, "MQTT 连接断开，开始重新连接");
    }

    @Override
    public void onMqttMessageArrived(String topic, MqttMessage message) {
        // Payloads that fail to parse leave cmd null and are dropped.
        EsyOneNetMqttClient.EsyMqttCmd cmd = null;
        try {
            cmd = EsyUtils.om.readValue(message.getPayload(), EsyOneNetMqttClient.EsyMqttCmd.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cmd != null) {
            // Commands whose auth is missing or differs from this device's auth are ignored.
            if (cmd.auth == null || cmd.auth.compareTo(GlobalData.esyDeviceAuth) != 0) return;
            MqttCmdHandler.process(cmd);
        }
    }

    @Override
    public void onMqttConnectSuccess() {
        Log.e(TAG, "MQTT 连接成功");
    }

    @Override
    public void onMqttConnectFailed() {
        Log.e(TAG, "MQTT 连接失败");
    }

    @Override
    public void onMqttPublishSuccess(IMqttToken asyncActionToken) {
        // Only publishes tagged with an OutputData are history reports; all others are ignored.
        if (asyncActionToken.getUserContext() == null) return;
        if (asyncActionToken.getUserContext() instanceof OutputData) {
            OutputData outputData = (OutputData) asyncActionToken.getUserContext();
            // Stores the acknowledged timestamp, then saves it as a setting on the UI thread and
            // clears the in-flight flag there, so the next tick can send the following record.
            GlobalData.reportedHistoryTimeStamp = outputData.timeStamp;
            runOnUiThread(() -> {
                GlobalData.setGlobalSettingsItem("reportedHistoryTimeStamp", String.valueOf(GlobalData.reportedHistoryTimeStamp));
                GlobalData.isReportingHistory = false;
                Log.e(TAG, "output published " + outputData.timeStamp);
            });
        }
    }

    @Override
    public void onMqttPublishFailed(IMqttToken asyncActionToken) {
        if (asyncActionToken.getUserContext() == null) return;
        if (asyncActionToken.getUserContext() instanceof OutputData) {
            // A failed history publish only clears the in-flight flag; reportedHistoryTimeStamp is
            // unchanged, so the next tick sends the same record again.
            GlobalData.isReportingHistory = false;
        }
    }

    public long lastDataSyncTime = 0;

    /**
     * Dispatches by pin name. Data-sync edges feed the ADC, Z edges keep a three-second sampling
     * window open, and the remaining pins are handled only for the product they belong to.
     */
    @Override
    public void onGpioEdgeCallback(Gpio gpio) {
        if (gpio.getName().compareTo(GlobalConst.PIN_DATA_SYNC) == 0) {
            // Data-sync edges are dropped while the ADC's SPI device is not open.
            if (GlobalData.adcDevice.spiDevice == null) {
                return;
            }
            GlobalData.adcDevice.addEvent(new EsyAdcDevice.Event(1));
        } else if (gpio.getName().compareTo(GlobalConst.PIN_Z) == 0) {
            // Each Z edge moves the window's end to now plus 3000 ms, so the gap between two ends
            // equals the gap between the two edges. For example, edges at 10000 and 10800 give
            // ends of 13000 and 13800 and a z_interval of 800.
            GlobalData.lastSampleActiveExpiredTime = GlobalData.sampleActiveExpiredTime;
            GlobalData.sampleActiveExpiredTime = System.currentTimeMillis() + 3000;
            if (GlobalData.lastSampleActiveExpiredTime > 0) {
                GlobalData.z_interval = GlobalData.sampleActiveExpiredTime - GlobalData.lastSampleActiveExpiredTime;
            }
            // Both EXT and INT store the learned interval only for a later edge; the first edge
            // after a reset has no previous end and leaves it unchanged.
            if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0 && GlobalData.lastSampleActiveExpiredTime != 0) {
                GlobalData.lastZSignalLearnInterval = (int) (GlobalData.sampleActiveExpiredTime - GlobalData.lastSampleActiveExpiredTime);
            } else if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {
                if (GlobalData.lastSampleActiveExpiredTime != 0) {// 后续信号
                    GlobalData.lastZSignalLearnInterval = (int) (GlobalData.sampleActiveExpiredTime - GlobalData.lastSampleActiveExpiredTime);
                }
            }
            // Each edge posts its own check, and only the check run after the last edge finds the
            // window expired. For example, edges at 0 and 1000 post checks for 3000, when the end
            // is 4000 and nothing happens, and for 4000, which resets the window values. It then
            // re-raises the INT encoder alert and saves any positive output and the result record.
            handler.postDelayed(() -> {
                if (System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime) {
                    GlobalData.lastSampleActiveExpiredTime = 0;// 第一次失效就重置掉
                    GlobalData.sampleActiveExpiredTime = 0;
                    GlobalData.lastZSignalLearnInterval = 0;
                    GlobalData.z_interval = 0;
                    if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {
                        GlobalData.gpioOutAlertEncoder.pushEvent(new EsyGpioOut.GpioEventOutGpio(true), true);
                    }
                    runOnUiThread(() -> {
                        // The temporary output is saved under GlobalData.lock, since the ticker
                        // and other code read currentOutputData under the same lock.
                        synchronized (GlobalData.lock) {
                            if (GlobalData.currentOutputData.output > 0) {
                                try {
                                    GlobalData.saveTempOutputData(GlobalData.currentOutputData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    // 存储当前结果
                    GlobalData.saveResultRecord();
                }
            }, 3000);
        } else if (gpio.getName().compareTo(GlobalConst.PIN_PROCESS_TIME_ALERT) == 0) {
            // The process-time alert is raised only on the MAC analyzer.
            if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_MAC_ANALYZER) == 0) {
                Alert.addAlert(Alert.TYPE_PROCESS_TIME_ALERT);
            }
        } else if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_MAC_ANALYZER) == 0) {
            // Pins not matched above reach only the branch for the current product, and each
            // branch handles one pin.
            if (gpio.getName().compareTo(GlobalConst.PIN_OBJ_DETECT_MAC) == 0) {
                if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_MAC_ANALYZER) == 0) {
                    GlobalData.gpioOutObjectDetectRelay.setValue(GlobalData.gpioInObjectDetect.getValue());
                }
            }
        } else if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0) {
            if (gpio.getName().compareTo(GlobalConst.PIN_EXTERNAL_ALERT_EXT) == 0) {
                // External alert edges count only while the Z window is open.
                if (System.currentTimeMillis() < GlobalData.sampleActiveExpiredTime) {
                    Alert.addAlert(Alert.TYPE_EXTERNAL_ALERT);
                }
            }
        } else if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {
            if (gpio.getName().compareTo(GlobalConst.PIN_EXTERNAL_ALERT_INT) == 0) {
                if (System.currentTimeMillis() < GlobalData.sampleActiveExpiredTime) {
                    Alert.addAlert(Alert.TYPE_EXTERNAL_ALERT);
                }
            }
        }
    }

    /**
     * Acts only on presses. On the EXT analyzer the start key is refused while the servo runs, or
     * while the stop input reads false or any alarm input is in its alarm state. Otherwise the
     * start indicator blinks and the servo starts when its PWM ends. On the MAC analyzer the start
     * and stop keys switch the servo enable output directly.
     */
    @Override
    public void onGpioKeyCallback(String tag, boolean isPressed) {
        if (isPressed) {
            if (tag.compareTo(GlobalConst.PIN_SERVO_START) == 0) {
                if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0) {
                    if (GlobalData.isServoRunning) {
                        return;
                    }
                    if (!GlobalData.gpioInServoStop.getValue() || !GlobalData.gpioInStickBlockSide.getValue()
                            || GlobalData.gpioInAlertBrassMantle.getValue() || GlobalData.gpioInAlertMaterialGate.getValue() || !GlobalData.gpioInAlertServoBreakdown.getValue()
                            || GlobalData.gpioInAlertDeccGate.getValue()
                    ) {
                        return;
                    }
                    // Marked running before the start sequence, so a second press or a stopServo
                    // call during the blinking is handled as running.
                    GlobalData.isServoRunning = true;
                    if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_MAJOR) != 0) { // 大马力主电机
                        GlobalData.servoSystem.writeSettings(1);
                    }
                    // Four PWM events and then a steady on are queued for the start indicator. The
                    // listener added afterwards hears the PWM end and calls startServo through
                    // onGpioOutPwmEnd.
                    GlobalData.gpioOutServoStartIndicator.pushEvent(new EsyGpioOut.GpioOutEventPwm(500, 1000, false), true);
                    GlobalData.gpioOutServoStartIndicator.pushEvent(new EsyGpioOut.GpioOutEventPwm(500, 1000, false), false);
                    GlobalData.gpioOutServoStartIndicator.pushEvent(new EsyGpioOut.GpioOutEventPwm(500, 1000, false), false);
                    GlobalData.gpioOutServoStartIndicator.pushEvent(new EsyGpioOut.GpioOutEventPwm(500, 1000, false), false);
                    GlobalData.gpioOutServoStartIndicator.pushEvent(new EsyGpioOut.GpioEventOutGpio(true), false);
                    GlobalData.gpioOutServoStartIndicator.addPwmEndListener(this);
                    GlobalData.gpioOutServoStopIndicator.pushEvent(new EsyGpioOut.GpioEventOutGpio(false), true);
                } else if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_MAC_ANALYZER) == 0) {
                    GlobalData.gpioOutEnableServo1.setValue(true);
                }
            } else if (tag.compareTo(GlobalConst.PIN_SERVO_STOP) == 0) {
                if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0) {
                    // The stop key uses the delayed disable, while alarms from the poll thread use
                    // the quick stop.
                    stopServo(false);
                } else if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_MAC_ANALYZER) == 0) {
                    GlobalData.gpioOutEnableServo1.setValue(false);
                }
            }
        }
    }

    /**
     * startServo sleeps between the two enables, so it runs on its own thread rather than on the
     * thread delivering the PWM callback.
     */
    @Override
    public void onGpioOutPwmEnd(String tag) {
        if (tag.compareTo(GlobalConst.PIN_SERVO_START_INDICATOR) == 0) {
            servoStartThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startServo();
                }
            });
            servoStartThread.start();
        }
    }

    /**
     * Turns on the fan, when present, and servo 2. After SERVO_START_ENABLE_INTERVAL it turns on
     * servo 1. An interrupt from stopServo during the wait returns before servo 1 is enabled, and
     * stopServo then removes the listener itself.
     */
    private void startServo() {
        Log.e(TAG, "servo start");
        // With the window end at zero the title shows the stopped state until the next Z edge.
        GlobalData.sampleActiveExpiredTime = 0;
        if (GlobalData.gpioOutNegtivePressureFan != null) {
            GlobalData.gpioOutNegtivePressureFan.setValue(true);
        }
        GlobalData.gpioOutEnableServo2.setValue(true);
        try {
            Thread.sleep(GlobalConst.SERVO_START_ENABLE_INTERVAL);
        } catch (InterruptedException e) {
            return;
        }
        GlobalData.gpioOutEnableServo1.setValue(true);
        // Removed so later PWM ends on this output do not start the servo again.
        GlobalData.gpioOutServoStartIndicator.removePwmEndListener(this);
    }

    /**
     * Returns at once if the servo is not running, so repeated alarm polls do not act again. A
     * quick stop drops both enables at once; a normal stop drops them after 500 ms on a separate
     * thread. In both cases the indicators are switched and the fan is turned off right away.
     */
    public void stopServo(boolean isQuickStop) {
        if (!GlobalData.isServoRunning) {
            return;
        }
        GlobalData.isServoRunning = false;
        if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_MAJOR) != 0) { // 大马力主电机
            GlobalData.servoSystem.writeSettings(1);
        }
        // The listener is removed and any start thread interrupted before the enables drop, so a
        // pending start does not enable servo 1 after this stop.
        GlobalData.gpioOutServoStartIndicator.removePwmEndListener(this);
        GlobalData.gpioOutServoStartIndicator.pushEvent(new EsyGpioOut.GpioEventOutGpio(false), true);
        if (servoStartThread != null) {
            servoStartThread.interrupt();
            servoStartThread = null;
        }
        if (!isQuickStop) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    GlobalData.gpioOutEnableServo1.setValue(false);
                    GlobalData.gpioOutEnableServo2.setValue(false);
                }
            }).start();
        } else {
            GlobalData.gpioOutEnableServo1.setValue(false);
            GlobalData.gpioOutEnableServo2.setValue(false);
        }
        GlobalData.gpioOutServoStopIndicator.pushEvent(new EsyGpioOut.GpioEventOutGpio(true), true);
        if (GlobalData.gpioOutNegtivePressureFan != null) {
            GlobalData.gpioOutNegtivePressureFan.setValue(false);
        }
    }

    /**
     * Shows the auth area whatever the stored password is; disableAuth hides it the same way.
     */
    public void enableAuth() {
        spaceAuth.setVisibility(View.VISIBLE);
    }

    public void disableAuth() {
        spaceAuth.setVisibility(View.INVISIBLE);
    }
}
