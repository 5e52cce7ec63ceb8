/*
 * Shows analysis objects eight at a time, on up to three pages. Each slot has a material type
 * choice, a stored standard phase, and the live phase, height, width, high and low values. The
 * user can also edit the current material's tolerance and bound parameters. Every read takes a
 * clone of GlobalData.currentAnalysisSettings under GlobalData.lock, and every edit writes the
 * shared settings under that lock and then calls GlobalData.saveCurrentSettings. Material
 * parameters are set by reflection from a map of edit box ids to MaterialSettings field names, and
 * refreshStd reads them back the same way. refresh repaints the live values, reschedules itself,
 * and also runs on each new device result.
 */
package com.synonix.capanalyzer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Pair;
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
import com.synonix.capanalyzer.data.AnalysisSettings.MaterialSettings;
import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.device.EsyAdcDevice;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.ui.EsyEditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Listens to the ADC device for new analysis results and for the end of a calibration. Both
 * callbacks arrive through the device, and each one is moved to the UI thread before it touches
 * any views.
 */
public class FragmentViewDetail extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener, EsyAdcDevice.OnCalibrationEndListener {
    private View view;
    /**
     * Sets the number of object slots per page, which is also the stride between pages in object
     * indexes. For example, page 2, slot 3 maps to object 2*8+3 = 19.
     */
    public static final int MATERIAL_DISPLAY_MAX = 8;
    /**
     * Each per-slot array below has one view per slot and is indexed by slot 0..7, not by object
     * index.
     */
    private Spinner[] spinnerTypeArray = new Spinner[MATERIAL_DISPLAY_MAX];
    private TextView textViewCurPhaseText;
    private TextView textViewStdPhaseText;
    private TextView[] textViewCurPhaseArray = new TextView[MATERIAL_DISPLAY_MAX];
    private EsyEditText[] editTextStdPhaseArray = new EsyEditText[MATERIAL_DISPLAY_MAX];
    private TextView[] textViewCurHeightArray = new TextView[MATERIAL_DISPLAY_MAX];
    private TextView[] textViewCurWidthArray = new TextView[MATERIAL_DISPLAY_MAX];
    private TextView[] textViewCurHighValueArray = new TextView[MATERIAL_DISPLAY_MAX];
    private TextView[] textViewCurLowValueArray = new TextView[MATERIAL_DISPLAY_MAX];
    private EsyEditText editTextHighValueUpperBound;
    private TextView textViewHighValueUpperBoundText;
    private TextView textViewHighValueLowerBoundText;
    private EsyEditText editTextHighValueLowerBound;
    private TextView textViewLowValueUpperBoundText;
    private EsyEditText editTextLowValueUpperBound;
    private TextView textViewLowValueLowerBoundText;
    private EsyEditText editTextLowValueLowerBound;
    private TextView textViewStdHighValueText;
    private EsyEditText editTextStdHighValue;
    private TextView textViewStdLowValueText;
    private EsyEditText editTextStdLowValue;
    private TextView textViewStdWidthText;
    private EsyEditText editTextStdWidth;
    private TextView textViewCurHighValueText;
    private TextView textViewCurLowValueText;

    private Switch switchCalibration;
    private Switch switchRejectEnable;
    private TextView spaceCalibration;
    private TextView spaceRejectEnable;
    /**
     * Set to false only between the user confirming the prompt and the programmatic switch change
     * that follows. This lets that one change skip the prompt. The else branch of
     * rejectEnableChangeListener sets it back to true.
     */
    private boolean showRejectEnableChangePrompt = true;

    /**
     * Drives the periodic repaint. refreshRunnable calls refresh, and refresh posts
     * refreshRunnable again, so at most one repaint is pending at any time.
     */
    private Handler handler=new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Handles every change of the reject switch, whether the user flips it, taps its label, or the
     * confirmation callback sets it.
     */
    private CompoundButton.OnCheckedChangeListener rejectEnableChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the external analyzer product asks for confirmation, and only when no
            // confirmation has just been given. Every other change is applied at once in the else
            // branch.
            if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER)==0 && showRejectEnableChangePrompt) {
                boolean promptIsChecked = isChecked;

                // revert the switch until the user confirms the change
                switchRejectEnable.setOnCheckedChangeListener(null);
                // The listener is detached around this call so the revert does not re-enter this
                // method and open a second prompt.
                switchRejectEnable.setChecked(!isChecked);
                switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);

                // On cancel nothing happens, so the switch keeps the reverted state and
                // GlobalData.rejectEnabled is unchanged.
                MessageBox.show(getResources().getString(R.string.reject_enable_change_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View v, int result) {
                        if (result == MessageBox.RESULT_OK) {
                            showRejectEnableChangePrompt = false;
                            // The switch still holds the reverted state, so this call really
                            // changes it and fires the listener again. With the prompt flag now
                            // false, that run takes the else branch and applies the value.
                            switchRejectEnable.setChecked(promptIsChecked);
                        }
                    }
                });
            } else {
                // Applies the new state globally. Resetting the prompt flag below makes the next
                // user change ask for confirmation again.
                GlobalData.rejectEnabled = isChecked;
                if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {
                    GlobalData.displayRejectSolenoidValveEnable();
                }
                showRejectEnableChangePrompt = true;

                if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER)==0) {
                    // On the external analyzer, turning rejection off also raises a
                    // reject-disabled alert. Turning it on raises nothing.
                    if (!isChecked) {
                        Alert.addAlert(Alert.TYPE_REJECT_DISABLED);
                    }
                }
            }
        }
    };

    /**
     * Keys are edit box view ids, and values are (field name, type code) pairs. The map is shared
     * by the edit-done listeners, which write the fields, and refreshStd, which reads them. Both
     * depend on the named fields being public fields of MaterialSettings.
     */
    private HashMap<Integer, Pair> paramReflectMap = new HashMap<Integer, Pair>();
    /**
     * Ranges from 0 to 2 because of the page button guards. Every object index on this screen is
     * computed as pageIndex*MATERIAL_DISPLAY_MAX+slot.
     */
    public int pageIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the whole screen. It finds the views, wires each edit box and spinner to the
        // shared settings, applies feature-based visibility, fills everything once, and then
        // registers with the device. The clone below is a snapshot used only for the initial
        // labels and spinner selections.
        view = inflater.inflate(R.layout.fragment_view_detail, container, false);
        AnalysisSettings currentAnalysisSettings;
        synchronized (GlobalData.lock) {
            currentAnalysisSettings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
        }

        spinnerTypeArray[0] = view.findViewById(R.id.spinnerType1);
        spinnerTypeArray[1] = view.findViewById(R.id.spinnerType2);
        spinnerTypeArray[2] = view.findViewById(R.id.spinnerType3);
        spinnerTypeArray[3] = view.findViewById(R.id.spinnerType4);
        spinnerTypeArray[4] = view.findViewById(R.id.spinnerType5);
        spinnerTypeArray[5] = view.findViewById(R.id.spinnerType6);
        spinnerTypeArray[6] = view.findViewById(R.id.spinnerType7);
        spinnerTypeArray[7] = view.findViewById(R.id.spinnerType8);

        textViewCurPhaseText = view.findViewById(R.id.textViewCurPhaseText);
        textViewCurPhaseText.setText(EsyUtils.app.getString(R.string.cur_phase) + " (" + EsyUtils.app.getString(R.string.millimeter) + ")");
        textViewStdPhaseText = view.findViewById(R.id.textViewStdPhaseText);
        textViewStdPhaseText.setText(EsyUtils.app.getString(R.string.std_phase) + " (" + EsyUtils.app.getString(R.string.millimeter) + ")");
        // Builds the type spinners for the current page. It must run after spinnerTypeArray is
        // filled just above.
        refreshMaterialType();

        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextStdPhase1);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextStdPhase2);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextStdPhase3);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextStdPhase4);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextStdPhase5);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextStdPhase6);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextStdPhase7);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextStdPhase8);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextPhaseTolerance);

        textViewCurPhaseArray[0] = view.findViewById(R.id.textViewCurPhase1);
        textViewCurPhaseArray[1] = view.findViewById(R.id.textViewCurPhase2);
        textViewCurPhaseArray[2] = view.findViewById(R.id.textViewCurPhase3);
        textViewCurPhaseArray[3] = view.findViewById(R.id.textViewCurPhase4);
        textViewCurPhaseArray[4] = view.findViewById(R.id.textViewCurPhase5);
        textViewCurPhaseArray[5] = view.findViewById(R.id.textViewCurPhase6);
        textViewCurPhaseArray[6] = view.findViewById(R.id.textViewCurPhase7);
        textViewCurPhaseArray[7] = view.findViewById(R.id.textViewCurPhase8);

        editTextStdPhaseArray[0] = view.findViewById(R.id.editTextStdPhase1);
        editTextStdPhaseArray[1] = view.findViewById(R.id.editTextStdPhase2);
        editTextStdPhaseArray[2] = view.findViewById(R.id.editTextStdPhase3);
        editTextStdPhaseArray[3] = view.findViewById(R.id.editTextStdPhase4);
        editTextStdPhaseArray[4] = view.findViewById(R.id.editTextStdPhase5);
        editTextStdPhaseArray[5] = view.findViewById(R.id.editTextStdPhase6);
        editTextStdPhaseArray[6] = view.findViewById(R.id.editTextStdPhase7);
        editTextStdPhaseArray[7] = view.findViewById(R.id.editTextStdPhase8);
        // Each standard-phase box gets its own listener. The listener finds its slot by searching
        // the array for the view it was called with, because the lambda does not capture the loop
        // variable.
        for (int i=0; i<MATERIAL_DISPLAY_MAX; i++) {
            editTextStdPhaseArray[i].setOnEditTextDoneListener((v, text) -> {
                int index = -1;
                for (int k=0; k<MATERIAL_DISPLAY_MAX; k++) {
                    if (editTextStdPhaseArray[k].equals(v)) {
                        index = k;
                        break;
                    }
                }
                // The value is written to the object on the page shown when editing finishes.
                // Saving happens outside the lock, after the write.
                try {
                    synchronized (GlobalData.lock) {
                        // The object index uses the page current at edit time, e.g. page 1, slot 2
                        // is object 10. Text that does not parse as a float is replaced by the
                        // stored value.
                        GlobalData.currentAnalysisSettings.objectSettingsList[pageIndex*MATERIAL_DISPLAY_MAX+index].stdPhase = Float.parseFloat(text);
                    }
                    // Runs only when parsing succeeded.
                    GlobalData.saveCurrentSettings();
                } catch (NumberFormatException e) {
                    // Restores the box text from settings, so the box does not keep showing input
                    // that was never stored.
                    refreshStd();
                }
            });
        }

        textViewCurHeightArray[0] = view.findViewById(R.id.textViewCurHeight1);
        textViewCurHeightArray[1] = view.findViewById(R.id.textViewCurHeight2);
        textViewCurHeightArray[2] = view.findViewById(R.id.textViewCurHeight3);
        textViewCurHeightArray[3] = view.findViewById(R.id.textViewCurHeight4);
        textViewCurHeightArray[4] = view.findViewById(R.id.textViewCurHeight5);
        textViewCurHeightArray[5] = view.findViewById(R.id.textViewCurHeight6);
        textViewCurHeightArray[6] = view.findViewById(R.id.textViewCurHeight7);
        textViewCurHeightArray[7] = view.findViewById(R.id.textViewCurHeight8);

        textViewCurWidthArray[0] = view.findViewById(R.id.textViewCurWidth1);
        textViewCurWidthArray[1] = view.findViewById(R.id.textViewCurWidth2);
        textViewCurWidthArray[2] = view.findViewById(R.id.textViewCurWidth3);
        textViewCurWidthArray[3] = view.findViewById(R.id.textViewCurWidth4);
        textViewCurWidthArray[4] = view.findViewById(R.id.textViewCurWidth5);
        textViewCurWidthArray[5] = view.findViewById(R.id.textViewCurWidth6);
        textViewCurWidthArray[6] = view.findViewById(R.id.textViewCurWidth7);
        textViewCurWidthArray[7] = view.findViewById(R.id.textViewCurWidth8);

        textViewCurHighValueText = view.findViewById(R.id.textViewCurHighValueText);
        textViewCurHighValueArray[0] = view.findViewById(R.id.textViewCurHighValue1);
        textViewCurHighValueArray[1] = view.findViewById(R.id.textViewCurHighValue2);
        textViewCurHighValueArray[2] = view.findViewById(R.id.textViewCurHighValue3);
        textViewCurHighValueArray[3] = view.findViewById(R.id.textViewCurHighValue4);
        textViewCurHighValueArray[4] = view.findViewById(R.id.textViewCurHighValue5);
        textViewCurHighValueArray[5] = view.findViewById(R.id.textViewCurHighValue6);
        textViewCurHighValueArray[6] = view.findViewById(R.id.textViewCurHighValue7);
        textViewCurHighValueArray[7] = view.findViewById(R.id.textViewCurHighValue8);

        textViewCurLowValueText = view.findViewById(R.id.textViewCurLowValueText);
        textViewCurLowValueArray[0] = view.findViewById(R.id.textViewCurLowValue1);
        textViewCurLowValueArray[1] = view.findViewById(R.id.textViewCurLowValue2);
        textViewCurLowValueArray[2] = view.findViewById(R.id.textViewCurLowValue3);
        textViewCurLowValueArray[3] = view.findViewById(R.id.textViewCurLowValue4);
        textViewCurLowValueArray[4] = view.findViewById(R.id.textViewCurLowValue5);
        textViewCurLowValueArray[5] = view.findViewById(R.id.textViewCurLowValue6);
        textViewCurLowValueArray[6] = view.findViewById(R.id.textViewCurLowValue7);
        textViewCurLowValueArray[7] = view.findViewById(R.id.textViewCurLowValue8);

        textViewHighValueUpperBoundText = view.findViewById(R.id.textViewHighValueUpperBoundText);
        editTextHighValueUpperBound = view.findViewById(R.id.editTextHighValueUpperBound);

        textViewHighValueLowerBoundText = view.findViewById(R.id.textViewHighValueLowerBoundText);
        editTextHighValueLowerBound = view.findViewById(R.id.editTextHighValueLowerBound);

        textViewLowValueUpperBoundText = view.findViewById(R.id.textViewLowValueUpperBoundText);
        editTextLowValueUpperBound = view.findViewById(R.id.editTextLowValueUpperBound);

        textViewLowValueLowerBoundText = view.findViewById(R.id.textViewLowValueLowerBoundText);
        editTextLowValueLowerBound = view.findViewById(R.id.editTextLowValueLowerBound);

        textViewStdHighValueText = view.findViewById(R.id.textViewStdHighValueText);
        editTextStdHighValue = view.findViewById(R.id.editTextStdHighValue);

        textViewStdLowValueText = view.findViewById(R.id.textViewStdLowValueText);
        editTextStdLowValue = view.findViewById(R.id.editTextStdLowValue);

        textViewStdWidthText = view.findViewById(R.id.textViewStdWidthText);
        editTextStdWidth = view.findViewById(R.id.editTextStdWidth);

        // edit box id -> (MaterialSettings field name, "F" float / "I" int)
        paramReflectMap.put(R.id.editTextPhaseTolerance, new Pair<String, String>("phaseTolerance", "F"));
        paramReflectMap.put(R.id.editTextHighValueUpperBound, new Pair<String, String>("highValueUpperBoundFactor", "F"));
        paramReflectMap.put(R.id.editTextHighValueLowerBound, new Pair<String, String>("highValueLowerBoundFactor", "F"));
        paramReflectMap.put(R.id.editTextLowValueUpperBound, new Pair<String, String>("lowValueUpperBoundFactor", "F"));
        paramReflectMap.put(R.id.editTextLowValueLowerBound, new Pair<String, String>("lowValueLowerBoundFactor", "F"));
        paramReflectMap.put(R.id.editTextHeightUpperBound, new Pair<String, String>("heightUpperBoundFactor", "F"));
        paramReflectMap.put(R.id.editTextHeightLowerBound, new Pair<String, String>("heightLowerBoundFactor", "F"));
        paramReflectMap.put(R.id.editTextWidthUpperBound, new Pair<String, String>("widthUpperBoundFactor", "F"));
        paramReflectMap.put(R.id.editTextWidthLowerBound, new Pair<String, String>("widthLowerBoundFactor", "F"));
        paramReflectMap.put(R.id.editTextStdHighValue, new Pair<String, String>("stdHighValue", "I"));
        paramReflectMap.put(R.id.editTextStdLowValue, new Pair<String, String>("stdLowValue", "I"));
        paramReflectMap.put(R.id.editTextStdWidth, new Pair<String, String>("stdWidth", "F"));


        (((TextView)view.findViewById(R.id.textViewCurHeightText))).setText(EsyUtils.app.getString(currentAnalysisSettings.workMode == AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE ? R.string.cur_density_diff : R.string.cur_height));
        (((TextView)view.findViewById(R.id.textViewHeightUpperBoundText))).setText(EsyUtils.app.getString(currentAnalysisSettings.workMode == AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE ? R.string.density_diff_upper_bound : R.string.height_upper_bound));
        (((TextView)view.findViewById(R.id.textViewHeightLowerBoundText))).setText(EsyUtils.app.getString(currentAnalysisSettings.workMode == AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE ? R.string.density_diff_lower_bound : R.string.height_lower_bound));

        // Attaches one generic edit-done listener to every mapped box. Each listener looks up its
        // own entry by v.getId(), so a box only works if its id is a key of the map.
        Iterator<Map.Entry<Integer, Pair>> iterator = paramReflectMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Integer key = iterator.next().getKey();
            EsyEditText editText = view.findViewById(key);
            editText.setOnEditTextDoneListener((v, text) -> {
                try {
                    synchronized (GlobalData.lock) {
                        // Writes go to the material selected by curMaterialIndex, not to the
                        // material of any slot. Changing the current-material spinner therefore
                        // changes which material these boxes edit.
                        MaterialSettings material = GlobalData.currentAnalysisSettings.getCurMaterial();
                        Class cls = MaterialSettings.class;
                        Pair<String, String> paramReflect = paramReflectMap.get(v.getId());
                        // getField finds public fields only. A renamed or non-public field throws,
                        // lands in the catch, and the box is reloaded from settings instead.
                        Field field = cls.getField(paramReflect.first);
                        if (paramReflect.second.compareTo("F")==0) {
                            // The boxed Float or Integer is unwrapped into the primitive field. A
                            // parse failure or a type mismatch falls into the catch, and then
                            // nothing is saved and the box shows the stored value again.
                            field.set(material, Float.parseFloat(text));
                        } else {
                            // Only stdHighValue and stdLowValue take this integer path. Decimal
                            // input such as 12.5 fails to parse here and is rejected.
                            field.set(material, Integer.parseInt(text));
                        }
                    }
                    GlobalData.saveCurrentSettings();
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshStd();
                }
            });
        }

        // The block is skipped if the layout has no such spinner. It lists one entry per material
        // and selects the stored current material.
        Spinner spinnerCurMaterialType = view.findViewById(R.id.spinnerCurMaterialType);
        if (spinnerCurMaterialType != null) {
            ArrayList<String> items = new ArrayList<>();
            for (int j=0; j<currentAnalysisSettings.materialSettingsList.size(); j++) {
                items.add(currentAnalysisSettings.materialIndex2Str(j));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), R.layout.item_spinner, items) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_popup, parent, false);
                    TextView textView = view.findViewById(R.id.text);
                    textView.setText(getItem(position));
                    // Highlights the row that matches the spinner's current selection. The popup
                    // row is inflated fresh each time rather than reusing convertView.
                    textView.setActivated(position == spinnerCurMaterialType.getSelectedItemPosition());
                    return view;
                }
            };
            spinnerCurMaterialType.setAdapter(adapter);
            spinnerCurMaterialType.setSelection(currentAnalysisSettings.curMaterialIndex);
            spinnerCurMaterialType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int curMaterialIndex = position;
                    boolean dirty = false;
                    synchronized (GlobalData.lock) {
                        // The spinner reports its selection after setSelection and layout too, so
                        // comparing with the stored index avoids saving when nothing changed.
                        if (curMaterialIndex != GlobalData.currentAnalysisSettings.curMaterialIndex) {
                            GlobalData.currentAnalysisSettings.curMaterialIndex = curMaterialIndex;
                            dirty = true;
                        }
                    }
                    if (dirty) {
                        GlobalData.saveCurrentSettings();
                        // Reloads the parameter boxes so they show the newly selected material's
                        // values.
                        refreshStd();
                        refreshMaterialEnable();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    /* do nothing */
                }
            });
        }

        Spinner spinnerValueDisplayMode = view.findViewById(R.id.spinnerValueDisplayMode);
        if (spinnerValueDisplayMode != null) {
            ArrayList<String> items = new ArrayList<>();
            items.add(EsyUtils.app.getString(R.string.primitive));
            items.add(EsyUtils.app.getString(R.string.percentage));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), R.layout.item_spinner, items) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_popup, parent, false);
                    TextView textView = view.findViewById(R.id.text);
                    textView.setText(getItem(position));
                    textView.setActivated(position == spinnerValueDisplayMode.getSelectedItemPosition());
                    return view;
                }
            };
            spinnerValueDisplayMode.setAdapter(adapter);
            // Position 0 means raw values and position 1 means percentages. The mapping is read
            // back in onItemSelected.
            spinnerValueDisplayMode.setSelection(currentAnalysisSettings.usePercentange ? 1 : 0);
            spinnerValueDisplayMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    boolean usePercentage = position == 0 ? false : true;
                    boolean dirty = false;
                    synchronized (GlobalData.lock) {
                        if (usePercentage != GlobalData.currentAnalysisSettings.usePercentange) {
                            GlobalData.currentAnalysisSettings.usePercentange = usePercentage;
                            dirty = true;
                        }
                    }
                    if (dirty) {
                        GlobalData.saveCurrentSettings();
                        // Box formatting in refreshStd depends on this mode, so the boxes are
                        // redrawn after it changes.
                        refreshStd();
                        refreshMaterialEnable();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    /* do nothing */
                }
            });
        }

        switchCalibration = (Switch) view.findViewById(R.id.switchCalibration);
        // With calibrationStickRemain at 0 the switch is enabled and off. Above 0 it is disabled
        // and on. Below 0 it is disabled and off.
        switchCalibration.setEnabled(GlobalData.calibrationStickRemain == 0);
        switchCalibration.setChecked(GlobalData.calibrationStickRemain <= 0 ? false : true);
        switchCalibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only switching on has an effect. It disables the switch so the user cannot turn
                // it off mid-run, and onCalibrationEnd is what re-enables and clears it.
                if (isChecked) {
                    switchCalibration.setEnabled(false);
                    GlobalData.calibrationStart();
                }
            }
        });
        spaceCalibration = (TextView) view.findViewById(R.id.spaceCalibration);
        spaceCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label toggles the switch just like tapping the switch, but only
                // while the switch is enabled.
                if (!switchCalibration.isEnabled()) {
                    return;
                }
                switchCalibration.setChecked(!switchCalibration.isChecked());
            }
        });

        switchRejectEnable = view.findViewById(R.id.switchRejectEnable);
        switchRejectEnable.setChecked(GlobalData.rejectEnabled);
        switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);
        spaceRejectEnable = (TextView) view.findViewById(R.id.spaceRejectEnable);
        spaceRejectEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the calibration label. The toggle goes through
                // rejectEnableChangeListener, so any confirmation prompt still applies.
                if (!switchRejectEnable.isEnabled()) {
                    return;
                }
                switchRejectEnable.setChecked(!switchRejectEnable.isChecked());
            }
        });

        view.findViewById(R.id.textViewPageUpText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lower page bound is 0. Each page change rebuilds the slot spinners, because
                // their listeners hold object indexes for one page, and it reloads the standard
                // phases and live values.
                if (pageIndex <= 0) {
                    return;
                }
                pageIndex--;
                refreshMaterialType();
                refreshStd();
                refresh();
            }
        });
        view.findViewById(R.id.textViewPageDownText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upper page bound is 2, so pages cover objects 0 to 23.
                if (pageIndex >= 2) {
                    return;
                }
                pageIndex++;
                refreshMaterialType();
                refreshStd();
                refresh();
            }
        });

        // When the hide feature is on, the high and low value columns, their bounds, the standard
        // values, and the standard width are all hidden together. The null checks skip any view
        // the layout does not contain.
        int highNLowValueVisibility = View.VISIBLE;
        if (GlobalData.isFeatureAvailable(GlobalConst.FEATURE_HIDE_HIGH_N_LOW_VALUE)) {
            highNLowValueVisibility = View.GONE;
        }
        if (textViewHighValueUpperBoundText != null) {
            textViewHighValueUpperBoundText.setVisibility(highNLowValueVisibility);
        }
        if (editTextHighValueUpperBound != null) {
            editTextHighValueUpperBound.setVisibility(highNLowValueVisibility);
        }
        if (textViewHighValueLowerBoundText != null) {
            textViewHighValueLowerBoundText.setVisibility(highNLowValueVisibility);
        }
        if (editTextHighValueLowerBound != null) {
            editTextHighValueLowerBound.setVisibility(highNLowValueVisibility);
        }
        if (textViewLowValueUpperBoundText != null) {
            textViewLowValueUpperBoundText.setVisibility(highNLowValueVisibility);
        }
        if (editTextLowValueUpperBound != null) {
            editTextLowValueUpperBound.setVisibility(highNLowValueVisibility);
        }
        if (textViewLowValueLowerBoundText != null) {
            textViewLowValueLowerBoundText.setVisibility(highNLowValueVisibility);
        }
        if (editTextLowValueLowerBound != null) {
            editTextLowValueLowerBound.setVisibility(highNLowValueVisibility);
        }
        if (textViewStdHighValueText != null) {
            textViewStdHighValueText.setVisibility(highNLowValueVisibility);
        }
        if (editTextStdHighValue != null) {
            editTextStdHighValue.setVisibility(highNLowValueVisibility);
        }
        if (textViewStdLowValueText != null) {
            textViewStdLowValueText.setVisibility(highNLowValueVisibility);
        }
        if (editTextStdLowValue != null) {
            editTextStdLowValue.setVisibility(highNLowValueVisibility);
        }
        if (textViewStdWidthText != null) {
            textViewStdWidthText.setVisibility(highNLowValueVisibility);
        }
        if (editTextStdWidth != null) {
            editTextStdWidth.setVisibility(highNLowValueVisibility);
        }
        if (textViewCurHighValueText != null) {
            textViewCurHighValueText.setVisibility(highNLowValueVisibility);
        }
        if (textViewCurLowValueText != null) {
            textViewCurLowValueText.setVisibility(highNLowValueVisibility);
        }
        for (int i=0; i<MATERIAL_DISPLAY_MAX; i++) {
            textViewCurHighValueArray[i].setVisibility(highNLowValueVisibility);
            textViewCurLowValueArray[i].setVisibility(highNLowValueVisibility);
        }

        // refresh also starts the periodic repaint. The device listeners are added only after the
        // views are ready, because the callbacks call refresh and refreshStd.
        refresh();
        refreshStd();
        refreshMaterialEnable();
        GlobalData.adcDevice.addAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.addCalibrationEndListener(this);

        return view;
    }

    /**
     * Rebuilds all eight type spinners for the current page. Each spinner lists "none" followed by
     * every material and selects the slot's stored material. Each spinner gets a new listener that
     * is bound to the object index for this page.
     */
    public void refreshMaterialType() {
        AnalysisSettings currentAnalysisSettings;
        synchronized (GlobalData.lock) {
            currentAnalysisSettings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
        }
        for (int i=0; i<MATERIAL_DISPLAY_MAX; i++) {
            // The index is captured by the listener below, so a spinner keeps writing to this
            // object until refreshMaterialType runs again.
            int index = pageIndex*MATERIAL_DISPLAY_MAX+i;
            Spinner spinnerType = spinnerTypeArray[i];
            ArrayList<String> items = new ArrayList<>();
            items.add(EsyUtils.app.getString(R.string.none));
            for (int j=0; j<currentAnalysisSettings.materialSettingsList.size(); j++) {
                items.add(currentAnalysisSettings.materialIndex2Str(j));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), R.layout.item_spinner, items) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_popup, parent, false);
                    TextView textView = view.findViewById(R.id.text);
                    textView.setText(getItem(position));
                    textView.setActivated(position == spinnerType.getSelectedItemPosition());
                    return view;
                }
            };
            spinnerType.setAdapter(adapter);
            // position 0 is "none", material indexes are shifted by one
            spinnerType.setSelection(currentAnalysisSettings.objectSettingsList[index].materialIndex + 1);
            spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Undoes the shift of one, so choosing "none" at position 0 stores -1 as the
                    // materialIndex.
                    int materialIndex = position - 1;
                    boolean dirty = false;
                    synchronized (GlobalData.lock) {
                        if (materialIndex != GlobalData.currentAnalysisSettings.objectSettingsList[index].materialIndex) {
                            GlobalData.currentAnalysisSettings.objectSettingsList[index].materialIndex = materialIndex;
                            dirty = true;
                        }
                    }
                    if (dirty) {
                        // The guard above means the selection fired by setSelection during a
                        // rebuild does not trigger a save.
                        GlobalData.saveCurrentSettings();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    /* do nothing */
                }
            });
        }
    }

    public void refreshMaterialEnable() {

    }

    /**
     * Reloads every edit box from a settings snapshot. This covers the standard phases for the
     * current page and the current material's mapped parameters. It is called after failed edits,
     * page and mode changes, and calibration, so the boxes match the stored values.
     */
    public void refreshStd() {
        AnalysisSettings currentAnalysisSettings;
        synchronized (GlobalData.lock) {
            currentAnalysisSettings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
        }

        try {
            for (int i=0; i<MATERIAL_DISPLAY_MAX; i++) {
                // Standard phases are shown with two decimals, for example 12.345 is shown as
                // "12.35" under String.format rounding.
                editTextStdPhaseArray[i].setTextEx(String.format("%.2f", currentAnalysisSettings.objectSettingsList[pageIndex*MATERIAL_DISPLAY_MAX+i].stdPhase));
            }

            Iterator<Map.Entry<Integer, Pair>> iterator = paramReflectMap.entrySet().iterator();
            while (iterator.hasNext()) {
                int key = iterator.next().getKey();
                EsyEditText editText = view.findViewById(key);
                // Parameters are always read from the current material, matching the material the
                // edit listeners write to.
                MaterialSettings material = currentAnalysisSettings.getCurMaterial();
                Class cls = MaterialSettings.class;
                Pair<String, String> paramReflect = paramReflectMap.get(key);
                Field field = cls.getField(paramReflect.first);
                if (paramReflect.second.compareTo("F")==0) {
                    // Standard width and phase tolerance always use two decimals. Width bounds
                    // never match the next branch, so they always take the three-decimal form.
                    if (key == R.id.editTextStdWidth || key == R.id.editTextPhaseTolerance) {
                        editText.setTextEx(String.format("%.2f", field.get(material)));
                    } else if (!currentAnalysisSettings.usePercentange && (
                            key == R.id.editTextHighValueUpperBound
                            || key == R.id.editTextHighValueLowerBound
                            || key == R.id.editTextLowValueUpperBound
                            || key == R.id.editTextLowValueLowerBound
                            || key == R.id.editTextHeightUpperBound
                            || key == R.id.editTextHeightLowerBound
                    )) {
                        // In raw mode these bounds are added to or subtracted from the standard
                        // value in refresh, so they are shown as whole numbers. The cast
                        // truncates, for example 15.7 is shown as "15".
                        float value = (float) field.get(material);
                        editText.setTextEx(String.format("%d", (int) value));
                    } else {
                        // In percentage mode the bounds are multipliers, so three decimals are
                        // shown, for example 1.1 as "1.100".
                        editText.setTextEx(String.format("%.3f", field.get(material)));
                    }
                } else {
                    // This path covers the integer fields stdHighValue and stdLowValue, which are
                    // shown as plain integers.
                    editText.setTextEx(String.valueOf(field.get(material)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repaints the live values of the eight slots on the current page, sets the title, and
     * schedules the next run. Removing any pending run first means a result-driven call does not
     * add a second timer.
     */
    public void refresh() {
        handler.removeCallbacks(refreshRunnable);

        AnalysisResult currentAnalysisResult = GlobalData.getCurrentAnalysisResult();
        AnalysisSettings currentAnalysisSettings;
        synchronized (GlobalData.lock) {
            currentAnalysisSettings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
        }

        for (int i=0; i<MATERIAL_DISPLAY_MAX; i++) {
            int index = pageIndex*MATERIAL_DISPLAY_MAX+i;
            // A slot shows "--" in the status color for true when sampling is not active, or when
            // the result has no object at this index. For example, a result with 5 objects leaves
            // slots 5 to 7 on page 0 and all slots on later pages blank.
            if (currentAnalysisResult.adcSampleActive != 1 || index > currentAnalysisResult.objectList.size() -1) {
                textViewCurPhaseArray[i].setTextColor(GlobalData.getStatusTextColor(true));
                textViewCurPhaseArray[i].setText("--");
                textViewCurHeightArray[i].setTextColor(GlobalData.getStatusTextColor(true));
                textViewCurHeightArray[i].setText("--");
                textViewCurWidthArray[i].setTextColor(GlobalData.getStatusTextColor(true));
                textViewCurWidthArray[i].setText("--");
                textViewCurHighValueArray[i].setTextColor(GlobalData.getStatusTextColor(true));
                textViewCurHighValueArray[i].setText("--");
                textViewCurLowValueArray[i].setTextColor(GlobalData.getStatusTextColor(true));
                textViewCurLowValueArray[i].setText("--");
                continue;
            }
            // Tolerances and bounds come from the settings stored with the result, while the
            // standard phase below comes from the live settings snapshot.
            MaterialSettings material = currentAnalysisResult.settings.getMaterial(index);
            AnalysisResult.Object fragment = currentAnalysisResult.objectList.get(index);
            // For example, a phase of 12.40 with a standard of 12.05 gives +0.35. That is within a
            // tolerance of 0.50, so the status color for true is used.
            float phaseDiff = fragment.phase - currentAnalysisSettings.objectSettingsList[index].stdPhase;
            textViewCurPhaseArray[i].setTextColor(GlobalData.getStatusTextColor(Math.abs(phaseDiff) <= material.phaseTolerance));
            // Adds an explicit plus sign for zero and positive differences, so 0 is shown as
            // "+0.00". Negative values keep their own minus sign.
            textViewCurPhaseArray[i].setText(String.format(phaseDiff >= 0 ? "+%.2f" : "%.2f", phaseDiff));

            // Width is always checked with multiplicative factors, whatever the display mode.
            // Because && binds tighter than ||, the check passes when the standard is 0, or when
            // the width lies within both bounds. For example, standard 3.0 with factors 1.2 and
            // 0.8 accepts widths from 2.4 to 3.6.
            textViewCurWidthArray[i].setTextColor(GlobalData.getStatusTextColor(
                    material.stdWidth == 0
                            ||
                            fragment.width <= material.stdWidth * material.widthUpperBoundFactor
                                &&
                            fragment.width >= material.stdWidth * material.widthLowerBoundFactor));

            // In percentage mode the factors scale the standard. For example, a standard high
            // value of 1000 with factors 1.1 and 0.9 accepts 900 to 1100, and a standard of 0
            // disables the check.
            if (currentAnalysisResult.settings.usePercentange) {
                textViewCurHeightArray[i].setTextColor(GlobalData.getStatusTextColor(
                           material.getStdHeight() == 0
                        || fragment.getHeight() <= material.getStdHeight() * material.heightUpperBoundFactor
                                && fragment.getHeight() >= material.getStdHeight() * material.heightLowerBoundFactor));
                textViewCurHighValueArray[i].setTextColor(GlobalData.getStatusTextColor(
                            material.stdHighValue == 0
                        ||  fragment.highValue <= material.stdHighValue * material.highValueUpperBoundFactor
                                && fragment.highValue >= material.stdHighValue * material.highValueLowerBoundFactor));
                textViewCurLowValueArray[i].setTextColor(GlobalData.getStatusTextColor(
                           material.stdLowValue == 0
                        || fragment.lowValue <= material.stdLowValue * material.lowValueUpperBoundFactor
                                && fragment.lowValue >= material.stdLowValue * material.lowValueLowerBoundFactor));

                // Values are shown as a ratio to their standard, for example a width of 3.3
                // against 3.0 is shown as "1.100". A standard of 0 or below is shown as 1.000
                // instead of dividing.
                textViewCurHeightArray[i].setText(String.format("%.3f", material.getStdHeight() > 0 ? (((float) (fragment.getHeight())) * 1 / material.getStdHeight()) : 1f));
                textViewCurWidthArray[i].setText(String.format("%.3f", material.stdWidth > 0 ? fragment.width * 1.0f / material.stdWidth : 1f));
                textViewCurHighValueArray[i].setText(String.format("%.3f", material.stdHighValue > 0 ? fragment.highValue * 1.0f / material.stdHighValue : 1f));
                textViewCurLowValueArray[i].setText(String.format("%.3f", material.stdLowValue > 0 ? fragment.lowValue * 1.0f / material.stdLowValue : 1f));
            } else {
                // In raw mode the bounds are offsets. For example, a standard high value of 1000
                // with an upper bound of 50 and a lower bound of 30 accepts 970 to 1050.
                textViewCurHeightArray[i].setTextColor(GlobalData.getStatusTextColor(
                            material.getStdHeight() == 0
                        ||  fragment.getHeight() <= material.getStdHeight() + material.heightUpperBoundFactor
                                && fragment.getHeight() >= material.getStdHeight() - material.heightLowerBoundFactor));
                textViewCurHighValueArray[i].setTextColor(GlobalData.getStatusTextColor(
                            material.stdHighValue == 0
                        ||  fragment.highValue <= material.stdHighValue + material.highValueUpperBoundFactor
                                && fragment.highValue >= material.stdHighValue - material.highValueLowerBoundFactor));
                textViewCurLowValueArray[i].setTextColor(GlobalData.getStatusTextColor(
                            material.stdLowValue == 0
                        ||  fragment.lowValue <= material.stdLowValue + material.lowValueUpperBoundFactor
                                && fragment.lowValue >= material.stdLowValue - material.lowValueLowerBoundFactor));

                // Raw mode shows the measured values themselves, with width at two decimals.
                textViewCurHeightArray[i].setText(String.valueOf(fragment.getHeight()));
                textViewCurWidthArray[i].setText(String.format("%.2f", fragment.width));
                textViewCurHighValueArray[i].setText(String.valueOf(fragment.highValue));
                textViewCurLowValueArray[i].setText(String.valueOf(fragment.lowValue));
            }
        }
        refreshTitle();

        // The loop continues every GlobalData.refreshInterval until onDestroy removes the pending
        // run.
        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    /**
     * Called by the device, then moved to the UI thread. The isAdded check skips the repaint once
     * the fragment has left its activity.
     */
    @Override
    public void onAnalysisResultAvailable() {
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                refresh();
            }
        });
    }

    /**
     * Undoes the registrations made in onCreateView and cancels the pending repaint, so neither
     * the device nor the handler keeps calling into this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.removeCalibrationEndListener(this);
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Sets the activity title each time refresh runs. It casts EsyUtils.app to MainActivity.
     */
    public void refreshTitle() {
        ((MainActivity)(EsyUtils.app)).setTitle(getResources().getString(R.string.view_detail));
    }

    /**
     * Moved to the UI thread and skipped once the fragment is detached. Unchecking the switch
     * fires its listener with false, which does nothing. refreshStd then shows the settings as
     * they stand after calibration.
     */
    @Override
    public void onCalibrationEnd() {
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                switchCalibration.setEnabled(true);
                switchCalibration.setChecked(false);
                refreshStd();
            }
        });
    }
}
