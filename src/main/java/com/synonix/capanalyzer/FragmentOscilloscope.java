/*
 * Shows a live oscilloscope screen for an ADC device and lets the user tune sampling settings from
 * it. onCreateView picks one of two layouts by product id, wires the views, registers this
 * fragment for analysis-result and calibration-end callbacks on GlobalData.adcDevice, and starts
 * refresh. refresh re-arms itself on a Handler every GlobalData.refreshInterval milliseconds, and
 * it also runs on the UI thread whenever a new result arrives. The shared
 * GlobalData.currentAnalysisSettings is read and changed here under GlobalData.lock, and each
 * change made to it is followed by GlobalData.saveCurrentSettings. onDestroy undoes the
 * registrations and cancels the pending refresh.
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
import com.synonix.capanalyzer.device.EsyAdcDevice;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.ui.EsyEditText;

public class FragmentOscilloscope extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener, EsyAdcDevice.OnCalibrationEndListener {
    private TextView textViewAxisXMax;
    public TextView textViewFirstFragment;
    private ViewOscilloscope viewOscilloscope;
    /**
     * Labels that float beside the picked point. The X one shows the point's position plus the
     * sample origin adjustment, and the Y one shows the raw value. Both stay invisible until a
     * point is picked.
     */
    public TextView textViewCheckDataX;
    public TextView textViewCheckDataY;
    private Switch switchRejectEnable;
    private TextView spaceRejectEnable;
    private Switch switchCalibration;
    private TextView spaceCalibration;
    /**
     * When true, a reject change on the EXT product first asks for confirmation. It is cleared
     * only for the one change the user confirmed, and it is set back to true once that change is
     * applied.
     */
    private boolean showRejectEnableChangePrompt = true;
    private EsyEditText editTextSampleOrgAdjustment;
    /**
     * Step by which the up and down buttons move sampleOrgAdjustment, in the same unit as
     * stickLength.
     */
    private static final float SAMPLE_ORG_ADJUST_STEP = 0.25f;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this constructor
     * must stay even though it does nothing.
     */
    public FragmentOscilloscope() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The INT analyzer layout carries the sample-origin and locked-frequency controls wired
        // below. Any other product id gets the EXT layout, so those view ids are looked up only
        // inside the INT branch.
        View view = inflater.inflate(GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0 ? R.layout.fragment_oscilloscope_int : R.layout.fragment_oscilloscope_ext, container, false);

        textViewAxisXMax = view.findViewById(R.id.textViewAxisXMax);
        textViewFirstFragment = view.findViewById(R.id.textViewFirstFragment);
        textViewCheckDataX = view.findViewById(R.id.textViewCheckDataX);
        textViewCheckDataX.setVisibility(View.INVISIBLE);
        textViewCheckDataY = view.findViewById(R.id.textViewCheckDataY);
        textViewCheckDataY.setVisibility(View.INVISIBLE);
        viewOscilloscope = view.findViewById(R.id.viewOscilloscope);
        // The oscilloscope view reports the picked point here, and a negative x means nothing is
        // picked.
        viewOscilloscope.onCheckDataChangedListener = new ViewOscilloscope.OnCheckDataChangedListener() {
            @Override
            public void onCheckDataChanged(float x, float y) {
                AnalysisResult analysisResult = GlobalData.currentAnalysisResult;
                // x / stickLength gives the fraction of the view's width: with width 1000 px,
                // stickLength 200 and x 50, the X label sits 250 px right of the view's left edge.
                // y is mapped so that 4095 lands on the view's top and 0 on its bottom; for
                // example, y 1024 on a 400 px tall view gives about 300 px from the top.
                if (x >= 0) {
                    float sampleOrgAdjust;
                    // The adjustment is read under the lock because the buttons below and the X
                    // label click change it.
                    synchronized (GlobalData.lock) {
                        sampleOrgAdjust = GlobalData.currentAnalysisSettings.sampleOrgAdjustment;
                    }
                    textViewCheckDataX.setVisibility(View.VISIBLE);
                    // The shown value is shifted by the current adjustment, while the label's
                    // position uses the unshifted x.
                    textViewCheckDataX.setText(String.format("%.2f", x + sampleOrgAdjust) + EsyUtils.app.getResources().getString(R.string.millimeter));
                    textViewCheckDataX.setX(viewOscilloscope.getX() + viewOscilloscope.getWidth() * x / analysisResult.settings.stickLength);
                    textViewCheckDataY.setVisibility(View.VISIBLE);
                    textViewCheckDataY.setText(String.valueOf(y));
                    textViewCheckDataY.setY(viewOscilloscope.getY() + viewOscilloscope.getHeight() * (4095.0f - y) / 4095.0f);
                } else {
                    textViewCheckDataX.setVisibility(View.INVISIBLE);
                    textViewCheckDataY.setVisibility(View.INVISIBLE);
                }
            }
        };
        // Tapping the X label offers to move the sample origin to the picked point. Only the INT
        // layout has the adjustment box, so the action is limited to the INT product.
        textViewCheckDataX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) != 0) {
                    return;
                }
                MessageBox.show(EsyUtils.app.getResources().getString(R.string.sample_org_set_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View v, int result) {
                        if (result == MessageBox.RESULT_OK) {
                            synchronized (GlobalData.lock) {
                                // The picked x is added to the current adjustment and wrapped once
                                // by the stick length: with stickLength 200, adjustment 150 and x
                                // 80, the sum 230 becomes 30. A sum exactly equal to stickLength
                                // is kept as is.
                                GlobalData.currentAnalysisSettings.sampleOrgAdjustment += viewOscilloscope.checkDataX;
                                if (GlobalData.currentAnalysisSettings.sampleOrgAdjustment > GlobalData.currentAnalysisSettings.stickLength) {
                                    GlobalData.currentAnalysisSettings.sampleOrgAdjustment -= GlobalData.currentAnalysisSettings.stickLength;
                                }
                            }
                            // The edit box, the saved settings and the now stale pick are updated
                            // after the lock is released.
                            editTextSampleOrgAdjustment.refresh();
                            GlobalData.saveCurrentSettings();
                            hideCheckedData();
                        }
                    }
                });
            }
        });

        if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {
            GlobalData.prepareEditBoxDoneSave(view, R.id.editTextSampleOrgAdjustment);
            editTextSampleOrgAdjustment = view.findViewById(R.id.editTextSampleOrgAdjustment);
            view.findViewById(R.id.buttonSampleOrgAdjustUp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Up moves the origin toward zero by one step, and nothing happens at 0. A
                    // value under one step, such as 0.1, is clamped to 0 rather than going
                    // negative. The box refresh, the save and the clearing of the pick all run
                    // while the lock is still held.
                    synchronized (GlobalData.lock) {
                        if (GlobalData.currentAnalysisSettings.sampleOrgAdjustment > 0.0f) {
                            GlobalData.currentAnalysisSettings.sampleOrgAdjustment -= SAMPLE_ORG_ADJUST_STEP;
                            if (GlobalData.currentAnalysisSettings.sampleOrgAdjustment < 0) {
                                GlobalData.currentAnalysisSettings.sampleOrgAdjustment = 0.0f;
                            }
                            editTextSampleOrgAdjustment.refresh();
                            GlobalData.saveCurrentSettings();
                            hideCheckedData();
                        }
                    }
                }
            });
            view.findViewById(R.id.buttonSampleOrgAdjustDown).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Down moves the origin toward the stick's far end by one step and clamps at
                    // stickLength; for example, 199.9 with stickLength 200 becomes 200. At
                    // stickLength the click does nothing.
                    synchronized (GlobalData.lock) {
                        if (GlobalData.currentAnalysisSettings.sampleOrgAdjustment < GlobalData.currentAnalysisSettings.stickLength) {
                            GlobalData.currentAnalysisSettings.sampleOrgAdjustment += SAMPLE_ORG_ADJUST_STEP;
                            if (GlobalData.currentAnalysisSettings.sampleOrgAdjustment > GlobalData.currentAnalysisSettings.stickLength) {
                                GlobalData.currentAnalysisSettings.sampleOrgAdjustment = GlobalData.currentAnalysisSettings.stickLength;
                            }
                            editTextSampleOrgAdjustment.refresh();
                            GlobalData.saveCurrentSettings();
                            hideCheckedData();
                        }
                    }
                }
            });
            view.findViewById(R.id.buttonLockedFrequencyAdjustUp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Up lowers the locked frequency by 1 but not below the start of the first
                    // band in MICROWAVE_FREQUENCY_BAND_ARRAY, and at or below that start the click
                    // does nothing. Unlike the origin buttons, it leaves the picked point shown.
                    synchronized (GlobalData.lock) {
                        if (GlobalData.currentAnalysisSettings.lockedFrequency > GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[0].first) {
                            GlobalData.currentAnalysisSettings.lockedFrequency -= 1;
                            if (GlobalData.currentAnalysisSettings.lockedFrequency < GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[0].first) {
                                GlobalData.currentAnalysisSettings.lockedFrequency = GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[0].first;
                            }
                            GlobalData.saveCurrentSettings();
                        }
                    }
                }
            });
            view.findViewById(R.id.buttonLockedFrequencyAdjustDown).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (GlobalData.lock) {
                        // "Down" raises the locked frequency by 1, capped at the end of the last
                        // band.
                        if (GlobalData.currentAnalysisSettings.lockedFrequency < GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY.length - 1].second) {
                            GlobalData.currentAnalysisSettings.lockedFrequency += 1;
                            if (GlobalData.currentAnalysisSettings.lockedFrequency > GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY.length - 1].second) {
                                GlobalData.currentAnalysisSettings.lockedFrequency = GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY.length - 1].second;
                            }
                            GlobalData.saveCurrentSettings();
                        }
                    }
                }
            });
        }

        switchRejectEnable = view.findViewById(R.id.switchRejectEnable);
        // The switch starts from the shared flag. The listener is attached after setChecked, so
        // setting this initial state does not run it.
        switchRejectEnable.setChecked(GlobalData.rejectEnabled);
        switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);
        spaceRejectEnable = view.findViewById(R.id.spaceRejectEnable);
        // The space view acts as a larger tap target that toggles the switch. It does nothing
        // while the switch is disabled, matching a direct tap.
        spaceRejectEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchRejectEnable.isEnabled()) {
                    return;
                }
                switchRejectEnable.setChecked(!switchRejectEnable.isChecked());
            }
        });

        switchCalibration = view.findViewById(R.id.switchCalibration);
        // While calibrationStickRemain is above zero, the switch shows checked and stays disabled;
        // onCalibrationEnd enables and unchecks it.
        switchCalibration.setEnabled(GlobalData.calibrationStickRemain == 0);
        switchCalibration.setChecked(GlobalData.calibrationStickRemain > 0);
        switchCalibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning the switch on acts: it disables itself so calibration cannot be
                // started twice, then starts it. Turning it off, as onCalibrationEnd does, runs
                // nothing here.
                if (isChecked) {
                    switchCalibration.setEnabled(false);
                    GlobalData.calibrationStart();
                }
            }
        });
        spaceCalibration = view.findViewById(R.id.spaceCalibration);
        spaceCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchCalibration.isEnabled()) {
                    return;
                }
                switchCalibration.setChecked(!switchCalibration.isChecked());
            }
        });

        // Both registrations are removed in onDestroy, which also clears the oscilloscope's
        // callback.
        GlobalData.adcDevice.addAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.addCalibrationEndListener(this);

        // The first refresh both fills the labels and schedules the periodic refresh.
        refresh();
        return view;
    }

    /**
     * Created with the fragment, so posted runnables run on the looper of the thread that
     * constructed it.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Changes that need no prompt are applied at once. On the EXT product, a change is first
     * undone while the prompt is pending and is reapplied only after the user confirms it.
     */
    private CompoundButton.OnCheckedChangeListener rejectEnableChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Applies the change for non-EXT products, or for the EXT change the user just
            // confirmed. The flag is reset so the next EXT change asks again, and on EXT, turning
            // reject off also raises a reject-disabled alert.
            if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) != 0 || !showRejectEnableChangePrompt) {
                GlobalData.rejectEnabled = isChecked;
                if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {
                    GlobalData.displayRejectSolenoidValveEnable();
                }
                showRejectEnableChangePrompt = true;
                if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0 && !isChecked) {
                    Alert.addAlert(Alert.TYPE_REJECT_DISABLED);
                }
                return;
            }
            final boolean promptIsChecked = isChecked;
            // The listener is detached while the switch is put back, so the revert does not
            // re-enter this method and open a second prompt.
            switchRejectEnable.setOnCheckedChangeListener(null);
            switchRejectEnable.setChecked(!isChecked);
            switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);
            MessageBox.show(getResources().getString(R.string.reject_enable_change_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                @Override
                public void onResult(View v, int result) {
                    // With the flag cleared, setChecked re-enters the listener and takes the apply
                    // path above. On cancel, the switch stays at its old state.
                    if (result == MessageBox.RESULT_OK) {
                        showRejectEnableChangePrompt = false;
                        switchRejectEnable.setChecked(promptIsChecked);
                    }
                }
            });
        }
    };

    /**
     * A checkDataX of -1 is the nothing-picked marker that the listener tests with x >= 0, and
     * invalidate redraws the view without the pick.
     */
    public void hideCheckedData() {
        textViewCheckDataX.setVisibility(View.INVISIBLE);
        textViewCheckDataY.setVisibility(View.INVISIBLE);
        viewOscilloscope.checkDataX = -1.0f;
        viewOscilloscope.invalidate();
    }

    /**
     * refresh runs both from the Handler loop and from new results. Any pending run is removed
     * first and exactly one is posted again at the end, which keeps a single refresh chain rather
     * than letting copies pile up.
     */
    public void refresh() {
        handler.removeCallbacks(refreshRunnable);

        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();
        AnalysisSettings analysisSettings;
        synchronized (GlobalData.lock) {
            // Settings are cloned under the lock and used from the copy, so the buttons cannot
            // change them partway through the update.
            analysisSettings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
        }

        // Any picked point is hidden while adcSampleActive is 0.
        if (analysisResult.adcSampleActive == 0) {
            textViewCheckDataX.setVisibility(View.INVISIBLE);
            textViewCheckDataY.setVisibility(View.INVISIBLE);
        }

        // With adcSampleActive equal to 1, the X axis label shows the stick length. Otherwise it
        // shows one refresh interval in milliseconds.
        if (analysisResult.adcSampleActive == 1) {
            textViewAxisXMax.setText(analysisSettings.stickLength + EsyUtils.app.getResources().getString(R.string.millimeter));
        } else {
            textViewAxisXMax.setText(GlobalData.refreshInterval + EsyUtils.app.getResources().getString(R.string.millisecond));
        }

        // The first object's phase is shown at its spot on the X axis, placed the same way as the
        // picked X label: phase 100 with stickLength 200 on a 1000 px view puts it 500 px right of
        // the view's left edge. It is hidden when the object list is empty, adcSampleActive is not
        // 1, or the result's work mode is WORK_MODE_CELLULOSE_ACETATE.
        if (analysisResult.adcSampleActive == 1 && !analysisResult.objectList.isEmpty() && analysisResult.settings.workMode != AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE) {
            textViewFirstFragment.setVisibility(View.VISIBLE);
            textViewFirstFragment.setText(String.format("%s %.2f", EsyUtils.app.getResources().getString(R.string.first_phase), analysisResult.objectList.get(0).phase));
            textViewFirstFragment.setX(viewOscilloscope.getX() + viewOscilloscope.getWidth() * analysisResult.objectList.get(0).phase / analysisSettings.stickLength);
        } else {
            textViewFirstFragment.setVisibility(View.INVISIBLE);
        }

        viewOscilloscope.invalidate();
        refreshTitle();

        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    @Override
    public void onAnalysisResultAvailable() {
        // Views are touched only on the UI thread, so the refresh is posted there. isAdded skips
        // it if the fragment has been detached in the meantime.
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!FragmentOscilloscope.this.isAdded()) {
                    return;
                }
                refresh();
            }
        });
    }

    /**
     * Runs on each refresh, so the activity title is set back to the oscilloscope name every
     * interval.
     */
    public void refreshTitle() {
        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.oscilloscope));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this fragment from the oscilloscope view, the device and the handler, undoing
        // what onCreateView and refresh set up.
        viewOscilloscope.onCheckDataChangedListener = null;
        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.removeCalibrationEndListener(this);
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onCalibrationEnd() {
        // The switch is re-enabled and unchecked on the UI thread. Unchecking goes through its
        // listener, which ignores false.
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!FragmentOscilloscope.this.isAdded()) {
                    return;
                }
                switchCalibration.setEnabled(true);
                switchCalibration.setChecked(false);
            }
        });
    }
}
