/*
 * Shows the adjustment screen, with live servo and analysis readings and editable adjustment
 * settings, and picks its layout from the product id and the servo system bits held in GlobalData.
 * onCreateView inflates the chosen layout and takes one snapshot of the settings under
 * GlobalData.lock. It then binds whichever views that layout contains, hides groups of rows by
 * servo bits and feature flags, and wires edit and switch callbacks that write
 * GlobalData.currentAnalysisSettings, save it and, for servo fields, push it to
 * GlobalData.servoSystem. refresh redraws the readings and reposts itself on a Handler every
 * GlobalData.refreshInterval, and the ADC device's result callback also calls it. onDestroy
 * removes the device listeners that onCreateView registered and cancels the pending redraw.
 */
package com.synonix.capanalyzer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.synonix.capanalyzer.data.AnalysisResult;
import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.data.ServoStatus;
import com.synonix.capanalyzer.device.EsyAdcDevice;
import com.synonix.capanalyzer.device.EsyServoSystemMac;
import com.synonix.capanalyzer.device.EsyServoSystemNoPlc;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.ui.EsyEditText;

/**
 * Implements both ADC device listener interfaces so it can register itself with
 * GlobalData.adcDevice. Both callbacks move their work onto the UI thread before touching any
 * view, so the device may call them from another thread.
 */
public class FragmentAdjustment extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener, EsyAdcDevice.OnCalibrationEndListener {
	/**
	 * Read-only readings filled in by refresh. Any of these can stay null because each layout
	 * variant contains only some of these views, so every use of them is guarded by a null check.
	 */
	private TextView textViewSpeed;
	private TextView textViewServoPlcVersion;
	private TextView textViewBronzeWheelSpeed;
	private TextView textViewBronzeWheelSlotInterval;
	private TextView textViewMaterialWheelSpeed;
	private TextView textViewStickSenderWheelSpeed;
	private TextView textViewDecelerateWheelSpeed;
	private TextView textViewServoPhaseDiffDisplay;
	private TextView textViewStickStartText;
	private TextView textViewStickStart;
	private TextView textViewProcessTime;
	private TextView textViewSampleTime;
	private TextView textViewSampleInterval;

	/**
	 * Labels paired with the servo speed edit boxes below. A label and its box are hidden together
	 * when the matching servo bit is missing from GlobalData.esyServoSystemType.
	 */
	private TextView textViewMajorServoSpeed;
	private TextView textViewDeceleratorServoSpeed;
	private TextView textViewStickSenderServoSpeed;
	private TextView textViewAcceleratorServoSpeed;
	/**
	 * Servo speed boxes. The first four cast GlobalData.servoSystem to EsyServoSystemNoPlc and the
	 * last three cast it to EsyServoSystemMac, so each box only works in a layout whose servo
	 * system has that runtime type.
	 */
	private EsyEditText editTextMajorServoSpeed;
	private EsyEditText editTextDeceleratorServoSpeed;
	private EsyEditText editTextStickSenderServoSpeed;
	private EsyEditText editTextAcceleratorServoSpeed;
	private EsyEditText editTextStickSenderServoLowSpeed;
	private EsyEditText editTextStickSenderServoSpeedHigh;
	private EsyEditText editTextDeceleratorServoLowSpeed;

	/**
	 * Wheel frequency, start phase and start/stop ramp parameters. Each one saves the settings and
	 * then calls the argument-less writeSettings on the servo system, so it works with any servo
	 * system type.
	 */
	private EsyEditText editTextBronzeWheelFrequency;
	private EsyEditText editTextDecelerateWheelFrequency;
	private EsyEditText editTextStickSenderWheelFrequency;
	private EsyEditText editTextMaterialWheelFrequency;
	private EsyEditText editTextServoStartPhaseDiff;
	private EsyEditText editTextServoStartSpeedRatioK1;
	private EsyEditText editTextServoStartSpeedRatioK2;
	private EsyEditText editTextServoStopSpeedRatioK1;
	private EsyEditText editTextServoStopSpeedRatioK2;
	private EsyEditText editTextServoStartTimeT1;
	private EsyEditText editTextServoStartTimeT2;
	private EsyEditText editTextServoStartTimeT3;
	/**
	 * Reject parameter rows, held as label and edit box pairs so a whole row can be hidden at once
	 * when FEATURE_SIMPLE_REJECT is available.
	 */
	private TextView textViewRejectDurationFactorText;
	private EsyEditText editTextRejectDurationFactor;
	private TextView textViewRejectRodsDelayedAheadText;
	private EsyEditText editTextRejectRodsDelayedAhead;
	private TextView textViewLowValueExtremeLowerLimitText;
	private EsyEditText editTextLowValueExtremeLowerLimit;
    private TextView textViewRejectRodsOnExtremeLowValueText;
    private EsyEditText editTextRejectRodsOnExtremeLowValue;
    private TextView textViewRejectRodsDelayedAheadOnExtremeLowValueText;
	private EsyEditText editTextRejectRodsDelayedAheadOnExtremeLowValue;
    private TextView textViewRejectTriggerFactorText;
    private EsyEditText editTextRejectDelayTrigger;
    private TextView textViewRejectRodsDelayedOnExternalAlertText;
	private EsyEditText editTextRejectRodsDelayedOnExternalAlert;
    private TextView textViewRejectMinDurationText;
	private EsyEditText editTextRejectMinDuration;
	private TextView textViewRejectDurationOnStartupText;
	private EsyEditText editTextRejectDurationOnStartup;
	private TextView textViewRejectStickStartText;
	private EsyEditText editTextRejectStickStart;
	private TextView textViewRejectionThresholdOnMisplacedObjectText;
	private EsyEditText editTextRejectionThresholdOnMisplacedObject;
	private TextView textViewCelluloseAcetateCalFactorText;
	private EsyEditText editTextCelluloseAcetateCalFactor;
	/**
	 * Each switch has a companion TextView "space" that takes taps on the text beside the switch
	 * and toggles the switch from there.
	 */
	private Switch switchFlipWave;
	private TextView spaceFlipWave;
	private Switch switchArdEnable;
	private TextView spaceArdEnable;
	private TextView textViewArdEnableText;
	private Switch switchArdRejectEnable;
	private TextView spaceArdRejectEnable;
	private TextView textViewArdRejectEnableText;
	/**
	 * ARD parameter rows. Their edit boxes are enabled only while ardEnabled is set (see
	 * refreshArdEnable), and the whole group is hidden when FEATURE_HIDE_ARD is available.
	 */
	private TextView textViewArdCompareNumText;
	private EditText editTextArdCompareNum;
	private TextView textViewArdCompareSkipText;
	private EditText editTextArdCompareSkip;
	private TextView textViewArdTimesMaxText;
	private EditText editTextArdTimesMax;
	private TextView textViewArdDistancePerStepText;
	private EditText editTextArdDistancePerStep;
	private TextView textViewArdCompletePrecisionText;
	private EditText editTextArdCompletePrecision;
	/**
	 * textViewArdTimesCur shows GlobalData.curArdTimes and is rewritten on every refresh.
	 */
	private TextView textViewArdTimesCurText;
	private TextView textViewArdTimesCur;

	/**
	 * Created without a Looper argument, so it posts to the Looper of the thread that constructs
	 * the fragment. refreshRunnable is the only task it carries.
	 */
	private Handler handler = new Handler();
	/**
	 * Kept as one field instance so that removeCallbacks in refresh and onDestroy cancels exactly
	 * the task that postDelayed queued. A new Runnable created on each post could not be cancelled
	 * this way.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	/**
	 * Builds the view in a fixed order: layout, settings snapshot, view binding and listeners,
	 * visibility rules, done-save wiring, first refresh, and last of all registration with the ADC
	 * device.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// compareTo returning 0 means the product id string equals the constant. The external
		// analyzer then splits again on the PLC bit. For example, a servo type with SERVO_TYPE_PLC
		// set inflates fragment_adjustment_ext_plc, and without that bit it inflates
		// fragment_adjustment_ext_no_plc.
		View inflated = null;
		if (0 == GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER)) {
			// 外挂式
			inflated = inflater.inflate((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_PLC) != 0 ? R.layout.fragment_adjustment_ext_plc : R.layout.fragment_adjustment_ext_no_plc, container, false);
		} else if (0 == GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER)) {
			// 内置式
			inflated = inflater.inflate(R.layout.fragment_adjustment_int, container, false);
		} else if (0 == GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_MAC_ANALYZER)) {
			// 台式
			inflated = inflater.inflate(R.layout.fragment_adjustment_mac, container, false);
		}

		// Cloned under GlobalData.lock so the initial switch states come from one consistent copy
		// while other threads may be writing the shared settings. The listeners below write the
		// shared object directly, never this copy.
		AnalysisSettings currentAnalysisSettings;
		synchronized(GlobalData.lock) {
			currentAnalysisSettings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
		}

		textViewSpeed = inflated.findViewById(R.id.textViewSpeed);
		textViewServoPlcVersion = inflated.findViewById(R.id.textViewServoPlcVersion);
		textViewBronzeWheelSpeed = inflated.findViewById(R.id.textViewBronzeWheelSpeed);
		textViewMaterialWheelSpeed = inflated.findViewById(R.id.textViewMaterialWheelSpeed);
		textViewStickSenderWheelSpeed = inflated.findViewById(R.id.textViewStickSenderWheelSpeed);
		textViewDecelerateWheelSpeed = inflated.findViewById(R.id.textViewDecelerateWheelSpeed);
		textViewServoPhaseDiffDisplay = inflated.findViewById(R.id.textViewServoPhaseDiffDisplay);

		textViewBronzeWheelSlotInterval = inflated.findViewById(R.id.textViewBronzeWheelSlotInterval);
		textViewStickStartText = inflated.findViewById(R.id.textViewStickStartText);
		textViewStickStart = inflated.findViewById(R.id.textViewStickStart);
		textViewProcessTime = inflated.findViewById(R.id.textViewProcessTime);
		textViewSampleTime = inflated.findViewById(R.id.textViewSampleTime);
		textViewSampleInterval = inflated.findViewById(R.id.textViewSampleInterval);
		textViewMajorServoSpeed = inflated.findViewById(R.id.textViewMajorServoSpeedText);
		textViewDeceleratorServoSpeed = inflated.findViewById(R.id.textViewDeceleratorServoSpeedText);
		textViewStickSenderServoSpeed = inflated.findViewById(R.id.textViewStickSenderServoSpeedText);
		textViewAcceleratorServoSpeed = inflated.findViewById(R.id.textViewAcceleratorServoSpeedText);

		// Each servo speed box follows the same pattern: look it up, skip it if this layout lacks
		// it, and on edit-done save the settings and then send one numbered group to the servo
		// system. The NoPlc numbers are major 1, stick sender 2, decelerator 3 and accelerator 4.
		// The listener does not use its text argument.
		editTextMajorServoSpeed = (EsyEditText) inflated.findViewById(R.id.editTextMajorServoSpeed);
		if (null != editTextMajorServoSpeed) {
			editTextMajorServoSpeed.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					((EsyServoSystemNoPlc)GlobalData.servoSystem).writeSettings(1);
				}
			});
		}
		editTextDeceleratorServoSpeed = (EsyEditText) inflated.findViewById(R.id.editTextDeceleratorServoSpeed);
		if (null != editTextDeceleratorServoSpeed) {
			editTextDeceleratorServoSpeed.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					((EsyServoSystemNoPlc)GlobalData.servoSystem).writeSettings(3);
				}
			});
		}
		editTextAcceleratorServoSpeed = (EsyEditText) inflated.findViewById(R.id.editTextAcceleratorServoSpeed);
		if (null != editTextAcceleratorServoSpeed) {
			editTextAcceleratorServoSpeed.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					((EsyServoSystemNoPlc)GlobalData.servoSystem).writeSettings(4);
				}
			});
		}
		editTextStickSenderServoSpeed = (EsyEditText) inflated.findViewById(R.id.editTextStickSenderServoSpeed);
		if (null != editTextStickSenderServoSpeed) {
			editTextStickSenderServoSpeed.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					((EsyServoSystemNoPlc)GlobalData.servoSystem).writeSettings(2);
				}
			});
		}
		// In the Mac layout the stick sender low and high boxes both send group 2, and the
		// decelerator low box sends group 1. The same numbers mean different groups than in the
		// NoPlc calls above, because they go to a different class.
		editTextStickSenderServoLowSpeed = (EsyEditText) inflated.findViewById(R.id.editTextStickSenderServoLowSpeed);
		if (null != editTextStickSenderServoLowSpeed) {
			editTextStickSenderServoLowSpeed.setOnEditTextDoneListener((editText, text) -> {
				GlobalData.saveCurrentSettings();
				((EsyServoSystemMac)GlobalData.servoSystem).writeSettings(2);
			});
		}
		editTextStickSenderServoSpeedHigh = (EsyEditText) inflated.findViewById(R.id.editTextStickSenderServoSpeedHigh);
		if (null != editTextStickSenderServoSpeedHigh) {
			editTextStickSenderServoSpeedHigh.setOnEditTextDoneListener((editText, text) -> {
				GlobalData.saveCurrentSettings();
				((EsyServoSystemMac)GlobalData.servoSystem).writeSettings(2);
			});
		}
		editTextDeceleratorServoLowSpeed = (EsyEditText) inflated.findViewById(R.id.editTextDeceleratorServoLowSpeed);
		if (null != editTextDeceleratorServoLowSpeed) {
			editTextDeceleratorServoLowSpeed.setOnEditTextDoneListener((editText, text) -> {
				GlobalData.saveCurrentSettings();
				((EsyServoSystemMac)GlobalData.servoSystem).writeSettings(1);
			});
		}
		// Only the label is null-checked, and the matching edit box is then hidden without its own
		// check, so a layout that has the label must also have the box. Rows are only ever set to
		// GONE here; with the bit set, a row keeps the visibility given in the layout. For
		// example, a servo type without SERVO_TYPE_DEC hides the decelerator label and box.
		if (null != textViewMajorServoSpeed) {
			if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_MAJOR) == 0) {
				textViewMajorServoSpeed.setVisibility(View.GONE);
				editTextMajorServoSpeed.setVisibility(View.GONE);
			}
		}
		if (null != textViewDeceleratorServoSpeed) {
			if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_DEC) == 0) {
				textViewDeceleratorServoSpeed.setVisibility(View.GONE);
				editTextDeceleratorServoSpeed.setVisibility(View.GONE);
			}
		}
		if (null != textViewStickSenderServoSpeed) {
			if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_STICK_SENDER) == 0) {
				textViewStickSenderServoSpeed.setVisibility(View.GONE);
				editTextStickSenderServoSpeed.setVisibility(View.GONE);
			}
		}
		if (null != textViewAcceleratorServoSpeed) {
			if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_ACC) == 0) {
				textViewAcceleratorServoSpeed.setVisibility(View.GONE);
				editTextAcceleratorServoSpeed.setVisibility(View.GONE);
			}
		}

		// All twelve boxes from here through editTextServoStartTimeT3 use the same edit-done
		// handler: save the current settings first, then write the full settings to
		// GlobalData.servoSystem.
		editTextBronzeWheelFrequency = (EsyEditText) inflated.findViewById(R.id.editTextBronzeWheelFrequency);
		if (null != editTextBronzeWheelFrequency) {
			editTextBronzeWheelFrequency.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					GlobalData.servoSystem.writeSettings();
				}
			});
		}
		editTextDecelerateWheelFrequency = (EsyEditText) inflated.findViewById(R.id.editTextDecelerateWheelFrequency);
		if (null != editTextDecelerateWheelFrequency) {
			editTextDecelerateWheelFrequency.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					GlobalData.servoSystem.writeSettings();
				}
			});
		}
		editTextStickSenderWheelFrequency = (EsyEditText) inflated.findViewById(R.id.editTextStickSenderWheelFrequency);
		if (null != editTextStickSenderWheelFrequency) {
			editTextStickSenderWheelFrequency.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					GlobalData.servoSystem.writeSettings();
				}
			});
		}
		editTextMaterialWheelFrequency = (EsyEditText) inflated.findViewById(R.id.editTextMaterialWheelFrequency);
		if (null != editTextMaterialWheelFrequency) {
			editTextMaterialWheelFrequency.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					GlobalData.servoSystem.writeSettings();
				}
			});
		}
		editTextServoStartPhaseDiff = (EsyEditText) inflated.findViewById(R.id.editTextServoStartPhaseDiff);
		if (null != editTextServoStartPhaseDiff) {
			editTextServoStartPhaseDiff.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					GlobalData.servoSystem.writeSettings();
				}
			});
		}
		editTextServoStartSpeedRatioK1 = (EsyEditText) inflated.findViewById(R.id.editTextServoStartSpeedRatioK1);
		if (null != editTextServoStartSpeedRatioK1) {
			editTextServoStartSpeedRatioK1.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					GlobalData.servoSystem.writeSettings();
				}
			});
		}
		editTextServoStartSpeedRatioK2 = (EsyEditText) inflated.findViewById(R.id.editTextServoStartSpeedRatioK2);
		if (null != editTextServoStartSpeedRatioK2) {
			editTextServoStartSpeedRatioK2.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					GlobalData.servoSystem.writeSettings();
				}
			});
		}
		editTextServoStopSpeedRatioK1 = (EsyEditText) inflated.findViewById(R.id.editTextServoStopSpeedRatioK1);
		if (null != editTextServoStopSpeedRatioK1) {
			editTextServoStopSpeedRatioK1.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					GlobalData.servoSystem.writeSettings();
				}
			});
		}
		editTextServoStopSpeedRatioK2 = (EsyEditText) inflated.findViewById(R.id.editTextServoStopSpeedRatioK2);
		if (null != editTextServoStopSpeedRatioK2) {
			editTextServoStopSpeedRatioK2.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					GlobalData.servoSystem.writeSettings();
				}
			});
		}
		editTextServoStartTimeT1 = (EsyEditText) inflated.findViewById(R.id.editTextServoStartTimeT1);
		if (null != editTextServoStartTimeT1) {
			editTextServoStartTimeT1.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					GlobalData.servoSystem.writeSettings();
				}
			});
		}
		editTextServoStartTimeT2 = (EsyEditText) inflated.findViewById(R.id.editTextServoStartTimeT2);
		if (null != editTextServoStartTimeT2) {
			editTextServoStartTimeT2.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					GlobalData.servoSystem.writeSettings();
				}
			});
		}
		editTextServoStartTimeT3 = (EsyEditText) inflated.findViewById(R.id.editTextServoStartTimeT3);
		if (null != editTextServoStartTimeT3) {
			editTextServoStartTimeT3.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
				@Override
				public void onEditTextDone(EsyEditText editText, String text) {
					GlobalData.saveCurrentSettings();
					GlobalData.servoSystem.writeSettings();
				}
			});
		}

		// Reject rows are only looked up here and get no listener. Their save-on-done handling is
		// attached by resource id through prepareEditBoxDoneSave further down.
		textViewRejectDurationFactorText = inflated.findViewById(R.id.textViewRejectDurationFactorText);
		editTextRejectDurationFactor = (EsyEditText) inflated.findViewById(R.id.editTextRejectDurationFactor);
		textViewRejectRodsDelayedAheadText = inflated.findViewById(R.id.textViewRejectRodsDelayedAheadText);
		editTextRejectRodsDelayedAhead = (EsyEditText) inflated.findViewById(R.id.editTextRejectRodsDelayedAhead);
		textViewLowValueExtremeLowerLimitText = inflated.findViewById(R.id.textViewLowValueExtremeLowerLimitText);
		editTextLowValueExtremeLowerLimit = (EsyEditText) inflated.findViewById(R.id.editTextLowValueExtremeLowerLimit);
        textViewRejectRodsOnExtremeLowValueText = inflated.findViewById(R.id.textViewRejectRodsOnExtremeLowValueText);
        editTextRejectRodsOnExtremeLowValue = (EsyEditText) inflated.findViewById(R.id.editTextRejectRodsOnExtremeLowValue);
        textViewRejectRodsDelayedAheadOnExtremeLowValueText = inflated.findViewById(R.id.textViewRejectRodsDelayedAheadOnExtremeLowValueText);
		editTextRejectRodsDelayedAheadOnExtremeLowValue = (EsyEditText) inflated.findViewById(R.id.editTextRejectRodsDelayedAheadOnExtremeLowValue);
        textViewRejectTriggerFactorText = inflated.findViewById(R.id.textViewRejectTriggerFactorText);
        editTextRejectDelayTrigger = (EsyEditText) inflated.findViewById(R.id.editTextRejectDelayTrigger);
        textViewRejectRodsDelayedOnExternalAlertText = inflated.findViewById(R.id.textViewRejectRodsDelayedOnExternalAlertText);
        editTextRejectRodsDelayedOnExternalAlert = (EsyEditText) inflated.findViewById(R.id.editTextRejectRodsDelayedOnExternalAlert);
        textViewRejectMinDurationText = inflated.findViewById(R.id.textViewRejectMinDurationText);
		editTextRejectMinDuration = (EsyEditText) inflated.findViewById(R.id.editTextRejectMinDuration);
		textViewRejectDurationOnStartupText = inflated.findViewById(R.id.textViewRejectDurationOnStartupText);
		editTextRejectDurationOnStartup = (EsyEditText) inflated.findViewById(R.id.editTextRejectDurationOnStartup);
		textViewRejectStickStartText = inflated.findViewById(R.id.textViewRejectStickStartText);
		editTextRejectStickStart = (EsyEditText) inflated.findViewById(R.id.editTextRejectStickStart);
		textViewRejectionThresholdOnMisplacedObjectText = inflated.findViewById(R.id.textViewRejectionThresholdOnMisplacedObjectText);
		editTextRejectionThresholdOnMisplacedObject = (EsyEditText) inflated.findViewById(R.id.editTextRejectionThresholdOnMisplacedObject);
		textViewCelluloseAcetateCalFactorText = inflated.findViewById(R.id.textViewCelluloseAcetateCalFactorText);
		editTextCelluloseAcetateCalFactor = (EsyEditText) inflated.findViewById(R.id.editTextCelluloseAcetateCalFactor);

		// typedChangedVisibility is reused for each feature check. Every check yields GONE when
		// the feature is available and VISIBLE otherwise, and that value is applied to every view
		// in the group.
		int typedChangedVisibility;
		// In fixed capsule work mode the cellulose acetate calibration row is hidden.
		typedChangedVisibility = GlobalData.isFeatureAvailable(GlobalConst.FEATURE_FIX_WORK_MODE_CAPSULE) ? View.GONE : View.VISIBLE;
		if (null != textViewCelluloseAcetateCalFactorText) {
			textViewCelluloseAcetateCalFactorText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextCelluloseAcetateCalFactor) {
			editTextCelluloseAcetateCalFactor.setVisibility(typedChangedVisibility);
		}

		// With simple reject available, the stick start readout and every reject parameter row get
		// the same visibility.
		typedChangedVisibility = GlobalData.isFeatureAvailable(GlobalConst.FEATURE_SIMPLE_REJECT) ? View.GONE : View.VISIBLE;
		if (null != textViewStickStartText) {
			textViewStickStartText.setVisibility(typedChangedVisibility);
		}
		if (null != textViewStickStart) {
			textViewStickStart.setVisibility(typedChangedVisibility);
		}
		if (null != textViewRejectDurationFactorText) {
			textViewRejectDurationFactorText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextRejectDurationFactor) {
			editTextRejectDurationFactor.setVisibility(typedChangedVisibility);
		}
		if (null != textViewRejectRodsDelayedAheadText) {
			textViewRejectRodsDelayedAheadText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextRejectRodsDelayedAhead) {
			editTextRejectRodsDelayedAhead.setVisibility(typedChangedVisibility);
		}
		if (null != textViewLowValueExtremeLowerLimitText) {
			textViewLowValueExtremeLowerLimitText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextLowValueExtremeLowerLimit) {
			editTextLowValueExtremeLowerLimit.setVisibility(typedChangedVisibility);
		}
		if (null != textViewRejectRodsOnExtremeLowValueText) {
			textViewRejectRodsOnExtremeLowValueText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextRejectRodsOnExtremeLowValue) {
			editTextRejectRodsOnExtremeLowValue.setVisibility(typedChangedVisibility);
		}
		if (null != textViewRejectRodsDelayedAheadOnExtremeLowValueText) {
			textViewRejectRodsDelayedAheadOnExtremeLowValueText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextRejectRodsDelayedAheadOnExtremeLowValue) {
			editTextRejectRodsDelayedAheadOnExtremeLowValue.setVisibility(typedChangedVisibility);
		}
		if (null != textViewRejectTriggerFactorText) {
			textViewRejectTriggerFactorText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextRejectDelayTrigger) {
			editTextRejectDelayTrigger.setVisibility(typedChangedVisibility);
		}
		if (null != textViewRejectRodsDelayedOnExternalAlertText) {
			textViewRejectRodsDelayedOnExternalAlertText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextRejectRodsDelayedOnExternalAlert) {
			editTextRejectRodsDelayedOnExternalAlert.setVisibility(typedChangedVisibility);
		}
		if (null != textViewRejectMinDurationText) {
			textViewRejectMinDurationText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextRejectMinDuration) {
			editTextRejectMinDuration.setVisibility(typedChangedVisibility);
		}
		if (null != textViewRejectDurationOnStartupText) {
			textViewRejectDurationOnStartupText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextRejectDurationOnStartup) {
			editTextRejectDurationOnStartup.setVisibility(typedChangedVisibility);
		}
		if (null != textViewRejectStickStartText) {
			textViewRejectStickStartText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextRejectStickStart) {
			editTextRejectStickStart.setVisibility(typedChangedVisibility);
		}
		if (null != textViewRejectionThresholdOnMisplacedObjectText) {
			textViewRejectionThresholdOnMisplacedObjectText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextRejectionThresholdOnMisplacedObject) {
			editTextRejectionThresholdOnMisplacedObject.setVisibility(typedChangedVisibility);
		}
		if (null != textViewCelluloseAcetateCalFactorText) {
			textViewCelluloseAcetateCalFactorText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextCelluloseAcetateCalFactor) {
			editTextCelluloseAcetateCalFactor.setVisibility(typedChangedVisibility);
		}

		// spaceFlipWave is looked up only when the switch exists, and is then used without a null
		// check, so it must exist in every layout that has the switch.
		switchFlipWave = (Switch) inflated.findViewById(R.id.switchFlipWave);
		if (null != switchFlipWave) {
			spaceFlipWave = inflated.findViewById(R.id.spaceFlipWave);

			// The initial state is set before the listener is attached, so showing the stored
			// value does not fire a save.
			switchFlipWave.setChecked(currentAnalysisSettings.flipWave);
			switchFlipWave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// The shared setting is changed under the lock, and saveCurrentSettings runs
					// after the lock is released.
					synchronized(GlobalData.lock) {
						GlobalData.currentAnalysisSettings.flipWave = b;
					}
					GlobalData.saveCurrentSettings();
				}
            });
			// Toggles from the shared setting rather than from the switch state. setChecked with a
			// different value fires the listener above, which takes GlobalData.lock again on the
			// same thread; Java monitors are reentrant, so this nested lock does not block.
			spaceFlipWave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { // for clickability on texts at the left side of switch
					synchronized(GlobalData.lock) {
						switchFlipWave.setChecked(!GlobalData.currentAnalysisSettings.flipWave);
					}
				}
            });
		}
		switchArdEnable = (Switch) inflated.findViewById(R.id.switchArdEnable);
		if (null != switchArdEnable) {
			spaceArdEnable = inflated.findViewById(R.id.spaceArdEnable);

			// Same order as the flip-wave switch: the stored value is shown before the listener
			// exists, so no save is triggered.
			switchArdEnable.setChecked(currentAnalysisSettings.ardEnabled);
			// Besides storing and saving the flag, the listener calls refreshArdEnable so the ARD
			// edit boxes are enabled or disabled as soon as the switch moves.
			switchArdEnable.setOnCheckedChangeListener((compoundButton, b) -> {
				synchronized(GlobalData.lock) {
					GlobalData.currentAnalysisSettings.ardEnabled = b;
				}
				GlobalData.saveCurrentSettings();
				refreshArdEnable();
			});
			spaceArdEnable.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A disabled switch also ignores taps on its text area, the same way a
					// disabled Switch ignores direct taps.
					if (false == switchArdEnable.isEnabled()) {
						return;
					}
					switchArdEnable.setChecked(!switchArdEnable.isChecked());
				}
			});
		}
		textViewArdEnableText = inflated.findViewById(R.id.textViewArdEnableText);
		switchArdRejectEnable = (Switch) inflated.findViewById(R.id.switchArdRejectEnable);
		// Like the other switches, the reject switch shows the stored value first and attaches its
		// listener after. Its space view is looked up only inside this branch.
		if (null != switchArdRejectEnable) {
			switchArdRejectEnable.setChecked(currentAnalysisSettings.ardRejectEnabled);
			switchArdRejectEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					synchronized (GlobalData.lock) {
						GlobalData.currentAnalysisSettings.ardRejectEnabled = b;
					}
					GlobalData.saveCurrentSettings();
				}
			});
			spaceArdRejectEnable = inflated.findViewById(R.id.spaceArdRejectEnable);
			spaceArdRejectEnable.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (false == switchArdRejectEnable.isEnabled()) {
						return;
					}
					switchArdRejectEnable.setChecked(!switchArdRejectEnable.isChecked());
				}
			});
		}
		textViewArdRejectEnableText = inflated.findViewById(R.id.textViewArdRejectEnableText);
		textViewArdCompareNumText = inflated.findViewById(R.id.textViewArdCompareNumText);
		editTextArdCompareNum = inflated.findViewById(R.id.editTextArdCompareNum);
		textViewArdCompareSkipText = inflated.findViewById(R.id.textViewArdCompareSkipText);
		editTextArdCompareSkip = inflated.findViewById(R.id.editTextArdCompareSkip);
		textViewArdTimesMaxText = inflated.findViewById(R.id.textViewArdTimesMaxText);
		editTextArdTimesMax = inflated.findViewById(R.id.editTextArdTimesMax);
		textViewArdDistancePerStepText = inflated.findViewById(R.id.textViewArdDistancePerStepText);
		editTextArdDistancePerStep = inflated.findViewById(R.id.editTextArdDistancePerStep);
		textViewArdCompletePrecisionText = inflated.findViewById(R.id.textViewArdCompletePrecisionText);
		editTextArdCompletePrecision = inflated.findViewById(R.id.editTextArdCompletePrecision);
		textViewArdTimesCurText = inflated.findViewById(R.id.textViewArdTimesCurText);
		textViewArdTimesCur = inflated.findViewById(R.id.textViewArdTimesCur);
		// Must run after the five ARD edit boxes above are bound. An earlier call would find them
		// null and skip them, leaving them enabled whatever ardEnabled holds.
		refreshArdEnable();
		// FEATURE_HIDE_ARD hides the ARD switches, their space views and labels, every ARD
		// parameter row and the current-times readout.
		typedChangedVisibility = GlobalData.isFeatureAvailable(GlobalConst.FEATURE_HIDE_ARD) ? View.GONE : View.VISIBLE;
		if (null != switchArdEnable) {
			switchArdEnable.setVisibility(typedChangedVisibility);
		}
		if (null != spaceArdEnable) {
			spaceArdEnable.setVisibility(typedChangedVisibility);
		}
		if (null != textViewArdEnableText) {
			textViewArdEnableText.setVisibility(typedChangedVisibility);
		}
		if (null != switchArdRejectEnable) {
			switchArdRejectEnable.setVisibility(typedChangedVisibility);
		}
		if (null != spaceArdRejectEnable) {
			spaceArdRejectEnable.setVisibility(typedChangedVisibility);
		}
		if (null != textViewArdRejectEnableText) {
			textViewArdRejectEnableText.setVisibility(typedChangedVisibility);
		}
		if (null != textViewArdCompareNumText) {
			textViewArdCompareNumText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextArdCompareNum) {
			editTextArdCompareNum.setVisibility(typedChangedVisibility);
		}
		if (null != textViewArdCompareSkipText) {
			textViewArdCompareSkipText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextArdCompareSkip) {
			editTextArdCompareSkip.setVisibility(typedChangedVisibility);
		}
		if (null != textViewArdTimesMaxText) {
			textViewArdTimesMaxText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextArdTimesMax) {
			editTextArdTimesMax.setVisibility(typedChangedVisibility);
		}
		if (null != textViewArdDistancePerStepText) {
			textViewArdDistancePerStepText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextArdDistancePerStep) {
			editTextArdDistancePerStep.setVisibility(typedChangedVisibility);
		}
		if (null != textViewArdCompletePrecisionText) {
			textViewArdCompletePrecisionText.setVisibility(typedChangedVisibility);
		}
		if (null != editTextArdCompletePrecision) {
			editTextArdCompletePrecision.setVisibility(typedChangedVisibility);
		}
		if (null != textViewArdTimesCurText) {
			textViewArdTimesCurText.setVisibility(typedChangedVisibility);
		}
		if (null != textViewArdTimesCur) {
			textViewArdTimesCur.setVisibility(typedChangedVisibility);
		}

		// Edit-done handling for these boxes is attached by GlobalData using the resource id
		// inside this inflated view. Several of these ids have no field in this class and are used
		// only here.
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectDurationFactor);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectRods);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectRodsDelayed);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectRodsDelayedAhead);
        GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectTriggerFactor);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectDelayTrigger);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectDurationOnStartup);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextLowValueExtremeLowerLimit);
        GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectRodsDelayedOnExternalAlert);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectDelay);
        GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectDuration);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextStickSentSpeedCalFactor1);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextStickSentSpeedCalFactor2);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRupturedCapsuleThreshold);
        GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectMinDuration);
        GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectRodsOnExtremeLowValue);
        GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectRodsDelayedAheadOnExtremeLowValue);
        GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectStickStart);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextRejectionThresholdOnMisplacedObject);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextCelluloseAcetateCalFactor);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextArdCompareNum);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextArdCompareSkip);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextArdTimesMax);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextArdDistancePerStep);
		GlobalData.prepareEditBoxDoneSave(inflated, R.id.editTextArdCompletePrecision);

		// The first call fills the readings and starts the periodic redraw loop.
		refresh();

		// Registered last, so device callbacks only arrive once every view field is bound. The
		// listeners stay registered until onDestroy, and the isAdded check in each callback covers
		// the time when the fragment is no longer attached.
		GlobalData.adcDevice.addAnalysisResultAvailableListener(this);
		GlobalData.adcDevice.addCalibrationEndListener(this);

		return inflated;
	}

	/**
	 * Takes a fresh locked snapshot and sets the enabled state of the five ARD parameter boxes to
	 * ardEnabled. It does not touch either switch. Boxes missing from the layout are skipped.
	 */
	public void refreshArdEnable() {
		AnalysisSettings currentAnalysisSettings;
		synchronized(GlobalData.lock) {
			currentAnalysisSettings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
		}
		if (null != editTextArdCompareNum) {
			editTextArdCompareNum.setEnabled(currentAnalysisSettings.ardEnabled);
		}
		if (null != editTextArdCompareSkip) {
			editTextArdCompareSkip.setEnabled(currentAnalysisSettings.ardEnabled);
		}
		if (null != editTextArdTimesMax) {
			editTextArdTimesMax.setEnabled(currentAnalysisSettings.ardEnabled);
		}
		if (null != editTextArdDistancePerStep) {
			editTextArdDistancePerStep.setEnabled(currentAnalysisSettings.ardEnabled);
		}
		if (null != editTextArdCompletePrecision) {
			editTextArdCompletePrecision.setEnabled(currentAnalysisSettings.ardEnabled);
		}
	}

	/**
	 * Cancels any pending redraw first so at most one refreshRunnable is ever queued. For example,
	 * if a result callback calls refresh shortly before the scheduled run, that scheduled run is
	 * dropped and a new one is posted a full refreshInterval later.
	 */
	public void refresh() {
		handler.removeCallbacks(refreshRunnable);

		// ar is used without a null check. A result whose settings are null counts as invalid. The
		// early return also skips postDelayed, so the periodic loop stops until the next
		// onAnalysisResultAvailable calls refresh again.
		AnalysisResult ar = GlobalData.getCurrentAnalysisResult();
		// A null servo status shows "--" in every reading that comes from it.
		ServoStatus ss = GlobalData.curServoStatus;
		if (null == ar.settings) { // invalid data
            return;
        }

		if (null != textViewServoPlcVersion) {
			// The PLC version is stored scaled by 10000: for example 12345 becomes 1.2345 with
			// four decimals. String.format uses the default locale, so the decimal separator
			// follows the device locale.
			textViewServoPlcVersion.setText(null != ss ? String.format("%.4f", ss.plcVersion / 10000.0f) : "--");
		}

		if (null != textViewBronzeWheelSpeed) {
            // The bronze and material wheel speeds are scaled by 100: for example 1234 is shown as
            // 12.34.
            textViewBronzeWheelSpeed.setText(null != ss ? String.format("%.2f", ss.bronzeWheelSpeed / 100.0f) : "--");
		}

		if (null != textViewMaterialWheelSpeed) {
            textViewMaterialWheelSpeed.setText(null != ss ? String.format("%.2f", ss.materialWheelSpeed / 100.0f) : "--");
		}
		if (null != textViewStickSenderWheelSpeed) {
			// The stick sender and decelerate wheel speeds are scaled by 10: for example 567 is
			// shown as 56.7.
			textViewStickSenderWheelSpeed.setText(null != ss ? String.format("%.1f", ss.stickSenderWheelSpeed / 10.0f) : "--");
		}

		if (null != textViewDecelerateWheelSpeed) {
            textViewDecelerateWheelSpeed.setText(null != ss ? String.format("%.1f", ss.decelerateWheelSpeed / 10.0f) : "--");
		}

		if (null != textViewServoPhaseDiffDisplay) {
            textViewServoPhaseDiffDisplay.setText((null != ss ? String.valueOf(ss.phaseDiffDisplay) : "--"));
		}

		if (null != textViewBronzeWheelSlotInterval) {
			textViewBronzeWheelSlotInterval.setText(null != ss ? String.valueOf(ss.bronzeWheelSlotInterval) : "--");
		}

		if (null != textViewSpeed) {
			// With the PLC bit set, the speed comes from the servo status and shows "--" when
			// there is none. Otherwise it comes from the settings inside the analysis result.
			if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_PLC) != 0) { // PLC内置的设备，报告速度就用PLC维护的
				textViewSpeed.setText(null != ss ? String.valueOf(ss.getStickSentSpeed()) : "--");
			} else {
				textViewSpeed.setText(String.valueOf(ar.settings.getStickSentSpeed()));
			}
		}
		if (null != textViewProcessTime) {
			textViewProcessTime.setText(String.valueOf(ar.analysisTime));
		}
		if (null != textViewStickStart) {
			textViewStickStart.setText(String.valueOf(ar.stickStart));
		}
		if (null != textViewSampleTime) {
			textViewSampleTime.setText(String.valueOf(ar.sampleTime));
		}
		if (null != textViewSampleInterval) {
			textViewSampleInterval.setText(String.valueOf(ar.sampleInterval));
		}
		if (null != textViewArdTimesCur) {
			textViewArdTimesCur.setText(String.valueOf(GlobalData.curArdTimes));
		}

		// The title is set again on every refresh. refreshTitle needs the fragment to be attached.
		refreshTitle();

		// Reposting at the end keeps the loop running. Only the invalid-data return above breaks
		// it.
		handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
	}

	public void refreshStd() {
	}

	/**
	 * The device may call this from a worker thread, so the redraw is posted to the UI thread.
	 * isAdded is checked there because the fragment can detach before the post runs, and refresh
	 * then fetches resources through refreshTitle.
	 */
	@Override
	public void onAnalysisResultAvailable() {
		EsyUtils.app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (false == isAdded()) {
                    return;
                }
				refresh();
			}
		});
	}

	/**
	 * Assumes EsyUtils.app is a MainActivity. getResources works only while the fragment is
	 * attached, which is why both callbacks check isAdded first.
	 */
	public void refreshTitle() {
        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.adjustment));
	}

	/**
	 * Mirrors the end of onCreateView. Removing the pending refreshRunnable stops the loop that
	 * refresh would otherwise keep reposting, and that runnable holds a reference to this
	 * fragment.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();

        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.removeCalibrationEndListener(this);
        handler.removeCallbacks(refreshRunnable);
	}

    /**
     * Same pattern as onAnalysisResultAvailable: move to the UI thread, do nothing once detached,
     * then call refreshStd.
     */
    @Override
    public void onCalibrationEnd() {
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (false == isAdded()) {
                    return;
                }
                refreshStd();
            }
        });
    }
}
