/*
 * Models a machine or inspection alert as a numeric category plus a timestamp, keeps a shared
 * newest-first list of them in GlobalData under GlobalData.lock, and turns each alert into a
 * localized message for MainActivity. A caller builds an Alert, can attach an AnalysisResult with
 * setResult, and then passes the alert to addAlert. setResult finds the first out-of-range object
 * and records its figures in params. addAlert decides whether the alert joins the list, then posts
 * its text to the activity on the UI thread. toString later reads params by position, so the
 * layout setResult writes for each category must match what toString formats.
 */
package com.synonix.capanalyzer.data;

import com.synonix.capanalyzer.MainActivity;
import com.synonix.capanalyzer.R;
import com.synonix.lib.EsyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

/**
 * Jackson serializes the public fields category, time and params; the attached analysis result is
 * left out through the JsonIgnore annotations on the field and its getter.
 */
public class Alert
{
    /**
     * Set only through setResult; besides feeding params, a non-null value makes addAlert keep the
     * alert even when it repeats the category of the newest entry.
     */
    @JsonIgnore
    private AnalysisResult result;

    /**
     * Leaves params empty and result null; categories whose text reads params need setResult to
     * have run before toString.
     */
    public Alert(int category, long time)
    {
        this.category = category;
        this.time = time;
    }

    /**
     * Inserts at the head, so index 0 holds the newest entry; the lock guards the list against
     * concurrent adders and clearAlert.
     */
    public static void addAlert(Alert alert)
    {
        synchronized (GlobalData.lock)
        {
            // Stays null on an empty list, which the condition below treats as a reason to insert.
            Alert lastAlert = null;

            if (!GlobalData.alertList.isEmpty())
                lastAlert = GlobalData.alertList.get(0);

            // Skip repeated alerts of the same category unless either carries an analysis result
            if (lastAlert == null || lastAlert.result != null || alert.result != null || lastAlert.category != alert.category)
            {
                // For example, if the head has category 4 and no result, a new category 4 alert
                // without a result leaves the list unchanged; a new category 5 alert, or either
                // alert carrying a result, is inserted here.
                GlobalData.alertList.add(0, alert);

                // After the insert, the list is trimmed once from the tail, dropping the oldest
                // entry, so the size stays below ALERT_MAX if it started below it.
                if (GlobalData.alertList.size() >= GlobalConst.ALERT_MAX)
                    GlobalData.alertList.remove(GlobalData.alertList.size() - 1);
            }
        }

        // Runs outside the lock and also when the alert was skipped as a repeat, so the activity
        // receives this alert's text either way; EsyUtils.app is cast to MainActivity to reach
        // setAlert.
        EsyUtils.app.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ((MainActivity) EsyUtils.app).setAlert(alert.toString());
            }
        });
    }

    /**
     * Stamps the alert with the current wall-clock time in milliseconds and never gives it a
     * result, so a repeat of the newest category is dropped by the check above.
     */
    public static void addAlert(int category)
    {
        addAlert(new Alert(category, System.currentTimeMillis()));
    }

    /**
     * Empties the shared list under the lock, then blanks the activity's alert text; unlike
     * addAlert, this setAlert call runs on the calling thread rather than being posted with
     * runOnUiThread.
     */
    public static void clearAlert()
    {
        synchronized (GlobalData.lock)
        {
            GlobalData.alertList.clear();
        }

        ((MainActivity) EsyUtils.app).setAlert("");
    }

    /**
     * Category codes stored in category; the numbers are neither contiguous nor ordered, and
     * toString maps each one to its message, with TYPE_NONE giving an empty string.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_PROCESS_TIME_ALERT = 60;
    public static final int TYPE_SERVO_EMERGENCY_STOP = 42;
    public static final int TYPE_STICK_BLOCK_MID = 45;
    public static final int TYPE_STICK_BLOCK_SIDE = 46;
    public static final int TYPE_ENCODER_ERR = 11;
    public static final int TYPE_MISPLACED_OBJECT = 7;
    public static final int TYPE_DATA_OVERFLOW = 10;
    public static final int TYPE_SERVO_NO_PLC_COM = 54;
    public static final int TYPE_MISSING_OBJECT = 4;
    public static final int TYPE_OVERLAPPING_OBJECT = 5;
    public static final int TYPE_DECELATOR_SERVO_BREAKDOWN = 62;
    public static final int TYPE_CHANGE_SPEED_SERVO_BREAKDOWN = 61;
    public static final int TYPE_SERVO_SYNC_ABNORMAL = 43;
    public static final int TYPE_SURPLUS_OBJECT = 6;
    public static final int TYPE_GAP_DETECTED = 8;
    public static final int TYPE_SLOT_SIGNAL_ABNORMAL = 44;
    public static final int TYPE_MICRO_WAVE_COM_ERR = 3;
    public static final int TYPE_ARD_COMPARING = 30;
    public static final int TYPE_REJECT_DISABLED = 31;
    public static final int TYPE_EXTERNAL_ALERT = 27;
    public static final int TYPE_HIGH_VALUE_OUT_OF_UPPER_BOUND = 16;
    public static final int TYPE_HIGH_VALUE_OUT_OF_LOWER_BOUND = 17;
    public static final int TYPE_LOW_VALUE_OUT_OF_UPPER_BOUND = 22;
    public static final int TYPE_LOW_VALUE_OUT_OF_LOWER_BOUND = 23;
    public static final int TYPE_DENSITY_DIFF_OUT_OF_UPPER_BOUND = 18;
    public static final int TYPE_DENSITY_DIFF_OUT_OF_LOWER_BOUND = 9;
    public static final int TYPE_SIDE_OBJECT_DETECTED = 26;
    public static final int TYPE_SERVO_PLC_COM = 40;
    public static final int TYPE_MICRO_WAVE_NOT_READY = 41;
    public static final int TYPE_SERVO_NO_PLC_ACCELERATOR_COM = 58;
    public static final int TYPE_SERVO_BREAKDOWN = 59;
    public static final int TYPE_RUPTURED_CAPSULE = 63;


    public static final int TYPE_BRONZE_WHEEL_MANTLE = 47;
    public static final int TYPE_DECC_WHEEL_GATE = 49;
    public static final int TYPE_MATERIAL_GATE = 48;

    public static final int TYPE_LOW_VALUE_OUT_OF_EXTREME_LOWER_BOUND = 36;


    public static final int TYPE_ARD_ERROR = 29;

    public static final int TYPE_SERVO_NO_PLC_MAJOR_COM = 57;
    public static final int TYPE_SERVO_NO_PLC_DECELERATOR_COM = 56;
    public static final int TYPE_SERVO_NO_PLC_STICK_SENDER_COM = 55;
    public static final int TYPE_SERVO_BRONZE_WHEEL_BREAKDOWN = 50;
    public static final int TYPE_SERVO_MATERIAL_WHEEL_BREAKDOWN = 51;
    public static final int TYPE_SERVO_STICK_SENDER_WHEEL_BREAKDOWN = 52;
    public static final int TYPE_SERVO_DECELERATE_WHEEL_BREAKDOWN = 53;


    /**
     * Holds one of the TYPE_ codes; addAlert compares it to spot repeats and toString switches on
     * it.
     */
    public int category;
    /**
     * Epoch milliseconds when created through addAlert(int); the two-argument constructor stores
     * whatever the caller passes.
     */
    public long time;

    /**
     * Positional values whose meaning depends on category: the sample count for data overflow;
     * object index and value for the high, low and misplaced cases; and high value, low value and
     * height for density difference.
     */
    public ArrayList<Long> params = new ArrayList<>();


    /**
     * Stores the result and derives params for the categories that format numbers; other
     * categories only keep the result. Each scanning branch walks objects in order and records
     * only the first one outside its limits.
     */
    public void setResult(AnalysisResult result)
    {
        this.result = result;

        if (category == Alert.TYPE_DATA_OVERFLOW)
        {
            // Cast to long because params holds longs only.
            params.add((long) result.sampleCount);
        }
        else if (category == Alert.TYPE_HIGH_VALUE_OUT_OF_UPPER_BOUND || category == Alert.TYPE_HIGH_VALUE_OUT_OF_LOWER_BOUND)
        {
            // The bound keeps j inside both objectList and the first OBJECT_SETTINGS_MAX object
            // settings slots.
            for (int j = 0; j < Math.min(AnalysisSettings.OBJECT_SETTINGS_MAX, result.objectList.size()); j++)
            {
                AnalysisResult.Object object = result.objectList.get(j);

                // Maps object slot j to an entry of materialSettingsList.
                int objectSettingsPatternIndex = result.settings.objectSettingsList[j].materialIndex;

                // A slot with no material (-1) ends the scan, so objects after it are not checked.
                if (objectSettingsPatternIndex == -1)
                    break;

                AnalysisSettings.MaterialSettings materialSettings = result.settings.materialSettingsList.get(objectSettingsPatternIndex);

                // In absolute mode the factors are offsets from the standard: with stdHighValue
                // 1000, an upper factor of 50 and a lower factor of 30, a high value above 1050 or
                // below 970 is flagged.
                if (!result.settings.usePercentange)
                {
                    if (object.highValue > (materialSettings.stdHighValue + materialSettings.highValueUpperBoundFactor) ||
                            object.highValue < (materialSettings.stdHighValue - materialSettings.highValueLowerBoundFactor))
                    {
                        // Records the object index and its high value, then stops at this first
                        // offender.
                        params.add((long) j);
                        params.add((long) object.highValue);
                        break;
                    }
                }
                else
                {
                    // In percentage mode the factors multiply the standard: with stdHighValue
                    // 1000, an upper factor of 1.1 and a lower factor of 0.9, the allowed range is
                    // 900 to 1100.
                    if (object.highValue > (materialSettings.stdHighValue * materialSettings.highValueUpperBoundFactor) ||
                            object.highValue < (materialSettings.stdHighValue * materialSettings.highValueLowerBoundFactor))
                    {
                        params.add((long) j);
                        params.add((long) object.highValue);
                        break;
                    }
                }
            }

            // If no object was flagged, two zeros are padded in so toString can still read
            // params.get(0) and get(1).
            if (params.size() < 2)
            {
                params.clear();
                params.add((long) 0);
                params.add((long) 0);
            }
        }
        else if (category == Alert.TYPE_LOW_VALUE_OUT_OF_LOWER_BOUND || category == Alert.TYPE_LOW_VALUE_OUT_OF_UPPER_BOUND ||
                category == Alert.TYPE_LOW_VALUE_OUT_OF_EXTREME_LOWER_BOUND)
        {
            for (int j = 0; j < Math.min(AnalysisSettings.OBJECT_SETTINGS_MAX, result.objectList.size()); j++)
            {
                AnalysisResult.Object object = result.objectList.get(j);

                int objectSettingsPatternIndex = result.settings.objectSettingsList[j].materialIndex;

                if (objectSettingsPatternIndex == -1)
                    break;

                AnalysisSettings.MaterialSettings materialSettings = result.settings.materialSettingsList.get(objectSettingsPatternIndex);

                // Checked before the normal bounds and in both modes: with stdLowValue 500 and
                // lowValueExtremeLowerLimit 100, a low value below 400 is recorded here and the
                // scan ends.
                if (object.lowValue < (materialSettings.stdLowValue - result.settings.lowValueExtremeLowerLimit)){
                    params.add((long) j);
                    params.add((long) object.lowValue);
                    break;
                }

                // Uses the same offset-versus-multiplier rule as the high-value check, applied to
                // stdLowValue and the low-value factors; here the percentage branch comes first.
                if (result.settings.usePercentange)
                {
                    if (object.lowValue > (materialSettings.stdLowValue * materialSettings.lowValueUpperBoundFactor) ||
                            object.lowValue < (materialSettings.stdLowValue * materialSettings.lowValueLowerBoundFactor))
                    {
                        params.add((long) j);
                        params.add((long) object.lowValue);
                        break;
                    }
                }
                else
                {
                    if (object.lowValue > (materialSettings.stdLowValue + materialSettings.lowValueUpperBoundFactor) ||
                            object.lowValue < (materialSettings.stdLowValue - materialSettings.lowValueLowerBoundFactor))
                    {
                        params.add((long) j);
                        params.add((long) object.lowValue);
                        break;
                    }
                }
            }

            // Pads with two zeros, as the high-value branch does.
            if (params.size() < 2)
            {
                params.clear();
                params.add((long) 0);
                params.add((long) 0);
            }
        }
        else if (category == Alert.TYPE_DENSITY_DIFF_OUT_OF_LOWER_BOUND || category == Alert.TYPE_DENSITY_DIFF_OUT_OF_UPPER_BOUND)
        {
            for (int j = 0; j < Math.min(AnalysisSettings.OBJECT_SETTINGS_MAX, result.objectList.size()); j++)
            {
                AnalysisResult.Object object = result.objectList.get(j);

                int objectSettingsPatternIndex = result.settings.objectSettingsList[j].materialIndex;

                if (objectSettingsPatternIndex == -1)
                    break;

                AnalysisSettings.MaterialSettings materialSettings = result.settings.materialSettingsList.get(objectSettingsPatternIndex);

                // The density categories test getHeight against getStdHeight with the height
                // factors; in absolute mode, a standard of 200 with both factors at 20 flags
                // heights outside 180 to 220.
                if (result.settings.usePercentange)
                {
                    if (object.getHeight() > (materialSettings.getStdHeight() * materialSettings.heightUpperBoundFactor) ||
                            object.getHeight() < (materialSettings.getStdHeight() * materialSettings.heightLowerBoundFactor))
                    {
                        // Stores high value, low value and height with no object index; toString
                        // formats the three in this order.
                        params.add((long) object.highValue);
                        params.add((long) object.lowValue);
                        params.add((long) object.getHeight());
                        break;
                    }
                }
                else
                {
                    if (object.getHeight() > (materialSettings.getStdHeight() + materialSettings.heightUpperBoundFactor) ||
                            object.getHeight() < (materialSettings.getStdHeight() - materialSettings.heightLowerBoundFactor))
                    {
                        params.add((long) object.highValue);
                        params.add((long) object.lowValue);
                        params.add((long) object.getHeight());
                        break;
                    }
                }
            }

            // Uses three zeros here because both density messages read params.get(0) through
            // get(2).
            if (params.size() < 3)
            {
                params.clear();
                params.add((long) 0);
                params.add((long) 0);
                params.add((long) 0);
            }
        }
        else if (category == Alert.TYPE_MISPLACED_OBJECT)
        {
            // Looks up the tolerance with getMaterial(j) instead of the materialIndex lookup, and
            // has no -1 stop, so every slot up to the bound is checked.
            for (int j = 0; j < Math.min(AnalysisSettings.OBJECT_SETTINGS_MAX, result.objectList.size()); j++)
            {
                AnalysisSettings.MaterialSettings materialSettings = result.settings.getMaterial(j);

                // With stdPhase 2.0, tolerance 0.5 and phase 2.75, the difference is 0.75, so
                // object j is recorded.
                if (Math.abs(result.objectList.get(j).phase - result.settings.objectSettingsList[j].stdPhase) > materialSettings.phaseTolerance)
                {
                    params.add((long) j);
                    // Multiplies by 100 before the long cast so hundredths survive: 2.75 is stored
                    // as 275, and toString divides by 100f to show 2.75.
                    params.add((long) (result.objectList.get(j).phase * 100));
                    break;
                }
            }

            // Pads with two zeros so the misplaced-object message has an index and a phase to
            // format.
            if (params.size() < 2)
            {
                params.clear();
                params.add((long) 0);
                params.add((long) 0);
            }
        }
    }

    /**
     * Excluded from JSON like the field it returns; null until setResult runs.
     */
    @JsonIgnore
    public AnalysisResult getResult()
    {
        return result;
    }

    /**
     * Builds the banner text from string resources through EsyUtils.app; categories outside the
     * switch fall through to an empty string.
     */
    @Override
    @JsonIgnore
    public String toString()
    {
        switch (category)
        {
            case TYPE_NONE: return "";
            case TYPE_REJECT_DISABLED: return EsyUtils.app.getString(R.string.alert_reject_disabled);
            case TYPE_GAP_DETECTED: return EsyUtils.app.getString(R.string.alert_stick_has_gap);
            case TYPE_ARD_COMPARING: return EsyUtils.app.getString(R.string.alert_ard_comparing);
            case TYPE_ENCODER_ERR: return EsyUtils.app.getString(R.string.alert_encoder_err);
            case TYPE_ARD_ERROR: return EsyUtils.app.getString(R.string.alert_ard_error);
            case TYPE_MICRO_WAVE_COM_ERR: return EsyUtils.app.getString(R.string.alert_micro_wave_com_err);
            // params.get(0) is the sample count from setResult; without setResult, params is empty
            // and get(0) throws IndexOutOfBoundsException.
            case TYPE_DATA_OVERFLOW: return String.format(EsyUtils.app.getString(R.string.alert_data_overflow), params.get(0));
            case TYPE_SERVO_PLC_COM: return EsyUtils.app.getString(R.string.alert_servo_plc_com);
            case TYPE_SIDE_OBJECT_DETECTED: return EsyUtils.app.getString(R.string.alert_side_check);
            // Chooses the noun from the current global work mode, not from the attached result;
            // capsule and composite modes pick one word, and any other mode shows both joined with
            // a slash.
            case TYPE_MISSING_OBJECT:
            {
                if (GlobalData.currentAnalysisSettings.workMode == AnalysisSettings.WORK_MODE_CAPSULE)
                    return String.format(EsyUtils.app.getString(R.string.alert_reject_common), EsyUtils.app.getString(R.string.missing_capsule));
                else if (GlobalData.currentAnalysisSettings.workMode == AnalysisSettings.WORK_MODE_COMPOSITE)
                    return String.format(EsyUtils.app.getString(R.string.alert_reject_common), EsyUtils.app.getString(R.string.missing_composite));
                else
                    return String.format(EsyUtils.app.getString(R.string.alert_reject_common),
                            EsyUtils.app.getString(R.string.missing_capsule) + "/" + EsyUtils.app.getString(R.string.missing_composite));
            }
            case TYPE_MICRO_WAVE_NOT_READY: return EsyUtils.app.getString(R.string.alert_micro_wave_not_ready);
            case TYPE_EXTERNAL_ALERT:
            {
                // compareTo returns zero when esyProductId equals PRODUCT_ID_INT_ANALYZER, which
                // selects a separate message text for that product.
                if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0)
                    return EsyUtils.app.getString(R.string.alert_external_alert_triggered_int);

                return EsyUtils.app.getString(R.string.alert_external_alert_triggered);
            }
            // Formats index then value, as written by the high-value branch of setResult.
            case TYPE_HIGH_VALUE_OUT_OF_UPPER_BOUND: return String.format(EsyUtils.app.getString(R.string.alert_high_value_out_of_upper_bound), params.get(0), params.get(1));
            case TYPE_HIGH_VALUE_OUT_OF_LOWER_BOUND: return String.format(EsyUtils.app.getString(R.string.alert_high_value_out_of_lower_bound), params.get(0), params.get(1));
            case TYPE_LOW_VALUE_OUT_OF_UPPER_BOUND: return String.format(EsyUtils.app.getString(R.string.alert_low_value_out_of_upper_bound), params.get(0), params.get(1));
            case TYPE_LOW_VALUE_OUT_OF_LOWER_BOUND: return String.format(EsyUtils.app.getString(R.string.alert_low_value_out_of_lower_bound), params.get(0), params.get(1));

            case TYPE_LOW_VALUE_OUT_OF_EXTREME_LOWER_BOUND:
                return String.format(EsyUtils.app.getString(R.string.alert_low_value_out_of_extreme_lower_bound), params.get(0), params.get(1));

            // Formats high value, low value and height in that order; the same three-value layout
            // serves both bounds.
            case TYPE_DENSITY_DIFF_OUT_OF_LOWER_BOUND: return String.format(EsyUtils.app.getString(R.string.alert_density_diff_out_of_lower_bound), params.get(0), params.get(1), params.get(2));
            case TYPE_DENSITY_DIFF_OUT_OF_UPPER_BOUND: return String.format(EsyUtils.app.getString(R.string.alert_density_diff_out_of_upper_bound), params.get(0), params.get(1), params.get(2));
            // Shows the index one-based, so slot 0 reads as 1, and divides the stored phase by
            // 100f to restore the decimal.
            case TYPE_MISPLACED_OBJECT: return String.format(EsyUtils.app.getString(R.string.alert_large_phase), params.get(0) + 1, params.get(1) / 100f);

            case TYPE_STICK_BLOCK_MID: return EsyUtils.app.getString(R.string.alert_stick_block_mid);
            case TYPE_STICK_BLOCK_SIDE: return EsyUtils.app.getString(R.string.alert_stick_block_side);
            case TYPE_SERVO_EMERGENCY_STOP: return EsyUtils.app.getString(R.string.alert_servo_emergency_stop);
            // Makes the same work-mode choice as for missing objects.
            case TYPE_SURPLUS_OBJECT:
            {
                if (GlobalData.currentAnalysisSettings.workMode == AnalysisSettings.WORK_MODE_CAPSULE)
                    return String.format(EsyUtils.app.getString(R.string.alert_reject_common), EsyUtils.app.getString(R.string.surplus_capsule));
                else if (GlobalData.currentAnalysisSettings.workMode == AnalysisSettings.WORK_MODE_COMPOSITE)
                    return String.format(EsyUtils.app.getString(R.string.alert_reject_common), EsyUtils.app.getString(R.string.surplus_composite));
                else
                    return String.format(EsyUtils.app.getString(R.string.alert_reject_common),
                            EsyUtils.app.getString(R.string.surplus_capsule) + "/" + EsyUtils.app.getString(R.string.surplus_composite));
            }
            case TYPE_OVERLAPPING_OBJECT:
            {
                if (GlobalData.currentAnalysisSettings.workMode == AnalysisSettings.WORK_MODE_CAPSULE)
                    return String.format(EsyUtils.app.getString(R.string.alert_reject_common), EsyUtils.app.getString(R.string.overlapping_capsule));
                else if (GlobalData.currentAnalysisSettings.workMode == AnalysisSettings.WORK_MODE_COMPOSITE)
                    return String.format(EsyUtils.app.getString(R.string.alert_reject_common), EsyUtils.app.getString(R.string.overlapping_composite));
                else
                    return String.format(EsyUtils.app.getString(R.string.alert_reject_common),
                            EsyUtils.app.getString(R.string.overlapping_capsule) + "/" + EsyUtils.app.getString(R.string.overlapping_composite));
            }
            case TYPE_RUPTURED_CAPSULE: return EsyUtils.app.getString(R.string.alert_capsule_leaked);
            case TYPE_BRONZE_WHEEL_MANTLE: return EsyUtils.app.getString(R.string.alert_bronze_wheel_mantle);
            case TYPE_MATERIAL_GATE: return EsyUtils.app.getString(R.string.alert_material_gate);
            case TYPE_DECC_WHEEL_GATE: return EsyUtils.app.getString(R.string.alert_decc_wheel_gate);

            case TYPE_PROCESS_TIME_ALERT: return EsyUtils.app.getString(R.string.alert_process_time_alert);
            case TYPE_SLOT_SIGNAL_ABNORMAL: return EsyUtils.app.getString(R.string.alert_slot_signal_abnormal);

            case TYPE_SERVO_NO_PLC_COM: return EsyUtils.app.getString(R.string.alert_servo_no_plc_com);
            case TYPE_SERVO_BRONZE_WHEEL_BREAKDOWN: return EsyUtils.app.getString(R.string.alert_servo_bronze_wheel_breakdown);
            case TYPE_SERVO_MATERIAL_WHEEL_BREAKDOWN: return EsyUtils.app.getString(R.string.alert_servo_material_wheel_breakdown);
            case TYPE_SERVO_STICK_SENDER_WHEEL_BREAKDOWN: return EsyUtils.app.getString(R.string.alert_servo_stick_sender_wheel_breakdown);
            case TYPE_SERVO_DECELERATE_WHEEL_BREAKDOWN: return EsyUtils.app.getString(R.string.alert_servo_decelerate_wheel_breakdown);
            // These three cases and the accelerator case use wheel-breakdown string resources
            // rather than resources of their own.
            case TYPE_SERVO_NO_PLC_STICK_SENDER_COM: return EsyUtils.app.getString(R.string.alert_servo_stick_sender_wheel_breakdown);
            case TYPE_SERVO_NO_PLC_DECELERATOR_COM: return EsyUtils.app.getString(R.string.alert_servo_decelerate_wheel_breakdown);
            case TYPE_SERVO_NO_PLC_MAJOR_COM: return EsyUtils.app.getString(R.string.alert_servo_material_wheel_breakdown);
            case TYPE_SERVO_NO_PLC_ACCELERATOR_COM: return EsyUtils.app.getString(R.string.alert_servo_accelerate_wheel_breakdown);
            case TYPE_SERVO_BREAKDOWN: return EsyUtils.app.getString(R.string.alert_servo_breakdown);
            case TYPE_CHANGE_SPEED_SERVO_BREAKDOWN: return EsyUtils.app.getString(R.string.alert_change_speed_servo_breakdown);
            case TYPE_DECELATOR_SERVO_BREAKDOWN: return EsyUtils.app.getString(R.string.alert_decelarator_servo_breakdown);
            case TYPE_SERVO_SYNC_ABNORMAL: return EsyUtils.app.getString(R.string.alert_servo_sync_abnormal);
        }

        // Reached for any category code not matched by the cases above.
        return "";
    }
}
