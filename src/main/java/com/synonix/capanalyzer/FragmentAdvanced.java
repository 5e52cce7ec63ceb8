/*
 * Builds the advanced settings screen, choosing the layout by product id and wiring the spinners,
 * switches, buttons and edit boxes in onCreateView to the shared
 * GlobalData.currentAnalysisSettings. Reads take a clone of those settings while holding
 * GlobalData.lock. Writes change the shared object under the lock and call
 * GlobalData.saveCurrentSettings only after the lock is released. A Handler loop started by
 * refresh redraws sample count, precision and density every GlobalData.refreshInterval
 * milliseconds. Device callbacks move to the UI thread before they touch views. Listeners
 * registered at the end of onCreateView are removed in onDestroy, which also stops the loop.
 */
package com.synonix.capanalyzer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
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

import java.util.ArrayList;

/**
 * Registered with GlobalData.adcDevice for analysis results and calibration end at the end of
 * onCreateView, and unregistered in onDestroy.
 */
public class FragmentAdvanced extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener,
        EsyAdcDevice.OnCalibrationEndListener
{
    /**
     * Bound in onCreateView; findViewById returns null for an id the chosen layout lacks, which is
     * why refreshStd and refresh null-check several of these views.
     */
    public EsyEditText editTextStickName, editTextStdEncoderResolution, editTextStickLength,
            editTextStickRelativeThreshold;
    public TextView textViewCurDensity;
    private TextView textViewCurSampleCount, textViewSamplePrecision;
    private Switch switchCalibration, switchRejectEnable;
    /**
     * Tap areas beside the two switches; a tap flips the switch only while that switch is enabled.
     */
    private TextView spaceCalibration, spaceRejectEnable;

    /**
     * Kept so refreshEditTextEnable can look up the edit boxes later; that method needs
     * onCreateView to have run first.
     */
    private View view;

    /**
     * While true, a reject-switch toggle on the external product asks for confirmation first; it
     * is set false after OK so the follow-up setChecked goes through, then reset to true once the
     * change is applied.
     */
    private boolean showRejectEnableChangePrompt = true;

    /**
     * Handler() with no arguments binds to the looper of the constructing thread, and refresh
     * touches views from it.
     */
    private Handler handler = new Handler();
    /**
     * Posted by refresh itself, so each run schedules the next and forms a periodic redraw loop.
     */
    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // compareTo returning 0 means the id equals PRODUCT_ID_INT_ANALYZER; any other id gets the
        // external layout, so a spinner missing from the chosen layout is skipped by the null
        // checks below.
        view = inflater.inflate(GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0 ?
                R.layout.fragment_advanced_int : R.layout.fragment_advanced_ext, container, false);

        AnalysisSettings currentAnalysisSettings;
        // The clone is a snapshot for the initial spinner selections, so the lock is not held
        // while views are built.
        synchronized (GlobalData.lock)
        {
            currentAnalysisSettings = (AnalysisSettings)GlobalData.currentAnalysisSettings.clone();
        }

        textViewSamplePrecision = view.findViewById(R.id.textViewSamplePrecision);
        textViewCurSampleCount = view.findViewById(R.id.textViewCurSampleCount);
        textViewCurDensity = view.findViewById(R.id.textViewCurDensity);

        editTextStickName = view.findViewById(R.id.editTextStickName);
        // Done on the stick name only triggers a full settings save; nothing here copies the text
        // into the settings.
        editTextStickName.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener()
        {
            @Override
            public void onEditTextDone(EsyEditText v, String text)
            {
                GlobalData.saveCurrentSettings();
            }
        });

        editTextStdEncoderResolution = view.findViewById(R.id.editTextStdEncoderResolution);

        editTextStickLength = view.findViewById(R.id.editTextStickLength);
        editTextStickRelativeThreshold = view.findViewById(R.id.editTextStickRelativeThreshold);

        view.findViewById(R.id.buttonCheckIgnore).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)EsyUtils.app).showCheckIngore();
            }
        });

        view.findViewById(R.id.buttonCustomizeMaterial).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Material customization is allowed only in custom mode; in any other mode a
                // message box asks the user to switch first.
                int workMode;
                synchronized (GlobalData.lock)
                {
                    workMode = GlobalData.currentAnalysisSettings.workMode;
                }
                if(workMode == AnalysisSettings.WORK_MODE_CUSTOM) // Work in custom mode
                    ((MainActivity)EsyUtils.app).showCustomizeMaterial();
                else
                    MessageBox.show(getResources().getString(R.string.switch_to_custom_mode_first),
                            MessageBox.MODE_OK, null);
            }
        });

        switchCalibration = view.findViewById(R.id.switchCalibration);
        Spinner spinnerWorkMode = view.findViewById(R.id.spinnerWorkMode);
        if(spinnerWorkMode != null)
        {
            // The selected position is stored directly as workMode, and setSelection(workMode)
            // uses the same mapping, so this order must match the WORK_MODE_* constant values.
            final ArrayList<String> modeList = new ArrayList<>();
            modeList.add(EsyUtils.app.getString(R.string.capsule));
            modeList.add(EsyUtils.app.getString(R.string.pure_stick));
            modeList.add(EsyUtils.app.getString(R.string.compound));
            modeList.add(EsyUtils.app.getString(R.string.mixed));
            modeList.add(EsyUtils.app.getString(R.string.custom));
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_spinner, modeList)
            {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent)
                {
                    // Inflates a fresh popup row on each call and marks the current selection as
                    // activated for styling.
                    final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_popup, parent, false);
                    TextView name = view.findViewById(R.id.text);
                    name.setText(getItem(position));
                    name.setActivated(position == spinnerWorkMode.getSelectedItemPosition());
                    return view;
                }
            };
            spinnerWorkMode.setAdapter(spinnerAdapter);
            // If the spinner reports this initial selection, the listener's comparison with the
            // stored workMode makes it a no-op.
            spinnerWorkMode.setSelection(currentAnalysisSettings.workMode);
            spinnerWorkMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // A real mode change resets every object's materialIndex to -1 and stdPhase to
                    // 0, clears the ignore list, sets usePercentange, stores the mode, rebuilds
                    // the materials and points curMaterialIndex at 0. All of this happens in one
                    // lock section, so readers never see half-switched settings.
                    boolean changed = false;
                    synchronized (GlobalData.lock)
                    {
                        int selection = position;
                        if(selection != GlobalData.currentAnalysisSettings.workMode)
                        {
                            for(int i = 0; i < GlobalData.currentAnalysisSettings.objectSettingsList.length; i++)
                            {
                                GlobalData.currentAnalysisSettings.objectSettingsList[i].materialIndex = -1;
                                GlobalData.currentAnalysisSettings.objectSettingsList[i].stdPhase = 0.0f;
                            }
                            GlobalData.currentAnalysisSettings.ignoreFieldList.clear();
                            // Modes not named in either branch keep their previous usePercentange.
                            // For example, capsule to pure stick sets it false, while pure stick
                            // to capsule sets it true.
                            if(selection == AnalysisSettings.WORK_MODE_CAPSULE || selection == AnalysisSettings.WORK_MODE_COMPOSITE || selection == AnalysisSettings.WORK_MODE_TERNARY_COMPOSITE || selection == AnalysisSettings.WORK_MODE_CUSTOM)
                            {
                                GlobalData.currentAnalysisSettings.usePercentange = true;
                            }
                            else if(selection == AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE) // pure stick
                            {
                                GlobalData.currentAnalysisSettings.usePercentange = false;
                            }

                            GlobalData.currentAnalysisSettings.workMode = selection;
                            // Runs after workMode is assigned and receives the new mode, so the
                            // material list matches the selection.
                            GlobalData.currentAnalysisSettings.createMaterialsByWorkMode(
                                    GlobalData.currentAnalysisSettings.workMode);
                            GlobalData.currentAnalysisSettings.curMaterialIndex = 0;

                            changed = true;
                        }
                    }
                    if(changed)
                    {
                        // The save and the enable refresh run after the lock is released;
                        // refreshEditTextEnable takes the lock itself to clone the settings.
                        GlobalData.saveCurrentSettings();
                        // The peak, trough and side-object boxes follow the new mode.
                        refreshEditTextEnable();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }

        Spinner spinnerSensorMode = view.findViewById(R.id.spinnerSensorMode);
        if(spinnerSensorMode != null)
        {
            // Positions map straight to sensorMode, so this list order must match the stored
            // sensor mode values.
            final ArrayList<String> modeList = new ArrayList<>();
            modeList.add(EsyUtils.app.getString(R.string.microwave));
            modeList.add(EsyUtils.app.getString(R.string.color_mark));
            modeList.add(EsyUtils.app.getString(R.string.silicon_photo));

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_spinner, modeList)
            {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent)
                {
                    final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_popup, parent, false);
                    TextView name = view.findViewById(R.id.text);
                    name.setText(getItem(position));
                    name.setActivated(position == spinnerSensorMode.getSelectedItemPosition());
                    return view;
                }
            };
            spinnerSensorMode.setAdapter(spinnerAdapter);
            spinnerSensorMode.setSelection(currentAnalysisSettings.sensorMode);

            spinnerSensorMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    boolean changed = false;
                    synchronized (GlobalData.lock)
                    {
                        // The write and save happen only when the position differs, so
                        // re-selecting the current entry saves nothing.
                        if(position != GlobalData.currentAnalysisSettings.sensorMode)
                        {
                            GlobalData.currentAnalysisSettings.sensorMode = position;
                            changed = true;
                        }
                    }
                    if(changed)
                        GlobalData.saveCurrentSettings();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }

        final Spinner spinnerTriggerMode = view.findViewById(R.id.spinnerTriggerMode);
        if(spinnerTriggerMode != null)
        {
            // Positions map straight to triggerMode: 0 is threshold and 1 is fiber optic in this
            // list.
            final ArrayList<String> trigerModeList = new ArrayList<>();
            trigerModeList.add(EsyUtils.app.getString(R.string.threshold));
            trigerModeList.add(EsyUtils.app.getString(R.string.fiber_optic));
            ArrayAdapter<String> triggerAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_spinner, trigerModeList)
            {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent)
                {
                    final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_popup, parent, false);
                    TextView name = view.findViewById(R.id.text);
                    name.setText(getItem(position));
                    name.setActivated(position == spinnerTriggerMode.getSelectedItemPosition());
                    return view;
                }
            };
            spinnerTriggerMode.setAdapter(triggerAdapter);
            spinnerTriggerMode.setSelection(currentAnalysisSettings.triggerMode);

            spinnerTriggerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    boolean changed = false;
                    synchronized (GlobalData.lock)
                    {
                        if(position != GlobalData.currentAnalysisSettings.triggerMode)
                        {
                            GlobalData.currentAnalysisSettings.triggerMode = position;
                            changed = true;
                        }
                    }
                    if(changed)
                        GlobalData.saveCurrentSettings();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }

        view.findViewById(R.id.buttonPresetLoad).setOnClickListener(v ->
                ((MainActivity)EsyUtils.app).showFragmentPreset());

        switchRejectEnable = view.findViewById(R.id.switchRejectEnable);
        // The initial state is set before the listener is attached, so restoring it does not
        // prompt or raise an alert.
        switchRejectEnable.setChecked(GlobalData.rejectEnabled);
        switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);

        spaceRejectEnable = view.findViewById(R.id.spaceRejectEnable);
        spaceRejectEnable.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!switchRejectEnable.isEnabled())
                    return;
                switchRejectEnable.setChecked(!switchRejectEnable.isChecked());
            }
        });

        // The switch is enabled only when no calibration sticks remain, and shown checked while
        // calibration is still counting down (remain above 0). It is set before the listener is
        // attached so this state does not start a calibration.
        switchCalibration.setEnabled(GlobalData.calibrationStickRemain == 0);
        switchCalibration.setChecked(GlobalData.calibrationStickRemain > 0);
        switchCalibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Only the on transition acts. Disabling the switch stops the user from turning it
                // off mid-run; onCalibrationEnd unchecks it, and that false callback is ignored
                // here.
                if(isChecked)
                {
                    switchCalibration.setEnabled(false);
                    GlobalData.calibrationStart();
                }
            }
        });

        spaceCalibration = view.findViewById(R.id.spaceCalibration);
        spaceCalibration.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 如果switch被disable, 忽略切换
                if(!switchCalibration.isEnabled())
                    return;
                switchCalibration.setChecked(!switchCalibration.isChecked());
            }
        });

        editTextStickLength.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener()
        {
            @Override
            public void onEditTextDone(EsyEditText v, String text)
            {
                synchronized (GlobalData.lock)
                {
                    // Editing the stick length clears sampleOrgAdjustment under the lock; no save
                    // is made in this listener.
                    GlobalData.currentAnalysisSettings.sampleOrgAdjustment = 0.0f;
                }
            }
        });

        // Each listed box id is passed to GlobalData.prepareEditBoxDoneSave; several of these
        // boxes are referenced only by id here.
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextStickLength);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextStdEncoderResolution);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextEncoderResolutionTolerance);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextStickRelativeThreshold);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextSampleFactor);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextSampleRate);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextSideObjectThreshold);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextPeakCheckWidth);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextPeakCheckHeightThreshold);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextPeakTolerance);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextTroughCheckWidth);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextTroughCheckHeightThreshold);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextTroughTolerance);

        // Initial paint; refresh also posts the first run of the periodic loop.
        refreshStd();
        refreshEditTextEnable();
        refresh();

        // Removed in onDestroy; until then results can arrive while the fragment is detached,
        // which the isAdded checks handle.
        GlobalData.adcDevice.addAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.addCalibrationEndListener(this);
        return view;
    }

    private CompoundButton.OnCheckedChangeListener rejectEnableChangeListener =
            new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
        {
            if(GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0 && showRejectEnableChangePrompt)
            {
                final boolean dstState = isChecked;
                switchRejectEnable.setOnCheckedChangeListener(null);
                switchRejectEnable.setChecked(!isChecked);
                switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);
                MessageBox.show(getResources().getString(R.string.reject_enable_change_prompt),
                        MessageBox.MODE_OKCANEL,
                        new MessageBox.OnResultListener()
                        {
                            @Override
                            public void onResult(View v, int result)
                            {
                                if(result == MessageBox.RESULT_OK)
                                {
                                    showRejectEnableChangePrompt = false;
                                    switchRejectEnable.setChecked(dstState);
                                }
                            }
                        });
            }
            else
            {
                GlobalData.rejectEnabled = isChecked;
                // On the internal product, a changed reject state is also pushed to the solenoid
                // valve display.
                if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0)
                {
                    GlobalData.displayRejectSolenoidValveEnable();
                }
                showRejectEnableChangePrompt = true;

                // The disabled-reject alert is raised only on the external product and only when
                // reject is turned off.
                if(GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0 && !isChecked)
                    Alert.addAlert(Alert.TYPE_REJECT_DISABLED);
            }
        }
    };

    /**
     * Disables the seven side-object, peak and trough boxes in WORK_MODE_CELLULOSE_ACETATE (pure
     * stick) and enables them in every other mode. It reads a clone so the lock is held only for
     * the copy.
     */
    public void refreshEditTextEnable()
    {
        AnalysisSettings currentAnalysisSettings;
        synchronized (GlobalData.lock)
        {
            currentAnalysisSettings = (AnalysisSettings)GlobalData.currentAnalysisSettings.clone();
        }

        view.findViewById(R.id.editTextSideObjectThreshold).setEnabled(currentAnalysisSettings.workMode != AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE);
        view.findViewById(R.id.editTextPeakCheckWidth).setEnabled(currentAnalysisSettings.workMode != AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE);
        view.findViewById(R.id.editTextPeakCheckHeightThreshold).setEnabled(currentAnalysisSettings.workMode != AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE);
        view.findViewById(R.id.editTextPeakTolerance).setEnabled(currentAnalysisSettings.workMode != AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE);
        view.findViewById(R.id.editTextTroughCheckWidth).setEnabled(currentAnalysisSettings.workMode != AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE);
        view.findViewById(R.id.editTextTroughCheckHeightThreshold).setEnabled(currentAnalysisSettings.workMode != AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE);
        view.findViewById(R.id.editTextTroughTolerance).setEnabled(currentAnalysisSettings.workMode != AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE);
    }

    /**
     * Called once at creation and again from onCalibrationEnd; the null checks cover layouts
     * without these editors.
     */
    public void refreshStd()
    {
        if(editTextStdEncoderResolution != null)
            editTextStdEncoderResolution.refresh();
        if(editTextStickRelativeThreshold != null)
            editTextStickRelativeThreshold.refresh();
    }

    public void refresh()
    {
        // Clears any pending run first, so calls from both the timer and onAnalysisResultAvailable
        // leave exactly one scheduled run instead of stacking loops.
        handler.removeCallbacks(refreshRunnable);
        final AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();
        final AnalysisSettings settings;

        synchronized (GlobalData.lock)
        {
            settings = (AnalysisSettings)GlobalData.currentAnalysisSettings.clone();
        }

        if(textViewCurSampleCount != null)
        {
            // Counts and precision are shown only while adcSampleActive is 1; any other value
            // shows "0".
            if(analysisResult.adcSampleActive == 1)
                textViewCurSampleCount.setText(String.valueOf(analysisResult.sampleCount));
            else
                textViewCurSampleCount.setText("0");
        }

        if(textViewSamplePrecision != null)
        {
            if(analysisResult.adcSampleActive == 1)
                textViewSamplePrecision.setText(String.format("%.2f", analysisResult.getSamplePrecision(analysisResult.settings)));
            else
                textViewSamplePrecision.setText("0");
        }
        if(textViewCurDensity != null)
            textViewCurDensity.setText(String.valueOf(analysisResult.curDensity));

        // On non-internal products, the relative threshold editor stays disabled until the clock
        // reaches GlobalData.sampleActiveExpiredTime, checked again on each refresh.
        if(GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) != 0)
        {
            editTextStickRelativeThreshold.setEnabled(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime);
        }
        refreshTitle();
        // Reschedules the loop; it stops only when onDestroy removes the callback.
        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    @Override
    public void onAnalysisResultAvailable()
    {
        // The device may call from another thread, so the work moves to the UI thread, and isAdded
        // skips it once the fragment is detached.
        EsyUtils.app.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!isAdded())
                    return;
                refresh();
            }
        });
    }

    public void refreshTitle()
    {
        // The title is set again on every refresh pass.
        MainActivity mainActivity = (MainActivity) EsyUtils.app;
        mainActivity.setTitle(getResources().getString(R.string.advanced));
    }

    @Override
    public void onCalibrationEnd()
    {
        // On the UI thread, re-enables and unchecks the calibration switch (the listener ignores
        // the false) and refreshes the two calibration-related editors.
        EsyUtils.app.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!isAdded())
                    return;
                switchCalibration.setEnabled(true);
                switchCalibration.setChecked(false);
                refreshStd();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.removeCalibrationEndListener(this);
        handler.removeCallbacks(refreshRunnable);
    }
}
