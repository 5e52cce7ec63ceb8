/*
 * Runs a stepped scan across one of the frequency bands in GlobalConst and plots each sampled
 * density in a ViewMicrowaveCalibration chart. The scan state lives in
 * GlobalData.microwavCalibrationState, and the start button cycles it through stopped, running and
 * paused. While it is running, calibrationRoutine reposts itself on the handler, moving
 * GlobalData.calibrationFrequency forward by 50 for each sample. Tapping a chart point shows its
 * value and position, and can copy that point's frequency into the locked frequency setting, which
 * the step buttons also change under GlobalData.lock. The fragment also registers with
 * GlobalData.adcDevice for analysis results and calibration-end events, and it drives a
 * calibration switch and a title refresh loop.
 */
package com.synonix.capanalyzer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.device.EsyAdcDevice;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.ui.EsyEditText;

public class FragmentMicrowaveCalibration extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener,EsyAdcDevice.OnCalibrationEndListener
{
    /**
     * Starts on the last band; the prev and next buttons keep it between 0 and the array length
     * minus 1.
     */
    public int frequencyBandIndex=GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY.length-1;

    public Handler handler=new Handler();
    /**
     * One scan step: it advances the frequency, records the latest density and redraws. It runs
     * again only while the band is not exhausted and the state is still RUNNING, so setting PAUSED
     * or STOPPED ends the chain after the current step.
     */
    public Runnable calibrationRoutine=new Runnable()
    {
        public void run()
        {
            if (!isAdded())
            {
                return;
            }

            final int ScanStep=50;  //KHz

            // The frequency is increased before the sample is stored. For a band 2400..2500 the
            // steps reach 2450, 2500 and 2550, and they store three samples before the scan stops.
            GlobalData.calibrationFrequency+=ScanStep;
            viewMicrowaveCalibration.dataList.add(GlobalData.currentAnalysisResult.curDensity);
            viewMicrowaveCalibration.invalidate();

            // The upper edge is inclusive, so the step that lands exactly on it still schedules
            // one more step.
            if (GlobalData.calibrationFrequency <= GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[frequencyBandIndex].second)
            {
                if (GlobalData.microwavCalibrationState == GlobalConst.MICROWAVE_CALIBRATION_STATE_RUNNING)
                {
                    handler.postDelayed(calibrationRoutine,GlobalData.refreshInterval);
                }
            }
            else
            {
                // Passing the upper edge ends the scan by setting the shared state; no further
                // step is posted.
                GlobalData.microwavCalibrationState=GlobalConst.MICROWAVE_CALIBRATION_STATE_STOPPED;
            }
        }
    };

    private Runnable refreshRunnable=new Runnable()
    {
        @Override
        public void run()
        {
            refresh();
        }
    };

    public TextView textViewOrg;
    public TextView textViewFrequencyMax;
    public TextView textViewCurrentDensity;
    public TextView textViewCurrentFrequency;
    public EsyEditText editTextLockedFrequency;
    public Button buttonLockedFrequencyAdjustUp;
    public Button buttonLockedFrequencyAdjustDown;
    private Switch switchCalibration;
    private TextView spaceCalibration;
    public Button buttonScanStart;
    public ViewMicrowaveCalibration viewMicrowaveCalibration;
    public TextView textViewCheckDataFrequency;
    public TextView textViewCheckDataDensity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view=inflater.inflate(R.layout.fragment_microwave_calibration,container,false);

        textViewOrg=(TextView) view.findViewById(R.id.textViewOrg);
        textViewFrequencyMax=(TextView) view.findViewById(R.id.textViewFrequenceMax);
        textViewCurrentDensity=(TextView) view.findViewById(R.id.textViewCurrentDensity);
        textViewCurrentFrequency=(TextView) view.findViewById(R.id.textViewCurrentFrequency);
        editTextLockedFrequency=(EsyEditText) view.findViewById(R.id.editTextLockedFrequency);
        viewMicrowaveCalibration=(ViewMicrowaveCalibration) view.findViewById(R.id.viewMicrowaveCalibration);
        textViewCheckDataFrequency=(TextView) view.findViewById(R.id.textViewCheckDataFrequency);
        textViewCheckDataDensity=(TextView) view.findViewById(R.id.textViewCheckDataDensity);
        buttonScanStart=(Button) view.findViewById(R.id.buttonScanStart);

        textViewCheckDataDensity.setVisibility(View.INVISIBLE);
        textViewCheckDataFrequency.setVisibility(View.INVISIBLE);
        // Called by the chart with the index of the tapped point, or -1 when nothing is selected,
        // which hides both labels.
        viewMicrowaveCalibration.onCheckDataChangedListener=new ViewMicrowaveCalibration.OnCheckDataChangedListener()
        {
            @Override
            public void onCheckDataChanged(int checkDataIndex,int data)
            {
                if (checkDataIndex != -1)
                {
                    textViewCheckDataDensity.setVisibility(View.VISIBLE);
                    textViewCheckDataFrequency.setVisibility(View.VISIBLE);

                    int validFrequencyBandLength=GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[frequencyBandIndex].second-GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[frequencyBandIndex].first;

                    // data ranges over 0..4095; place the label at that height inside the chart
                    textViewCheckDataDensity.setText(String.valueOf(data));
                    // This is integer arithmetic before the float add. With a height of 400 and
                    // data 1023, (4095-1023)*400/4095 = 300, so the label's bottom sits 300 below
                    // the chart top; data 4095 puts it at the top.
                    textViewCheckDataDensity.setY(viewMicrowaveCalibration.getY()+(4095-data)*viewMicrowaveCalibration.getHeight()/4095-textViewCheckDataDensity.getHeight());
                    textViewCheckDataFrequency.setText(GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[frequencyBandIndex].first+checkDataIndex*50+"MHz");
                    // The points are 50 apart across the width. A width of 500, dataLengthMax
                    // 5001 and index 50 give x offset 500*2500/5000 = 250.
                    textViewCheckDataFrequency.setX(viewMicrowaveCalibration.getX()+viewMicrowaveCalibration.getWidth()*checkDataIndex*50/(viewMicrowaveCalibration.dataLengthMax-1));
                }
                else
                {
                    textViewCheckDataDensity.setVisibility(View.INVISIBLE);
                    textViewCheckDataFrequency.setVisibility(View.INVISIBLE);
                }
            }
        };
        // Tapping the frequency label asks for confirmation, then makes the tapped point's
        // frequency the locked frequency.
        textViewCheckDataFrequency.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MessageBox.show(getResources().getString(R.string.locked_frequency_set_prompt),MessageBox.MODE_OKCANEL,new MessageBox.OnResultListener()
                {
                    @Override
                    public void onResult(View messageBox,int result)
                    {
                        if (result == MessageBox.RESULT_OK)
                        {
                            synchronized (GlobalData.lock)
                            {
                                // The point's frequency is the band start plus 50 per index,
                                // matching the step used by calibrationRoutine. The write is done
                                // under GlobalData.lock because the settings object is shared.
                                GlobalData.currentAnalysisSettings.lockedFrequency=GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[frequencyBandIndex].first+viewMicrowaveCalibration.checkDataIndex*50;
                            }

                            // The edit box is refreshed and the settings are saved after the lock
                            // is released.
                            editTextLockedFrequency.refresh();
                            GlobalData.saveCurrentSettings();
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.buttonPrevFrequencyBand).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The band cannot change mid-scan; a paused scan is allowed through and is stopped
                // below.
                if (GlobalData.microwavCalibrationState == GlobalConst.MICROWAVE_CALIBRATION_STATE_RUNNING)
                {
                   MessageBox.show(EsyUtils.app.getResources().getString(R.string.cannot_be_modified_during_microwave_calibration));
                   return;
                }

                // Setting STOPPED here means the next start press begins a new scan on the newly
                // chosen band.
                GlobalData.microwavCalibrationState=GlobalConst.MICROWAVE_CALIBRATION_STATE_STOPPED;
                refreshCurrentStatus();

                // At the first band the press still stops any paused scan, but the index stays the
                // same.
                if (frequencyBandIndex > 0)
                {
                    --frequencyBandIndex;
                    refreshFrequencyBand();
                }
            }
        });

        view.findViewById(R.id.buttonNextFrequencyBand).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (GlobalData.microwavCalibrationState == GlobalConst.MICROWAVE_CALIBRATION_STATE_RUNNING)
                {
                    MessageBox.show(EsyUtils.app.getResources().getString(R.string.cannot_be_modified_during_microwave_calibration));
                    return;
                }

                GlobalData.microwavCalibrationState=GlobalConst.MICROWAVE_CALIBRATION_STATE_STOPPED;
                refreshCurrentStatus();

                if (frequencyBandIndex < GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY.length-1)
                {
                    ++frequencyBandIndex;
                    refreshFrequencyBand();
                }
            }
        });

        // Links the locked frequency edit box to GlobalData's save-on-done handling.
        GlobalData.prepareEditBoxDoneSave(view,R.id.editTextLockedFrequency);

        buttonLockedFrequencyAdjustUp=(Button) view.findViewById(R.id.buttonLockedFrequencyAdjustUp);
        buttonLockedFrequencyAdjustUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                synchronized (GlobalData.lock)
                {
                    // Lowers the locked frequency by 50 but never below the first band's lower
                    // edge. A value 30 above that edge becomes 20 below it and is then clamped to
                    // the edge. A value already at the edge is left alone, and no save happens.
                    if (GlobalData.currentAnalysisSettings.lockedFrequency > GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[0].first)
                    {
                        GlobalData.currentAnalysisSettings.lockedFrequency-=50;

                        if (GlobalData.currentAnalysisSettings.lockedFrequency < GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[0].first)
                        {
                            GlobalData.currentAnalysisSettings.lockedFrequency=GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[0].first;
                        }

                        // The save and refresh run inside the lock, so the stored and displayed
                        // values match the clamped value.
                        GlobalData.saveCurrentSettings();
                        editTextLockedFrequency.refresh();
                    }
                }
            }
        });

        buttonLockedFrequencyAdjustDown=(Button) view.findViewById(R.id.buttonLockedFrequencyAdjustDown);
        buttonLockedFrequencyAdjustDown.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                synchronized (GlobalData.lock)
                {
                    // This button raises the locked frequency by 50 and clamps it at the upper
                    // edge of the last band.
                    if (GlobalData.currentAnalysisSettings.lockedFrequency < GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY.length-1].second)
                    {
                        GlobalData.currentAnalysisSettings.lockedFrequency+=50;

                        if (GlobalData.currentAnalysisSettings.lockedFrequency > GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY.length-1].second)
                        {
                            GlobalData.currentAnalysisSettings.lockedFrequency=GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY.length-1].second;
                        }

                        GlobalData.saveCurrentSettings();
                        editTextLockedFrequency.refresh();
                    }
                }
            }
        });

        view.findViewById(R.id.buttonScanStart).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // scan state: 0 stopped, 1 scanning, 2 paused
                if (GlobalData.microwavCalibrationState == GlobalConst.MICROWAVE_CALIBRATION_STATE_STOPPED)
                {
                    // Starting resets the scan: the frequency goes to the band start, the chart
                    // selection and samples are cleared, and the chart is sized to the band width.
                    GlobalData.microwavCalibrationState=GlobalConst.MICROWAVE_CALIBRATION_STATE_RUNNING;
                    GlobalData.calibrationFrequency=GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[frequencyBandIndex].first;
                    viewMicrowaveCalibration.checkDataIndex=-1;
                    viewMicrowaveCalibration.dataList.clear();
                    viewMicrowaveCalibration.dataLengthMax=GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[frequencyBandIndex].second-GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[frequencyBandIndex].first;
                    viewMicrowaveCalibration.invalidate();
                    // The first step waits four refresh intervals; later steps wait one.
                    handler.postDelayed(calibrationRoutine,GlobalData.refreshInterval*4);
                }
                else if (GlobalData.microwavCalibrationState == GlobalConst.MICROWAVE_CALIBRATION_STATE_RUNNING)
                {
                    // Pausing only changes the state; the queued step runs once more and then does
                    // not repost.
                    GlobalData.microwavCalibrationState=GlobalConst.MICROWAVE_CALIBRATION_STATE_PAUSED;
                }
                else if (GlobalData.microwavCalibrationState == GlobalConst.MICROWAVE_CALIBRATION_STATE_PAUSED)
                {
                    GlobalData.microwavCalibrationState=GlobalConst.MICROWAVE_CALIBRATION_STATE_RUNNING;
                    // Resuming continues from the stored calibrationFrequency. It does not restart
                    // the band. A step still queued from before the pause is dropped, so one loop
                    // runs.
                    handler.removeCallbacks(calibrationRoutine);
                    handler.postDelayed(calibrationRoutine,GlobalData.refreshInterval);
                }

                // The button label always follows the new state.
                refreshButton();
            }
        });

        switchCalibration=(Switch) view.findViewById(R.id.switchCalibration);
        // While calibrationStickRemain is above zero, the switch shows as on and cannot be used;
        // otherwise it shows as off and can be used.
        switchCalibration.setEnabled(GlobalData.calibrationStickRemain == 0);
        switchCalibration.setChecked(GlobalData.calibrationStickRemain > 0);
        switchCalibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                // Only turning the switch on has an effect: it disables the switch and starts
                // calibration. The switch is enabled again only in onCalibrationEnd.
                if (isChecked)
                {
                    switchCalibration.setEnabled(false);
                    GlobalData.calibrationStart();
                }
            }
        });

        spaceCalibration=(TextView) view.findViewById(R.id.spaceCalibration);
        spaceCalibration.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!switchCalibration.isEnabled())
                {
                    return;
                }

                // The larger tap area toggles the switch only while it is enabled, so it cannot
                // start a second calibration during one that is running.
                switchCalibration.setChecked(!switchCalibration.isChecked());
            }
        });

        // These registrations are undone in onDestroy; until then the device calls back on this
        // fragment.
        GlobalData.adcDevice.addCalibrationEndListener(this);
        GlobalData.adcDevice.addAnalysisResultAvailableListener(this);

        refreshFrequencyBand();
        refreshCurrentStatus();
        refresh();

        return view;
    }

    /**
     * Shows the current band's lower and upper edges.
     */
    private void refreshFrequencyBand()
    {
        textViewOrg.setText(GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[frequencyBandIndex].first+"KHz");
        textViewFrequencyMax.setText(GlobalConst.MICROWAVE_FREQUENCY_BAND_ARRAY[frequencyBandIndex].second+"KHz");
    }

    private void refreshButton()
    {
        if (GlobalData.microwavCalibrationState == GlobalConst.MICROWAVE_CALIBRATION_STATE_STOPPED)
        {
            buttonScanStart.setText(getResources().getString(R.string.start_scan));
        }
        else if (GlobalData.microwavCalibrationState == GlobalConst.MICROWAVE_CALIBRATION_STATE_RUNNING)
        {
            buttonScanStart.setText(getResources().getString(R.string.pause_scan));
        }
        else if (GlobalData.microwavCalibrationState == GlobalConst.MICROWAVE_CALIBRATION_STATE_PAUSED)
        {
            buttonScanStart.setText(getResources().getString(R.string.resume_scan));
        }

        // For any product other than PRODUCT_ID_INT_ANALYZER, the locked frequency controls are
        // enabled only once the current time has reached GlobalData.sampleActiveExpiredTime.
        if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) != 0)
        {
            editTextLockedFrequency.setEnabled(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime);
            buttonLockedFrequencyAdjustUp.setEnabled(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime);
            buttonLockedFrequencyAdjustDown.setEnabled(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime);
        }
    }

    private void refreshCurrentStatus()
    {
        textViewCurrentDensity.setText(String.valueOf(GlobalData.currentAnalysisResult.curDensity));
        textViewCurrentFrequency.setText(String.valueOf(GlobalData.getCurrentFrequency()));

        refreshButton();
    }

    /**
     * Removing the pending runnable before reposting keeps only one title refresh queued at a
     * time.
     */
    public void refresh()
    {
        handler.removeCallbacks(refreshRunnable);
        refreshTitle();
        handler.postDelayed(refreshRunnable,GlobalData.refreshInterval);
    }

    public void refreshTitle()
    {
        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.microwave_calibration));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Leaving the screen ends any scan, and removing calibrationRoutine stops a queued step
        // from running afterwards.
        GlobalData.microwavCalibrationState=GlobalConst.MICROWAVE_CALIBRATION_STATE_STOPPED;

        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.removeCalibrationEndListener(this);
        handler.removeCallbacks(calibrationRoutine);
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onAnalysisResultAvailable()
    {
        // The work is moved onto the UI thread because it updates views. The isAdded check skips
        // it if the fragment has been detached in the meantime.
        EsyUtils.app.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isAdded())
                {
                    return;
                }

                refreshCurrentStatus();
            }
        });
    }

    @Override
    public void onCalibrationEnd()
    {
        EsyUtils.app.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isAdded())
                {
                    return;
                }

                // Once calibration ends, the switch can be used again. Setting it unchecked calls
                // the listener with false, which does nothing.
                switchCalibration.setEnabled(true);
                switchCalibration.setChecked(false);
            }
        });
    }
}
