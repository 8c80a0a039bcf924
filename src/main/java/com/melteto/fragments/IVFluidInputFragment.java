/*
 * Shows a dialog where one IV fluid order is entered or edited as a volume, a duration and a drip
 * rate, each with a two-way unit choice coded 1 or 2. Starting values arrive in the arguments
 * bundle under the INIT_ keys. Setup fills the fields; when the drip rate and one of volume or
 * duration are present but the other is missing, it works out the missing one and shows it as a
 * hint. Every text edit or unit switch goes through updateNext, which re-reads the widgets into
 * the entered fields with saveIVData and recolours the save button by isIVFluidValid. Save and
 * delete both hand the entered values back through IIvFluidCallback.onSave, which the host must
 * register with setCallbackListener before either is tapped.
 */
package com.melteto.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melteto.R;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.ValidationErrorCodeUtils;

import org.apache.commons.lang3.StringUtils;

public class IVFluidInputFragment extends DialogFragment {

    /**
     * Argument keys the host uses to fill the bundle read in setup; volume and duration are read
     * as doubles, while the units, drip rate and order are read as ints.
     */
    public static String INIT_VOLUME = "INIT_VOLUME";
    public static String INIT_VOLUME_UNIT = "INIT_VOLUME_UNIT";
    public static String INIT_DURATION = "INIT_DURATION";
    public static String INIT_DURATION_UNIT = "INIT_DURATION_UNIT";
    public static String INIT_DRIP_RATE = "INIT_DRIP_RATE";
    public static String INIT_DRIP_RATE_UNIT = "INIT_DRIP_RATE_UNIT";
    public static String INIT_ORDER = "INIT_ORDER";

    private View view;

    private EditText ivFluidVolumeText;
    private RadioGroup ivFluidsVolumeRadio;
    private RadioButton ivFluidsLtOrdered;
    private RadioButton ivFluidsMlOrdered;
    private EditText ivFluidDurationText;
    private RadioGroup ivFluidsDurationRadio;
    private RadioButton ivFluidsMinDuration;
    private RadioButton ivFluidsHoursDuration;
    private EditText ivFluidsDripRateText;
    private RadioGroup ivFluidsDripRateRadio;
    private RadioButton ivFluidsDripRateDpm;
    private RadioButton ivFluidsDripRateUDpm;
    private TextView deleteTextView;
    private TextView header;

    private Button saveButton;
    private int initDripRate;
    /**
     * Current values as last parsed from the widgets by saveIVData. Units use 1 or 2 as the radio
     * buttons map them, and a blank or unparsable number becomes 0.
     */
    private int enteredDripRate;
    private int enteredDripRateUnit;
    private double enteredVolume;
    private int enteredVolumeUnit;
    private double enteredDuration;
    private int enteredDurationUnit;
    /**
     * True opens the dialog to add an order, with the delete link hidden and the enter header;
     * false opens it to edit one. Kept across recreation through STATE_IS_ADD_ELSE_EDIT.
     */
    private boolean isAddElseEdit;
    private static final String STATE_IS_ADD_ELSE_EDIT = "STATE_IS_ADD_ELSE_EDIT";

    private IIvFluidCallback callbackListener;
    private Bundle initBundle;
    private double initVolume;
    private int initVolumeUnit;
    private double initDuration;
    private int initDurationUnit;
    private int initDripRateUnit;
    private int initOrder;

    /**
     * Only the add/edit flag is set here; the starting values must be put in the arguments bundle
     * separately, since setup reads getArguments and needs it present.
     */
    public static IVFluidInputFragment newInstance(boolean isAddElseEdit) {
        IVFluidInputFragment ivFluidInputFragment = new IVFluidInputFragment();
        ivFluidInputFragment.isAddElseEdit = isAddElseEdit;
        return ivFluidInputFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated by the system loses fields set in newInstance, so the flag is read
        // back from saved state; the current value serves only as the fallback.
        if (savedInstanceState != null) {
            isAddElseEdit = savedInstanceState.getBoolean(STATE_IS_ADD_ELSE_EDIT, isAddElseEdit);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IS_ADD_ELSE_EDIT, isAddElseEdit);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_iv_fluid_input, container, false);
        // Drops the dialog's title bar so the layout's own header is the only title.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setup();
        return view;
    }

    private void setup() {
        saveButton = (Button) view.findViewById(R.id.iv_save);
        // iv fluid
        ivFluidVolumeText = (EditText) view.findViewById(R.id.iv_fluid_volume_text);
        ivFluidsVolumeRadio = (RadioGroup) view.findViewById(R.id.iv_fluid_volume_unit);
        ivFluidsLtOrdered = (RadioButton) view.findViewById(R.id.iv_fluid_volume_unit_lt);
        ivFluidsMlOrdered = (RadioButton) view.findViewById(R.id.iv_fluid_volume_unit_ml);
        ivFluidDurationText = (EditText) view.findViewById(R.id.iv_fluid_duration_text);
        ivFluidsDurationRadio = (RadioGroup) view.findViewById(R.id.iv_fluid_duration_unit);
        ivFluidsMinDuration = (RadioButton) view.findViewById(R.id.iv_fluid_duration_unit_min);
        ivFluidsHoursDuration = (RadioButton) view.findViewById(R.id.iv_fluid_duration_unit_hours);
        ivFluidsDripRateText = (EditText) view.findViewById(R.id.iv_fluid_drip_rate_text);
        ivFluidsDripRateRadio = (RadioGroup) view.findViewById(R.id.iv_fluid_drip_rate_unit);
        ivFluidsDripRateDpm = (RadioButton) view.findViewById(R.id.iv_fluid_drip_rate_unit_dpm);
        ivFluidsDripRateUDpm = (RadioButton) view.findViewById(R.id.iv_fluid_drip_rate_unit_udpm);
        deleteTextView = (TextView) view.findViewById(R.id.deleteTextView);
        // The delete link is offered only when editing an existing order.
        deleteTextView.setVisibility(isAddElseEdit ? View.GONE : View.VISIBLE);
        header = (TextView) view.findViewById(R.id.iv_input_header);

        initBundle = getArguments();

        // A -1 default marks a value as absent. The unit defaults are litres (2), hours (2) and
        // the first drip rate unit (1), and a missing order falls back to -1, which the header
        // shows as 0th.
        initVolume = initBundle.getDouble(INIT_VOLUME, -1);
        initVolumeUnit = initBundle.getInt(INIT_VOLUME_UNIT, 2);
        initDuration = initBundle.getDouble(INIT_DURATION, -1);
        initDurationUnit = initBundle.getInt(INIT_DURATION_UNIT, 2);
        initDripRate = initBundle.getInt(INIT_DRIP_RATE, -1);
        initDripRateUnit = initBundle.getInt(INIT_DRIP_RATE_UNIT, 1);
        initOrder = initBundle.getInt(INIT_ORDER, -1);

        header.setText(getHeaderText());

        // These copies feed the hint decisions below; the updateNext call at the end of setup
        // overwrites them with whatever the widgets then hold, so a computed hint, being no text,
        // is read back as 0.
        enteredVolume = initVolume;
        enteredVolumeUnit = initVolumeUnit;
        enteredDuration = initDuration;
        enteredDurationUnit = initDurationUnit;
        enteredDripRate = initDripRate;
        enteredDripRateUnit = initDripRateUnit;

        // Radio buttons are checked here before their listeners are attached further down, so the
        // initial selection neither converts any text nor writes a unit preference.
        if (initVolumeUnit == 2) {
            ivFluidsLtOrdered.setChecked(true);
        }
        if (initVolumeUnit == 1) {
            ivFluidsMlOrdered.setChecked(true);
        }

        if (initDurationUnit == 1) {
            ivFluidsMinDuration.setChecked(true);
        }
        if (initDurationUnit == 2) {
            ivFluidsHoursDuration.setChecked(true);
        }

        if (initDripRateUnit == 1) {
            ivFluidsDripRateDpm.setChecked(true);
        }
        if (initDripRateUnit == 2) {
            ivFluidsDripRateUDpm.setChecked(true);
        }

        // When drip rate and duration are known but volume is not, the volume is computed and
        // shown only as a hint, with the unit radio switched to match. Example: 2 hours at 25
        // gives 120 * 25 / 15 = 200, hint 200 in ml; 8 hours at 50 gives 1600, shown as 1.6 with
        // litres checked.
        if (enteredDripRate > 0 && enteredDuration > 0 && enteredVolume <= 0) {
            ivFluidVolumeText.setHint(removeTrailingZeros(fetchVolumeByDripRate(enteredDripRate, enteredDuration)));
            if (fetchVolumeUnitByDripRate(enteredDripRate, enteredDuration) == 1) {
                ivFluidsMlOrdered.setChecked(true);
            }
            if (fetchVolumeUnitByDripRate(enteredDripRate, enteredDuration) == 2) {
                ivFluidsLtOrdered.setChecked(true);
            }
        } else if (enteredVolume <= 0) {
            ivFluidVolumeText.setHint(R.string.iv_fluid_volume);
        } else {
            // initVolume is formatted as a double, so 1.0 becomes "1.0" and removeTrailingZeros
            // trims it to 1. setText runs before the text watchers below are attached, so it
            // triggers no update.
            ivFluidVolumeText.setText(removeTrailingZeros(String.valueOf(initVolume)));
        }

        // Mirror of the volume case: a missing duration is derived from drip rate and volume.
        // Example: 1 litre at 25 gives 1000 * 15 / 25 = 600 minutes, above 60, so the hint is 10
        // and hours is checked.
        if (enteredDripRate > 0 && enteredVolume > 0 && enteredDuration <= 0) {
            ivFluidDurationText.setHint(removeTrailingZeros(fetchDurationByDripRate(enteredDripRate, enteredVolume)));
            if (fetchDurationUnitByDripRate(enteredDripRate, enteredVolume) == 1) {
                ivFluidsMinDuration.setChecked(true);
            }
            if (fetchDurationUnitByDripRate(enteredDripRate, enteredVolume) == 2) {
                ivFluidsHoursDuration.setChecked(true);
            }
        } else if (enteredDuration <= 0) {
            ivFluidDurationText.setHint(R.string.iv_fluids_given_duration);
        } else {
            ivFluidDurationText.setText(removeTrailingZeros(String.valueOf(initDuration)));
        }

        // The drip rate is never derived; it is only shown when the arguments supplied a positive
        // one.
        if (initDripRate <= 0) {
            ivFluidsDripRateText.setHint(R.string.iv_fluid_drip_rate);
        } else {
            ivFluidsDripRateText.setText(removeTrailingZeros(String.valueOf(initDripRate)));
        }

        ivFluidVolumeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing a field puts back the generic hint, replacing any computed hint set
                // during setup.
                if (StringUtils.isBlank(ivFluidVolumeText.getText().toString().trim())) {
                    ivFluidVolumeText.setHint(R.string.iv_fluid_volume);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke reparses all three fields and recolours the save button.
                updateNext();
            }
        });

        ivFluidDurationText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtils.isBlank(ivFluidDurationText.getText().toString().trim())) {
                    ivFluidDurationText.setHint(R.string.iv_fluids_given_duration);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNext();
            }
        });

        ivFluidsDripRateText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtils.isBlank(ivFluidsDripRateText.getText().toString().trim())) {
                    ivFluidsDripRateText.setHint(R.string.iv_fluid_drip_rate);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNext();
            }
        });

        ivFluidsVolumeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching units rewrites the typed volume in the new unit. That setText fires
                // the volume watcher, so updateNext runs once from there and once more below. The
                // choice is also stored as the preferred volume unit.
                switch (checkedId) {
                    case R.id.iv_fluid_volume_unit_lt:
                        updateIVText(ivFluidVolumeText, 2);
                        SettingsUtils.setPreferenceMlVsLFluid(2);
                        enteredVolumeUnit = 2;
                        break;
                    case R.id.iv_fluid_volume_unit_ml:
                        updateIVText(ivFluidVolumeText, 1);
                        SettingsUtils.setPreferenceMlVsLFluid(1);
                        enteredVolumeUnit = 1;
                        break;
                }
                updateNext();
            }
        });

        ivFluidsDurationRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same pattern for duration: minutes (1) or hours (2), converted in place and
                // remembered as a preference.
                switch (checkedId) {
                    case R.id.iv_fluid_duration_unit_min:
                        updateIVDurationText(ivFluidDurationText, 1);
                        SettingsUtils.setPreferenceHoursVsMinIvFluidDuration(1);
                        enteredDurationUnit = 1;
                        break;
                    case R.id.iv_fluid_duration_unit_hours:
                        updateIVDurationText(ivFluidDurationText, 2);
                        SettingsUtils.setPreferenceHoursVsMinIvFluidDuration(2);
                        enteredDurationUnit = 2;
                        break;
                }
                updateNext();
            }
        });

        ivFluidsDripRateRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same pattern for drip rate; updateIVDripRateText scales by 4 between the two
                // units.
                switch (checkedId) {
                    case R.id.iv_fluid_drip_rate_unit_dpm:
                        updateIVDripRateText(ivFluidsDripRateText, 1);
                        SettingsUtils.setPreferenceDpmVsUdpmIvFluidDuration(1);
                        enteredDripRateUnit = 1;
                        break;
                    case R.id.iv_fluid_drip_rate_unit_udpm:
                        updateIVDripRateText(ivFluidsDripRateText, 2);
                        SettingsUtils.setPreferenceDpmVsUdpmIvFluidDuration(2);
                        enteredDripRateUnit = 2;
                        break;
                }
                updateNext();
            }
        });

        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete reports the values last parsed by updateNext with isDelete set, together
                // with initOrder; no validation is done first.
                callbackListener.onSave(enteredVolume, enteredVolumeUnit, enteredDuration, enteredDurationUnit, enteredDripRate, enteredDripRateUnit, true, initOrder);
                IVFluidInputFragment.this.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save button is never disabled, only greyed, so the values are reparsed and
                // checked again here. On failure the error code is shown as a toast and the dialog
                // stays open.
                saveIVData();
                int errorCode = isIVFluidValid();
                if (errorCode != 0) {
                    ValidationErrorCodeUtils.showValidationErrorToast(errorCode, getActivity());
                } else {
                    callbackListener.onSave(enteredVolume, enteredVolumeUnit, enteredDuration, enteredDurationUnit, enteredDripRate, enteredDripRateUnit, false, initOrder);
                    IVFluidInputFragment.this.dismiss();
                }
            }
        });

        // Running updateNext last gives the button its starting colour once every widget and
        // listener is in place.
        ivFluidVolumeText.requestFocus();
        updateNext();
    }

    /**
     * Reparses the volume text and rewrites it in the unit just chosen, reading commas as decimal
     * points. Blank text is cleared, and text that does not parse is left as typed.
     */
    private void updateIVText(EditText textToUpdate, int mlVsLtrPrefValue) {

        if (textToUpdate != null) {
            String textFromWidget = textToUpdate.getText().toString().trim();
            if (StringUtils.isNotBlank(textFromWidget)) {
                textFromWidget = textFromWidget.replace(",", ".");
                try {
                    double valueToBeUpdated = Double.parseDouble(textFromWidget);
                    textToUpdate.setText(convertFromMilliLitre(mlVsLtrPrefValue, valueToBeUpdated));
                } catch (NumberFormatException e) {
                    // Not a number yet; the text is left as typed.
                }
            } else {
                textToUpdate.setText("");
            }
        }
    }

    /**
     * Unit 2 divides by 1000 and unit 1 multiplies by 1000, rounding to a whole number, so 1.5
     * gives 1500. Above 2000 the litre result is rounded too: 2500 gives 3, while 1500 gives 1.5.
     * Zero yields an empty string, which empties the field.
     */
    private String convertFromMilliLitre(int mlVsLtrPrefValue, double value) {
        String updatedValue = "";
        if (value != 0) {
            switch (mlVsLtrPrefValue) {
                case 2:
                    if (value > 2000.0) {
                        updatedValue = String.format("%.3f", (double) Math.round((double) value / 1000));
                    } else {
                        updatedValue = String.format("%.3f", (double) value / 1000);
                    }
                    break;
                case 1:
                    updatedValue = String.valueOf(Math.round(value * 1000));
                    break;
                // Not reached from updateIVText, whose only callers pass 1 or 2.
                default:
                    updatedValue = String.format("%.3f", (double) value * 1000);
            }
        }
        // String.format uses the default locale, so the decimal mark may be a comma;
        // removeTrailingZeros accepts both.
        return removeTrailingZeros(updatedValue);
    }

    private void updateIVDurationText(EditText textToUpdate, int hoursVsMinPrefValue) {

        if (textToUpdate != null) {
            String textFromWidget = textToUpdate.getText().toString().trim();
            if (StringUtils.isNotBlank(textFromWidget)) {
                textFromWidget = textFromWidget.replace(",", ".");
                try {
                    double valueToBeUpdated = Double.parseDouble(textFromWidget);
                    textToUpdate.setText(convertFromMinToHours(hoursVsMinPrefValue, valueToBeUpdated));
                } catch (NumberFormatException e) {
                    // Not a number yet; the text is left as typed.
                }
            } else {
                textToUpdate.setText("");
            }
        }
    }

    /**
     * Same scheme for time with a factor of 60. For hours (2) the value is divided, and above 120
     * the result is rounded to whole hours, so 150 gives 3 but 90 gives 1.5. For minutes (1) it is
     * multiplied and rounded, so 1.5 gives 90.
     */
    private String convertFromMinToHours(int hoursVsMinPrefValue, double value) {
        String updatedValue = "";
        if (value != 0) {
            switch (hoursVsMinPrefValue) {
                case 2:
                    if (value > 120) {
                        updatedValue = String.format("%.3f", (double) Math.round((double) value / 60));
                    } else {
                        updatedValue = String.format("%.3f", (double) value / 60);
                    }
                    break;
                case 1:
                    updatedValue = String.valueOf(Math.round(value * 60));
                    break;
                default:
                    updatedValue = String.format("%.3f", (double) value * 60);
                    break;
            }
        }
        return removeTrailingZeros(updatedValue);
    }

    /**
     * Strips trailing zeros and then a dangling decimal mark, but only from text containing '.' or
     * ','; whole numbers such as 1000 pass through unchanged. Examples: 1.500 gives 1.5, and 2.000
     * gives 2. An empty string is returned as is.
     */
    private String removeTrailingZeros(String value) {
        String result = "";
        String textToBeModified = value;
        if (textToBeModified.contains(".") || textToBeModified.contains(",")) {
            for (int i = textToBeModified.length() - 1; i >= 0; i--) {
                if (textToBeModified.charAt(i) == '0') {
                    textToBeModified = textToBeModified.substring(0, i);
                } else {
                    break;
                }
            }
            result = textToBeModified;
            if (result.length() > 0 && (result.charAt(result.length() - 1) == '.' || result.charAt(result.length() - 1) == ',')) {
                result = result.substring(0, result.length() - 1);
            }
        } else {
            result = value;
        }
        return result;
    }

    /**
     * Converts the drip rate text between units. It is parsed with Integer.parseInt, so the text
     * must hold whole digits.
     */
    private void updateIVDripRateText(EditText textToUpdate, int dpmVsUdppmPrefValue) {

        if (textToUpdate != null) {
            String textFromWidget = textToUpdate.getText().toString().trim();
            if (StringUtils.isNotBlank(textFromWidget)) {
                int valueToBeUpdated = Integer.parseInt(textFromWidget);
                textToUpdate.setText(convertFromDpmtoUDpm(dpmVsUdppmPrefValue, valueToBeUpdated));
            } else {
                textToUpdate.setText("");
            }
        }
    }

    /**
     * Unit 2 multiplies by 4 and unit 1 divides by 4, both rounded: 25 becomes 100, and 30 becomes
     * 8 (7.5 rounded). A rate of 0 gives an empty string. Both reachable branches return whole
     * numbers, so no trimming is applied.
     */
    private String convertFromDpmtoUDpm(int dpmVsUdppmPrefValue, double value) {
        String updatedValue = "";
        if (value != 0) {
            switch (dpmVsUdppmPrefValue) {
                case 2:
                    updatedValue = String.valueOf(Math.round(value * 4));
                    break;
                case 1:
                    updatedValue = String.valueOf(Math.round(value / 4));
                    break;
                default:
                    updatedValue = String.format("%.1f", (double) value * 4);
                    break;
            }
        }
        return updatedValue;
    }

    /**
     * The colour only signals validity: blue when isIVFluidValid returns 0, grey otherwise.
     */
    private void updateNext() {
        saveIVData();
        if (isIVFluidValid() == 0) {
            saveButton.setBackgroundResource(R.color.blue_btn_background);
        } else {
            saveButton.setBackgroundResource(R.color.grey_btn_background);
        }
    }

    /**
     * Units are read from the radio buttons rather than kept from the listeners, so after this
     * call the entered units match whichever buttons are checked.
     */
    private void saveIVData() {
        if (ivFluidsLtOrdered.isChecked()) {
            this.enteredVolumeUnit = 2;
        }
        if (ivFluidsMlOrdered.isChecked()) {
            this.enteredVolumeUnit = 1;
        }
        if (ivFluidsMinDuration.isChecked()) {
            this.enteredDurationUnit = 1;
        }
        if (ivFluidsHoursDuration.isChecked()) {
            this.enteredDurationUnit = 2;
        }
        if (ivFluidsDripRateDpm.isChecked()) {
            this.enteredDripRateUnit = 1;
        }
        if (ivFluidsDripRateUDpm.isChecked()) {
            this.enteredDripRateUnit = 2;
        }
        // Blank or unparsable text becomes 0 rather than an error. isIVFluidValid skips range
        // checks for 0, so partly filled forms still count as valid.
        try {
            if (ivFluidVolumeText.getText() != null && !StringUtils.isBlank(ivFluidVolumeText.getText().toString().trim())) {
                enteredVolume = Double.parseDouble(ivFluidVolumeText.getText().toString().replace(",", ".").trim());
            } else {
                enteredVolume = 0;
            }
        } catch (Exception e) {
            enteredVolume = 0.0;
        }


        try {
            if (ivFluidDurationText.getText() != null && !StringUtils.isBlank(ivFluidDurationText.getText().toString().replace(",", ".").trim())) {
                enteredDuration = Double.parseDouble(ivFluidDurationText.getText().toString().replace(",", ".").trim());
            } else {
                enteredDuration = 0;
            }
        } catch (Exception e) {
            enteredDuration = 0.0;
        }


        // The drip rate goes through Integer.parseInt with no comma replacement, so a value such
        // as 12.5 falls into the catch and is taken as 0.
        try {
            if (ivFluidsDripRateText.getText() != null && !StringUtils.isBlank(ivFluidsDripRateText.getText().toString().replace(",", ".").trim())) {
                enteredDripRate = Integer.parseInt(ivFluidsDripRateText.getText().toString().trim());
            } else {
                enteredDripRate = 0;
            }
        } catch (Exception e) {
            enteredDripRate = 0;
        }

    }

    /**
     * Returns 0 when valid, otherwise the code for the first field out of range, checked in the
     * order volume, duration, drip rate. A zero field is not checked.
     */
    private int isIVFluidValid() {
        // Volume limits are 20000 in ml or 20 in litres, and negatives fail too.
        if (enteredVolume != 0) {
            if (ivFluidsMlOrdered.isChecked()) {
                if (enteredVolume > 20000.0 || enteredVolume < 0) {
                    return 119;
                }
            }
            if (ivFluidsLtOrdered.isChecked()) {
                if (enteredVolume > 20.0 || enteredVolume < 0) {
                    return 119;
                }
            }
        }
        // Duration must lie between 15 and 720 minutes, which is 0.25 to 12 hours.
        if (enteredDuration > 0.0) {
            if (ivFluidsHoursDuration.isChecked()) {
                if (enteredDuration > 12.0 || enteredDuration < 0.25) {
                    return 107;
                }
            }
            if (ivFluidsMinDuration.isChecked()) {
                if (enteredDuration > 720.0 || enteredDuration < 15) {
                    return 107;
                }
            }
        }
        // The drip rate may reach 500 in the first unit or 2000 in the second, the same span
        // scaled by 4.
        if (enteredDripRate != 0) {
            if (ivFluidsDripRateDpm.isChecked()) {
                if (enteredDripRate > 500 || enteredDripRate < 0) {
                    return 120;
                }
            }
            if (ivFluidsDripRateUDpm.isChecked()) {
                if (enteredDripRate > 2000 || enteredDripRate < 0) {
                    return 120;
                }
            }
        }
        return 0;
    }

    /**
     * Carries the values back in the unit codes used above; isDelete tells a delete from a save,
     * and order is the initOrder passed in.
     */
    public interface IIvFluidCallback {
        void onSave(double volume, int volumeUnit, double duration, int durationUnit, int dripRate, int dripRateUnit, boolean isDelete, int order);
    }

    /**
     * Must be called before the user can tap save or delete, since both call the listener
     * directly.
     */
    public void setCallbackListener(IIvFluidCallback callbackListener) {
        this.callbackListener = callbackListener;
    }

    /**
     * Joins the enter or edit string, the one-based ordinal of initOrder and the ordered label;
     * initOrder 0 reads 1st and 2 reads 3rd.
     */
    private String getHeaderText() {
        String headerText = "";
        headerText += getString(isAddElseEdit ? R.string.enter : R.string.edit);
        headerText += " " + superText(initOrder + 1) + " ";
        headerText += getString(R.string.iv_fluid_ordered);
        return headerText;

    }

    /**
     * Only 1, 2 and 3 get st, nd and rd; every other number takes th, so 4 gives 4th and 0 gives
     * 0th.
     */
    private String superText(int order) {
        String suffix = "th";
        switch (order) {
            case 1:
                suffix = "st";
                break;
            case 2:
                suffix = "nd";
                break;
            case 3:
                suffix = "rd";
                break;
        }
        return order + suffix;
    }

    /**
     * Converts litres to ml and divides a drip rate of unit 2 by 4, then computes time = volume *
     * 15 / rate in minutes; above 60 minutes the result is given in hours with one decimal. It
     * uses the initial units, not the entered ones, so it matches the fields only as set up from
     * the arguments.
     */
    private String fetchDurationByDripRate(double dripRate, double volume) {
        if (initVolumeUnit == 2) {
            volume = volume * 1000;
        }
        if (initDripRateUnit == 2) {
            dripRate = dripRate / 4;
        }
        double time = (volume * 15) / (dripRate);
        String timeStr = "";
        if (time > 60) {
            timeStr = String.format("%.1f", (double) time / 60);
        } else {
            timeStr = String.format("%.1f", time);
        }

        return timeStr;
    }

    /**
     * Repeats the calculation above and returns hours (2) exactly when that method formatted
     * hours, so the hint and the radio button agree.
     */
    private int fetchDurationUnitByDripRate(double dripRate, double volume) {
        if (initVolumeUnit == 2) {
            volume = volume * 1000;
        }
        if (initDripRateUnit == 2) {
            dripRate = dripRate / 4;
        }
        double time = (volume * 15) / (dripRate);
        return time > 60 ? 2 : 1;
    }

    /**
     * Converts hours to minutes and divides a drip rate of unit 2 by 4, then computes volume =
     * minutes * rate / 15 in ml; above 1000 ml it is given in litres with one decimal.
     */
    private String fetchVolumeByDripRate(double dripRate, double duration) {
        if (initDurationUnit == 2) {
            duration = duration * 60;
        }
        if (initDripRateUnit == 2) {
            dripRate = dripRate / 4;
        }

        double volume = (duration * dripRate) / 15;

        String volumeStr = "";
        if (volume > 1000.0) {
            volumeStr = String.format("%.1f", (double) volume / 1000);
        } else {
            volumeStr = String.format("%.1f", volume);
        }

        return volumeStr;
    }

    /**
     * Same calculation, returning litres (2) exactly when fetchVolumeByDripRate switched to
     * litres.
     */
    private int fetchVolumeUnitByDripRate(double dripRate, double duration) {
        if (initDurationUnit == 2) {
            duration = duration * 60;
        }
        if (initDripRateUnit == 2) {
            dripRate = dripRate / 4;
        }

        double volume = (duration * dripRate) / 15;

        return volume > 1000.0 ? 2 : 1;
    }
}
