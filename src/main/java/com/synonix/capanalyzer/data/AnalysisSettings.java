/*
 * Holds one named analyzer configuration: general sampling, servo and reject values, plus nested
 * material, per-object and ignore-field settings. The default constructor fills every value from
 * string resources and builds the material list for the starting work mode. The class moves
 * between three forms. It is stored as JSON in the analysis_settings table, keyed by name. It is
 * deep-copied with clone under the shared lock before saving. It is packed by writeBuffer into a
 * tagged stream of 16-bit tags, lengths and scaled values. The text getters map the stored mode
 * numbers to display strings.
 */
package com.synonix.capanalyzer.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.synonix.capanalyzer.R;
import com.synonix.lib.EsyModbusBuf;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import static com.synonix.capanalyzer.data.GlobalData.currentAnalysisSettings;
import static com.synonix.capanalyzer.data.GlobalData.dbHelper;
import static com.synonix.capanalyzer.data.GlobalData.esyProductId;
import static com.synonix.capanalyzer.data.GlobalData.lock;
import static com.synonix.lib.EsyUtils.app;
import static com.synonix.lib.EsyUtils.om;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisSettings implements Cloneable {

    /**
     * Work mode values are written unchanged as the payload of tag 115. Their numbering differs
     * from MaterialSettings.TYPE_*: COMPOSITE is 2 here but 1 there. The two sets must not be
     * mixed.
     */
    public static final int WORK_MODE_CAPSULE = 0;
    public static final int WORK_MODE_CELLULOSE_ACETATE = 1;
    public static final int WORK_MODE_COMPOSITE = 2;
    public static final int WORK_MODE_TERNARY_COMPOSITE = 3;
    public static final int WORK_MODE_CUSTOM = 4;
    /**
     * Stored in sensorMode and sent under tag 122; getSensorModeText maps them to display strings.
     */
    public static final int SENSOR_MODE_MICROWAVE = 0;
    public static final int SENSOR_MODE_COLOR_MARK = 1;
    public static final int SENSOR_MODE_SILICON_PHOTO = 2;
    /**
     * Stored in triggerMode and sent under tag 123.
     */
    public static final int TRIGGER_MODE_THRESHOLD = 0;
    public static final int TRIGGER_MODE_FIBER_OPTIC = 1;

    /**
     * One material's reference values and bound factors, serialized as a block tagged 300 to 399.
     * Objects point at entries by their index in materialSettingsList.
     */
    public static class MaterialSettings implements Cloneable {
        /**
         * TYPE_NONE is the default for a no-arg instance. materialIndex2Str returns an empty
         * string for it.
         */
        public static final int TYPE_NONE = -1;
        public static final int TYPE_CAPSULE = 0;
        public static final int TYPE_COMPOSITE = 1;
        public static final int TYPE_CELLULOSE_ACETATE = 2;

        public int type = TYPE_NONE;
        /**
         * The reference high and low values stay 0 until set elsewhere. Their difference is
         * getStdHeight.
         */
        public int stdHighValue;
        public int stdLowValue;
        public float stdWidth;
        public float phaseTolerance;
        public float highValueUpperBoundFactor;
        public float highValueLowerBoundFactor;
        public float lowValueUpperBoundFactor;
        public float lowValueLowerBoundFactor;
        public float heightUpperBoundFactor;
        public float heightLowerBoundFactor;
        public float widthUpperBoundFactor;
        public float widthLowerBoundFactor;

        /**
         * Used by Jackson when loading. It leaves type at TYPE_NONE and every number at 0 until
         * the stored values are applied.
         */
        public MaterialSettings() {
        }

        /**
         * Each factor is parsed from a string resource, so a non-numeric resource makes this
         * constructor throw NumberFormatException. The reference values and stdWidth keep Java's
         * default 0.
         */
        public MaterialSettings(int mType) {
            type = mType;
            phaseTolerance = Float.parseFloat(app.getResources().getString(R.string.default_phase_tolerance));
            highValueUpperBoundFactor = Float.parseFloat(app.getResources().getString(R.string.default_material_high_value_upper_bound_factor));
            // The three lower-bound factors for high value, low value and width all start from the
            // same zero_float3 resource.
            highValueLowerBoundFactor = Float.parseFloat(app.getResources().getString(R.string.zero_float3));
            lowValueUpperBoundFactor = Float.parseFloat(app.getResources().getString(R.string.default_material_factor_max));
            lowValueLowerBoundFactor = Float.parseFloat(app.getResources().getString(R.string.zero_float3));
            heightUpperBoundFactor = Float.parseFloat(app.getResources().getString(R.string.default_material_height_upper_bound_factor));
            heightLowerBoundFactor = Float.parseFloat(app.getResources().getString(R.string.default_material_height_lower_bound_factor));
            widthUpperBoundFactor = Float.parseFloat(app.getResources().getString(R.string.default_material_width_upper_bound_factor));
            widthLowerBoundFactor = Float.parseFloat(app.getResources().getString(R.string.zero_float3));
        }

        /**
         * A field-by-field copy is enough because every field is a primitive. If super.clone
         * throws, the trace is printed and null is returned.
         */
        @Override
        @JsonIgnore
        public Object clone() {
            Object o = null;
            try {
                o = super.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return o;
        }

        /**
         * For example, stdHighValue 3000 and stdLowValue 1200 give 1800. A low value above the
         * high value gives a negative height.
         */
        @JsonIgnore
        public int getStdHeight() {
            return (stdHighValue - stdLowValue);
        }

        /**
         * Appends this material as a tagged block. Marker tags 300 and 399 carry length 0 and no
         * payload, and the fields in between each write tag, byte length, value. The block must
         * stay in this shape for whatever parses the stream.
         */
        public void writeBuffer(EsyModbusBuf adcBufferWrite) {
            adcBufferWrite.putShort(300);
            adcBufferWrite.putShort(0);


            // The type goes first inside the block, right after the opening marker, even though
            // its tag number is 313.
            adcBufferWrite.putShort(313);
            adcBufferWrite.putShort(2);
            adcBufferWrite.putShort(type);


            adcBufferWrite.putShort(301);
            adcBufferWrite.putShort(2);
            adcBufferWrite.putShort(stdHighValue);

            adcBufferWrite.putShort(302);
            adcBufferWrite.putShort(2);
            adcBufferWrite.putShort(stdLowValue);

            // Floats become fixed-point integers by multiplying and truncating toward zero. A
            // stdWidth of 1.237 gives 123.7, sent as 123.
            adcBufferWrite.putShort(303);
            adcBufferWrite.putShort(2);
            adcBufferWrite.putShort((int) (stdWidth * 100));

            adcBufferWrite.putShort(304);
            adcBufferWrite.putShort(4);
            // Bound factors are scaled by 1000 and sent as 4-byte ints. A factor of 0.25 becomes
            // 250, and 1.5 becomes 1500.
            adcBufferWrite.putInt((int) (highValueUpperBoundFactor * 1000));

            adcBufferWrite.putShort(305);
            adcBufferWrite.putShort(4);
            adcBufferWrite.putInt((int) (highValueLowerBoundFactor * 1000));

            adcBufferWrite.putShort(306);
            adcBufferWrite.putShort(4);
            adcBufferWrite.putInt((int) (lowValueUpperBoundFactor * 1000));

            adcBufferWrite.putShort(307);
            adcBufferWrite.putShort(4);
            adcBufferWrite.putInt((int) (lowValueLowerBoundFactor * 1000));

            adcBufferWrite.putShort(308);
            adcBufferWrite.putShort(4);
            adcBufferWrite.putInt((int) (heightUpperBoundFactor * 1000));

            adcBufferWrite.putShort(309);
            adcBufferWrite.putShort(4);
            adcBufferWrite.putInt((int) (heightLowerBoundFactor * 1000));

            adcBufferWrite.putShort(310);
            adcBufferWrite.putShort(4);
            adcBufferWrite.putInt((int) (widthUpperBoundFactor * 1000));

            adcBufferWrite.putShort(311);
            adcBufferWrite.putShort(4);
            adcBufferWrite.putInt((int) (widthLowerBoundFactor * 1000));

            adcBufferWrite.putShort(312);
            adcBufferWrite.putShort(2);
            // Phase tolerance is scaled by 100 only, unlike the bound factors. 0.5 is sent as 50.
            adcBufferWrite.putShort((int) (phaseTolerance * 100));

            adcBufferWrite.putShort(399);
            adcBufferWrite.putShort(0);
        }
    }

    /**
     * Settings for one object slot: which material it uses and its reference phase. It is
     * serialized as a block tagged 400 to 499.
     */
    public static class ObjectSettings implements Cloneable {
        /**
         * Index into materialSettingsList. The value -1 means no material. getMaterial then falls
         * back to material 0, and getStdFragmentCount stops counting at it.
         */
        public int materialIndex = -1;
        public float stdPhase;

        @Override
        @JsonIgnore
        public Object clone() {
            Object o = null;
            try {
                o = super.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return o;
        }

        /**
         * Writes an opening marker, the material index, the phase and a closing marker. A
         * materialIndex of -1 is written as is.
         */
        public void writeBuffer(EsyModbusBuf adcBufferWrite) {
            adcBufferWrite.putShort(400);
            adcBufferWrite.putShort(0);

            adcBufferWrite.putShort(401);
            adcBufferWrite.putShort(2);
            adcBufferWrite.putShort(materialIndex);

            adcBufferWrite.putShort(402);
            adcBufferWrite.putShort(2);
            // The phase is scaled by 100 and truncated. 12.345 is sent as 1234.
            adcBufferWrite.putShort((int) (stdPhase * 100));

            adcBufferWrite.putShort(499);
            adcBufferWrite.putShort(0);
        }
    }

    /**
     * A start and end point pair, each sent scaled by 100 inside a block tagged 200 to 299. The
     * container writes one block per list entry, and an empty list writes none.
     */
    public static class IgnoreField implements Cloneable {
        public float startPoint;
        public float endPoint;

        @Override
        @JsonIgnore
        public Object clone() {
            Object o = null;
            try {
                o = super.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return o;
        }

        public void writeBuffer(EsyModbusBuf adcBufferWrite) {
            adcBufferWrite.putShort(200);
            adcBufferWrite.putShort(0);

            adcBufferWrite.putShort(201);
            adcBufferWrite.putShort(2);
            // Start 1.5 and end 2.25 are sent as 150 and 225.
            adcBufferWrite.putShort((int) (startPoint * 100));

            adcBufferWrite.putShort(202);
            adcBufferWrite.putShort(2);
            adcBufferWrite.putShort((int) (endPoint * 100));

            adcBufferWrite.putShort(299);
            adcBufferWrite.putShort(0);
        }
    }

    /**
     * Size of objectSettingsList as built by the constructor. Loops elsewhere use the array's own
     * length, which comes from the stored JSON once loaded.
     */
    public static final int OBJECT_SETTINGS_MAX = 24;
    /**
     * Set by saveCurrentSettings to the save time and copied into the modified_time column, which
     * loadList filters and sorts on.
     */
    public long modifiedTime;
    public int rejectRodsDelayedAhead;
    /**
     * Row key in the database. getSettings, deleteAnalysisSettings and saveCurrentSettings all
     * select rows by it.
     */
    public String name;
    public int sampleFactor;
    public int sampleRate;
    public int stickRelativeThreshold;
    public int lowValueExtremeLowerLimit;
    public int lockedFrequency;
    public float sampleOrgAdjustment;
    public int stdEncoderResolution;
    public float bronzeWheelFrequency;
    public float decelerateWheelFrequency;
    public float stickSenderWheelFrequency;
    public float materialWheelFrequency;
    public int servoStartPhaseDiff;
    public float servoStartSpeedRatioK1;
    public float servoStartSpeedRatioK2;
    public int servoStartTimeT1;
    public int servoStartTimeT2;
    public int servoStartTimeT3;
    public float servoStopSpeedRatioK1;
    public float servoStopSpeedRatioK2;
    public int majorServoSpeed;
    public int deceleratorServoSpeed;
    public int stickSenderServoSpeed;
    public int acceleratorServoSpeed;
    public int deceleratorServoLowSpeed;
    public int stickSenderServoLowSpeed;
    public int stickSenderServoHighSpeed;
    public int rejectDurationOnStartup;
    public int rejectMinDuration;
    public float rejectDurationFactor;
    public int rejectRods;
    public int rejectRodsOnExtremeLowValue;
    public int rejectRodsDelayed;
    public int rejectRodsDelayedAheadOnExtremeLowValue;
    public float rejectTriggerFactor;
    public int rejectRodsDelayedOnExternalAlert;
    public int rejectStickStart;
    public int encoderResolutionTolerance;
    public int rejectionThresholdOnMisplacedObject;
    public int rejectDelay;
    public int rejectDuration;
    /**
     * getStickSentSpeed scales majorServoSpeed by factor1 over factor2.
     */
    public int stickSentSpeedCalFactor1;
    public int stickSentSpeedCalFactor2;
    public float peakCheckWidth;
    public int peakCheckHeightThreshold;
    public int peakTolerance;
    public float troughCheckWidth;
    public int troughCheckHeightThreshold;
    public int troughTolerance;
    public int sideObjectThreshold;

    // Counts the leading object settings that have a material assigned
    @JsonIgnore
    public int getStdFragmentCount() {
        int count = 0;
        for (int i = 0; i < objectSettingsList.length; i++) {
            if (objectSettingsList[i].materialIndex != -1) {
                count++;
            } else {
                // Counting stops at the first unassigned slot, so a later assigned slot is not
                // counted. With indexes 0, 1, -1, 2 the result is 2.
                break;
            }
        }
        return count;
    }

    public boolean usePercentange;
    public float rupturedCapsuleThreshold;
    public boolean calibrationStdPhaseEnable;
    public float celluloseAcetateCalFactor;
    public int ardCompareNum;
    public int ardTimesMax;
    public int ardDistancePerStep;
    public float ardCompletePrecision;
    public int ardCompareSkip;
    /**
     * Every entry is dereferenced by clone, writeBuffer and getStdFragmentCount. The init
     * constructor fills all 24 slots. With init false the slots stay null until loaded.
     */
    public ObjectSettings[] objectSettingsList = new ObjectSettings[OBJECT_SETTINGS_MAX];
    public ArrayList<IgnoreField> ignoreFieldList = new ArrayList<IgnoreField>();
    /**
     * Material types used only by WORK_MODE_CUSTOM. createMaterialsByWorkMode makes one material
     * per entry, duplicates included.
     */
    public ArrayList<Integer> customizedMaterialTypeList = new ArrayList<Integer>();
    /**
     * Rebuilt by createMaterialsByWorkMode. curMaterialIndex and each ObjectSettings.materialIndex
     * are positions in this list.
     */
    public ArrayList<MaterialSettings> materialSettingsList = new ArrayList<MaterialSettings>();

    public int stickLength;
    public int workMode;
    public int sensorMode;
    public int triggerMode;
    /**
     * Index into materialSettingsList read by getCurMaterial. It must be below the list size.
     */
    public int curMaterialIndex;

    public boolean flipWave;
    /**
     * These initializers run even when init is false, so a bare instance still has ARD disabled
     * and ARD reject enabled.
     */
    public boolean ardEnabled = false;
    public boolean ardRejectEnabled = true;

    /**
     * With init false, only field initializers apply. The name stays null, the lists stay empty
     * and the object slots stay null.
     */
    public AnalysisSettings(boolean init) {
        // Every default is parsed from a string resource. A resource that is not a number makes
        // construction throw.
        if (init) {
            name = app.getResources().getString(R.string.default_name);
            sampleFactor = Integer.parseInt(app.getResources().getString(R.string.default_sample_factor));
            sampleRate = Integer.parseInt(app.getResources().getString(R.string.default_sample_rate));
            stickRelativeThreshold = Integer.parseInt(app.getResources().getString(R.string.default_stick_relative_threshold));
            lowValueExtremeLowerLimit = Integer.parseInt(app.getResources().getString(R.string.default_low_value_extreme_lower_limit));
            lockedFrequency = Integer.parseInt(app.getResources().getString(R.string.default_locked_frequency));
            sampleOrgAdjustment = Float.parseFloat(app.getResources().getString(R.string.zero));
            stdEncoderResolution = Integer.parseInt(app.getResources().getString(R.string.default_std_encoder_resolution));
            stickLength = Integer.parseInt(app.getResources().getString(R.string.default_stick_length));
            workMode = WORK_MODE_CAPSULE;
            sensorMode = SENSOR_MODE_MICROWAVE;
            triggerMode = TRIGGER_MODE_THRESHOLD;
            curMaterialIndex = 0;


            bronzeWheelFrequency = Float.parseFloat(app.getResources().getString(R.string.default_bronze_wheel_frequency));
            decelerateWheelFrequency = Float.parseFloat(app.getResources().getString(R.string.default_decelerate_wheel_frequency));
            stickSenderWheelFrequency = Float.parseFloat(app.getResources().getString(R.string.default_stick_sender_wheel_frequency));
            materialWheelFrequency = Float.parseFloat(app.getResources().getString(R.string.default_material_wheel_frequency));


            servoStartPhaseDiff = Integer.parseInt(app.getResources().getString(R.string.zero));
            servoStartSpeedRatioK1 = Float.parseFloat(app.getResources().getString(R.string.default_servo_start_speed_ratio_k1));
            servoStartSpeedRatioK2 = Float.parseFloat(app.getResources().getString(R.string.default_servo_start_speed_ratio_k2));
            servoStartTimeT1 = Integer.parseInt(app.getResources().getString(R.string.default_servo_start_time_t1));
            servoStartTimeT2 = Integer.parseInt(app.getResources().getString(R.string.default_servo_start_time_t2));
            servoStartTimeT3 = Integer.parseInt(app.getResources().getString(R.string.default_servo_start_time_t3));

            servoStopSpeedRatioK1 = Float.parseFloat(app.getResources().getString(R.string.default_servo_stop_speed_ratio_k1));
            servoStopSpeedRatioK2 = Float.parseFloat(app.getResources().getString(R.string.default_servo_stop_speed_ratio_k2));


            majorServoSpeed = Integer.parseInt(app.getResources().getString(R.string.default_major_servo_speed));
            deceleratorServoSpeed = Integer.parseInt(app.getResources().getString(R.string.default_decelerator_servo_speed));
            stickSenderServoSpeed = Integer.parseInt(app.getResources().getString(R.string.default_stick_sender_servo_speed));
            acceleratorServoSpeed = Integer.parseInt(app.getResources().getString(R.string.default_accelerator_servo_speed));

            deceleratorServoLowSpeed = Integer.parseInt(app.getResources().getString(R.string.default_decelerator_servo_low_speed));
            stickSenderServoLowSpeed = Integer.parseInt(app.getResources().getString(R.string.default_stick_sender_servo_low_speed));
            stickSenderServoHighSpeed = Integer.parseInt(app.getResources().getString(R.string.default_stick_sender_servo_high_speed));

            rejectDurationOnStartup = Integer.parseInt(app.getResources().getString(R.string.default_reject_duration_on_startup));
            rejectMinDuration = Integer.parseInt(app.getResources().getString(R.string.default_reject_min_duration));
            rejectDurationFactor = Float.parseFloat(app.getResources().getString(R.string.default_reject_duration_factor));

            rejectRods = Integer.parseInt(app.getResources().getString(R.string.default_reject_rods));
            rejectRodsOnExtremeLowValue = Integer.parseInt(app.getString(R.string.default_reject_rods_on_extreme_low_value));
            rejectRodsDelayed = Integer.parseInt(app.getResources().getString(R.string.default_reject_rods_delayed));
            rejectRodsDelayedAheadOnExtremeLowValue = Integer.parseInt(app.getResources().getString(R.string.default_reject_rods_delayed_on_extreme_low_value));
            rejectTriggerFactor = Float.parseFloat(app.getResources().getString(R.string.zero_float));
            rejectRodsDelayedOnExternalAlert = Integer.parseInt(app.getResources().getString(R.string.zero));
            rejectStickStart = Integer.parseInt(app.getResources().getString(R.string.zero));
            encoderResolutionTolerance = Integer.parseInt(app.getResources().getString(R.string.default_encoder_resolution_tolerance));
            rejectionThresholdOnMisplacedObject = Integer.parseInt(app.getResources().getString(R.string.default_rejection_threshold_on_misplaced_object));
            rejectDelay = Integer.parseInt(app.getResources().getString(R.string.zero));
            rejectDuration = Integer.parseInt(app.getResources().getString(R.string.default_reject_duration));

            stickSentSpeedCalFactor1 = Integer.parseInt(app.getResources().getString(R.string.default_stick_sent_speed_cal_factor1));
            stickSentSpeedCalFactor2 = Integer.parseInt(app.getResources().getString(R.string.default_stick_sent_speed_cal_factor2));

            // Peak and trough checks share the same default width and height-threshold resources,
            // so both start equal.
            peakCheckWidth = Float.parseFloat(app.getResources().getString(R.string.default_check_width));
            peakCheckHeightThreshold = Integer.parseInt(app.getResources().getString(R.string.default_check_height_threshold));
            peakTolerance = Integer.parseInt(app.getResources().getString(R.string.default_peak_tolerance));

            troughCheckWidth = Float.parseFloat(app.getResources().getString(R.string.default_check_width));
            troughCheckHeightThreshold = Integer.parseInt(app.getResources().getString(R.string.default_check_height_threshold));
            troughTolerance = Integer.parseInt(app.getResources().getString(R.string.default_trough_tolerance));
            sideObjectThreshold = Integer.parseInt(app.getResources().getString(R.string.default_side_object_threshold));

            usePercentange = true;
            rupturedCapsuleThreshold = Float.parseFloat(app.getResources().getString(R.string.default_ruptured_capsule_threshold));
            calibrationStdPhaseEnable = true;
            celluloseAcetateCalFactor = Float.parseFloat(app.getResources().getString(R.string.default_cellulose_acetate_cal_factor));
            ardCompareNum = Integer.parseInt(app.getResources().getString(R.string.default_ard_compare_num));
            ardTimesMax = Integer.parseInt(app.getResources().getString(R.string.default_ard_times_max));
            ardDistancePerStep = Integer.parseInt(app.getResources().getString(R.string.default_ard_distance_per_step));
            ardCompletePrecision = Float.parseFloat(app.getResources().getString(R.string.default_ard_complete_precision));
            ardCompareSkip = Integer.parseInt(app.getResources().getString(R.string.default_ard_compare_skip));
            // Each slot gets an object with no material and phase 0. Later loops then never meet
            // null, and getStdFragmentCount starts at 0.
            for (int i = 0; i < OBJECT_SETTINGS_MAX; i++) {
                ObjectSettings objectSettings = new ObjectSettings();
                objectSettings.materialIndex = -1;
                objectSettings.stdPhase = Float.parseFloat(app.getResources().getString(R.string.zero));
                objectSettingsList[i] = objectSettings;
            }
            // Custom mode builds its materials from this list.
            customizedMaterialTypeList.add(MaterialSettings.TYPE_CAPSULE);
            customizedMaterialTypeList.add(MaterialSettings.TYPE_COMPOSITE);
            // The work mode was set to capsule above, so this yields a single capsule material at
            // index 0, matching curMaterialIndex 0.
            createMaterialsByWorkMode(workMode);
        }

    }

    /**
     * The no-arg constructor Jackson uses, so every loaded object starts from the full defaults.
     */
    public AnalysisSettings() {
        this(true);
    }

    /**
     * Clearing first makes each call replace the list rather than extend it. Every new material
     * gets fresh resource defaults, so values tuned earlier are lost. An unrecognized mode leaves
     * the list empty.
     */
    public void createMaterialsByWorkMode(int mWorkMode) {
        materialSettingsList.clear();

        if (mWorkMode == WORK_MODE_CAPSULE) {
            materialSettingsList.add(new MaterialSettings(MaterialSettings.TYPE_CAPSULE));
        } else if (mWorkMode == WORK_MODE_COMPOSITE) {
            materialSettingsList.add(new MaterialSettings(MaterialSettings.TYPE_COMPOSITE));
        } else if (mWorkMode == WORK_MODE_CELLULOSE_ACETATE) {
            materialSettingsList.add(new MaterialSettings(MaterialSettings.TYPE_CELLULOSE_ACETATE));
        } else if (mWorkMode == WORK_MODE_TERNARY_COMPOSITE) {
            // Ternary mode puts the capsule material at index 0 and the composite material at
            // index 1.
            materialSettingsList.add(new MaterialSettings(MaterialSettings.TYPE_CAPSULE));
            materialSettingsList.add(new MaterialSettings(MaterialSettings.TYPE_COMPOSITE));
        } else if (mWorkMode == WORK_MODE_CUSTOM) {
            // Custom mode follows customizedMaterialTypeList in order. With the default list of
            // capsule and composite, it builds the same two materials as ternary mode.
            for (Integer type : customizedMaterialTypeList) {
                materialSettingsList.add(new MaterialSettings(type));
            }
        }
    }

    @JsonIgnore
    public String getSurplusObjectText() {
        // Only the capsule and composite modes get a single-object text. Cellulose acetate,
        // ternary, custom and unknown modes all get the combined "capsule/composite" text.
        if (workMode == WORK_MODE_CAPSULE) {
            return app.getString(R.string.surplus_capsule);
        } else if (workMode == WORK_MODE_COMPOSITE) {
            return app.getString(R.string.surplus_composite);
        } else {
            return app.getString(R.string.surplus_capsule) +
                    "/" + app.getString(R.string.surplus_composite);
        }
    }

    @JsonIgnore
    public String getMissingObjectText() {
        if (workMode == WORK_MODE_CAPSULE) {
            return app.getString(R.string.missing_capsule);
        } else if (workMode == WORK_MODE_COMPOSITE) {
            return app.getString(R.string.missing_composite);
        } else if (workMode == WORK_MODE_CELLULOSE_ACETATE) {
            // Cellulose acetate replaces the missing-object text with the density-below-bound
            // text. getOverlappingObjectText does the same with the upper-bound text.
            return app.getString(R.string.density_diff_out_of_lower_bound);
        } else {
            return app.getString(R.string.missing_capsule) +
                    "/" + app.getString(R.string.missing_composite);
        }
    }

    @JsonIgnore
    public String getOverlappingObjectText() {
        if (workMode == WORK_MODE_CAPSULE) {
            return app.getString(R.string.overlapping_capsule);
        } else if (workMode == WORK_MODE_COMPOSITE) {
            return app.getString(R.string.overlapping_composite);
        } else if (workMode == WORK_MODE_CELLULOSE_ACETATE) {
            return app.getString(R.string.density_diff_out_of_upper_bound);
        } else {
            return app.getString(R.string.overlapping_capsule) +
                    "/" + app.getString(R.string.overlapping_composite);
        }
    }

    @JsonIgnore
    public String getGapDetectedObjectText() {
        // The second half of the label depends only on the global product id, not on any field of
        // this object.
        if (esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {
            return app.getString(R.string.gap_detected) +
                    "/" + app.getString(R.string.external_alert_int);
        } else {
            return app.getString(R.string.gap_detected) +
                    "/" + app.getString(R.string.external_alert);
        }
    }

    @JsonIgnore
    public String getWorkModeText() {
        if (workMode == WORK_MODE_CAPSULE) {
            return app.getString(R.string.capsule);
        } else if (workMode == WORK_MODE_CELLULOSE_ACETATE) {
            return app.getString(R.string.pure_stick);
        } else if (workMode == WORK_MODE_COMPOSITE) {
            return app.getString(R.string.compound);
        } else if (workMode == WORK_MODE_TERNARY_COMPOSITE) {
            return app.getString(R.string.mixed);
        } else if (workMode == WORK_MODE_CUSTOM) {
            return app.getString(R.string.custom);
        } else {
            // Unrecognized mode values show as an empty string rather than failing. The sensor and
            // trigger getters below do the same.
            return "";
        }
    }

    @JsonIgnore
    public String getSensorModeText() {
        if (sensorMode == SENSOR_MODE_MICROWAVE) {
            return app.getString(R.string.microwave);
        } else if (sensorMode == SENSOR_MODE_COLOR_MARK) {
            return app.getString(R.string.color_mark);
        } else if (sensorMode == SENSOR_MODE_SILICON_PHOTO) {
            return app.getString(R.string.silicon_photo);
        } else {
            return "";
        }
    }

    @JsonIgnore
    public String getTriggerModeText() {
        if (triggerMode == TRIGGER_MODE_THRESHOLD) {
            return app.getString(R.string.threshold);
        } else if (triggerMode == TRIGGER_MODE_FIBER_OPTIC) {
            return app.getString(R.string.fiber_optic);
        } else {
            return "";
        }
    }

    /**
     * Returns an independent deep copy, so the snapshot taken in saveCurrentSettings can be
     * serialized while the live object changes.
     */
    @Override
    @JsonIgnore
    public Object clone() {
        Object o = null;
        try {
            // super.clone() shares the array and list fields with this object, so they are
            // replaced below with new ones.
            o = super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((AnalysisSettings) o).objectSettingsList = new ObjectSettings[objectSettingsList.length];
        for (int i = 0; i < objectSettingsList.length; i++) {
            ((AnalysisSettings) o).objectSettingsList[i] = (ObjectSettings) objectSettingsList[i].clone();
        }

        ((AnalysisSettings) o).customizedMaterialTypeList = (ArrayList<Integer>) customizedMaterialTypeList.clone();

        ((AnalysisSettings) o).materialSettingsList = new ArrayList<AnalysisSettings.MaterialSettings>();
        // Each material is cloned into a new list, so edits to the copy's materials do not reach
        // this object.
        for (MaterialSettings materialSettings : materialSettingsList) {
            ((AnalysisSettings) o).materialSettingsList.add((MaterialSettings) materialSettings.clone());
        }

        ((AnalysisSettings) o).ignoreFieldList = new ArrayList<AnalysisSettings.IgnoreField>();
        // Ignore fields are copied the same way. The Integer type list is copied shallowly above
        // because its elements cannot change.
        for (IgnoreField ignoreField : ignoreFieldList) {
            ((AnalysisSettings) o).ignoreFieldList.add((IgnoreField) ignoreField.clone());
        }

        return o;
    }

    /**
     * Reads the first row whose name matches and parses its JSON data column. It returns null when
     * there is no row and also when the query or parse throws. The cursor is closed in both cases.
     */
    public static AnalysisSettings getSettings(String requireName) {
        Cursor cursor = null;
        AnalysisSettings as = null;
        try {
            String[] projection = {"data"};
            String selection = "name = ?";
            String[] selectionArgs = {requireName};
            cursor = dbHelper.dbRead.query(
                    "analysis_settings",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );
            // Only the first matching row is used, even if more share the name.
            if (cursor.moveToNext()) {
                String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
                as = om.readValue(data, AnalysisSettings.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return as;
    }

    /**
     * degree is placed into the SQL text as the comparison operator, such as "<" or ">", and order
     * as the sort direction. Only modifiedTime is bound as an argument. A caller can page by
     * passing the last modified time seen, with limit capping the row count.
     */
    public static List<AnalysisSettings> loadList(long modifiedTime, int limit, String degree, String order) {
        Cursor cursor = null;
        List<AnalysisSettings> list = new ArrayList<AnalysisSettings>();
        try {
            String[] projection = {"data"};
            String selection = "modified_time " + degree + " ?";
            String[] selectionArgs = {String.valueOf(modifiedTime)};
            String sortOrder = "modified_time " + order;
            cursor = dbHelper.dbRead.query(
                    "analysis_settings",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder,
                    String.valueOf(limit)
            );

            // A row whose JSON fails to parse ends the loop through the catch. The rows read
            // before it are still returned.
            while (cursor.moveToNext()) {
                String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
                AnalysisSettings as = om.readValue(data, AnalysisSettings.class);
                list.add(as);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Covers the exception path, where the close inside the try was skipped.
        if (cursor != null) cursor.close();
        return list;
    }

    /**
     * Removes every row with the given name. A name with no row deletes nothing.
     */
    public static void deleteAnalysisSettings(String requireName) {
        String selection = "name = ?";
        String[] selectionArgs = {String.valueOf(requireName)};
        dbHelper.dbWrite.delete("analysis_settings", selection, selectionArgs);
    }

    /**
     * Saves the current settings as an insert or an update keyed by name. The object and the row
     * get the same now value in modifiedTime and modified_time.
     */
    public static void saveCurrentSettings(long now) {
        AnalysisSettings as;
        // The time stamp and copy happen under the shared lock, so the snapshot is consistent.
        // Database work then runs on the copy outside the lock.
        synchronized (lock) {
            currentAnalysisSettings.modifiedTime = now;
            as = (AnalysisSettings) currentAnalysisSettings.clone();
        }
        try {
            // The existing row is loaded only to decide between insert and update. A null result
            // leads to the insert branch, whether the row is absent or its JSON failed to parse.
            AnalysisSettings analysisSettings = getSettings(as.name);
            if (analysisSettings == null) {
                ContentValues values = new ContentValues();
                values.put("name", as.name);
                values.put("data", om.writeValueAsString(as));
                values.put("modified_time", now);
                dbHelper.dbWrite.insert("analysis_settings", null, values);
            } else {
                ContentValues values = new ContentValues();
                values.put("data", om.writeValueAsString(as));
                values.put("modified_time", now);
                String selection = "name = ?";
                String[] selectionArgs = {String.valueOf(as.name)};
                dbHelper.dbWrite.update("analysis_settings", values, selection, selectionArgs);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws IndexOutOfBoundsException if curMaterialIndex is outside the material list, for
     * example after an unknown work mode emptied it.
     */
    @JsonIgnore
    public MaterialSettings getCurMaterial() {
        return materialSettingsList.get(curMaterialIndex);
    }

    /**
     * An object slot with no material falls back to the first material. With materials A and B,
     * slot indexes -1 and 1 give A and B.
     */
    public MaterialSettings getMaterial(int objIndex) {
        if (objectSettingsList[objIndex].materialIndex == -1) {
            return materialSettingsList.get(0);
        } else {
            return materialSettingsList.get(objectSettingsList[objIndex].materialIndex);
        }
    }

    /**
     * Builds the display name for a material index. The value -1 gives the "none" string, and
     * other indexes must be valid list positions.
     */
    public String materialIndex2Str(int materialIndex) {
        if (materialIndex == -1) return app.getString(R.string.none);

        int curType = materialSettingsList.get(materialIndex).type;
        int sameTypeIndex = -1;
        int sameTypeCount = 0;
        // One pass counts the materials of the same type and records this one's rank among them.
        // For types capsule, composite, capsule, index 2 gets rank 1 of a count of 2.
        for (int i = 0; i < materialSettingsList.size(); i++) {
            if (materialSettingsList.get(i).type == curType) {
                if (i == materialIndex) sameTypeIndex = sameTypeCount;
                sameTypeCount++;
            }
        }

        // A number is appended only when several materials share the type
        String matStr = "";
        switch (curType) {
            // In that example, index 2 shows as the capsule text plus "2". Index 1 is the only
            // composite, so it shows the composite text with no number.
            case MaterialSettings.TYPE_NONE:
                break;
            case MaterialSettings.TYPE_CAPSULE:
                matStr = app.getString(R.string.capsule);
                if (sameTypeCount > 1) matStr += String.valueOf(sameTypeIndex + 1);
                break;
            case MaterialSettings.TYPE_COMPOSITE:
                matStr = app.getString(R.string.compound);
                if (sameTypeCount > 1) matStr += String.valueOf(sameTypeIndex + 1);
                break;
            case MaterialSettings.TYPE_CELLULOSE_ACETATE:
                matStr = app.getString(R.string.pure_stick);
                if (sameTypeCount > 1) matStr += String.valueOf(sameTypeIndex + 1);
                break;
        }
        return matStr;
    }

    /**
     * Excluded from JSON because it is derived, not stored.
     */
    @JsonIgnore
    public int getStickSentSpeed() {
        // Integer math with the multiplication done first. majorServoSpeed 1000, factor1 3 and
        // factor2 4 give 3000 / 4 = 750. A zero divisor returns 0 instead of throwing.
        return (stickSentSpeedCalFactor2 == 0) ? 0 : majorServoSpeed * stickSentSpeedCalFactor1 / stickSentSpeedCalFactor2;
    }

    // Each entry is written as tag, payload length, payload
    public void writeBuffer(EsyModbusBuf adcBufferWrite) {
        // Opens the whole settings stream with marker 100, closed by 199 at the end. Scalar fields
        // come first, then the nested blocks.
        adcBufferWrite.putShort(100);
        adcBufferWrite.putShort(0);

        adcBufferWrite.putShort(101);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(stickLength);

        adcBufferWrite.putShort(102);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort((int) (peakCheckWidth * 100));

        adcBufferWrite.putShort(103);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort((int) (troughCheckWidth * 100));

        adcBufferWrite.putShort(104);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(peakTolerance);

        adcBufferWrite.putShort(105);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(peakCheckHeightThreshold);

        adcBufferWrite.putShort(106);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(troughTolerance);

        adcBufferWrite.putShort(107);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(troughCheckHeightThreshold);

        // Boolean entries take a 1-byte payload of 1 or 0 with length 1. 109 is one; 119 for
        // flipWave is the other.
        adcBufferWrite.putShort(109);
        adcBufferWrite.putShort(1);
        adcBufferWrite.putByte((usePercentange ? 1 : 0));

        adcBufferWrite.putShort(110);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort((int) (rupturedCapsuleThreshold * 100));

        adcBufferWrite.putShort(111);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(sideObjectThreshold);

        adcBufferWrite.putShort(113);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(stickRelativeThreshold);

        adcBufferWrite.putShort(114);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(sampleFactor);

        adcBufferWrite.putShort(121);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(sampleRate);

        // Entries go out in code order, not numeric tag order: 121 follows 114 and 122 and 123
        // follow 115.
        adcBufferWrite.putShort(115);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(workMode);

        adcBufferWrite.putShort(122);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(sensorMode);

        adcBufferWrite.putShort(123);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(triggerMode);

        adcBufferWrite.putShort(116);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort((int) (celluloseAcetateCalFactor * 100));

        adcBufferWrite.putShort(117);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(stdEncoderResolution);

        adcBufferWrite.putShort(118);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(encoderResolutionTolerance);

        adcBufferWrite.putShort(119);
        adcBufferWrite.putShort(1);
        adcBufferWrite.putByte((flipWave ? 1 : 0));

        adcBufferWrite.putShort(120);
        adcBufferWrite.putShort(2);
        adcBufferWrite.putShort(lowValueExtremeLowerLimit);


        // One 200 to 299 block per ignore field, in list order.
        for (IgnoreField ignoreField : ignoreFieldList) {
            ignoreField.writeBuffer(adcBufferWrite);
        }
        // One 400 to 499 block per object slot, every slot included even when its materialIndex is
        // -1. The slot's position in the stream is its only index.
        for (AnalysisSettings.ObjectSettings objectSettings : objectSettingsList) {
            objectSettings.writeBuffer(adcBufferWrite);
        }
        // Material blocks follow in list order, which is the order that materialIndex values refer
        // to.
        for (MaterialSettings materialSettings : materialSettingsList) {
            materialSettings.writeBuffer(adcBufferWrite);
        }
        // The closing marker comes after all nested blocks, so they sit inside the 100 to 199
        // frame.
        adcBufferWrite.putShort(199);
        adcBufferWrite.putShort(0);

    }
}
