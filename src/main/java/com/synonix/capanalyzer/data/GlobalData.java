/*
 * Keeps the analyzer's process-wide state in static fields: device and GPIO handles, the active
 * and calibration analysis settings, the live, previous and locked results and output data, and a
 * string map of global settings stored as JSON in the "global" table. loadGlobalSettings must run
 * after dbHelper is set. It reads the map, picks the current AnalysisSettings, copies typed values
 * into fields, sets the default time zone and restores saved output data. setGlobalSettingsItem,
 * saveCurrentSettings and saveTempOutputData write changes back. Some shared fields are read and
 * replaced under lock. saveResultRecord drains queued results into an .xls sheet on its own
 * thread.
 */
package com.synonix.capanalyzer.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;

import com.synonix.capanalyzer.R;
import com.synonix.capanalyzer.device.EsyAdcDevice;
import com.synonix.capanalyzer.device.EsyDs3231Rtc;
import com.synonix.capanalyzer.device.EsyMicrowaveController;
import com.synonix.capanalyzer.device.EsyServoSystem;
import com.synonix.capanalyzer.http.EsyHttpServer;
import com.synonix.lib.EsyOneNetMqttClient;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.hardware.EsyGpioIn;
import com.synonix.lib.hardware.EsyGpioKey;
import com.synonix.lib.hardware.EsyGpioOut;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.ui.EsyEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import jxl.Workbook;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class GlobalData {
    /**
     * Monitor held by getCurrentFrequency, calibrationStart and the output-data restore in
     * loadGlobalSettings, so the calibration state, frequency and settings they touch are read and
     * replaced together.
     */
    public static Object lock = new Object();

    /**
     * Maps a setting path to a (lower, upper) Pair. The key prefix matches the Pair's element
     * type: "I:" keys hold Integer bounds and "F:" keys hold Float bounds. The rest of the key is
     * a field name, nested under currentAnalysisSettings where the path says so.
     */
    public static HashMap<String, Pair> settingsContraintMap = new HashMap<String, Pair>() {
        {
            put("I:refreshInterval",  new Pair<Integer, Integer>(200, 1000));
            put("I:calibrationCigarettes", new Pair<Integer, Integer>(1, 50));
            put("I:passwordValidDuration", new Pair<Integer, Integer>(60, 3600));

            put("I:currentAnalysisSettings:sampleFactor", new Pair<Integer, Integer>(1, 99));
            put("I:currentAnalysisSettings:sampleRate", new Pair<Integer, Integer>(4, 100));
            put("I:currentAnalysisSettings:stickRelativeThreshold", new Pair<Integer, Integer>(5, 4096));
            put("I:currentAnalysisSettings:lockedFrequency", new Pair<Integer, Integer>(3250, 3780));
            put("I:currentAnalysisSettings:stickLength", new Pair<Integer, Integer>(60, 200));
            put("F:currentAnalysisSettings:bronzeWheelFrequency", new Pair<Float, Float>(1f, 200f));
            put("F:currentAnalysisSettings:decelerateWheelFrequency", new Pair<Float, Float>(1f, 200f));
            put("F:currentAnalysisSettings:stickSenderWheelFrequency", new Pair<Float, Float>(1f, 200f));
            put("F:currentAnalysisSettings:materialWheelFrequency", new Pair<Float, Float>(1f, 200f));
            put("I:currentAnalysisSettings:servoStartPhaseDiff", new Pair<Integer, Integer>(0, 2000));

            put("I:currentAnalysisSettings:servoPhaseDiffStep", new Pair<Integer, Integer>(1, 50));
            put("F:currentAnalysisSettings:servoStartSpeedRatioK1", new Pair<Float, Float>(50f, 150f));
            put("F:currentAnalysisSettings:servoStartSpeedRatioK2", new Pair<Float, Float>(50f, 150f));
            put("I:currentAnalysisSettings:servoStartTimeT1", new Pair<Integer, Integer>(0, 200));

            put("I:currentAnalysisSettings:servoStartTimeT2", new Pair<Integer, Integer>(0, 200));
            put("I:currentAnalysisSettings:servoStartTimeT3", new Pair<Integer, Integer>(0, 200));
            put("F:currentAnalysisSettings:servoStopSpeedRatioK1", new Pair<Float, Float>(50f, 150f));
            put("F:currentAnalysisSettings:servoStopSpeedRatioK2", new Pair<Float, Float>(50f, 150f));
            put("I:currentAnalysisSettings:rejectAmount", new Pair<Integer, Integer>(1, 50));

            put("I:currentAnalysisSettings:rejectDelaySkip", new Pair<Integer, Integer>(2, 50));
            put("F:currentAnalysisSettings:rejectDelayTriggerFactor", new Pair<Float, Float>(0f, 1f));
            put("F:currentAnalysisSettings:pureStickCalFactor", new Pair<Float, Float>(0f, 1f));

            put("I:currentAnalysisSettings:rejectThresholdOnPhaseErr", new Pair<Integer, Integer>(1, 10));
            put("I:currentAnalysisSettings:rejectCheckAmountOnPhaseErr", new Pair<Integer, Integer>(1, 10));

        }
    };

    /**
     * Bitmask test that is true when feature shares at least one set bit with esyFeature. For
     * example, with esyFeature 0b0101, feature 0b0100 gives 4 and returns true, while 0b0010 gives
     * 0 and returns false.
     */
    public static boolean isFeatureAvailable(int feature) {
        return (GlobalData.esyFeature & feature) > 0;
    }

    public static int esyServoSystemType;
    /**
     * Bit set of enabled features, tested by isFeatureAvailable.
     */
    public static int esyFeature;
    public static boolean useStickSensor = false;
    public static String esyProductId;
    public static String esyDeviceId;
    public static String esyDeviceAuth;
    public static String esyChannel;
    /**
     * While this is STOPPED, getCurrentFrequency reports the settings' lockedFrequency. In any
     * other state it reports calibrationFrequency.
     */
    public static int microwavCalibrationState = GlobalConst.MICROWAVE_CALIBRATION_STATE_STOPPED;
    public static int calibrationFrequency;

    /**
     * These device objects are built when the class loads. The GPIO handles below start null.
     */
    public static EsyOneNetMqttClient mqttClient = new EsyOneNetMqttClient();
    public static EsyHttpServer httpServer = null;
    public static EsyAdcDevice adcDevice = new EsyAdcDevice();
    public static EsyMicrowaveController microwaveController = new EsyMicrowaveController();
    public static EsyDs3231Rtc ds3231Rtc = new EsyDs3231Rtc();
    /**
     * Stays null until assigned. displayRejectSolenoidValveEnable and ard call pushEvent on these
     * handles without a null check, so they must be set before those methods run.
     */
    public static EsyGpioOut gpioOutServoStopIndicator = null;
    public static EsyGpioOut gpioOutRpiReady = null;
    public static EsyGpioIn gpioInDecelerateWheelBreakdown = null;
    public static EsyGpioIn gpioInStickSenderWheelBreakdown = null;
    public static EsyGpioOut gpioOutNegtivePressureFan = null;
    public static EsyGpioOut gpioOutEnableServo1 = null;
    public static EsyGpioOut gpioOutEnableServo2 = null;
    public static EsyGpioOut gpioOutServoStartIndicator = null;
    public static EsyGpioKey gpioInServoStop = null;
    public static EsyGpioIn gpioInStickBlockSide = null;
    public static EsyGpioOut gpioOutArdLeft = null;
    public static EsyGpioOut gpioOutArdRight = null;
    public static EsyGpioOut gpioOutAlertEncoder = null;
    public static EsyGpioOut gpioOutRejectSolenoidValveEnable = null;
    public static EsyGpioOut gpioOutResetNotify = null;
    public static EsyGpioIn gpioInObjectDetect = null;
    public static EsyGpioOut gpioOutObjectDetectRelay = null;
    public static EsyGpioIn gpioInAlertDecelaratorServoBreakdown;
    public static EsyGpioIn gpioInAlertChangeSpeedServoBreakdown;
    public static EsyGpioIn gpioInAlertServoBreakdown;
    public static EsyGpioIn gpioInAlertMaterialGate;
    public static EsyGpioIn gpioInAlertDeccGate;
    public static EsyGpioIn gpioInAlertBrassMantle;
    public static boolean isRunning = true;

    /**
     * Loaded by loadGlobalSettings from the map, or from the default_refresh_interval resource
     * when the key is absent.
     */
    public static int refreshInterval;
    public static long lastRefreshTime = 0;
    public static long z_interval = 0;
    public static long lastSampleActiveExpiredTime = 0;
    public static long sampleActiveExpiredTime = 0;
    public static volatile int lastZSignalLearnInterval = 0;
    public static boolean rejectEnabled = true;
    /**
     * Copied into calibrationStickRemain each time calibrationStart runs, which makes it the
     * starting value of the calibration countdown.
     */
    public static int calibrationCigarettes;
    public static int calibrationStickRemain = 0;
    public static int actualCalibrationAmount = 0;

    /**
     * Updated only by ard. A call with zero resets it to IDLE, and any other call sets it to
     * WORKING.
     */
    public static int ardState = GlobalConst.ARD_STATE_IDLE;
    public static int curArdTimes = 0;
    public static int tempArdParam = 0;
    /**
     * Reloaded from the settings' ardCompareSkip on every non-zero ard call.
     */
    public static int ardCompareSkipRemain = 0;

    public static boolean autoLockData = false;
    public static boolean recordDataEnable = false;
    /**
     * Taken from the "password" key, or set to empty when the key is missing.
     */
    public static String password = "";
    public static int passwordValidDuration;
    /**
     * Parsed as a long from the map, or set to 0 when absent.
     */
    public static long reportedHistoryTimeStamp = 0;
    public static DeviceDbHelper dbHelper;
    public static AnalysisSettings currentAnalysisSettings;
    /**
     * Holds the clone made by calibrationStart, whose std phases and material std values are
     * zeroed.
     */
    public static AnalysisSettings calibrationSettings = null;

    public static String country;
    public static String language;
    public static String timeZone;
    /**
     * Used by loadGlobalSettings when the map has no "time_zone" key. If this is also null, the
     * code falls back to "GMT+8".
     */
    public static String defaultTimeZone;
    public static boolean uiRtl;
    /**
     * Maps a locale code such as "en_US" to the string resource with that code's display name.
     */
    public static HashMap<String, Integer> language2ResMap = new HashMap<String, Integer>() {
        {
            put("zh_CN", R.string.zh_CN);
            put("en_US", R.string.en_US);
            put("vi_VN", R.string.vi_VN);
        }
    };
    public static int versionCode;

    /**
     * currentAnalysisResult is always present. lockedAnalysisResult, when not null, takes its
     * place in getCurrentAnalysisResult and in the status colour.
     */
    public static AnalysisResult currentAnalysisResult = new AnalysisResult();
    public static AnalysisResult lastAnalysisResult = null;
    public static AnalysisResult lockedAnalysisResult = null;
    /**
     * Queue of results waiting to be exported. saveResultRecord locks on this list itself and
     * removes up to 1000 entries per call.
     */
    public static ArrayList<AnalysisResult> recordAnalysisResultList = new ArrayList<>();
    public static ArrayList<Alert> alertList = new ArrayList<>();
    public static ArrayList<Alert> lockedAlertList = new ArrayList<>();
    public static OutputData lastMcuOutputData = new OutputData();
    public static OutputData currentOutputData = new OutputData();
    public static OutputData lockedOutputData = null;
    /**
     * Stays null until loadGlobalSettings runs, so getGlobalSettingsItem and setGlobalSettingsItem
     * throw NullPointerException before then. Its values are read as Strings and parsed per key.
     */
    public static HashMap<String, String> globalSettingsContentMap;

    public static long lastTickTime = System.currentTimeMillis();
    /**
     * Filled by HistoryCheckPoint.load. loadGlobalSettings only checks it for emptiness before
     * restoring output data.
     */
    public static ArrayList<HistoryCheckPoint> historyCheckPointList = new ArrayList<>();
    public static long stopIndicatorAlertExpiredTime = 0;
    public static boolean isHistorySettings = false;
    public static boolean isReportingHistory = false;
    /**
     * One slot per object setting. calibrationStart copies each object's stdPhase here when
     * calibrationStdPhaseEnable is false.
     */
    public static float []tempStdPhaseArray = new float[AnalysisSettings.OBJECT_SETTINGS_MAX];
    public static ServoStatus curServoStatus = null;
    public static boolean isServoRunning = false;
    public static long manualRejectExpiredTime = 0;
    public static boolean stickRejectImmediately = false;

    /**
     * Reads the state and picks the frequency under lock, so the state cannot change between the
     * test and the return. currentAnalysisSettings must already be loaded.
     */
    public static int getCurrentFrequency() {
        synchronized (GlobalData.lock) {
            if (microwavCalibrationState == GlobalConst.MICROWAVE_CALIBRATION_STATE_STOPPED) {
                return currentAnalysisSettings.lockedFrequency;
            } else {
                return calibrationFrequency;
            }
        }
    }

    /**
     * The counter is reset outside the lock. The zeroing below works on calibrationSettings, the
     * clone. When calibrationStdPhaseEnable is false, the phases are first copied from
     * currentAnalysisSettings into tempStdPhaseArray. The material reset sits inside the
     * per-object loop, so every material's std high, low and width end at 0 whatever the object
     * count.
     */
    public static void calibrationStart() {
        actualCalibrationAmount = 0;
        synchronized (lock) {
            calibrationSettings = (AnalysisSettings)GlobalData.currentAnalysisSettings.clone();
            for (int i = 0; i < AnalysisSettings.OBJECT_SETTINGS_MAX; i++) {
                if (!GlobalData.currentAnalysisSettings.calibrationStdPhaseEnable) {
                    tempStdPhaseArray[i] = GlobalData.currentAnalysisSettings.objectSettingsList[i].stdPhase;
                }
                calibrationSettings.objectSettingsList[i].stdPhase = 0;
                for (AnalysisSettings.MaterialSettings material : calibrationSettings.materialSettingsList) {
                    material.stdHighValue = 0;
                    material.stdLowValue = 0;
                    material.stdWidth = 0;
                }
            }
            // Sets the countdown of sticks still to be measured for this calibration run.
            calibrationStickRemain = GlobalData.calibrationCigarettes;
        }
    }

    /**
     * Returns ARGB 0xffc50500 only when the displayed result (the locked one if any) has
     * adcSampleActive non-zero and hasError is false. Otherwise it returns opaque black.
     */
    public static int getStatusTextColor(boolean hasError) {
        if (getCurrentAnalysisResult().adcSampleActive != 0 && !hasError) {
            return 0xffc50500;
        }
        return 0xff000000;
    }

    /**
     * With reject enabled, the output gets a fixed false level. With reject disabled, it gets a
     * PWM event built from 1000, 2000 and true instead of a fixed level.
     */
    public static void displayRejectSolenoidValveEnable() {
        if (rejectEnabled) {
            GlobalData.gpioOutRejectSolenoidValveEnable.pushEvent(new EsyGpioOut.GpioEventOutGpio(false), true);
        } else {
            GlobalData.gpioOutRejectSolenoidValveEnable.pushEvent(new EsyGpioOut.GpioOutEventPwm(1000, 2000, true), true);
        }
    }

    /**
     * Skips quietly when the layout lacks the id. Otherwise the view must be an EsyEditText, or
     * the cast throws. Finishing an edit then persists the whole current settings through
     * saveCurrentSettings.
     */
    public static void prepareEditBoxDoneSave(View layout, int id) {
        if (layout.findViewById(id) == null) {
            return;
        }
        ((EsyEditText)layout.findViewById(id)).setOnEditTextDoneListener((esyEditText, content) -> {
            saveCurrentSettings();
        });
    }

    /**
     * The steps run in order, and any exception is printed and stops the rest. Fields set before
     * the failure keep their new values, and later fields keep whatever they held. The cursor is
     * closed in finally on every path.
     */
    public static void loadGlobalSettings() {
        Cursor globalCursor = null;
        try {
            final String[] columns = {"temp_output_data", "settings"};
            globalCursor = GlobalData.dbHelper.dbRead.query("global", columns, null, null, null, null, null);

            // Only the first row of "global" is read. With no row, the map is empty and every
            // field gets its default. The later getString on the past-end cursor then throws, the
            // catch takes it, and the temp output restore is skipped.
            if (globalCursor.moveToNext()) {
                globalSettingsContentMap = EsyUtils.om.readValue(globalCursor.getString(globalCursor.getColumnIndexOrThrow("settings")), HashMap.class);
            } else {
                globalSettingsContentMap = new HashMap<>();
            }

            if (globalSettingsContentMap.get("last_settings_name") != null) {
                currentAnalysisSettings = AnalysisSettings.getSettings(globalSettingsContentMap.get("last_settings_name"));
            }

            // Falls back to new default settings when there is no saved name or getSettings found
            // nothing. If the name is absent but settings were already loaded, the existing object
            // is kept.
            if (currentAnalysisSettings == null) {
                currentAnalysisSettings = new AnalysisSettings(true);
            }

            // Integer.parseInt throws NumberFormatException on a non-numeric stored value. The
            // catch then ends loading, leaving this and later fields unchanged.
            if (globalSettingsContentMap.get("refreshInterval") != null) {
                GlobalData.refreshInterval = Integer.parseInt(globalSettingsContentMap.get("refreshInterval"));
            } else {
                GlobalData.refreshInterval = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_refresh_interval));
            }

            if (globalSettingsContentMap.get("calibrationCigarettes") != null) {
                GlobalData.calibrationCigarettes = Integer.parseInt(globalSettingsContentMap.get("calibrationCigarettes"));
            } else {
                GlobalData.calibrationCigarettes = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_calibration_cigarettes));
            }

            if (globalSettingsContentMap.get("passwordValidDuration") != null) {
                GlobalData.passwordValidDuration = Integer.parseInt(globalSettingsContentMap.get("passwordValidDuration"));
            } else {
                GlobalData.passwordValidDuration = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_password_valid_duration));
            }

            if (globalSettingsContentMap.get("password") != null) {
                GlobalData.password = globalSettingsContentMap.get("password");
            } else {
                GlobalData.password = "";
            }

            if (globalSettingsContentMap.get("recordDataEnable") != null) {
                GlobalData.recordDataEnable = Boolean.parseBoolean(globalSettingsContentMap.get("recordDataEnable"));
            } else {
                GlobalData.recordDataEnable = false;
            }

            if (globalSettingsContentMap.get("autoLockData") != null) {
                GlobalData.autoLockData = Boolean.parseBoolean(globalSettingsContentMap.get("autoLockData"));
            } else {
                GlobalData.autoLockData = false;
            }

            if (globalSettingsContentMap.get("reportedHistoryTimeStamp") != null) {
                GlobalData.reportedHistoryTimeStamp = Long.parseLong(globalSettingsContentMap.get("reportedHistoryTimeStamp"));
            } else {
                GlobalData.reportedHistoryTimeStamp = 0;
            }

            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a malformed
            // stored value sets the default zone to GMT rather than failing.
            if (globalSettingsContentMap.get("time_zone") != null) {
                timeZone = globalSettingsContentMap.get("time_zone");
            } else {
                if (defaultTimeZone != null) {
                    timeZone = defaultTimeZone;
                } else {
                    timeZone = "GMT+8";
                }
            }
            TimeZone.setDefault(TimeZone.getTimeZone(timeZone));

            // Must precede the restore below, which needs historyCheckPointList filled.
            HistoryCheckPoint.load();

            String tempOutputDataString = globalCursor.getString(globalCursor.getColumnIndexOrThrow("temp_output_data"));
            // saveTempOutputData stores "" for null, and this length check turns that into
            // "nothing to restore".
            if (tempOutputDataString != null && tempOutputDataString.length() > 0) {
                synchronized (GlobalData.lock) {
                    // Replaced under lock so readers of currentOutputData never see a
                    // half-restored value. If the checkpoint time derived from the saved data's
                    // timeStamp is not later than now, OutputData.saveCurrentData is called with
                    // that checkpoint time.
                    currentOutputData = EsyUtils.om.readValue(tempOutputDataString, OutputData.class);
                    long curTimeStamp = System.currentTimeMillis();
                    if (!historyCheckPointList.isEmpty()) {
                        long historyTimeStamp = HistoryCheckPoint.getCurrentCheckPointTimeStamp(currentOutputData.timeStamp);
                        if (curTimeStamp >= historyTimeStamp) {
                            OutputData.saveCurrentData(historyTimeStamp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (globalCursor != null) {
                globalCursor.close();
            }
        }
    }

    /**
     * Returns null for an unknown key. It throws if loadGlobalSettings has not created the map
     * yet.
     */
    public static String getGlobalSettingsItem(String key) {
        return globalSettingsContentMap.get(key);
    }

    /**
     * Every call re-serialises and rewrites the whole map. Batching several keys therefore means
     * calling put directly and then saveGlobalSettings once.
     */
    public static void setGlobalSettingsItem(String key, String content) {
        globalSettingsContentMap.put(key, content);
        saveGlobalSettings();
    }

    /**
     * The update has no where clause, so it writes the JSON into every row of "global". If the
     * table is empty, nothing is stored, because update inserts no row. Serialisation or database
     * errors are only printed.
     */
    public static void saveGlobalSettings() {
        try {
            ContentValues globalValue = new ContentValues();

            globalValue.put("settings", EsyUtils.om.writeValueAsString(globalSettingsContentMap));

            GlobalData.dbHelper.dbWrite.update("global", globalValue, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null argument stores an empty string, which loadGlobalSettings treats as no saved data.
     */
    public static void saveTempOutputData(OutputData outputData) {
        try {
            ContentValues globalValue = new ContentValues();

            globalValue.put("temp_output_data", outputData == null ? "" : EsyUtils.om.writeValueAsString(outputData));

            GlobalData.dbHelper.dbWrite.update("global", globalValue, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while historical settings are shown, so viewing history never overwrites stored
     * settings.
     */
    public static void saveCurrentSettings() {
        if (isHistorySettings) {
            return;
        }

        // Recalculates the locked result before saving, when a result is locked.
        if (lockedAnalysisResult != null) {
            lockedAnalysisResult.calculate();
        }

        AnalysisSettings.saveCurrentSettings(System.currentTimeMillis());

        // Writes last_settings_name only when it is missing or differs from the current name,
        // avoiding a full map rewrite on every save. compareTo returns 0 only for equal strings.
        if ((getGlobalSettingsItem("last_settings_name")) == null
                || (getGlobalSettingsItem("last_settings_name")).compareTo(currentAnalysisSettings.name) != 0) {
            setGlobalSettingsItem("last_settings_name", currentAnalysisSettings.name);
        }
    }

    public static AnalysisResult getCurrentAnalysisResult() {
        return lockedAnalysisResult == null ? currentAnalysisResult : lockedAnalysisResult;
    }

    /**
     * Renders the locked result's timeStamp in base 36 in parentheses: 36 gives "(10)" and 1295
     * gives "(zz)". It returns "" when nothing is locked.
     */
    public static String getLockedResultTitle() {
        return lockedAnalysisResult != null ? "(" + Long.toString(lockedAnalysisResult.timeStamp, 36) + ")" : "";
    }

    public static EsyServoSystem servoSystem;

    /**
     * The sign of ardTimes picks the output and its magnitude is the repeat count, clamped to plus
     * or minus ardTimesMax. With ardTimesMax 5, an ardTimes of -8 becomes -5, so the left output
     * gets a PWM event with count 5. Zero only resets state and pushes no GPIO event.
     */
    public static void ard(int ardTimes, AnalysisSettings analysisSettings) {

        if (ardTimes == 0) { // stop ard
            ardState = GlobalConst.ARD_STATE_IDLE;
            curArdTimes = 0;
            return;
        }

        ardState = GlobalConst.ARD_STATE_WORKING; // start a new ard
        curArdTimes = ardTimes;

        if (curArdTimes < -analysisSettings.ardTimesMax) {
            curArdTimes = -analysisSettings.ardTimesMax;
        } else if (curArdTimes > analysisSettings.ardTimesMax) {
            curArdTimes = analysisSettings.ardTimesMax;
        }

        // Negative counts drive gpioOutArdLeft and positive counts drive gpioOutArdRight. Zero
        // never reaches this line.
        EsyGpioOut gpioOut = curArdTimes < 0 ? gpioOutArdLeft : gpioOutArdRight;
        gpioOut.pushEvent(new EsyGpioOut.GpioOutEventPwm(GlobalConst.ARD_DUTY, GlobalConst.ARD_DURATION, false, true, Math.abs(curArdTimes)), false);
        ardCompareSkipRemain = analysisSettings.ardCompareSkip;
    }

    /**
     * Runs on a new thread each call, so callers are not blocked by file I/O. The sheet has a
     * header row with material numbers in columns 1 to N. Each result then gets its base-36
     * timestamp in column 0 of the row above its block, followed by five rows: phase offset,
     * height, width, high value and low value. Out-of-bound cells get a red background.
     */
    public static void saveResultRecord() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                WritableWorkbook book = null;
                long t = System.currentTimeMillis();

                try {
                    String _fileName = GlobalData.esyDeviceId;

                    ArrayList<AnalysisResult> resultArray = new ArrayList<>();

                    // Results are removed under the list's own lock, so producers adding to it
                    // cannot interleave with the removal.
                    synchronized (recordAnalysisResultList) {

                        // Returns made here still pass through finally, which logs the duration.
                        // No book exists yet at that point, so nothing is closed.
                        if (SynoNixUtils.isPhone || recordAnalysisResultList.isEmpty()) {
                            return;
                        }

                        // Takes the oldest entries first, at most 1000 per file. Anything left
                        // waits for a later call.
                        for (int i = 0; i < 1000 && !recordAnalysisResultList.isEmpty(); i++) {
                            resultArray.add(recordAnalysisResultList.remove(0));
                        }

                        // This check comes after the drain, so when recording is disabled the
                        // drained results are discarded rather than kept.
                        if (!GlobalData.recordDataEnable) {
                            return;
                        }

                    }

                    // resultArray holds at least one entry here, because an empty queue returned
                    // above. The file is named after the device id and the newest drained result's
                    // timeStamp.
                    _fileName = _fileName + "_" + resultArray.get(resultArray.size() - 1).timeStamp + ".xls";

                    // Written to the root of external storage. Creating the workbook fails if that
                    // storage is unavailable, and the catch then only prints the error.
                    String saveFilePath = Environment.getExternalStorageDirectory()
                            .toString() + File.separator + _fileName;
                    book = Workbook.createWorkbook(new File(saveFilePath));

                    WritableSheet sheet0 = book.createSheet(EsyUtils.app.getString(R.string.sample_table), 0);

                    WritableCellFormat alertFormat = new WritableCellFormat();
                    alertFormat.setBackground(Colour.RED);

                    WritableCellFormat normalFormat = new WritableCellFormat();
                    normalFormat.setBackground(Colour.WHITE);
                    int row = 0;

                    // Column 0 is left for row labels and timestamps, and column j holds material
                    // j.
                    for (int j = 1; j <= AnalysisSettings.OBJECT_SETTINGS_MAX; j++) {
                        sheet0.addCell(new Label(j, row, EsyUtils.app.getString(R.string.material) + j));
                    }

                    row++;
                    for (AnalysisResult analysisResult : resultArray) {

                        // For the first result this fills column 0 of the header row. For later
                        // results it fills the blank row left by row += 2.
                        sheet0.addCell(new Label(0, row - 1, Long.toString(analysisResult.timeStamp, 36)));

                        sheet0.addCell(new Label(0, row, EsyUtils.app.getString(R.string.cur_phase)));
                        // Writes at most OBJECT_SETTINGS_MAX cells, or fewer when the result has
                        // fewer objects. This bound is repeated for every metric row.
                        for (int j = 0; j < Math.min(analysisResult.objectList.size(), AnalysisSettings.OBJECT_SETTINGS_MAX); j++) {
                            AnalysisResult.Object object = analysisResult.objectList.get(j);
                            AnalysisSettings.MaterialSettings materialSettings = analysisResult.settings.getMaterial(j);

                            // Offset from the object's std phase. For a phase of 12.5 and a std of
                            // 10, the cell shows "+2.50", and it is red when phaseTolerance is
                            // below 2.5. String.format uses the default locale, so the decimal
                            // mark follows it.
                            float diff = object.phase - analysisResult.settings.objectSettingsList[j].stdPhase;
                            WritableCellFormat format = normalFormat;
                            if (Math.abs(diff) > materialSettings.phaseTolerance) {
                                format = alertFormat;
                            }
                            sheet0.addCell(new Label(j + 1, row, String.format(diff >= 0 ? "+%.2f" : "%.2f", diff), format));
                        }
                        row++;

                        sheet0.addCell(new Label(0, row, EsyUtils.app.getString(R.string.cur_height)));
                        for (int j = 0; j < Math.min(analysisResult.objectList.size(), AnalysisSettings.OBJECT_SETTINGS_MAX); j++) {
                            AnalysisSettings.MaterialSettings materialSettings = analysisResult.settings.getMaterial(j);
                            AnalysisResult.Object object = analysisResult.objectList.get(j);
                            WritableCellFormat format = normalFormat;
                            // In percentage mode the bound factors multiply the std height. With
                            // std 100, height 112 and an upper factor of 1.1, the cell shows
                            // "1.120" in red. A std of 0 prints "1.000" and never alerts.
                            if (analysisResult.settings.usePercentange) { //percentage
                                if (materialSettings.getStdHeight() > 0 && (object.getHeight() > materialSettings.getStdHeight() * materialSettings.heightUpperBoundFactor || object.getHeight() < materialSettings.getStdHeight() * materialSettings.heightLowerBoundFactor)) {
                                    format = alertFormat;
                                }
                                sheet0.addCell(new Label(j + 1, row, String.format("%.3f", materialSettings.getStdHeight() > 0 ? object.getHeight() * 1.0f / materialSettings.getStdHeight() : 1f), format));
                            } else {
                                // In absolute mode the factors are added to or subtracted from the
                                // std. With std 100 and an upper factor of 5, a height of 106 is
                                // flagged, and the raw height is printed.
                                if (materialSettings.getStdHeight() > 0 && (object.getHeight() > materialSettings.getStdHeight() + materialSettings.heightUpperBoundFactor || object.getHeight() < materialSettings.getStdHeight() - materialSettings.heightLowerBoundFactor)) {
                                    format = alertFormat;
                                }
                                sheet0.addCell(new Label(j + 1, row, String.valueOf(object.getHeight()), format));
                            }
                        }
                        row++;

                        sheet0.addCell(new Label(0, row, EsyUtils.app.getString(R.string.cur_width)));
                        for (int j = 0; j < Math.min(analysisResult.objectList.size(), AnalysisSettings.OBJECT_SETTINGS_MAX); j++) {
                            AnalysisSettings.MaterialSettings materialSettings = analysisResult.settings.getMaterial(j);
                            AnalysisResult.Object object = analysisResult.objectList.get(j);
                            WritableCellFormat format = normalFormat;
                            if (analysisResult.settings.usePercentange) { //percentage
                                if (materialSettings.stdWidth > 0 && (object.width > materialSettings.stdWidth * materialSettings.widthUpperBoundFactor || object.width < materialSettings.stdWidth * materialSettings.widthLowerBoundFactor)) {
                                    format = alertFormat;
                                }
                                // Shows the width ratio to stdWidth with three decimals. A
                                // stdWidth of 0 prints "1.000" without an alert.
                                sheet0.addCell(new Label(j + 1, row, String.format("%.3f", materialSettings.stdWidth > 0 ? object.width * 1.0f / materialSettings.stdWidth : 1f), format));
                            } else {
                                if (materialSettings.stdWidth > 0 && (object.width > materialSettings.stdWidth * materialSettings.widthUpperBoundFactor || object.width < materialSettings.stdWidth * materialSettings.widthLowerBoundFactor)) {
                                    format = alertFormat;
                                }
                                // Prints the raw width with two decimals.
                                sheet0.addCell(new Label(j + 1, row, String.format("%.2f", object.width), format));
                            }
                        }
                        row++;

                        sheet0.addCell(new Label(0, row, EsyUtils.app.getString(R.string.cur_high_value)));
                        for (int j = 0; j < Math.min(analysisResult.objectList.size(), AnalysisSettings.OBJECT_SETTINGS_MAX); j++) {
                            AnalysisSettings.MaterialSettings materialSettings = analysisResult.settings.getMaterial(j);
                            AnalysisResult.Object object = analysisResult.objectList.get(j);
                            WritableCellFormat format = normalFormat;
                            if (analysisResult.settings.usePercentange) { //percentage
                                // Uses the same percentage and absolute scheme as height, applied
                                // to highValue and its bound factors.
                                if (materialSettings.stdHighValue > 0 && (object.highValue > materialSettings.stdHighValue * materialSettings.highValueUpperBoundFactor || object.highValue < materialSettings.stdHighValue * materialSettings.highValueLowerBoundFactor)) {
                                    format = alertFormat;
                                }
                                sheet0.addCell(new Label(j + 1, row, String.format("%.3f", materialSettings.stdHighValue > 0 ? object.highValue * 1.0f / materialSettings.stdHighValue : 1f), format));
                            } else {
                                if (materialSettings.stdHighValue > 0 && (object.highValue > materialSettings.stdHighValue + materialSettings.highValueUpperBoundFactor || object.highValue < materialSettings.stdHighValue - materialSettings.highValueLowerBoundFactor)) {
                                    format = alertFormat;
                                }
                                sheet0.addCell(new Label(j + 1, row, String.valueOf(object.highValue), format));
                            }
                        }
                        row++;

                        sheet0.addCell(new Label(0, row, EsyUtils.app.getString(R.string.cur_low_value)));
                        for (int j = 0; j < Math.min(analysisResult.objectList.size(), AnalysisSettings.OBJECT_SETTINGS_MAX); j++) {
                            AnalysisSettings.MaterialSettings materialSettings = analysisResult.settings.getMaterial(j);
                            AnalysisResult.Object object = analysisResult.objectList.get(j);
                            WritableCellFormat format = normalFormat;
                            if (analysisResult.settings.usePercentange) { //percentage
                                // Uses the same scheme again, applied to lowValue and its bound
                                // factors.
                                if (materialSettings.stdLowValue > 0 && (object.lowValue > materialSettings.stdLowValue * materialSettings.lowValueUpperBoundFactor || object.lowValue < materialSettings.stdLowValue * materialSettings.lowValueLowerBoundFactor)) {
                                    format = alertFormat;
                                }
                                sheet0.addCell(new Label(j + 1, row, String.format("%.3f", materialSettings.stdLowValue > 0 ? object.lowValue * 1.0f / materialSettings.stdLowValue : 1f), format));
                            } else {
                                if (materialSettings.stdLowValue > 0 && (object.lowValue > materialSettings.stdLowValue + materialSettings.lowValueUpperBoundFactor || object.lowValue < materialSettings.stdLowValue - materialSettings.lowValueLowerBoundFactor)) {
                                    format = alertFormat;
                                }
                                sheet0.addCell(new Label(j + 1, row, String.valueOf(object.lowValue), format));
                            }
                        }
                        // Skips one extra row, which becomes the gap that holds the next result's
                        // timestamp.
                        row += 2;
                    }

                    // Nothing reaches the file until write. The close in finally runs whether or
                    // not write succeeded.
                    book.write();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Logs at error level on every exit, including the early returns and failures,
                    // with the elapsed milliseconds since the thread started.
                    Log.e("Save record", "t = " + System.currentTimeMillis() + " duration = " + (System.currentTimeMillis() - t));
                    if (book != null) {
                        try {
                            book.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
}
