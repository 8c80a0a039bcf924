/*
 * Edits a patient record's age, weight, gender, MUAC and malnutrition signs, keeping an in-memory
 * Outbreak model in step with the views and estimating weight from age and gender when none is
 * measured. setup() wires the views and listeners once, and onResume() re-renders everything from
 * the model through update(). Edits flow through handleWeightType, handleMuacBox and
 * handleWeightEstimates, which refresh the weight and malnutrition displays in turn. nextScreen()
 * copies the remaining view state into the model, validates it, records a Reassessment describing
 * what differs from the stored record, and saves. Leaving returns to ReassessmentActivity with the
 * discharge, fluid-overload and pregnancy values it was given.
 */
package com.melteto.activities.outbreak;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.melteto.R;
import com.melteto.dialogs.AgeDialog;
import com.melteto.models.Outbreak;
import com.melteto.models.Reassessment;
import com.melteto.models.WeightChart;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.SyncUtils;
import com.melteto.utils.ValidationErrorCodeUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.utils.WeightUtils;
import com.melteto.widgets.RadioLayout;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Units are stored as ints: weight 1 for kilograms and 2 for pounds, MUAC 1 for centimetres and 2
 * for millimetres, and 0 when no unit button is checked. The CURRENT_* fields track the unit of
 * the number in each text box, which can briefly differ from the model's unit while a switch is
 * being converted.
 */
public class MeasurementsActivity extends SaveActivity {

    /**
     * Bundle keys for the edited model and for the baseline that the back check compares it
     * against.
     */
    private static final String SAVED_MEASUREMENT_BREAK = "SAVED_MEASUREMENT_BREAK";
    private static final String SAVED_MEASUREMENT_INITIAL = "SAVED_MEASUREMENT_INITIAL";
    /**
     * Set by the first back press that finds changed measurements; the next back press then leaves
     * without comparing again.
     */
    private boolean DISCARD_CHANGES = false;

    private Outbreak outbreak;
    /**
     * Snapshot of the model as it stood when the screen first opened; handleBack() compares the
     * current model against it to decide whether to warn.
     */
    private Outbreak initialOutbreak;

    /**
     * Non-null only while an age dialog is open; selectAge() uses it to keep a second dialog from
     * opening.
     */
    private AgeDialog ageDialog;
    private EditText ageText;

    private EditText weightText;
    /**
     * Unit of the number shown in weightText. It differs from the model's unit only between
     * setWeightUnit and updateWeightDisplay, which uses that gap to convert the displayed value.
     */
    private int CURRENT_WEIGHT_UNIT;
    private RadioGroup weightUnitRadio;
    /**
     * Unit of the number shown in muacText; isMuacInvalid, handleMuacBox and convertMUAC read it
     * to pick the valid range, the cut-off and the conversion direction.
     */
    private int CURRENT_MUAC_UNIT;

    /**
     * Decision mode cached by update(); in mode 2 the no-weight checkbox is shown and a saved
     * no-weight state is restored.
     */
    private int mode;
    private CheckBox weightNone;
    private View.OnFocusChangeListener weightFocusListener;
    private TextWatcher textWatcher;
    private TextWatcher weightTextWatcher;
    private RadioLayout genderRadio;
    private Button updateBtn;
    private RadioGroup muacRadio;
    private CheckBox muacNone;
    /**
     * Result of the calculation service's age-limit check for weight estimates, refreshed on every
     * age display; updateSevereMalnutritionEstimate branches on it.
     */
    private boolean checkAge;
    private TextView weightIndicator;
    private View muacLayout;
    private EditText muacText;
    private CardView malnutritionV2Card;
    private View malnutritionInfoBtnV2;
    private View malnutritionInfoPanelV2;
    private CheckBox muacBoxV2, clinicalSignsBoxV2, waistingBoxV2;
    private View clinicalSignsSeperatorV2, waistingSeperatorV2;
    private TextView muacExtraTextV2;
    private TextView weightForAgeText;
    private View.OnFocusChangeListener ageFocusListener;
    private TextWatcher ageTextWatcher;
    private TextView malnutritionWarning;
    private TextView warningV2color;
    /**
     * True only while handleWeightType is running.
     */
    private boolean isWeightEnteredManual;
    /**
     * Received from the caller and passed back unchanged to ReassessmentActivity by backPress().
     */
    private int fluidOverloadRadio = 0;
    private boolean fromDischarge;
    private int pregnancyRadioValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measurements);
        setTitle(getResources().getString(R.string.title_activity_measurements));

        // The action bar, if present, stays hidden while the views are populated and is shown
        // again at the end of onCreate.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setIcon(R.drawable.woodblock_tree);
            getActionBar().hide();
        }
        // A fresh start takes the model held by SaveActivity and reads the caller's extras. When
        // the extra is absent, the pregnancy value falls back to the model's clinical data.
        if (savedInstanceState == null) {
            outbreak = super.outbreak;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                fromDischarge = extras.getBoolean("FROM_DISCHARGE");
                fluidOverloadRadio = extras.getInt("FLUID_OVERLOAD", 0);
                pregnancyRadioValue = extras.getInt("PREGNANCY", outbreak.getClinicalData().getIsPregnant());
            }
        } else {
            // After recreation, the edited model and the forwarded values come from the saved
            // bundle, so edits made before a rotation survive. Here the pregnancy value defaults
            // to 0 rather than to the clinical data.
            outbreak = (Outbreak) savedInstanceState.getSerializable(SAVED_MEASUREMENT_BREAK);
            fromDischarge = savedInstanceState.getBoolean("FROM_DISCHARGE");
            fluidOverloadRadio = savedInstanceState.getInt("FLUID_OVERLOAD", 0);
            pregnancyRadioValue = savedInstanceState.getInt("PREGNANCY", 0);
        }
        setup();
        // The baseline is cloned only after setup(), so model changes made while filling the views
        // count as the starting state rather than as user edits; after recreation the baseline
        // saved with the instance state is used. handleBack() compares against it.
        initialOutbreak = savedInstanceState == null ? SerializationUtils.clone(outbreak)
                : (Outbreak) savedInstanceState.getSerializable(SAVED_MEASUREMENT_INITIAL);
        if (getActionBar() != null) {
            getActionBar().show();
        }
    }

    /**
     * Binds every view and listener once. Initial radio checks are made before their change
     * listeners are attached, so populating the screen does not start a unit conversion; update()
     * re-syncs the same views on each resume.
     */
    private void setup() {
        ageText = findViewById(R.id.age_text);
        // Any focus listener already on the view is kept and called first, so this handler adds to
        // it rather than replacing it.
        ageFocusListener = ageText.getOnFocusChangeListener();
        ageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (ageFocusListener != null) {
                    ageFocusListener.onFocusChange(v, hasFocus);
                }

                // Gaining focus or any text change opens the age picker. Typed text is never
                // parsed, so the dialog is the only way to set an age.
                if (hasFocus) {
                    selectAge();
                }
            }
        });

        ageTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //No implementation
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //No implementation
            }

            @Override
            public void afterTextChanged(Editable editable) {
                selectAge();
            }
        };

        // Watches MUAC input. A non-empty, in-range value typed while the field has focus
        // re-evaluates the MUAC sign. Anything else, including programmatic setText from
        // convertMUAC or enableMuacNone, restores the checkbox from the model's flag.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //No implementation
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //No implementation
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Example: with centimetres selected, typing "1" on the way to "10" is below 5 and
                // takes the else path; "10" is in range and reaches handleMuacBox.
                if (!editable.toString().isEmpty() && !isMuacInvalid(editable) && muacText.isFocused()) {
                    handleMuacBox();
                } else {
                    muacBoxV2.setChecked(outbreak.getDangerSigns().getMalnutritionMUAC() == 1);
                    outbreak.getDangerSigns().setMalnutritionMUAC(muacBoxV2.isChecked() ? 1 : 2);
                    // Under malnutrition decision 1, a patient not yet malnourished is marked as
                    // estimated malnourished whenever this branch runs.
                    if (outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()) {
                        outbreak.getDangerSigns().setMalnourishmentEstimated(true);
                    }
                }
            }
        };

        ageText.addTextChangedListener(ageTextWatcher);

        weightText = findViewById(R.id.weight_text);
        // Pressing Done with no positive weight falls back to estimating one from age and gender.
        // Returning false lets the keyboard also perform its default action.
        weightText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (outbreak.getWeight() <= 0) {
                        handleWeightEstimates();
                    }
                }
                return false;
            }
        });

        weightText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return false;
            }
        });

        weightNone = findViewById(R.id.discharge_weight_none);
        weightFocusListener = weightText.getOnFocusChangeListener();
        // Leaving the field with no positive weight triggers an estimate. Entering it while the
        // shown weight is an estimate clears the text, which zeroes the model weight through the
        // watcher, so the user types a measured value from scratch.
        weightText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (weightFocusListener != null) {
                    weightFocusListener.onFocusChange(v, hasFocus);
                }

                if (!hasFocus) {
                    if (outbreak.getWeight() <= 0) {
                        handleWeightEstimates();
                    }
                    ActivityUtil.hideKeyboard(MeasurementsActivity.this);
                } else {
                    if (outbreak.weightEstimated()) {
                        weightText.setText("");
                    }
                }
            }
        });

        // Each text edit is parsed into the model by handleWeightType. updateWeightDisplay
        // detaches this watcher while it writes text, so display updates are not read back as user
        // input.
        weightTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //No implementation
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //No implementation
            }

            @Override
            public void afterTextChanged(Editable editable) {
                handleWeightType(editable);
            }
        };

        weightText.addTextChangedListener(weightTextWatcher);

        // The checkbox's state has already toggled when this runs. Unchecking re-enables input and
        // restores the unit check from the model. Checking clears the text, which zeroes the
        // weight through the watcher, and disables the field and both unit buttons.
        weightNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!weightNone.isChecked()) {
                    weightText.setEnabled(true);
                    weightUnitRadio.getChildAt(0).setEnabled(true);
                    weightUnitRadio.getChildAt(1).setEnabled(true);
                    switch (outbreak.getWeightUnit()) {
                        case 1:
                            weightUnitRadio.check(R.id.assessment_weight_unit_kg);
                            CURRENT_WEIGHT_UNIT = 1;
                            break;
                        case 2:
                            weightUnitRadio.check(R.id.assessment_weight_unit_lb);
                            CURRENT_WEIGHT_UNIT = 2;
                            break;
                        default:
                            weightUnitRadio.clearCheck();
                            break;
                    }
                } else {
                    enableWeightNone();
                }
            }
        });

        weightIndicator = findViewById(R.id.weight_indicator);

        weightUnitRadio = findViewById(R.id.weight_unit_radio);
        // CURRENT_WEIGHT_UNIT is set to the model's unit before the first updateWeightDisplay, so
        // that call shows the stored weight without conversion. A stored unit of 0 leaves both
        // buttons unchecked and the field at its default of 0.
        switch (outbreak.getWeightUnit()) {
            case 1:
                weightUnitRadio.check(R.id.assessment_weight_unit_kg);
                CURRENT_WEIGHT_UNIT = 1;
                break;
            case 2:
                weightUnitRadio.check(R.id.assessment_weight_unit_lb);
                CURRENT_WEIGHT_UNIT = 2;
                break;
            default:
                weightUnitRadio.clearCheck();
                break;
        }
        updateWeightDisplay();

        // On a switch, the model takes the new unit first. updateWeightDisplay then converts the
        // shown number from the old CURRENT_WEIGHT_UNIT, and handleWeightType re-reads the
        // converted text so the model weight is stored in the new unit. A check that matches the
        // current unit, as after estimateWeight, does nothing.
        weightUnitRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radio, int id) {
                // Starting from the current unit makes a cleared selection (id -1) count as no
                // change.
                int unit = CURRENT_WEIGHT_UNIT;
                switch (id) {
                    case R.id.assessment_weight_unit_kg:
                        unit = 1;
                        break;
                    case R.id.assessment_weight_unit_lb:
                        unit = 2;
                        break;
                }
                if (unit != CURRENT_WEIGHT_UNIT) {
                    outbreak.setWeightUnit(unit);
                    updateWeightDisplay();
                    handleWeightType(weightText.getEditableText());
                }
            }
        });

        TextView pregnancySuggestion = findViewById(R.id.weight_suggestion);
        // The pregnancy hint beside the weight is shown only when the forwarded pregnancy value is
        // 1.
        if (pregnancyRadioValue == 1) {
            pregnancySuggestion.setVisibility(View.VISIBLE);
        } else {
            pregnancySuggestion.setVisibility(View.GONE);
        }

        genderRadio = findViewById(R.id.gender_radio);
        // Gender feeds both the weight estimate and the weight-for-age chart, so a change re-runs
        // the estimate path.
        genderRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout radioLayout, int selection) {
                ViewUtils.hide_keyboard_from(MeasurementsActivity.this, genderRadio);
                outbreak.setGender(selection);
                handleWeightEstimates();
            }
        });

        updateBtn = findViewById(R.id.update_patient);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextScreen();
            }
        });

        updateBtn.setEnabled(true);

        malnutritionV2Card = findViewById(R.id.malnutrition_version_two);

        malnutritionInfoBtnV2 = findViewById(R.id.malnutrition_info_v2);
        malnutritionInfoPanelV2 = findViewById(R.id.malnutrition_info_panel_v2);


        // Toggles the explanatory panel between shown and gone.
        malnutritionInfoBtnV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (malnutritionInfoPanelV2.getVisibility() == View.GONE) {
                    malnutritionInfoPanelV2.setVisibility(View.VISIBLE);
                } else {
                    malnutritionInfoPanelV2.setVisibility(View.GONE);
                }
            }
        });

        muacBoxV2 = findViewById(R.id.muac_box_v2);
        muacExtraTextV2 = findViewById(R.id.muac_extra_text_v2);
        // The three sign checkboxes share one pattern: the model flag, not the checkbox, decides
        // the toggle between 1 (checked) and 2 (unchecked). Clearing a sign under decision 1 lets
        // the guide recompute the estimated status. Setting a sign marks a patient who is not yet
        // malnourished as estimated malnourished.
        muacBoxV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (outbreak.getDangerSigns().getMalnutritionMUAC() == 1) {
                    outbreak.getDangerSigns().setMalnutritionMUAC(2);

                    if (outbreak.getMalnutritionDecision() == 1) {
                        handleMalnutritionGuideChanges();
                    }
                } else {
                    outbreak.getDangerSigns().setMalnutritionMUAC(1);
                    if (outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()) {
                        outbreak.getDangerSigns().setMalnourishmentEstimated(true);
                    }
                }

                // Clearing weight focus first runs the weight field's focus-loss logic, which may
                // estimate a missing weight; focus then moves to the checkbox.
                if (weightText.hasFocus()) {
                    weightText.clearFocus();
                }
                muacBoxV2.requestFocus();

                // Order matters here. The severe-malnutrition value is derived from the
                // checkboxes, the weight estimate may then switch to the malnourished weight, and
                // the display finally re-syncs every checkbox from the model.
                malnutritionValueUpdate();
                handleWeightEstimates();
                updateMalnutritionDisplay();
            }
        });

        clinicalSignsBoxV2 = findViewById(R.id.clinical_signs_box_v2);
        waistingBoxV2 = findViewById(R.id.waisting_box_v2);
        clinicalSignsSeperatorV2 = findViewById(R.id.clinical_signs_seperator_v2);
        waistingSeperatorV2 = findViewById(R.id.waisting_seperator_v2);

        clinicalSignsBoxV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle as the MUAC box, applied to the clinical-signs flag.
                if (outbreak.getDangerSigns().getMalnutritionClinicalSigns() == 1) {
                    outbreak.getDangerSigns().setMalnutritionClinicalSigns(2);

                    if (outbreak.getMalnutritionDecision() == 1) {
                        handleMalnutritionGuideChanges();
                    }

                } else {
                    outbreak.getDangerSigns().setMalnutritionClinicalSigns(1);
                    if (outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()) {
                        outbreak.getDangerSigns().setMalnourishmentEstimated(true);
                    }
                }

                if (weightText.hasFocus()) {
                    weightText.clearFocus();
                }
                clinicalSignsBoxV2.requestFocus();

                malnutritionValueUpdate();
                handleWeightEstimates();
                updateMalnutritionDisplay();
            }
        });

        waistingBoxV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for the wasting flag. Wasting counts toward severe malnutrition in
                // malnutritionValueUpdate but not in clearSevereMalnutritionWithoutMuacOrSigns.
                if (outbreak.getDangerSigns().getMalnutritionWaisting() == 1) {
                    outbreak.getDangerSigns().setMalnutritionWaisting(2);

                    if (outbreak.getMalnutritionDecision() == 1) {
                        handleMalnutritionGuideChanges();
                    }

                } else {
                    outbreak.getDangerSigns().setMalnutritionWaisting(1);
                    if (outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()) {
                        outbreak.getDangerSigns().setMalnourishmentEstimated(true);
                    }
                }

                if (weightText.hasFocus()) {
                    weightText.clearFocus();
                }
                waistingBoxV2.requestFocus();

                malnutritionValueUpdate();
                handleWeightEstimates();
                updateMalnutritionDisplay();
            }
        });

        malnutritionWarning = findViewById(R.id.weight_for_age_warning_v2);
        warningV2color = findViewById(R.id.malnutrition_warning_color);

        muacLayout = findViewById(R.id.muac_layout);
        muacText = findViewById(R.id.muac_text);
        // The stored MUAC is written as is, then convertMUAC below reformats it without a unit
        // change. A stored 0.0 becomes an empty field, and 12.5 stays "12.5".
        muacText.setText(String.valueOf(outbreak.getMuac()));
        // The watcher is attached after the first setText, so only later writes reach it.
        muacText.addTextChangedListener(textWatcher);
        muacRadio = findViewById(R.id.muac_unit_radio);
        muacNone = findViewById(R.id.muac_none);

        switch (outbreak.getMuacUnit()) {
            case 1:
                muacRadio.check(R.id.muac_unit_cm);
                CURRENT_MUAC_UNIT = 1;
                break;
            case 2:
                muacRadio.check(R.id.muac_unit_mm);
                CURRENT_MUAC_UNIT = 2;
                break;
            default:
                muacRadio.clearCheck();
                break;

        }

        // A saved no-MUAC state clears and disables the field before it is formatted.
        if (outbreak.getIsMuacNone()) {
            muacNone.setChecked(true);
            enableMuacNone();
        }
        convertMUAC(CURRENT_MUAC_UNIT);

        // Same pattern as the no-weight box. Afterwards handleMuacBox re-evaluates the sign; once
        // the field is empty, it restores the checkbox from the stored flag.
        muacNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!muacNone.isChecked()) {
                    muacText.setEnabled(true);
                    muacRadio.getChildAt(0).setEnabled(true);
                    muacRadio.getChildAt(1).setEnabled(true);
                    switch (outbreak.getMuacUnit()) {
                        case 1:
                            muacRadio.check(R.id.muac_unit_cm);
                            CURRENT_MUAC_UNIT = 1;
                            break;
                        case 2:
                            muacRadio.check(R.id.muac_unit_mm);
                            CURRENT_MUAC_UNIT = 2;
                            break;
                        default:
                            muacRadio.clearCheck();
                            break;
                    }
                } else {
                    enableMuacNone();
                }

                handleMuacBox();
            }
        });

        // Typing MUAC needs a unit, because the valid range and the cut-off depend on
        // CURRENT_MUAC_UNIT. With no unit checked, the field gives up focus and shows an error.
        muacText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (muacRadio.getCheckedRadioButtonId() == -1) {
                        ValidationErrorCodeUtils.showValidationErrorToast(getString(R.string.select_unit_error), MeasurementsActivity.this);
                        muacText.clearFocus();
                    }
                }
            }
        });

        // convertMUAC must run before CURRENT_MUAC_UNIT changes, because it compares the old unit
        // with the new one to decide whether to multiply or divide by 10.
        muacRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radio, int id) {
                switch (id) {
                    case R.id.muac_unit_cm:
                        convertMUAC(1);
                        CURRENT_MUAC_UNIT = 1;
                        break;
                    case R.id.muac_unit_mm:
                        convertMUAC(2);
                        CURRENT_MUAC_UNIT = 2;
                        break;
                }
            }
        });
    }

    /**
     * Commits the screen, which needs either a valid weight or a chosen gender; otherwise
     * validation error 9 is shown. A missing weight is estimated first. The view states are then
     * copied into the model and validated, and any difference from the stored record is written as
     * a Reassessment before saving and going back.
     */
    private void nextScreen() {
        if (outbreak.weightValid() || outbreak.getGender() != 0) {
            if (!outbreak.weightValid()) {
                estimateWeight();
            }

            // Gender and units are taken from the views at this point, so the model matches
            // exactly what is checked on screen.
            outbreak.setWeightNone(weightNone.isChecked());
            outbreak.setGender(genderRadio.getRadioValue());

            if (weightNone.isChecked()) {
                outbreak.setWeightUnit(0);
            } else {
                switch (weightUnitRadio.getCheckedRadioButtonId()) {
                    case R.id.assessment_weight_unit_kg:
                        outbreak.setWeightUnit(1);
                        break;
                    case R.id.assessment_weight_unit_lb:
                        outbreak.setWeightUnit(2);
                        break;
                    default:
                        outbreak.setWeightUnit(0);
                        break;
                }
            }
            outbreak.setIsMuacNone(muacNone.isChecked());

            if (muacNone.isChecked()) {
                outbreak.setMuac(0);
                outbreak.setMuacUnit(0);
            } else {
                if (!StringUtils.isBlank(muacText.getText().toString())) {
                    // Comma decimals are accepted: "12,5" parses as 12.5.
                    outbreak.setMuac(Double.parseDouble(muacText.getText().toString().replace(",", ".")));
                } else {
                    outbreak.setMuac(0);
                }

                switch (muacRadio.getCheckedRadioButtonId()) {
                    case R.id.muac_unit_cm:
                        outbreak.setMuacUnit(1);
                        break;
                    case R.id.muac_unit_mm:
                        outbreak.setMuacUnit(2);
                        break;
                    default:
                        outbreak.setMuacUnit(0);
                        break;
                }
            }

            // Severe malnutrition is recomputed from the current checkbox states just before
            // validation.
            malnutritionValueUpdate();

            // assessmentValid returns 0 for a valid model. Any other code is shown as an error,
            // and nothing is saved.
            int isInvalid = outbreak.assessmentValid();
            if (isInvalid != 0) {
                ValidationErrorCodeUtils.showValidationErrorToast(isInvalid, this);
                return;
            }

            boolean saved = true;

            // The stored record is the comparison base. If the model equals it, no entry is
            // written and the screen simply goes back.
            Outbreak compareDBOutbreak = SyncUtils.getCurrentOutbreak().getOutbreak();
            if (!outbreak.equals(compareDBOutbreak)) {
                Reassessment reassessment = new Reassessment();
                // The description starts with the "changed" string. It then appends a "from … to
                // …" phrase ending in a comma for each of age, weight, gender and malnutrition
                // status that differs.
                StringBuilder assessmentBuilder = new StringBuilder(getString(R.string.changed));
                if ((outbreak.getAgeMonth() != compareDBOutbreak.getAgeMonth()) || (outbreak.getAgeYear() != compareDBOutbreak.getAgeYear())) {
                    assessmentBuilder.append(getString(R.string.age_from));
                    assessmentBuilder.append(AgeUtils.formatAgeDisplay(compareDBOutbreak.getAgeMonth(), compareDBOutbreak.getAgeYear(), getResources()));
                    assessmentBuilder.append(getString(R.string.to));
                    assessmentBuilder.append(AgeUtils.formatAgeDisplay(outbreak.getAgeMonth(), outbreak.getAgeYear(), getResources()));
                    assessmentBuilder.append(",");
                }
                // Weights are compared in kilograms, so a unit switch that shows the same mass is
                // not reported. A change between estimated and measured is reported even when the
                // number is unchanged.
                if (WeightUtils.changeToKg(compareDBOutbreak.getWeight(), compareDBOutbreak.getWeightUnit()) != WeightUtils.changeToKg(outbreak.getWeight(), outbreak.getWeightUnit())
                        || outbreak.weightEstimated() != compareDBOutbreak.weightEstimated()) {
                    // When the raw number is unchanged yet the check above fired, only the
                    // estimated state or the unit changed, and the estimated-to-measured phrase is
                    // prepended.
                    if (outbreak.getWeight() == compareDBOutbreak.getWeight()) {
                        assessmentBuilder.append(getString(R.string.weight_estimated_to_measure));
                    }
                    assessmentBuilder.append(getString(R.string.weight_from));
                    assessmentBuilder.append(WeightUtils.displayWeight(compareDBOutbreak.getWeight(), 1));
                    assessmentBuilder.append(" ");
                    // Unit labels read kg for unit 1 and lbs for any other value, including 0.
                    assessmentBuilder.append(compareDBOutbreak.getWeightUnit() == 1 ? getResources().getString(R.string.weight_units_kg) : getResources().getString(R.string.weight_units_lbs));
                    assessmentBuilder.append(" to ");
                    assessmentBuilder.append(WeightUtils.displayWeight(outbreak.getWeight(), 1));
                    assessmentBuilder.append(" ");
                    assessmentBuilder.append(outbreak.getWeightUnit() == 1 ? getResources().getString(R.string.weight_units_kg) : getResources().getString(R.string.weight_units_lbs));
                    assessmentBuilder.append(",");
                }
                if (outbreak.getGender() != compareDBOutbreak.getGender()) {
                    assessmentBuilder.append(getString(R.string.gender_from));
                    assessmentBuilder.append(AgeUtils.getGender(compareDBOutbreak.getGender(), getResources()));
                    assessmentBuilder.append(getString(R.string.to));
                    assessmentBuilder.append(AgeUtils.getGender(outbreak.getGender(), getResources()));
                    assessmentBuilder.append(",");
                }
                if (outbreak.getDangerSigns().malnourished() != compareDBOutbreak.getDangerSigns().malnourished()) {
                    assessmentBuilder.append(getString(R.string.malnutrition_status_from));
                    assessmentBuilder.append(compareDBOutbreak.getDangerSigns().malnourished() ? getResources().getString(R.string.yes) : getResources().getString(R.string.no));
                    assessmentBuilder.append(getString(R.string.to));
                    assessmentBuilder.append(outbreak.getDangerSigns().malnourished() ? getResources().getString(R.string.yes) : getResources().getString(R.string.no));
                    assessmentBuilder.append(",");
                } else if (outbreak.getDangerSigns().malnourished() && compareDBOutbreak.getDangerSigns().malnourished()) {
                    assessmentBuilder.append(getString(R.string.malnutrition_signs_text));
                    assessmentBuilder.append(" ");
                }

                reassessment.setDescription(assessmentBuilder.toString());
                reassessment.setModifiedDate(Calendar.getInstance().getTime());
                reassessment.setType(getString(R.string.updated));
                // Marked as pending so that a later sync pushes the entry.
                reassessment.setPushPending(true);
                outbreak.getReassessment().add(reassessment);
                // The edited model replaces the one in the local holder before saveOutbreak runs.
                getOutbreakLocal().setOutbreak(outbreak);
                saved = saveOutbreak();
                // On a failed save the dialog sends the user to the outbreak list, and backPress
                // is skipped because saved is false.
                if (!saved) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.syncing)
                            .setMessage(R.string.can_not_save)
                            .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(),
                                    OutbreakListActivity.class);
                            startActivity(intent);
                        }
                    }).show();
                }
            }
            if (saved) {
                backPress();
            }
        } else {
            // Neither a valid weight nor a gender is set.
            ValidationErrorCodeUtils.showValidationErrorToast(9, this);
        }
    }

    /**
     * The valid range is 5–30 for centimetres and 50–300 for any other unit, the same band
     * expressed in millimetres. Unparseable text counts as invalid. Example: "12,5" in cm passes,
     * while "350" in mm fails.
     */
    private boolean isMuacInvalid(Editable editable) {
        Double muac;
        try {
            muac = Double.parseDouble(editable.toString().replace(",", "."));
        } catch (NumberFormatException e) {
            return true;
        }
        if (CURRENT_MUAC_UNIT == 1) {
            return muac < 5 || muac > 30;
        } else {
            return muac < 50 || muac > 300;
        }
    }

    /**
     * Compares the typed MUAC with a cut-off of 115, or 110 for a patient six months old or
     * younger, divided by 10 when centimetres are shown. Example: for a 4-month-old in cm the
     * cut-off is 11.0, so 10.8 checks the MUAC sign, while a 2-year-old at 11.6 cm stays below no
     * cut-off and falls through.
     */
    private void handleMuacBox() {

        Double myMuac = Double.valueOf(115);


        if (outbreak.getAgeYear() == 0 && outbreak.getAgeMonth() <= 6) {
            myMuac = Double.valueOf(110);
        }
        if (CURRENT_MUAC_UNIT == 1) {
            myMuac = myMuac / 10;
        }

        if (!muacText.getText().toString().isEmpty() && (Double.parseDouble(muacText.getText().toString().replace(",", ".")) < myMuac)) {
            muacBoxV2.setChecked(true);
            outbreak.getDangerSigns().setMalnutritionMUAC(1);
            if (outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()) {
                outbreak.getDangerSigns().setMalnourishmentEstimated(true);
            }
        } else {
            // At or above the cut-off, the box falls back to the flag held on the base class's
            // outbreak field rather than simply unchecking.
            muacBoxV2.setChecked(super.outbreak.getDangerSigns().getMalnutritionMUAC() == 1);
            outbreak.getDangerSigns().setMalnutritionMUAC(muacBoxV2.isChecked() ? 1 : 2);
            if (outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()) {
                outbreak.getDangerSigns().setMalnourishmentEstimated(true);
            }
        }
    }

    /**
     * Clearing the text fires the MUAC watcher, which, since the field is now empty, restores the
     * checkbox from the model.
     */
    private void enableMuacNone() {
        muacText.setText("");
        muacText.setEnabled(false);
        muacText.clearFocus();
        muacRadio.getChildAt(0).setEnabled(false);
        muacRadio.getChildAt(1).setEnabled(false);
    }

    /**
     * Re-renders the whole screen from the model on every resume. Units, the MUAC field, the
     * visibility of the no-weight box and the card, gender and the malnutrition display are all
     * re-derived, so this method must stay in step with setup().
     */
    private void update() {
        mode = outbreak.getDecisionMode();
        if (mode == 2) {
            weightNone.setVisibility(View.VISIBLE);
        }

        if (outbreak.getMalnutritionDecision() == 1) {
            showVersionBasedMalnutritionCard();
        }

        // Runs before updateAgeDisplay, which may reset sign flags for older patients.
        clearSevereMalnutritionWithoutMuacOrSigns();

        clearSevereMalnutritionWithoutMuacOrSigns();

        updateAgeDisplay();
        updateWeightDisplay();
        switch (outbreak.getMuacUnit()) {
            case 1:
                muacRadio.check(R.id.muac_unit_cm);
                CURRENT_MUAC_UNIT = 1;
                break;
            case 2:
                muacRadio.check(R.id.muac_unit_mm);
                CURRENT_MUAC_UNIT = 2;
                break;
            default:
                muacRadio.clearCheck();
                break;
        }

        if (outbreak.getIsMuacNone()) {
            muacNone.setChecked(true);
            enableMuacNone();
        }
        convertMUAC(CURRENT_MUAC_UNIT);

        // MUAC is offered only to patients under five years of age.
        if (outbreak.getAgeYear() < 5) {
            muacLayout.setVisibility(View.VISIBLE);
        } else {
            muacLayout.setVisibility(View.GONE);
        }
        genderRadio.setRadioValue(outbreak.getGender());

        updateMalnutritionDisplay();
    }

    /**
     * Parses the current text, treating blank as 0 and a comma as a dot. It scales by 10 only when
     * the requested unit differs from CURRENT_MUAC_UNIT (multiplying for any target other than 1)
     * and writes the result back without trailing zeros. Example: "12.5" cm to mm gives "125",
     * "125" to cm gives "12.5", and 0 gives an empty field.
     */
    private void convertMUAC(int newMuacUnit) {
        String muacString;
        double muacVal = Double.parseDouble(!StringUtils.isBlank(muacText.getText().toString().replace(",", ".")) ? muacText.getText().toString().replace(",", ".") : "0");
        if (CURRENT_MUAC_UNIT != newMuacUnit) {
            if (newMuacUnit != 1) {
                muacVal = muacVal * 10;
            } else {
                muacVal = muacVal / 10;
            }
        }
        if (muacVal != 0) {
            muacString = "" + new DecimalFormat("####.###").format(muacVal);
        } else {
            muacString = "";
        }
        muacText.setText(muacString);
        // Keeps the cursor at the end of the rewritten text.
        muacText.setSelection(muacString.length());
    }

    /**
     * The card is shown under any malnutrition decision other than 2; nothing here ever hides it.
     */
    private void showVersionBasedMalnutritionCard() {

        if (outbreak.getMalnutritionDecision() == 2) {
            return;
        }

        malnutritionV2Card.setVisibility(View.VISIBLE);
    }

    /**
     * Wasting alone does not keep the flag. A malnourished model whose MUAC and clinical-sign
     * flags are both not 1 gets severe malnutrition set to 2.
     */
    private void clearSevereMalnutritionWithoutMuacOrSigns() {
        if (outbreak.getDangerSigns().malnourished() &&
                outbreak.getDangerSigns().getMalnutritionMUAC() != 1 &&
                outbreak.getDangerSigns().getMalnutritionClinicalSigns() != 1) {
            outbreak.getDangerSigns().setSevereMalnutrition(2);
        }
    }

    /**
     * Gender is copied from the radio first, so the serialized model matches the screen. The
     * baseline is saved too, so the back check still compares against the original state after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outbreak.setGender(genderRadio.getRadioValue());
        outState.putSerializable(SAVED_MEASUREMENT_BREAK, outbreak);
        outState.putSerializable(SAVED_MEASUREMENT_INITIAL, initialOutbreak);
        outState.putBoolean("FROM_DISCHARGE", fromDischarge);
        outState.putInt("FLUID_OVERLOAD", fluidOverloadRadio);
        outState.putInt("PREGNANCY", pregnancyRadioValue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the views always
        // reflect the model.
        update();
        handleCursor();
    }

    /**
     * Places the cursor after the trimmed weight text.
     */
    private void handleCursor() {
        weightText.setSelection(weightText.getText().toString().trim().length());
    }

    /**
     * Both the focus listener and the text watcher call this method; the null check keeps a second
     * dialog from opening while one is already shown.
     */
    private void selectAge() {
        if (ageDialog != null) {
            return;
        }

        ageDialog = new AgeDialog(MeasurementsActivity.this, outbreak.getAgeDOB(), outbreak.getAgeMonth(), outbreak.getAgeYear());
        // On dismissal the dialog writes its result into the model. Only when an age was actually
        // set are the estimate limit, the weight estimate and the malnutrition display recomputed.
        // Clearing the reference lets a later focus or text change open a new dialog.
        ageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                boolean ageSet = ((AgeDialog) dialog).populateAge(outbreak);
                updateAgeDisplay();
                ageDialog = null;

                if (ageSet) {
                    ageCheckForEstimate();
                    handleWeightEstimates();
                    updateMalnutritionDisplay();
                }

                ActivityUtil.hideKeyboard(MeasurementsActivity.this);
            }
        });

        ageDialog.show();
    }

    /**
     * Returns true when the patient is at or above the age limit beyond which the malnutrition
     * card is withdrawn. The limit is 5 years, or 7 years for the method equal to that
     * OutputService constant. Example: a 6-year-old gives true normally and false under that
     * method.
     */
    private boolean manageMalnutrition() {

        int canManageMalnutrition = OutputService.DHAKA_SERVICE;

        int ageLimitToCalculateMalnutrition = 5;
        if (outbreak.getMethod() == canManageMalnutrition) {
            ageLimitToCalculateMalnutrition = 7;
        }

        return outbreak.getAgeYear() >= ageLimitToCalculateMalnutrition;
    }

    /**
     * Above the limit, the card is hidden and all three sign flags are reset to 0. Below it, the
     * card is shown, with the MUAC extra text hidden for infants six months or younger and
     * restored for older children. Decision 2 skips all of this.
     */
    private void manageMalnutritionDisplayForAge() {

        if (outbreak.getMalnutritionDecision() == 2) {
            return;
        }

        if (manageMalnutrition()) {
            if (malnutritionV2Card.getVisibility() == View.VISIBLE) {
                malnutritionV2Card.setVisibility(View.GONE);
            }
            outbreak.getDangerSigns().setMalnutritionMUAC(0);
            outbreak.getDangerSigns().setMalnutritionClinicalSigns(0);
            outbreak.getDangerSigns().setMalnutritionWaisting(0);
        } else {
            if (outbreak.getAgeYear() == 0 && outbreak.getAgeMonth() <= 6) {
                showVersionBasedMalnutritionCard();
                if (muacBoxV2.getVisibility() == View.VISIBLE) {
                    muacExtraTextV2.setVisibility(View.GONE);
                }
            } else {
                if (muacExtraTextV2.getVisibility() == View.GONE) {
                    muacBoxV2.setVisibility(View.VISIBLE);
                    muacExtraTextV2.setVisibility(View.VISIBLE);
                }
                showVersionBasedMalnutritionCard();
            }
        }
    }

    /**
     * Asks the calculation service for the patient's method whether the age in years is within its
     * limit for weight estimates.
     */
    private void ageCheckForEstimate() {
        checkAge = OutputService.getCalculationService(outbreak.getMethod())
                .checkAgeLimitForWeightEstimate(outbreak.getAgeYear());
    }

    /**
     * The watcher is detached while the text is set, because writing the formatted age would
     * otherwise call selectAge and reopen the dialog.
     */
    private void updateAgeDisplay() {
        ageText.removeTextChangedListener(ageTextWatcher);
        if (outbreak.ageValid()) {
            ageText.setText(AgeUtils.formatAgeDisplay(outbreak.getAgeMonth(), outbreak.getAgeYear(), getResources()));
            manageMalnutritionDisplayForAge();
        } else {
            ageText.setText("");
        }
        ageCheckForEstimate();

        ageText.addTextChangedListener(ageTextWatcher);
    }

    /**
     * Converts the model's weight between the unit last shown and the model's unit for display,
     * then makes the model's unit current. Example: right after a kg-to-lb switch,
     * CURRENT_WEIGHT_UNIT is still 1 here while the model says 2. The watcher is detached, so the
     * written text is not parsed back into the model.
     */
    private void updateWeightDisplay() {
        weightText.removeTextChangedListener(weightTextWatcher);
        double weight = WeightUtils.convertWeight(outbreak.getWeight(), CURRENT_WEIGHT_UNIT, outbreak.getWeightUnit());
        CURRENT_WEIGHT_UNIT = outbreak.getWeightUnit();

        if (weight > 0) {
            weightText.setText(WeightUtils.displayWeight(weight, CURRENT_WEIGHT_UNIT));
            handleCursor();
        } else {
            weightText.setText("");
        }

        // A saved no-weight state is restored only in decision mode 2.
        if (mode == 2 && outbreak.isWeightNone()) {
            weightNone.setChecked(true);
            enableWeightNone();
        }

        updateWeightWarnings();

        weightText.addTextChangedListener(weightTextWatcher);
    }

    /**
     * On the checkbox click path, clearing the text zeroes the model weight through the watcher.
     * Called from updateWeightDisplay, the watcher is detached at that moment, so the model keeps
     * its weight.
     */
    private void enableWeightNone() {
        weightText.setText("");
        weightText.setEnabled(false);
        weightText.clearFocus();
        weightUnitRadio.getChildAt(0).setEnabled(false);
        weightUnitRadio.getChildAt(1).setEnabled(false);
    }

    /**
     * Re-syncs the checkboxes from the model, then colours the weight-for-age warning.
     */
    private void updateMalnutritionDisplay() {
        muacBoxV2.setChecked(outbreak.getDangerSigns().getMalnutritionMUAC() == 1);
        clinicalSignsBoxV2.setChecked(outbreak.getDangerSigns().getMalnutritionClinicalSigns() == 1);
        waistingBoxV2.setChecked(outbreak.getDangerSigns().getMalnutritionWaisting() == 1);
        WeightChart weightChart = OutputService.getWeightDistribution(outbreak.getAgeYear(), outbreak.getAgeMonth(), outbreak.getAgeDOB(), outbreak.getGender());

        // Example: with a chart malnutrition weight of 8.0 kg, a given 7.5 kg gets the warning
        // background and 9.0 kg gets the other colour. With no given weight or a blank warning
        // text, both warning views are hidden.
        if (outbreak.weightIsGiven() && setMalnutritionWarning()) {
            if (WeightUtils.changeToKg(outbreak.getWeight(), outbreak.getWeightUnit()) <= weightChart.getMalnutritionWeight()) {
                warningV2color.setBackgroundColor(getResources().getColor(R.color.warning_color_background));
            } else {
                warningV2color.setBackgroundColor(getResources().getColor(R.color.dehydration_status_no));
            }
        } else {
            malnutritionWarning.setVisibility(View.GONE);
            warningV2color.setVisibility(View.GONE);
        }
    }

    /**
     * Severe malnutrition is 1 when any of the three boxes is checked, and 2 otherwise.
     */
    private void malnutritionValueUpdate() {
        outbreak.getDangerSigns().setSevereMalnutrition(muacBoxV2.isChecked() || clinicalSignsBoxV2.isChecked() || waistingBoxV2.isChecked() ? 1 : 2);
    }

    /**
     * Always writes the warning text and returns whether it is non-blank, showing both warning
     * views in that case. Hiding them is left to the caller.
     */
    private boolean setMalnutritionWarning() {
        String warningText = WeightUtils.malnutritionTextV2(outbreak, CURRENT_WEIGHT_UNIT);
        malnutritionWarning.setText(warningText);
        if (StringUtils.isNotBlank(warningText)) {
            if (malnutritionWarning.getVisibility() == View.GONE) {
                malnutritionWarning.setVisibility(View.VISIBLE);
            }

            if (warningV2color.getVisibility() == View.GONE) {
                warningV2color.setVisibility(View.VISIBLE);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * A given weight only refreshes the malnutrition estimate; a missing weight is estimated when
     * the model allows it.
     */
    private void handleWeightEstimates() {
        if (outbreak.weightIsGiven()) {
            updateSevereMalnutritionEstimate();
        } else if (outbreak.weightCanBeEstimated()) {
            estimateWeight();
        }
    }

    /**
     * Nothing happens under decision 2. When checkAge is true, the display is refreshed only if a
     * dehydration status is set.
     */
    private void updateSevereMalnutritionEstimate() {

        if (outbreak.getMalnutritionDecision() == 2) {
            return;
        }

        if (checkAge) {
            if (outbreak.getDehydrationStatus() != 0) {
                updateMalnutritionDisplay();
            }
        } else {
            updateMalnutritionDisplay();
        }
    }

    /**
     * Unless malnourishment was entered by hand, the estimated status follows the guide's result.
     */
    private void handleMalnutritionGuideChanges() {
        if (!outbreak.getDangerSigns().malnourishmentManualInput()) {
            outbreak.getDangerSigns().setMalnourishmentEstimated(outbreak.getDangerSigns().malnourishmentByGuide());
        }
    }

    /**
     * No estimate is made without a valid age or in decision mode 2. Estimates are always in
     * kilograms, and the malnourished table is used when the patient is already malnourished.
     */
    private void estimateWeight() {

        if (!outbreak.ageValid()) {
            return;
        }

        if (outbreak.getDecisionMode() == 2) {
            return;
        }

        double weight = outbreak.getDangerSigns().malnourished()
                ? OutputService.getMalnourishedWeight(outbreak.getAgeYear(), outbreak.getAgeMonth(), outbreak.getAgeDOB(), outbreak.getGender())
                : OutputService.estimateWeight(outbreak.getAgeYear(), outbreak.getAgeMonth(), outbreak.getAgeDOB(), outbreak.getGender());

        // Setting the current and model units to 1 together makes updateWeightDisplay show the
        // number unconverted. The later kg check then matches the current unit, so its listener
        // does nothing.
        CURRENT_WEIGHT_UNIT = 1;
        outbreak.setWeightUnit(1);
        // The given weight is zeroed while the weight itself is set, so no user-entered value is
        // recorded for an estimate.
        outbreak.setWeightGiven(0);
        outbreak.setWeight(weight);
        updateWeightDisplay();
        weightUnitRadio.check(R.id.assessment_weight_unit_kg);
    }

    /**
     * Parses the edited text, with a comma read as a dot, into both the weight and the given
     * weight in the model's current unit; "12,5" stores 12.5. Unparseable or non-positive text
     * stores 0 for both, and under decision 1 the malnutrition estimate is then refreshed without
     * estimating a weight.
     */
    private void handleWeightType(Editable e) {
        if (e != null) {
            isWeightEnteredManual = true;
            String weightStr = e.toString().replace(",", ".");

            double weightGiven = 0;
            try {
                weightGiven = Double.parseDouble(weightStr);
            } catch (Exception exc) {
                //Empty
            }
            if (weightGiven > 0) {
                outbreak.setWeight(weightGiven);
                outbreak.setWeightGiven(weightGiven);
                handleWeightEstimates();
            } else {
                outbreak.setWeight(0);
                outbreak.setWeightGiven(0);
                if (outbreak.getMalnutritionDecision() == 1) {
                    updateSevereMalnutritionEstimate();
                }
            }
            updateWeightWarnings();
            isWeightEnteredManual = false;
        }
    }

    /**
     * The indicator appears only for a valid weight and reads estimated or measured. INVISIBLE
     * rather than GONE keeps its space in the layout.
     */
    private void updateWeightWarnings() {
        if (outbreak.weightValid()) {
            weightIndicator.setVisibility(View.VISIBLE);
            if (outbreak.weightEstimated()) {
                weightIndicator.setText(R.string.estimated);
                weightIndicator.setTextColor(getResources().getColor(R.color.weight_estimated_color));
            } else {
                weightIndicator.setText(R.string.measured);
                weightIndicator.setTextColor(getResources().getColor(R.color.weight_measured_color));
            }
        } else {
            weightIndicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_measurements, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * MUAC view state is copied into the model first, so the comparison sees it. A first press
     * with differing measurements only shows a toast and sets DISCARD_CHANGES; the next press
     * leaves without saving.
     */
    private void handleBack() {
        saveMeasurementData();
        if (!DISCARD_CHANGES) {
            if (!Outbreak.compareMeasurement(initialOutbreak, outbreak)) {
                Toast.makeText(MeasurementsActivity.this, getResources().getString(R.string.results_fields_changed), Toast.LENGTH_LONG).show();
                DISCARD_CHANGES = true;
            } else {
                backPress();
            }
        } else {
            backPress();
        }
    }

    /**
     * CLEAR_TOP removes any activities above an existing ReassessmentActivity in the task. This
     * screen then finishes.
     */
    private void backPress() {
        Intent intent = new Intent(MeasurementsActivity.this, ReassessmentActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (fromDischarge) {
            intent.putExtra("FROM_DISCHARGE", true);
        }

        intent.putExtra("FLUID_OVERLOAD", fluidOverloadRadio);
        intent.putExtra("PREGNANCY", pregnancyRadioValue);
        startActivity(intent);
        finish();
    }

    /**
     * The same MUAC copy as in nextScreen, without validation or saving.
     */
    private void saveMeasurementData() {

        outbreak.setIsMuacNone(muacNone.isChecked());

        if (muacNone.isChecked()) {
            outbreak.setMuac(0);
            outbreak.setMuacUnit(0);
        } else {
            if (!StringUtils.isBlank(muacText.getText().toString())) {
                outbreak.setMuac(Double.parseDouble(muacText.getText().toString().replace(",", ".")));
            } else {
                outbreak.setMuac(0);
            }

            switch (muacRadio.getCheckedRadioButtonId()) {
                case R.id.muac_unit_cm:
                    outbreak.setMuacUnit(1);
                    break;
                case R.id.muac_unit_mm:
                    outbreak.setMuacUnit(2);
                    break;
                default:
                    outbreak.setMuacUnit(0);
                    break;
            }
        }
    }

    /**
     * The up button goes through the same back check as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            handleBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An open age dialog is dismissed on a configuration change. Clearing the reference lets
     * selectAge open a new one afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ageDialog != null) {
            ageDialog.dismiss();
            ageDialog = null;
        }
    }
}
