/*
 * Shows a live production dashboard: the output count, defect counts by category, qualified rate,
 * speed, density and sensor values, all read from the shared GlobalData state. It also lets the
 * operator toggle rejection, fire a timed manual reject and start calibration. onCreateView picks
 * a layout by product id, binds whichever views that layout contains, wires the switches, then
 * calls refreshStd and refresh and registers for analysis-result and calibration-end callbacks
 * from the ADC device. refresh copies settings and output under GlobalData.lock before drawing,
 * and re-posts itself every GlobalData.refreshInterval ms. onDestroy unregisters both listeners
 * and cancels the pending refresh.
 */
package com.synonix.capanalyzer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.synonix.capanalyzer.data.Alert;
import com.synonix.capanalyzer.data.AnalysisResult;
import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.data.HistoryCheckPoint;
import com.synonix.capanalyzer.data.OutputData;
import com.synonix.capanalyzer.data.ServoStatus;
import com.synonix.capanalyzer.device.EsyAdcDevice;
import com.synonix.lib.EsyUtils;

/**
 * Both device callbacks hop onto the UI thread through runOnUiThread before touching any view, and
 * skip the work once the fragment is no longer added.
 */
public class FragmentHome extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener, EsyAdcDevice.OnCalibrationEndListener {
	private TextView textViewName;
	private TextView textViewWorkMode;
	private TextView textViewOutput;
	private TextView textViewQualifiedRate;
	private TextView textViewDefective;
	private TextView textViewGapDetected;
	private TextView textViewSurplusObject;
	private TextView textViewOverlappingObject;
	private TextView textViewMissingObject;
	private TextView textViewHighValueOutOfUpperBound;
	private TextView textViewHighValueOutOfLowerBound;
	private TextView textViewLowValueOutOfUpperBound;
	private TextView textViewLowValueOutOfLowerBound;
	private TextView textViewSpeed;
	private TextView textViewCurDensity;
	private TextView textViewMisplacedObject;
	private TextView textViewStdHighValue;
	private TextView textViewStdLowValue;
	private TextView textViewCurHighValue;
	private TextView textViewCurLowValue;
	private TextView textViewRupturedCapsule;
	/**
	 * Label views beside the counters; the four object labels take their wording from the current
	 * AnalysisSettings instead of fixed strings.
	 */
	private TextView textViewSurplusObjectText, textViewOverlappingObjectText,
			textViewMissingObjectText, textViewGapDetectedText,
			textViewHighValueOutOfUpperBoundText, textViewHighValueOutOfLowerBoundText,
			textViewLowValueOutOfUpperBoundText, textViewLowValueOutOfLowerBoundText,
			textViewStdHighValueText, textViewStdLowValueText, textViewCurHighValueText,
			textViewCurLowValueText, textViewRupturedCapsuleText;
	private Switch switchRejectEnable, switchManualReject, switchCalibration;
	/**
	 * While true, a change to the reject switch on the external analyzer must first be confirmed
	 * in a dialog. It is cleared only for the programmatic re-apply after OK, and that re-apply
	 * sets it back to true.
	 */
	private boolean showRejectEnableChangePrompt = true;
	/**
	 * Tappable areas beside each switch; a tap flips the switch through setChecked, so the same
	 * change listener runs as for a direct toggle.
	 */
	private TextView spaceRejectEnable, spaceManualReject, spaceCalibration;
	private Handler handler = new Handler();
	/**
	 * Kept as one instance so removeCallbacks can cancel exactly the pending periodic refresh.
	 */
	private Runnable refreshRunnable = () -> refresh();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// GlobalData.esyProductId must equal one of the three product ids. Otherwise view stays
		// null and the findViewById calls below cannot run.
		View view = null;
		// compareTo(...) == 0 is a string equality test here, so esyProductId must be non-null.
		if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0) {
			view = inflater.inflate(R.layout.fragment_home_ext, container, false);
		} else if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {
			view = inflater.inflate(R.layout.fragment_home_int, container, false);
		} else if(GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_MAC_ANALYZER) == 0){
			view = inflater.inflate(R.layout.fragment_home_mac, container, false);
		}

		AnalysisSettings currentAnalysisSettings;
		// The settings are cloned while holding the shared lock, so the labels below read one
		// object that other holders of the lock cannot change mid-read.
		synchronized (GlobalData.lock) {
			currentAnalysisSettings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
		}

		view.findViewById(R.id.buttonClearWaste).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageBox.show(getResources().getString(R.string.clear_waste_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
					@Override
					public void onResult(View v, int which) {
						if (which == MessageBox.RESULT_OK) {
							// Clearing the defect counters happens only after the user presses OK;
							// Cancel leaves them as they are.
							OutputData.clearCurrentDefective();
						}
					}
				});
			}
		});
		view.findViewById(R.id.buttonClearOutput).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving needs at least one history checkpoint; with none, the user is told to set
				// the shift end first and nothing is saved.
				if (GlobalData.historyCheckPointList.isEmpty()) {
					MessageBox.show(getResources().getString(R.string.set_shift_end_first), MessageBox.MODE_OK, null);
				} else {
					// The saved record is stamped from the checkpoint for lastTickTime.
					// lastTickTime then moves to now, so the next save counts from this one.
					OutputData.saveCurrentData(HistoryCheckPoint.getCurrentCheckPointTimeStamp(GlobalData.lastTickTime));
					MessageBox.show(getResources().getString(R.string.save_success), MessageBox.MODE_OK, null);
					GlobalData.lastTickTime = System.currentTimeMillis();
				}
			}
		});
		textViewName = (TextView) view.findViewById(R.id.textViewName);
		textViewWorkMode = (TextView) view.findViewById(R.id.textViewWorkMode);
		textViewOutput = (TextView) view.findViewById(R.id.textViewOutput);
		textViewQualifiedRate = (TextView) view.findViewById(R.id.textViewQualifiedRate);
		textViewDefective = (TextView) view.findViewById(R.id.textViewDefective);
		textViewGapDetected = (TextView) view.findViewById(R.id.textViewGapDetected);
		textViewSurplusObjectText = (TextView) view.findViewById(R.id.textViewSurplusObjectText);
		textViewOverlappingObjectText = (TextView) view.findViewById(R.id.textViewOverlappingObjectText);
		textViewMissingObjectText = (TextView) view.findViewById(R.id.textViewMissingObjectText);
		textViewGapDetectedText = (TextView) view.findViewById(R.id.textViewGapDetectedText);
		textViewHighValueOutOfUpperBoundText = (TextView) view.findViewById(R.id.textViewHighValueOutOfUpperBoundText);
		textViewHighValueOutOfUpperBound = (TextView) view.findViewById(R.id.textViewHighValueOutOfUpperBound);
		textViewHighValueOutOfLowerBoundText = (TextView) view.findViewById(R.id.textViewHighValueOutOfLowerBoundText);
		textViewHighValueOutOfLowerBound = (TextView) view.findViewById(R.id.textViewHighValueOutOfLowerBound);
		textViewLowValueOutOfUpperBoundText = (TextView) view.findViewById(R.id.textViewLowValueOutOfUpperBoundText);
		textViewLowValueOutOfUpperBound = (TextView) view.findViewById(R.id.textViewLowValueOutOfUpperBound);
		textViewLowValueOutOfLowerBoundText = (TextView) view.findViewById(R.id.textViewLowValueOutOfLowerBoundText);
		textViewLowValueOutOfLowerBound = (TextView) view.findViewById(R.id.textViewLowValueOutOfLowerBound);
		textViewSpeed = (TextView) view.findViewById(R.id.textViewSpeed);
		textViewCurDensity = (TextView) view.findViewById(R.id.textViewCurDensity);
		textViewMissingObject = (TextView) view.findViewById(R.id.textViewMissingObject);
		textViewSurplusObject = (TextView) view.findViewById(R.id.textViewSurplusObject);
		textViewOverlappingObject = (TextView) view.findViewById(R.id.textViewOverlappingObject);
		textViewMisplacedObject = (TextView) view.findViewById(R.id.textViewMisplacedObject);
		textViewStdHighValueText = (TextView) view.findViewById(R.id.textViewStdHighValueText);
		textViewStdHighValue = (TextView) view.findViewById(R.id.textViewStdHighValue);
		textViewStdLowValueText = (TextView) view.findViewById(R.id.textViewStdLowValueText);
		textViewStdLowValue = (TextView) view.findViewById(R.id.textViewStdLowValue);
		textViewCurHighValueText = (TextView) view.findViewById(R.id.textViewCurHighValueText);
		textViewCurHighValue = (TextView) view.findViewById(R.id.textViewCurHighValue);
		textViewCurLowValueText = (TextView) view.findViewById(R.id.textViewCurLowValueText);
		textViewCurLowValue = (TextView) view.findViewById(R.id.textViewCurLowValue);
		textViewRupturedCapsuleText = (TextView) view.findViewById(R.id.textViewRupturedCapsuleText);
		textViewRupturedCapsule = (TextView) view.findViewById(R.id.textViewRupturedCapsule);
		// Only the label is null-checked; the code relies on a layout with the ruptured-capsule
		// label also having its value view.
		if (textViewRupturedCapsuleText != null) {
			// ruptured capsules only apply to the capsule (0) and mixed (3) work modes
			textViewRupturedCapsuleText.setVisibility(currentAnalysisSettings.workMode == AnalysisSettings.WORK_MODE_CAPSULE || currentAnalysisSettings.workMode ==
					AnalysisSettings.WORK_MODE_TERNARY_COMPOSITE ? View.VISIBLE : View.GONE);
			// The value view follows the label's visibility, so both appear or hide together.
			textViewRupturedCapsule.setVisibility(textViewRupturedCapsuleText.getVisibility());
		}
		if (textViewSurplusObjectText != null) {
			textViewSurplusObjectText.setText(currentAnalysisSettings.getSurplusObjectText());
		}
		if (textViewOverlappingObjectText != null) {
			textViewOverlappingObjectText.setText(currentAnalysisSettings.getOverlappingObjectText());
		}
		if (textViewMissingObjectText != null) {
			textViewMissingObjectText.setText(currentAnalysisSettings.getMissingObjectText());
		}
		if (textViewGapDetectedText != null) {
			textViewGapDetectedText.setText(currentAnalysisSettings.getGapDetectedObjectText());
		}

		this.switchRejectEnable = (Switch) view.findViewById(R.id.switchRejectEnable);
		// The initial state is set before the listener is attached, so restoring
		// GlobalData.rejectEnabled does not trigger the confirmation prompt or an alert.
		switchRejectEnable.setChecked(GlobalData.rejectEnabled);
		switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);
		spaceRejectEnable = (TextView) view.findViewById(R.id.spaceRejectEnable);
		spaceRejectEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while the switch is disabled, which keeps the label from
				// bypassing a locked switch.
				if (!switchRejectEnable.isEnabled()) return;
				switchRejectEnable.setChecked(!switchRejectEnable.isChecked());
			}
		});

		switchManualReject = (Switch) view.findViewById(R.id.switchManualReject);
		if (switchManualReject != null) {
			// The switch stays disabled and shown checked until manualRejectExpiredTime passes, so
			// a fragment recreated mid-reject shows the reject still running.
			switchManualReject.setEnabled(System.currentTimeMillis() >= GlobalData.manualRejectExpiredTime);
			switchManualReject.setChecked(!switchManualReject.isEnabled());
			// Only the checked transition acts. Unchecking, which refresh does after expiry,
			// changes no global state.
			switchManualReject.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (isChecked) {
					// lock the switch for one second; refresh() re-enables it after expiry
					switchManualReject.setEnabled(false);
					GlobalData.manualRejectExpiredTime = System.currentTimeMillis() + GlobalConst.MANUAL_REJECT_DURATION;
					synchronized (GlobalData.lock) {
						// The reject request is raised under the shared lock; this screen only
						// sets it and never reads or clears it.
						GlobalData.stickRejectImmediately = true;
					}
				}
			});
			spaceManualReject = (TextView) view.findViewById(R.id.spaceManualReject);
			spaceManualReject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!switchManualReject.isEnabled()) return;
					switchManualReject.setChecked(!switchManualReject.isChecked());
				}
			});
		}

		switchCalibration = (Switch) view.findViewById(R.id.switchCalibration);
		// While calibration sticks remain, the switch is shown checked and locked;
		// onCalibrationEnd unlocks and unchecks it.
		switchCalibration.setEnabled(GlobalData.calibrationStickRemain == 0);
		switchCalibration.setChecked(GlobalData.calibrationStickRemain > 0);
		switchCalibration.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				// The switch is disabled before calibration starts, so a second tap cannot start
				// it again while it runs.
				switchCalibration.setEnabled(false);
				GlobalData.calibrationStart();
			}
		});
		spaceCalibration = (TextView) view.findViewById(R.id.spaceCalibration);
		spaceCalibration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!switchCalibration.isEnabled()) return;
				switchCalibration.setChecked(!switchCalibration.isChecked());
			}
		});

		// When this feature is available, every high/low value row is hidden (GONE); otherwise the
		// rows are shown. Each view is null-checked because some layouts lack them.
		int highNLowValueVisibility = GlobalData.isFeatureAvailable(GlobalConst.FEATURE_HIDE_HIGH_N_LOW_VALUE) ? View.GONE : View.VISIBLE;
		if (textViewHighValueOutOfUpperBoundText != null) {
			textViewHighValueOutOfUpperBoundText.setVisibility(highNLowValueVisibility);
		}
		if (textViewHighValueOutOfUpperBound != null) {
			textViewHighValueOutOfUpperBound.setVisibility(highNLowValueVisibility);
		}
		if (textViewHighValueOutOfLowerBoundText != null) {
			textViewHighValueOutOfLowerBoundText.setVisibility(highNLowValueVisibility);
		}
		if (textViewHighValueOutOfLowerBound != null) {
			textViewHighValueOutOfLowerBound.setVisibility(highNLowValueVisibility);
		}
		if (textViewLowValueOutOfUpperBoundText != null) {
			textViewLowValueOutOfUpperBoundText.setVisibility(highNLowValueVisibility);
		}
		if (textViewLowValueOutOfUpperBound != null) {
			textViewLowValueOutOfUpperBound.setVisibility(highNLowValueVisibility);
		}
		if (textViewLowValueOutOfLowerBoundText != null) {
			textViewLowValueOutOfLowerBoundText.setVisibility(highNLowValueVisibility);
		}
		if (textViewLowValueOutOfLowerBound != null) {
			textViewLowValueOutOfLowerBound.setVisibility(highNLowValueVisibility);
		}
		if (textViewStdHighValueText != null) {
			textViewStdHighValueText.setVisibility(highNLowValueVisibility);
		}
		if (textViewStdHighValue != null) {
			textViewStdHighValue.setVisibility(highNLowValueVisibility);
		}
		if (textViewStdLowValueText != null) {
			textViewStdLowValueText.setVisibility(highNLowValueVisibility);
		}
		if (textViewStdLowValue != null) {
			textViewStdLowValue.setVisibility(highNLowValueVisibility);
		}
		if (textViewCurHighValueText != null) {
			textViewCurHighValueText.setVisibility(highNLowValueVisibility);
		}
		if (textViewCurHighValue != null) {
			textViewCurHighValue.setVisibility(highNLowValueVisibility);
		}
		if (textViewCurLowValueText != null) {
			textViewCurLowValueText.setVisibility(highNLowValueVisibility);
		}
		if (textViewCurLowValue != null) {
			textViewCurLowValue.setVisibility(highNLowValueVisibility);
		}

		// refreshStd fills the standard high/low values once. refresh draws the counters and
		// starts the periodic redraw loop.
		refreshStd();
		refresh();

		// The listeners stay registered until onDestroy, which outlives the view. That is why both
		// callbacks check isAdded before touching views.
		GlobalData.adcDevice.addAnalysisResultAvailableListener(this);
		GlobalData.adcDevice.addCalibrationEndListener(this);

		return view;
	}

	/**
	 * On the external analyzer, a toggle while prompting is active is silently reverted and a
	 * dialog is shown. OK clears the flag and calls setChecked with the requested state, which
	 * re-enters this listener and takes the else branch. For example, turning it on gives
	 * isChecked=true: the switch is reverted to off, and OK sets it on again so the else branch
	 * stores rejectEnabled=true. Cancel leaves both the switch and GlobalData unchanged.
	 */
	private CompoundButton.OnCheckedChangeListener rejectEnableChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0 && showRejectEnableChangePrompt) {
				// The requested state is kept for the dialog callback, which runs after the switch
				// has been reverted.
				boolean promptIsChecked = isChecked;

				// undo the change silently and apply it only after the user confirms
				switchRejectEnable.setOnCheckedChangeListener(null);
				switchRejectEnable.setChecked(!isChecked);
				switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);

				MessageBox.show(getResources().getString(R.string.reject_enable_change_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
					@Override
					public void onResult(View sender, int which) {
						if (which == MessageBox.RESULT_OK) {
							showRejectEnableChangePrompt = false;
							switchRejectEnable.setChecked(promptIsChecked);
						}
					}
				});
			} else {
				GlobalData.rejectEnabled = isChecked;
				// On the internal analyzer, the reject solenoid valve state display is also
				// updated.
				if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {
					GlobalData.displayRejectSolenoidValveEnable();
				}

				// Re-arms the prompt, so every later user toggle on the external analyzer asks
				// again.
				showRejectEnableChangePrompt = true;

				// Only turning rejection off on the external analyzer raises an alert; turning it
				// on raises none.
				if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0 && !isChecked) {
					Alert.addAlert(Alert.TYPE_REJECT_DISABLED);
				}
			}
		}
	};

	/**
	 * Cancels any queued run first so that result callbacks and the timer never stack two loops.
	 * If the current result has no settings, it returns before re-posting. The timer loop then
	 * stops until the next onAnalysisResultAvailable call restarts it.
	 */
	public void refresh() {
		handler.removeCallbacks(refreshRunnable);
		// The result and servo status are read as plain references without the lock; only settings
		// and output data are copied under it.
		AnalysisResult currentAnalysisResult = GlobalData.currentAnalysisResult;
		AnalysisSettings currentAnalysisSettings;
		synchronized (GlobalData.lock) {
			currentAnalysisSettings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
		}

		ServoStatus curServoStatus = GlobalData.curServoStatus;

		// Merging into a fresh OutputData while holding the lock gives a snapshot, so the counters
		// shown come from one consistent moment.
		OutputData currentOutputData = new OutputData();
		synchronized (GlobalData.lock) {
			currentOutputData.merge(GlobalData.currentOutputData);
		}

		if (currentAnalysisResult.settings == null) return;

		if (textViewName != null) {
			textViewName.setText(currentAnalysisSettings.name);
		}
		if (textViewWorkMode != null) {
			// A work mode matching none of these cases leaves the previous text in place.
			switch (currentAnalysisSettings.workMode) {
				case AnalysisSettings.WORK_MODE_CAPSULE:
					textViewWorkMode.setText(getString(R.string.capsule));
					break;
				case AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE:
					textViewWorkMode.setText(getString(R.string.pure_stick));
					break;
				case AnalysisSettings.WORK_MODE_COMPOSITE:
					textViewWorkMode.setText(getString(R.string.compound));
					break;
				case AnalysisSettings.WORK_MODE_TERNARY_COMPOSITE:
					textViewWorkMode.setText(getString(R.string.mixed));
					break;
			}
		}
		if (textViewOutput != null) {
			textViewOutput.setText(String.valueOf(currentOutputData.output));
		}
		if (textViewQualifiedRate != null) {
			// The rate is truncated, not rounded, to two decimals and printed with three. For
			// example, 98.7654 becomes floor(9876.54)=9876, then 98.76, shown as "98.760%".
			// String.format uses the default locale, so the decimal separator can vary.
			textViewQualifiedRate.setText(String.format("%.3f%%", Math.floor(currentOutputData.getQualifiedRate() * 100.0F) / 100.0));
		}
		if (textViewDefective != null) {
			textViewDefective.setText(String.valueOf(currentOutputData.getWaste()));
		}
		if (textViewGapDetected != null) {
			textViewGapDetected.setText(String.valueOf(currentOutputData.wasteGap));
		}
		if (textViewHighValueOutOfUpperBound != null) {
			textViewHighValueOutOfUpperBound.setText(String.valueOf(currentOutputData.wasteHighValueOutOfUpperBound));
		}
		if (textViewHighValueOutOfLowerBound != null) {
			textViewHighValueOutOfLowerBound.setText(String.valueOf(currentOutputData.wasteHighValueOutOfLowerBound));
		}
		if (textViewLowValueOutOfUpperBound != null) {
			textViewLowValueOutOfUpperBound.setText(String.valueOf(currentOutputData.wasteLowValueOutOfUpperBound));
		}
		if (textViewLowValueOutOfLowerBound != null) {
			textViewLowValueOutOfLowerBound.setText(String.valueOf(currentOutputData.wasteLowValueOutOfLowerBound));
		}
		if (textViewSpeed != null) {
			// With the PLC servo bit set, the speed comes from the servo status and shows "--"
			// when there is none yet; otherwise it comes from the result's settings.
			if ((GlobalData.esyServoSystemType & GlobalConst.SERVO_TYPE_PLC) != 0) {
				textViewSpeed.setText(curServoStatus == null ? "--" : String.valueOf(curServoStatus.getStickSentSpeed()));
			} else {
				textViewSpeed.setText(String.valueOf(currentAnalysisResult.settings.getStickSentSpeed()));
			}
		}
		if (textViewCurDensity != null) {
			textViewCurDensity.setText(String.valueOf(currentAnalysisResult.curDensity));
		}
		if (textViewMissingObject != null) {
			textViewMissingObject.setText(String.valueOf(currentOutputData.wasteFragmentAbsent));
		}
		if (textViewSurplusObject != null) {
			textViewSurplusObject.setText(String.valueOf(currentOutputData.wasteFragmentTooMany));
		}
		if (textViewOverlappingObject != null) {
			textViewOverlappingObject.setText(String.valueOf(currentOutputData.wasteFragmentTooBig));
		}
		if (textViewMisplacedObject != null) {
			textViewMisplacedObject.setText(String.valueOf(currentOutputData.wasteFragmentPhaseError));
		}
		if (textViewRupturedCapsule != null) {
			textViewRupturedCapsule.setText(String.valueOf(currentOutputData.wasteCapsuleLeaked));
		}
		// The current high/low values come from the first detected object, and only while sampling
		// is active and objects exist; otherwise the last shown values remain.
		if (currentAnalysisResult.adcSampleActive == 1 && !currentAnalysisResult.objectList.isEmpty()) {
			if (textViewCurHighValue != null) {
				textViewCurHighValue.setText(String.valueOf(currentAnalysisResult.objectList.get(0).highValue));
			}
			if (textViewCurLowValue != null) {
				textViewCurLowValue.setText(String.valueOf(currentAnalysisResult.objectList.get(0).lowValue));
			}
		}

		// This is what unlocks the manual reject switch. On the first refresh after the expiry
		// time it is enabled and unchecked again, and that uncheck does nothing in its listener.
		if (switchManualReject != null && System.currentTimeMillis() >= GlobalData.manualRejectExpiredTime) {
			switchManualReject.setEnabled(true);
			switchManualReject.setChecked(false);
		}

		refreshTitle();

		// Re-posting at the end keeps one pending refresh every refreshInterval ms while the
		// fragment lives.
		handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
	}

	/**
	 * EsyUtils.app must be a MainActivity, or this cast throws.
	 */
	public void refreshTitle() {
		((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.home));
	}

	@Override
	public void onAnalysisResultAvailable() {
		// The result callback only schedules a refresh on the UI thread; the refresh itself also
		// cancels and re-posts the timer.
		EsyUtils.app.runOnUiThread(() -> {
			if (!this.isAdded()) return;
			refresh();
		});
	}

	/**
	 * Sets the standard high/low values of the material at curMaterialIndex, but only while
	 * sampling is active. The material is looked up under the lock and its fields are read after
	 * the lock is released.
	 */
	public void refreshStd() {
		AnalysisResult result = GlobalData.currentAnalysisResult;
		if (result.adcSampleActive == 1) {
			AnalysisSettings.MaterialSettings curMaterial;
			synchronized (GlobalData.lock) {
				curMaterial = GlobalData.currentAnalysisSettings.materialSettingsList.get(GlobalData.currentAnalysisSettings.curMaterialIndex);
			}
			if (textViewStdHighValue != null) {
				textViewStdHighValue.setText(String.valueOf(curMaterial.stdHighValue));
			}
			if (textViewStdLowValue != null) {
				textViewStdLowValue.setText(String.valueOf(curMaterial.stdLowValue));
			}
		}
	}

	@Override
	public void onCalibrationEnd() {
		EsyUtils.app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!FragmentHome.this.isAdded()) return;
				// Calibration has finished, so the switch is unlocked and unchecked and the
				// standard values are reloaded, since calibration may have changed them.
				switchCalibration.setEnabled(true);
				switchCalibration.setChecked(false);
				refreshStd();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here and cancelling the queued runnable stops both callback-driven and
		// timer-driven refreshes for this instance.
		GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
		GlobalData.adcDevice.removeCalibrationEndListener(this);
		handler.removeCallbacks(refreshRunnable);
	}
}
