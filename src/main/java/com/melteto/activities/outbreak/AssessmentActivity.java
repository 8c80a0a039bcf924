/*
 * Runs the assessment screen for one patient record: age through a dialog, weight entered or
 * estimated, MUAC, gender, pregnancy, a dehydration status picked directly or derived from marker
 * spinners, additional findings, danger signs and malnutrition checkboxes. All listeners read and
 * write the inherited outbreak model, and most end in updateNext, which copies every widget into
 * the model through saveAssessmentData once isDataLoaded is set and recolours the next button from
 * planValidation. onCreate runs setup, update and a first weight estimate and then snapshots the
 * model; onResume runs update again and turns on saving; onPause saves. Back on a changed existing
 * record warns once and then restores the snapshot. Next validates, saves and opens the plan or
 * the patient chart.
 */
package com.melteto.activities.outbreak;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.melteto.R;
import com.melteto.adapters.EyesSpinnerAdapter;
import com.melteto.dialogs.AgeDialog;
import com.melteto.models.Outbreak;
import com.melteto.models.WeightChart;
import com.melteto.services.ConnectivityReceiver;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;
import com.melteto.utils.ValidationErrorCodeUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.utils.WeightUtils;
import com.melteto.widgets.AccordionWidget;
import com.melteto.widgets.CustomScrollView;
import com.melteto.widgets.RadioLayout;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public class AssessmentActivity extends SaveActivity {

    /**
     * Unit the MUAC text is currently written in: 1 for cm, 2 for mm, as the radio handling maps
     * them. It stays 0 until a unit is chosen. convertMUAC compares against it, so it must be
     * updated only after the text has been converted.
     */
    private int CURRENT_MUAC_UNIT;
    /**
     * Unit the weight text is currently shown in: 1 for kg, 2 for lb. updateWeightDisplay converts
     * from this unit to the model's unit and then copies the model's unit here. weightUnitListener
     * compares the newly checked unit against it, so re-checking the same unit does nothing.
     */
    private int CURRENT_WEIGHT_UNIT;

    /**
     * Armed by the first back press that finds changes on an existing record. The next back press
     * then goes straight to handleBack.
     */
    private boolean DISCARD_BOOLEAN = false;

    // activity variables
    private boolean isDataLoaded = false;
    /**
     * True when the record had no id at setup. New records skip the change warning on back and are
     * saved as edited instead of being reverted to the snapshot.
     */
    private boolean isNewRecord = false;

    // views
    private AgeDialog ageDialog;
    /**
     * Created on first onResume and registered for "SYNC_RECORDS" broadcasts. onPause unregisters
     * it.
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * True only while handleWeightType is processing the weight text.
     */
    private boolean isWeightEnteredManual;

    private CustomScrollView scrollView;
    private EditText ageText;
    private EditText weightText;
    private EditText muacText;
    private CheckBox weightNone;
    private CheckBox muacNone;
    private TextView weightIndicator;
    private RadioGroup weightUnitRadio;
    private RadioGroup muacRadio;
    /**
     * Kept in a field so update can detach it while it checks the saved unit, and reattach it
     * afterwards. Without that, restoring the unit would convert and overwrite the weight.
     */
    RadioGroup.OnCheckedChangeListener weightUnitListener;
    private View muacLayout;
    private RadioLayout pregnantRadio;
    private RadioLayout genderRadio;
    private RadioLayout dehydrationRadio;
    /**
     * Kept so updateDehydrationDisplay can detach it while setting the radio from the model.
     * Otherwise a programmatic value would run handleDehydrationChange again.
     */
    private RadioLayout.RadioCheckChangedListener dehydrationRadioCheckChangedListener;
    private TextView dehdyrationStatusText;
    private TextView buttonsDisabledText;
    private Button dehydrationExpandBtn;
    private View dehydrationMarkersView;
    private Spinner generalConditionSpinner;
    /**
     * Two option lists for general condition. updateAgeDisplay uses the over-5 list for the WHO
     * method at 5 years or older, and the under-5 list in every other case.
     */
    ArrayAdapter<CharSequence> generalConditionAdapterUnder5;
    ArrayAdapter<CharSequence> generalConditionAdapterOver5;
    private Spinner eyesSpinner;
    private Spinner thirstSpinner;
    private Spinner radialPulseSpinner;
    private TextView radialPulseText;
    private Spinner skinPinchSpinner;
    private TextView skinPinchText;
    private Spinner tearsSpinner;
    private TextView additionalFindingsTearsText;
    private Spinner respirationSpinner;
    private TextView additionalFindingsRespirationText;
    private Spinner additionFindingsRadialPulseSpinner;
    private TextView additionalFindingsRadialPulseText;
    private Spinner urinatedSpinner;
    private TextView additionalFindingsUrintedText;
    private View additionalFindingCard;
    private View malnutritionInfoBtn;
    private View malnutritionInfoPanel;
    private CardView malnutritionV2Card;
    private View malnutritionInfoBtnV2;
    private View malnutritionInfoPanelV2;
    private CheckBox muacBoxV2;
    private TextView muacExtraTextV2;
    private CheckBox clinicalSignsBoxV2;
    private CheckBox waistingBoxV2;
    private View clinicalSignsSeperatorV2;
    private View waistingSeperatorV2;
    private TextView warningV2color;
    private Switch temperatureSwitch;
    private RadioLayout temperatureRadio;
    private RadioLayout fastBreathingRadio;
    private RadioLayout unableToDrinkRadio;
    private RadioLayout convulsionsRadio;
    private Button nextButton;

    private TextView weightSuggestion, malnutritionWarning;
    /**
     * The age and weight watchers are kept so updateAgeDisplay and updateWeightDisplay can remove
     * them while writing text. textWatcher belongs to the MUAC field.
     */
    private TextWatcher ageTextWatcher, weightTextWatcher, textWatcher;
    /**
     * Shared by the five dehydration marker spinners. It is removed and re-added around
     * programmatic selections so that restoring saved markers does not recompute the status.
     */
    private AdapterView.OnItemSelectedListener dehydrationStatusChangeListener;
    /**
     * The focus listeners already on the fields before setup replaces them. The age one is still
     * called first from the new age listener.
     */
    private View.OnFocusChangeListener ageFocusListener, weightFocusListener;

    // validations
    private boolean checkAge;
    /**
     * Filled by reflection at the end of setup. handleCursor and removeFocus loop over the
     * EditText list, and the Spinner list goes to ViewUtils.disableViewsOnScroll.
     */
    List<EditText> editTextFieldList = new ArrayList<>();
    List<AccordionWidget> accordionWidgetFieldList = new ArrayList<>();
    List<RadioLayout> radioLayoutFieldList = new ArrayList<>();
    List<CheckBox> checkBoxFieldList = new ArrayList<>();
    List<Spinner> spinnerFieldList = new ArrayList<>();

    /**
     * Copy of the decision mode, taken in update. Mode 2 shows Save and the "no weight" box, and
     * sends next to the patient chart. Mode 1 shows the weight indicator.
     */
    private int mode;
    /**
     * Model as it stood when the screen first opened, including values filled in automatically.
     * Back compares against it and, for existing records, restores it.
     */
    private Outbreak initialOutbreak;
    /**
     * Its visibility decides whether the pregnancy answer is saved or replaced by 0.
     */
    private View pregnancyCardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment);

        setTitle(getResources().getString(R.string.title_activity_assessment));

        // An existing record with a valid plan in decision mode 1 is handed to
        // ReassessmentActivity without a transition, and this screen finishes. The return stops
        // setup from running on views that will never be shown.
        if (outbreak.getOutbreakId() != 0 && outbreak.planValid() && outbreak.getDecisionMode() == 1) {
            Intent reloadIntent = new Intent(this, ReassessmentActivity.class);
            startActivity(reloadIntent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        // The action bar is hidden while views are built and filled, then shown again once the
        // snapshot is taken.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setIcon(R.drawable.woodblock_tree);
            getActionBar().hide();
        }
        // Order matters: setup binds views and listeners, update fills them from the model, and
        // handleWeightEstimates may then store an estimated weight. The snapshot is taken after
        // all three.
        setup();
        update();
        handleWeightEstimates();

        // The snapshot is taken after setup, update and the first weight estimate, so values
        // filled in automatically on opening count as the starting state. SerializationUtils.clone
        // makes a deep copy, so later edits to outbreak leave the snapshot unchanged. After
        // recreation the snapshot saved with the instance state is used.
        initialOutbreak = savedInstanceState == null ? SerializationUtils.clone(outbreak)
                : (Outbreak) savedInstanceState.getSerializable("SAVED_ASSESSMENT_INITIAL");

        if (getActionBar() != null) {
            getActionBar().show();
        }
    }

    // Views
    private void setup() {

        // The scroll view is later paired with the spinner list for disableViewsOnScroll.
        scrollView = (CustomScrollView) findViewById(R.id.assessment_scroll_view);

        pregnancyCardView = findViewById(R.id.pregnancy_card_view);

        // The card is shown only for gender 2 aged 12 to 50 years, both bounds included. For
        // example, 50 years shows it and 51 hides it. This is decided once here from the model, so
        // a later gender or age change does not show or hide it.
        if (outbreak.getAgeYear() >= 12 && outbreak.getAgeYear() <= 50 && outbreak.getGender() == 2) {
            pregnancyCardView.setVisibility(View.VISIBLE);
        }
        else {
            pregnancyCardView.setVisibility(View.GONE);
        }


        // age input section
        ageText = (EditText) findViewById(R.id.age_text);

        // Whatever listener the field already had is chained before the dialog opens, so earlier
        // focus handling still runs. Gaining focus opens the age dialog.
        ageFocusListener = ageText.getOnFocusChangeListener();
        ageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(ageFocusListener != null)
                    ageFocusListener.onFocusChange(v, hasFocus);
                if (hasFocus) {
                    selectAge();
                }
            }
        });

        // Any edit in the age field opens the age dialog, and selectAge ignores repeats while a
        // dialog is open. updateAgeDisplay removes this watcher while it writes the formatted age,
        // so its own text does not reopen the dialog.
        ageTextWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                selectAge();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        };
        // For non-empty text that is in range and typed while the field has focus, handleMuacBox
        // sets the box from the size threshold. In every other case, including empty text and text
        // written by code while the field is unfocused, the box mirrors the model's MUAC flag, and
        // the flag is normalised so that 0 becomes 2. With malnutrition decision 1, a
        // non-malnourished record is then marked as an estimated malnourishment.
        textWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (! s.toString().isEmpty()){
                    if (!isMuacInvalid(s) && muacText.isFocused()) {
                        handleMuacBox();
                    } else {
                        muacBoxV2.setChecked(outbreak.getDangerSigns().getMalnutritionMUAC() == 1);
                        outbreak.getDangerSigns().setMalnutritionMUAC(muacBoxV2.isChecked() ? 1 : 2);
                        if (outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()) {
                            outbreak.getDangerSigns().setMalnourishmentEstimated(true);
                        }
                    }
                }
                else {
                    muacBoxV2.setChecked(outbreak.getDangerSigns().getMalnutritionMUAC() == 1);
                    outbreak.getDangerSigns().setMalnutritionMUAC(muacBoxV2.isChecked() ? 1 : 2);
                    if (outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()) {
                        outbreak.getDangerSigns().setMalnourishmentEstimated(true);
                    }
                }

                updateNext();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        };

        pregnantRadio = (RadioLayout) findViewById(R.id.input_is_pregnant);
        // Only the next button is refreshed here. The pregnancy value is read from the radio in
        // saveAssessmentData.
        pregnantRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {

            @Override
            public void onClicked(RadioLayout radioLayout, int value) {
                updateNext();
            }
        });


        dehdyrationStatusText = (TextView) findViewById(R.id.dehydration_status_text);

        ageText.addTextChangedListener(ageTextWatcher);

        // weight input section
        weightText = (EditText) findViewById(R.id.weight_text);

        weightText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(outbreak.getWeight() <= 0){
                        handleWeightEstimates();
                        updateNext();
                    }
                    ViewUtils.hide_keyboard_from(AssessmentActivity.this, weightText);
                }
                return false;
            }
        });

        weightNone = (CheckBox) findViewById(R.id.discharge_weight_none);

        weightFocusListener = weightText.getOnFocusChangeListener();
        // Gaining focus with no unit checked shows an error and drops focus again, because typed
        // numbers would have no unit. Losing focus estimates a weight if none is stored. Gaining
        // focus on an estimated weight clears the text, so a measured value can be typed; that
        // clear runs the weight watcher, which zeroes the stored weight.
        weightText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    weightText.setCursorVisible(true);
                    if (weightUnitRadio.getCheckedRadioButtonId() == -1) {
                        ValidationErrorCodeUtils.showValidationErrorToast(getString(R.string.select_unit_error), AssessmentActivity.this);
                        weightText.clearFocus();
                        weightText.setCursorVisible(false);
                        return;
                    }
                }

                if (! b) {
                    if(outbreak.getWeight() <= 0){
                        handleWeightEstimates();
                    }
                    removeFocus();
                }
                else if(outbreak.weightEstimated()){
                    weightText.setText("");
                }
            }
        });

        // Each edit is parsed straight into the model through handleWeightType, then the next
        // button is re-evaluated.
        weightTextWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                handleWeightType(s);
                updateNext();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        };

        weightText.addTextChangedListener(weightTextWatcher);

        // Unchecking "no weight" re-enables the field and both unit buttons and re-checks the
        // model's unit (1 kg, 2 lb, anything else clears). Calling check also runs
        // weightUnitListener. Checking the box clears and disables the field through
        // enableWeightNone.
        weightNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

                updateNext();

                removeFocus();
            }
        });
        // Add weight indicator underneath the weight box
        weightIndicator = (TextView) findViewById(R.id.weight_indicator);
        weightUnitRadio = (RadioGroup) findViewById(R.id.weight_unit_radio);
        // Maps the checked button to unit 1 or 2. Any other id, such as -1 after clearCheck, keeps
        // the current unit, so nothing changes. On a real change, the model's unit is set first.
        // updateWeightDisplay then converts the stored number from the old unit to the new one,
        // and handleWeightType stores the converted text as the given weight in the new unit.
        weightUnitListener = new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedWeightUnit = CURRENT_WEIGHT_UNIT;
                switch (checkedId) {
                    case R.id.assessment_weight_unit_kg:
                        selectedWeightUnit = 1;
                        break;
                    case R.id.assessment_weight_unit_lb:
                        selectedWeightUnit = 2;
                        break;
                }
                if(selectedWeightUnit !=  CURRENT_WEIGHT_UNIT ) {
                    outbreak.setWeightUnit(selectedWeightUnit);
                    updateWeightDisplay();
                    handleWeightType(weightText.getEditableText());
                }
            }
        };
        weightUnitRadio.setOnCheckedChangeListener(weightUnitListener);

        weightSuggestion = (TextView) findViewById(R.id.weight_suggestion);

        // gender
        genderRadio = (RadioLayout) findViewById(R.id.gender_radio);
        // Gender is written to the model at once because the weight estimate depends on it.
        genderRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {

            @Override
            public void onClicked(RadioLayout radioLayout, int value) {
                outbreak.setGender(value);
                handleWeightEstimates();

                ViewUtils.hide_keyboard_from(AssessmentActivity.this, genderRadio);
                updateNext();
            }
        });

        // dehydration section
        dehydrationRadio = (RadioLayout) findViewById(R.id.dehydration_radio);

        // A direct pick of a dehydration status. handleDehydrationChange collapses the markers and
        // copies the value into the status and the status given.
        dehydrationRadioCheckChangedListener = new RadioLayout.RadioCheckChangedListener() {

            public void onCheckedChanged(RadioLayout radioLayout, int checkedId) {
                handleDehydrationChange(checkedId);
                updateNext();
                removeFocus();
            }
        };
        dehydrationRadio.addRadioCheckChangedListener(dehydrationRadioCheckChangedListener);
        buttonsDisabledText = (TextView) findViewById(R.id.button_disabled_text);
        // With guide status 2 the note about disabled buttons is hidden.
        if(SettingsUtils.getGuideStatus() == 2){
            buttonsDisabledText.setVisibility(View.GONE);
        }
        dehydrationExpandBtn = (Button) findViewById(R.id.dehydration_status_expand);
        dehydrationMarkersView = findViewById(R.id.dehydration_status_markers);

        // Reveals the marker spinners and hides the expand button itself. Setup also calls it to
        // open the markers in guide mode.
        dehydrationExpandBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AssessmentActivity.this.dehydrationMarkersView.setVisibility(View.VISIBLE);
                AssessmentActivity.this.dehydrationExpandBtn.setVisibility(View.GONE);
                removeFocus();
                updateNext();

            }
        });

        // dehydration marker spinners
        generalConditionSpinner = (Spinner) findViewById(R.id.general_condition_spinner);

        // Both adapters are built once. updateAgeDisplay swaps between them as age and method
        // change.
        generalConditionAdapterUnder5 = ArrayAdapter.createFromResource(
                this, R.array.general_condition_array_under_5,
                android.R.layout.simple_spinner_item);
        generalConditionAdapterUnder5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        generalConditionAdapterOver5 = ArrayAdapter.createFromResource(
                this, R.array.general_condition_array_over_5,
                android.R.layout.simple_spinner_item);
        generalConditionAdapterOver5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        eyesSpinner = (Spinner) findViewById(R.id.eyes_spinner);
        // The eyes options depend on the calculation method of the record.
        EyesSpinnerAdapter eyesAdapter = EyesSpinnerAdapter.createFromResource(
                this, outbreak.getMethod());
        eyesSpinner.setAdapter(eyesAdapter);

        thirstSpinner = (Spinner) findViewById(R.id.thirst_spinner);
        ArrayAdapter<CharSequence> thirstAdapter = ArrayAdapter.createFromResource(
                this, R.array.thirst_array, android.R.layout.simple_spinner_item);
        thirstAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        thirstSpinner.setAdapter(thirstAdapter);

        radialPulseSpinner = (Spinner) findViewById(R.id.dehydration_radial_pulse_spinner);
        ArrayAdapter<CharSequence> pulseAdapter = ArrayAdapter.createFromResource(
                this, R.array.radial_pulse_array, android.R.layout.simple_spinner_item);
        pulseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // pulseAdapter is also used by the additional-findings radial pulse spinner, so both list
        // the same options.
        radialPulseSpinner.setAdapter(pulseAdapter);
        radialPulseText = (TextView) findViewById(R.id.dehydration_radial_pulse_text);

        skinPinchSpinner = (Spinner) findViewById(R.id.skin_pinch_spinner);
        ArrayAdapter<CharSequence> skinPinchAdapter = ArrayAdapter.createFromResource(
                this, R.array.skin_pinch_array, android.R.layout.simple_spinner_item);
        skinPinchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        skinPinchSpinner.setAdapter(skinPinchAdapter);
        skinPinchText = (TextView) findViewById(R.id.skin_pinch_text);


        //additional findings section
        tearsSpinner = (Spinner) findViewById(R.id.tears_spinner);
        additionalFindingsTearsText = (TextView) findViewById(R.id.tears_spinner_label);

        respirationSpinner = (Spinner) findViewById(R.id.respiration_spinner);
        additionalFindingsRespirationText = (TextView) findViewById(R.id.respiration_label);

        additionFindingsRadialPulseSpinner = (Spinner) findViewById(R.id.additional_findings_radial_pulse_spinner);
        additionalFindingsRadialPulseText = (TextView) findViewById(R.id.additional_findings_radial_pulse_text);

        urinatedSpinner = (Spinner) findViewById(R.id.urinated_spinner);
        additionalFindingsUrintedText = (TextView) findViewById(R.id.urinated_spinner_label);

        // general additional findings
        additionalFindingCard = findViewById(R.id.additional_findings_card);


        // Adapter: Tears
        ArrayAdapter<CharSequence> additionalFindingsTearsAdapter = ArrayAdapter.createFromResource(
                this, R.array.assessment_tears_array, android.R.layout.simple_spinner_item);
        additionalFindingsTearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tearsSpinner.setAdapter(additionalFindingsTearsAdapter);
        // Adapter: Respiration
        ArrayAdapter<CharSequence> additionalFindingsRespirationAdapter = ArrayAdapter.createFromResource(
                this, R.array.assessment_respiration_array, android.R.layout.simple_spinner_item);
        additionalFindingsRespirationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        respirationSpinner.setAdapter(additionalFindingsRespirationAdapter);
        // Adapter: radial pulse
        additionFindingsRadialPulseSpinner.setAdapter(pulseAdapter);
        // Adapter Urinated
        ArrayAdapter<CharSequence> additionalFindingsUrinetedAdapter = ArrayAdapter.createFromResource(
                this, R.array.assessment_urinated_array, android.R.layout.simple_spinner_item);
        additionalFindingsUrinetedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        urinatedSpinner.setAdapter(additionalFindingsUrinetedAdapter);

        // Adapters Listener
        AdapterView.OnItemSelectedListener additionalFindingsSpinnerListener = new AdapterView.OnItemSelectedListener() {
            // Additional findings only refresh the next button and drop focus here. Their values
            // are read in saveAssessmentData.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                updateNext();
                removeFocus();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        tearsSpinner.setOnItemSelectedListener(additionalFindingsSpinnerListener);
        respirationSpinner.setOnItemSelectedListener(additionalFindingsSpinnerListener);
        additionFindingsRadialPulseSpinner.setOnItemSelectedListener(additionalFindingsSpinnerListener);
        urinatedSpinner.setOnItemSelectedListener(additionalFindingsSpinnerListener);

        dehydrationStatusChangeListener = new AdapterView.OnItemSelectedListener() {
            // A marker choice recomputes the dehydration status from all markers and marks the
            // record as guided. It is attached only through addDehydrationMarkerListeners, after
            // update has set the saved selections.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                handleDehydrationMarkerChange();
                updateNext();
                removeFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateNext();
            }
        };


        // muac section
        muacNone = (CheckBox) findViewById(R.id.muac_none);
        // Works like the "no weight" box. Unchecking restores the model's MUAC unit, and the radio
        // listener then converts the text. Checking clears and disables the field. handleMuacBox
        // then re-evaluates the MUAC checkbox for the new text.
        muacNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                updateNext();
                removeFocus();
            }
        });

        muacLayout = findViewById(R.id.muac_layout);

        muacText = (EditText) findViewById(R.id.muac_text);
        // The model's number is written raw, for example "0.0". update later runs convertMUAC in
        // the same unit, which turns 0 into empty text and trims other values.
        muacText.setText(String.valueOf(outbreak.getMuac()));
        muacRadio = (RadioGroup) findViewById(R.id.muac_unit_radio);

        // Focus without a unit shows an error and is dropped again. Losing focus refreshes the
        // malnutrition boxes and warning.
        muacText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (muacRadio.getCheckedRadioButtonId() == -1) {
                        ValidationErrorCodeUtils.showValidationErrorToast(getString(R.string.select_unit_error), AssessmentActivity.this);
                        muacText.clearFocus();
                    }
                } else {
                    updateMalnutritionDisplay();
                }
            }
        });
        muacText.addTextChangedListener(textWatcher);

        // convertMUAC runs before CURRENT_MUAC_UNIT is updated, so it still sees the old unit and
        // converts. For example, "11.5" cm switched to mm becomes 11.5 × 10 = "115", and switching
        // back gives 115 / 10 = "11.5".
        muacRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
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


        malnutritionInfoBtn = findViewById(R.id.malnutrition_info_v2);
        malnutritionInfoPanel = findViewById(R.id.malnutrition_info_panel_v2);

        // Toggles the information panel between visible and gone.
        malnutritionInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (malnutritionInfoPanel.getVisibility() == View.GONE) {
                    malnutritionInfoPanel.setVisibility(View.VISIBLE);
                } else {
                    malnutritionInfoPanel.setVisibility(View.GONE);
                }
                removeFocus();
            }
        });


        malnutritionV2Card = (CardView) findViewById(R.id.malnutrition_version_two);

        // MALNUTRITION info Panel SEVERE

        malnutritionInfoBtnV2 = findViewById(R.id.malnutrition_info_v2);
        malnutritionInfoPanelV2 = findViewById(R.id.malnutrition_info_panel_v2);
        malnutritionInfoBtnV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(malnutritionInfoPanelV2.getVisibility() == View.GONE){
                    malnutritionInfoPanelV2.setVisibility(View.VISIBLE);
                } else {
                    malnutritionInfoPanelV2.setVisibility(View.GONE);
                }
                removeFocus();
            }
        });

        //MALNUTRITION BOXES

        muacBoxV2 = (CheckBox) findViewById(R.id.muac_box_v2);
        muacExtraTextV2 = (TextView) findViewById(R.id.muac_extra_text_v2);

        // Flips the model's MUAC flag: 1 becomes 2, and any other value becomes 1. Unchecking with
        // decision 1 lets the guide set the estimate again; checking marks a non-malnourished
        // record as an estimated malnourishment. The refresh chain that follows updates severe
        // malnutrition, the weight estimate, the boxes, and the status computed from the markers.
        muacBoxV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (outbreak.getDangerSigns().getMalnutritionMUAC() == 1){
                    outbreak.getDangerSigns().setMalnutritionMUAC(2);
                    if(outbreak.getMalnutritionDecision() == 1){
                        handleMalnutritionGuideChanges();
                    }
                } else {
                    outbreak.getDangerSigns().setMalnutritionMUAC(1);
                    if(outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()){
                        outbreak.getDangerSigns().setMalnourishmentEstimated(true);
                    }
                }

                // Weight focus is cleared first so its focus-loss estimate runs before the box
                // takes focus.
                if (weightText.hasFocus()){
                    weightText.clearFocus();
                }

                // handleDehydrationMarkerChange in this chain sets the record to guided and
                // recomputes the status from the markers, even if the status was picked on the
                // radio.
                muacBoxV2.requestFocus();
                malnutritionValueUpdate();
                handleWeightEstimates();
                updateMalnutritionDisplay();
                handleDehydrationMarkerChange();
                removeFocus();
                updateNext();
            }
        });


        clinicalSignsBoxV2 = (CheckBox) findViewById(R.id.clinical_signs_box_v2);
        waistingBoxV2 = (CheckBox) findViewById(R.id.waisting_box_v2);
        clinicalSignsSeperatorV2 = findViewById(R.id.clinical_signs_seperator_v2);
        waistingSeperatorV2 = findViewById(R.id.waisting_seperator_v2);

        // Same toggle and refresh chain as the MUAC box, applied to the clinical-signs flag.
        clinicalSignsBoxV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (outbreak.getDangerSigns().getMalnutritionClinicalSigns() == 1) {
                    outbreak.getDangerSigns().setMalnutritionClinicalSigns(2);
                    if(outbreak.getMalnutritionDecision() == 1){
                        handleMalnutritionGuideChanges();
                    }
                } else {
                    outbreak.getDangerSigns().setMalnutritionClinicalSigns(1);
                    if(outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()){
                        outbreak.getDangerSigns().setMalnourishmentEstimated(true);
                    }
                }

                if (weightText.hasFocus()){
                    weightText.clearFocus();
                }

                clinicalSignsBoxV2.requestFocus();
                malnutritionValueUpdate();
                handleWeightEstimates();
                updateMalnutritionDisplay();
                handleDehydrationMarkerChange();
                removeFocus();
                updateNext();
            }
        });

        // Same toggle and refresh chain as the MUAC box, applied to the wasting flag.
        waistingBoxV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (outbreak.getDangerSigns().getMalnutritionWaisting() == 1){
                    outbreak.getDangerSigns().setMalnutritionWaisting(2);
                    if(outbreak.getMalnutritionDecision() == 1){
                        handleMalnutritionGuideChanges();
                    }
                } else {
                    outbreak.getDangerSigns().setMalnutritionWaisting(1);
                    if(outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()){
                        outbreak.getDangerSigns().setMalnourishmentEstimated(true);
                    }
                }

                if (weightText.hasFocus()){
                    weightText.clearFocus();
                }

                waistingBoxV2.requestFocus();
                malnutritionValueUpdate();
                handleWeightEstimates();
                updateMalnutritionDisplay();
                handleDehydrationMarkerChange();
                removeFocus();
                updateNext();
            }
        });

        malnutritionWarning = (TextView)findViewById(R.id.weight_for_age_warning_v2);
        warningV2color = (TextView)findViewById(R.id.malnutrition_warning_color);

        //END OF MALNUTRITION BOXES

        //DANGER SIGNS
        //temperature
        temperatureSwitch = (Switch) findViewById(R.id.switch_temperatue_unit);
        // Checked means Fahrenheit labels and preference 1; unchecked means Celsius labels and
        // preference 2. Only the labels and the stored preference change, never the answer chosen
        // on the radio.
        temperatureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    temperatureRadio.setYesButtonText("< 95 F");
                    temperatureRadio.setThirdButtonText("> 100.3 F");
                    SettingsUtils.setPreferenceCVsFTemperature(1);
                } else {
                    temperatureRadio.setYesButtonText("< 35 C");
                    temperatureRadio.setThirdButtonText("> 37.9 C");
                    SettingsUtils.setPreferenceCVsFTemperature(2);
                }
            }
        });

        // temperatureRadio is looked up before setChecked because setChecked can fire the listener
        // above, which uses it.
        temperatureRadio = (RadioLayout) findViewById(R.id.temperature_radio);
        temperatureSwitch.setChecked(SettingsUtils.getPreferenceCVsFTemperature() == 1);

        // The labels are set explicitly because CompoundButton calls the listener only when
        // setChecked actually changes the state.
        temperatureRadio.setYesButtonText(temperatureSwitch.isChecked()? "< 95 F" : "< 35 C");
        temperatureRadio.setThirdButtonText(temperatureSwitch.isChecked()? "> 100.3 F": "> 37.9 C");
        temperatureRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout radioLayout, int value) {
                // Danger-sign answers go into the model at once. saveAssessmentData reads them
                // from the radios again later.
                outbreak.getDangerSigns().setTemperature(value);
                updateNext();
                removeFocus();
            }
        });

        // fast Breathing
        fastBreathingRadio = (RadioLayout) findViewById(R.id.fast_breathing_radio);
        fastBreathingRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout radioLyout, int value) {
                outbreak.getDangerSigns().setFastBreathing(value);
                updateNext();
                removeFocus();
            }
        });

        //unable to drink radio
        unableToDrinkRadio = (RadioLayout) findViewById(R.id.unable_to_drink_radio);
        unableToDrinkRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout radioLayout, int value) {
                outbreak.getDangerSigns().setUnableToDrink(value);
                updateNext();
                removeFocus();
            }
        });

        // Convulsions radio

        convulsionsRadio = (RadioLayout) findViewById(R.id.convulsions_radio);
        convulsionsRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout radioLayout, int value) {
                outbreak.getDangerSigns().setConvulsionsOrSeizures(value);
                updateNext();
                removeFocus();
            }
        });


        // next button of the assessment activity
        nextButton = (Button) findViewById(R.id.next_plan);

        // A record that already has an id shows Save. A record without one is marked new, which
        // changes how back behaves.
        if (outbreak.getOutbreakId() != 0) {
            nextButton.setText(R.string.save);
        } else {
            isNewRecord = true;
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextScreen();
                removeFocus();
            }
        });
        // The button always stays enabled. Its colour only hints at validity, and nextScreen
        // validates again.
        nextButton.setEnabled(true);

        // In guide status 1, for guided or new records, the direct status radio is disabled and
        // the markers are opened with the expand button hidden, so the status must come from the
        // markers. Otherwise the radio is shown and the markers start collapsed.
        if(SettingsUtils.getGuideStatus() == 1 &&
                (outbreak.isGuide() || outbreak.getOutbreakId() == 0)){
            ViewUtils.enableAllViews(dehydrationRadio, false);

            dehydrationExpandBtn.callOnClick();
            dehydrationExpandBtn.setVisibility(View.GONE);
        } else {
            dehydrationRadio.setVisibility(View.VISIBLE);
            dehydrationMarkersView.setVisibility(View.GONE);
        }

        // collects the EditText and Spinner fields of this activity by reflection
        for (Field field : AssessmentActivity.class.getDeclaredFields()) {
            // Each declared field whose declared type is exactly EditText or Spinner is read from
            // this instance. Subclass-typed fields do not match equals. Any exception is ignored
            // and the field is skipped. The reflection API does not guarantee field order.
            Object object = null;
            try {
                object = AssessmentActivity.class.getDeclaredField(field.getName()).get(this);

                if (field.getType().equals(EditText.class)){
                    editTextFieldList.add((EditText) object);

                }else if(field.getType().equals(Spinner.class)){
                    spinnerFieldList.add((Spinner) object);
                }
            } catch (Exception e) {
            }
        }
        // The collected spinners are handed, together with the scroll view, to
        // ViewUtils.disableViewsOnScroll.
        ViewUtils.disableViewsOnScroll(scrollView, new ArrayList<View>(spinnerFieldList));
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Widget values are flushed into the model before it is stored, so the bundle holds what
        // is on screen. The snapshot is stored too, so a recreated screen compares against the
        // original state and not the edited one.
        super.onSaveInstanceState(savedInstanceState);
        saveAssessmentData();
        savedInstanceState.putSerializable("SAVED_OUTCOME_BREAK", outbreak);
        savedInstanceState.putSerializable("SAVED_ASSESSMENT_INITIAL", initialOutbreak);
    }


    /**
     * Plausible MUAC range, bounds included: 5–30 in cm, 50–300 in mm. The text must parse as a
     * number, or it counts as invalid; callers pass non-empty text only.
     */
    private boolean isMuacInvalid(Editable s) {
        Double muacValue;
        try {
            muacValue = Double.parseDouble(s.toString().replace(",", "."));
        } catch (NumberFormatException e) {
            return true;
        }
        // Any unit other than 1, including 0 before a unit is chosen, is checked against the mm
        // range. For example, "12" is valid in cm but invalid in mm.
        if (CURRENT_MUAC_UNIT == 1) {
            return (muacValue < 5 || muacValue > 30);
        } else {
            return (muacValue < 50 || muacValue > 300);
        }
    }

    private void handleMuacBox() {
        // The threshold is 110 mm for children aged 0 years and at most 6 months, and 115 mm
        // otherwise. It is divided by 10 in cm, giving 11.0 and 11.5.
        Double muacValueMax = Double.valueOf(110);
        if (outbreak.getAgeYear() == 0 && outbreak.getAgeMonth() <= 6) {
            muacValueMax = Double.valueOf(110);
        } else {
            muacValueMax = Double.valueOf(115);
        }

        if(CURRENT_MUAC_UNIT == 1) {
            muacValueMax = muacValueMax / 10;
        }


        // Below the threshold, the box and flag are set. For example, 11.2 cm for a 2-year-old is
        // under 11.5, so it is checked. At or above the threshold, or with empty text, the box
        // falls back to the snapshot's flag, so only an automatic check is undone and a flag
        // present at opening stays.
        if (!muacText.getText().toString().isEmpty() && Double.parseDouble(muacText.getText().toString().replace(",", ".")) < muacValueMax) {
            muacBoxV2.setChecked(true);
            outbreak.getDangerSigns().setMalnutritionMUAC(1);
            if(outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()){
                outbreak.getDangerSigns().setMalnourishmentEstimated(true);
            }
        } else {
            muacBoxV2.setChecked(initialOutbreak.getDangerSigns().getMalnutritionMUAC() == 1);
            outbreak.getDangerSigns().setMalnutritionMUAC(muacBoxV2.isChecked() ? 1 : 2);
            if(outbreak.getMalnutritionDecision() == 1 && !outbreak.getDangerSigns().malnourished()){
                outbreak.getDangerSigns().setMalnourishmentEstimated(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through the same change check and restore as the back key.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Widget values are flushed first so the comparison sees the latest input. A changed
        // existing record gets a toast on the first press; the next press reverts it. New or
        // unchanged records leave at once.
        saveAssessmentData();
        if(!DISCARD_BOOLEAN){
            if(!Outbreak.compareAssessment(initialOutbreak, outbreak) && !isNewRecord) {
                Toast.makeText(this,getResources().getString(R.string.results_fields_changed),Toast.LENGTH_LONG).show();
                DISCARD_BOOLEAN = true;
            } else {
                handleBack();
            }
        } else {
            handleBack();
        }
    }
    
    private void handleBack(){

        // Existing records are reset to the snapshot, both in getOutbreakLocal() and in outbreak.
        // A clone is used so later edits to outbreak cannot alter the snapshot. saveOutbreak then
        // runs on the reverted model, while new records keep their edits.
        if(!isNewRecord){
            getOutbreakLocal().setOutbreak(initialOutbreak);
            outbreak = SerializationUtils.clone(initialOutbreak);
        }
        saveOutbreak();
        super.onBackPressed();
    }


    // updates display items
    private void update() {

        // Fills every widget from the model. It runs from onCreate and from each onResume, before
        // isDataLoaded is true, so listener callbacks here do not copy widgets back into the
        // model.
        mode = outbreak.getDecisionMode();
        if (mode == 2) {
            nextButton.setText(this.getResources().getString(R.string.save));
            weightNone.setVisibility(View.VISIBLE);
        }

        if (outbreak.getMalnutritionDecision() == 1) {
            showVersionBasedMalnutritionCard();
        }

        // This runs before the malnutrition boxes are drawn so a stale severe flag is dropped
        // first.
        clearSevereMalnutritionWithoutMuacOrSigns();


        // is pregnant section
        pregnantRadio.setRadioValue(outbreak.getClinicalData().getIsPregnant());

        // The suggestion shows only when a weight is expected and the pregnancy radio holds 1.
        weightSuggestion.setVisibility((weightNone.isChecked() || pregnantRadio.getRadioValue() != 1) ? View.GONE
                : View.VISIBLE);


        // checkAge must be current before any weight estimate or malnutrition refresh below uses
        // it.
        ageCheckForEstimate();

        // age input section
        updateAgeDisplay();


        // additional findings section display
        if(outbreak.getAdditionalFindingsOn() == 1) {
            additionalFindingCard.setVisibility(View.VISIBLE);
        }else {
            additionalFindingCard.setVisibility(View.GONE);
        }

        // weight section
        weightUnitRadio.setOnCheckedChangeListener(null);
        // CURRENT_WEIGHT_UNIT is set to the model's unit before updateWeightDisplay, so the
        // conversion there goes from a unit to itself and only redraws the value. With no stored
        // unit, the radio is cleared and the current unit is kept.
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
        weightUnitRadio.setOnCheckedChangeListener(weightUnitListener);

        // muac section
        switch (outbreak.getMuacUnit()) {
            // CURRENT_MUAC_UNIT is set before check, so the radio listener's convertMUAC sees
            // equal units and only reformats the text. If it were set after check, the stored
            // value would be converted a second time.
            case 1:
                CURRENT_MUAC_UNIT = 1;
                muacRadio.check(R.id.muac_unit_cm);
                break;
            case 2:
                CURRENT_MUAC_UNIT = 2;
                muacRadio.check(R.id.muac_unit_mm);
                break;
            default:
                muacRadio.clearCheck();
                break;
        }

        if (outbreak.getIsMuacNone()) {
            muacNone.setChecked(true);
            enableMuacNone();
        }

        // Same-unit call that only reformats the text. For example, "0.0" becomes empty and
        // "12.50" becomes "12.5".
        convertMUAC(CURRENT_MUAC_UNIT);

        // gender section
        genderRadio.setRadioValue(outbreak.getGender());


        // dehydration section
        updateDehydrationDisplay();
        // Marker listeners are off while saved selections are applied, so restoring does not
        // recompute the status or mark the record as guided. The false argument skips the
        // selection animation.
        removeDehydrationMarkerListeners();

        // For the WHO method at 5 years or older, stored condition 3 is shown as position 2 of the
        // over-5 list. saveDehydrationMarkers maps position 2 back to 3. Eyes under WHO use the
        // same mapping, stored 3 at position 2, at any age.
        if (outbreak.getAgeYear() >= 5 && outbreak.getDehydrationMarkers().getGeneralCondition() == 3 &&
                outbreak.getMethod() == OutputService.WHO_SERVICE ){
            generalConditionSpinner.setSelection(2,false);
        } else {
            generalConditionSpinner.setSelection(outbreak.getDehydrationMarkers().getGeneralCondition(),false);
        }
        eyesSpinner.setSelection(outbreak.getMethod()
                        != OutputService.WHO_SERVICE
                        || outbreak.getDehydrationMarkers()
                        .getEyes() != 3
                ? outbreak.getDehydrationMarkers().getEyes() :
                2, false);
        thirstSpinner.setSelection(outbreak.getDehydrationMarkers().getThirst(), false);
        radialPulseSpinner.setSelection(outbreak.getDehydrationMarkers().getRadialPulse(), false);
        skinPinchSpinner.setSelection(outbreak.getDehydrationMarkers().getSkinPinchReturn(), false);

        addDehydrationMarkerListeners();

        // radial pulse placement depends on the method
        if (outbreak.getMethod() == OutputService.WHO_SERVICE) {
            // Under WHO, radial pulse is an additional finding, and saveDehydrationMarkers stores
            // 0 for the pulse marker. Other methods show the pulse among the markers instead.
            radialPulseSpinner.setVisibility(View.GONE);
            radialPulseText.setVisibility(View.GONE);

            additionFindingsRadialPulseSpinner.setVisibility(View.VISIBLE);
            additionalFindingsRadialPulseText.setVisibility(View.VISIBLE);
        } else {
            radialPulseSpinner.setVisibility(View.VISIBLE);
            radialPulseText.setVisibility(View.VISIBLE);

            additionFindingsRadialPulseSpinner.setVisibility(View.GONE);
            additionalFindingsRadialPulseText.setVisibility(View.GONE);
        }

        // changes according to age
        if(outbreak.getAgeYear() < 5){
            // Under 5 years, MUAC and tears are shown. From 5 years, urination is shown instead.
            // Hidden tears and urination spinners are saved as 0 because the save reads them only
            // when isShown.
            muacLayout.setVisibility(View.VISIBLE);
            tearsSpinner.setVisibility(View.VISIBLE);
            additionalFindingsTearsText.setVisibility(View.VISIBLE);

            urinatedSpinner.setVisibility(View.GONE);
            additionalFindingsUrintedText.setVisibility(View.GONE);
        } else {
            muacLayout.setVisibility(View.GONE);
            tearsSpinner.setVisibility(View.GONE);
            additionalFindingsTearsText.setVisibility(View.GONE);

            urinatedSpinner.setVisibility(View.VISIBLE);
            additionalFindingsUrintedText.setVisibility(View.VISIBLE);
        }


        // Additional Findings
        tearsSpinner.setSelection(outbreak.getAdditionalFindingTears());
        // These selections are set while the additional-findings listener is attached; that
        // listener only refreshes the next button and focus.
        respirationSpinner.setSelection(outbreak.getAdditionalFindingRespiration());
        additionFindingsRadialPulseSpinner.setSelection(outbreak.getAdditionalFindingRadialPulse());
        urinatedSpinner.setSelection(outbreak.getUrinatedInLastThreeHours());

        // danger signs
        temperatureRadio.setRadioValue(outbreak.getDangerSigns().getTemperature());
        fastBreathingRadio.setRadioValue(outbreak.getDangerSigns().getFastBreathing());
        unableToDrinkRadio.setRadioValue(outbreak.getDangerSigns().getUnableToDrink());
        convulsionsRadio.setRadioValue(outbreak.getDangerSigns().getConvulsionsOrSeizures());
        // malnutrition signs

        updateMalnutritionDisplay();



        // The fast-breathing wording is chosen by the age bracket.
        adjustFastBreathingText();
    }

    // handles muac entry
    private void convertMUAC(final int unit) {
        // Blank text counts as 0. The value is converted only when the target unit differs from
        // CURRENT_MUAC_UNIT: divided by 10 for cm and multiplied by 10 for mm.
        String tempString = muacText.getText().toString().replace(",", ".");
        double muacValue = 0;
        if (!StringUtils.isBlank(tempString)) {
            muacValue = Double.parseDouble(tempString);
        }
        if(CURRENT_MUAC_UNIT != unit) {
            if (unit == 1) {
                muacValue = muacValue / 10;
            } else {
                muacValue = muacValue * 10;
            }
        }
        String muacString = "";
        // Zero becomes empty text. DecimalFormat("####.###") keeps up to three decimals with no
        // trailing zeros, for example 115.50 gives "115.5". It uses the default locale's decimal
        // separator, which is why every parser here replaces a comma with a dot.
        if(muacValue != 0){
            muacString += new DecimalFormat("####.###").format(muacValue);
        }

        // setText fires the MUAC watcher, which can change the box. The box state is kept and
        // restored around the write, but the model's flag as set by the watcher is left as is.
        Boolean checkboxState = muacBoxV2.isChecked();
        muacText.setText(muacString);
        muacBoxV2.setChecked(checkboxState);

        // handleCursor is called again because the text has just been replaced.
        handleCursor();
    }

    private void showVersionBasedMalnutritionCard(){
        // Decision 2 leaves the card untouched. Otherwise the card is only ever made visible here,
        // never hidden.
        if(outbreak.getMalnutritionDecision() == 2) {
            return;
        }
        malnutritionV2Card.setVisibility(View.VISIBLE);
    }

    // saves data when leaving screen

    private void saveAssessmentData() {

        // Copies every widget into the model. It is called from updateNext once data is loaded,
        // from next, back, pause and state saving. A missing or invalid weight is estimated unless
        // the weight field is being edited. estimateWeight itself does nothing without a valid age
        // or in decision mode 2.
        if(!outbreak.weightValid() && !weightText.isFocused()){
            estimateWeight();
        }

        outbreak.setGender(genderRadio.getRadioValue());

        outbreak.setWeightNone(weightNone.isChecked());
        // The pregnancy answer is kept only when the card is visible; otherwise 0 is stored.
        outbreak.getClinicalData().setIsPregnant(pregnancyCardView.getVisibility() == View.VISIBLE ? pregnantRadio.getRadioValue() : 0);

        weightSuggestion.setVisibility((outbreak.isWeightNone() || outbreak.getClinicalData().getIsPregnant() != 1) ? View.GONE : View.VISIBLE);

        // "No weight" stores unit 0. Otherwise the checked radio maps to 1 kg or 2 lb, and nothing
        // checked gives 0.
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

        // "No MUAC" stores 0 for both value and unit. Otherwise blank or unparseable text is
        // stored as 0.0, with the unit taken from the radio.
        outbreak.setIsMuacNone(muacNone.isChecked());
        if (muacNone.isChecked()) {
            outbreak.setMuac(0);
            outbreak.setMuacUnit(0);
        } else {
            if (!StringUtils.isBlank(muacText.getText().toString())) {
                try {
                    outbreak.setMuac(Double.parseDouble(muacText.getText().toString().replace(",", ".")));
                } catch (NumberFormatException e) {
                    outbreak.setMuac(0.0);
                }
            } else {
                outbreak.setMuac(0.0);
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

        // A non-zero status together with a non-zero status given means a direct radio pick. In
        // that case the markers are cleared so they cannot disagree with it. Marker-derived
        // statuses set the status given to 0, so they keep their markers.
        if (outbreak.getDehydrationStatus() != 0 &&
            outbreak.getDehydrationStatusGiven() != 0) {
            resetDehydrationMarkers();
        }
        // The plan's dehydration status is refreshed on every save.
        outbreak.setDehydrationStatusPlan(outbreak.getDehydrationStatus());

        // set dehydration status at admission
        if (outbreak.getDehydrationStatusAdmission() == 0) {
            // The admission status is written only while it is still 0, so the first non-zero
            // status saved is kept from then on.
            outbreak.setDehydrationStatusAdmission(outbreak.getDehydrationStatus()) ;
        }

        // The severe flag is set from the boxes before the rest of the danger signs are copied.
        malnutritionValueUpdate();

        // Save - Additional Findings
        outbreak.setAdditionalFindingTears(tearsSpinner.isShown() ? tearsSpinner.getSelectedItemPosition() : 0);
        // Tears and urination come from whichever spinner is on screen for the age, and the hidden
        // one stores 0.
        outbreak.setAdditionalFindingRespiration(respirationSpinner.getSelectedItemPosition());
        outbreak.setAdditionalFindingRadialPulse(additionFindingsRadialPulseSpinner.getSelectedItemPosition());
        outbreak.setUrinatedInLastThreeHours(urinatedSpinner.isShown() ? urinatedSpinner.getSelectedItemPosition() : 0);

        // Save - dangersigns
        outbreak.getDangerSigns().setTemperature(temperatureRadio.getRadioValue());
        outbreak.getDangerSigns().setFastBreathing(fastBreathingRadio.getRadioValue());
        outbreak.getDangerSigns().setConvulsionsOrSeizures(convulsionsRadio.getRadioValue());
        outbreak.getDangerSigns().setUnableToDrink(unableToDrinkRadio.getRadioValue());

    }

    private boolean manageMalnutrition() {
        // The age threshold is 5 years, or 7 for the DHAKA method. For example, age 6 gives true
        // under WHO and false under DHAKA.
        int rxAge = 5;
        if (outbreak.getMethod() == OutputService.DHAKA_SERVICE) {
            rxAge = 7;
        }

        return (outbreak.getAgeYear() >= rxAge);
    }

    private void manageMalnutritionDisplayForAge(){
        // Decision 2 skips this. At or above the age threshold, the card is hidden and all three
        // malnutrition flags are zeroed and saved. From 0 to 6 months, the card is shown without
        // the extra MUAC text. Other ages show the MUAC box and its extra text.
        if(outbreak.getMalnutritionDecision() == 2) {
            return;
        }
        if (manageMalnutrition()) {
            if (malnutritionV2Card.getVisibility() == View.VISIBLE) {
                malnutritionV2Card.setVisibility(View.GONE);
            }
            outbreak.getDangerSigns().setMalnutritionMUAC(0);
            outbreak.getDangerSigns().setMalnutritionClinicalSigns(0);
            outbreak.getDangerSigns().setMalnutritionWaisting(0);
            saveOutbreak();
        } else if (outbreak.getAgeYear() == 0 && outbreak.getAgeMonth() <= 6){
            showVersionBasedMalnutritionCard();
            if (muacBoxV2.getVisibility() == View.VISIBLE){
                muacExtraTextV2.setVisibility(View.GONE);
            }
        } else {
            if(muacExtraTextV2.getVisibility() == View.GONE){
                muacBoxV2.setVisibility(View.VISIBLE);
                muacExtraTextV2.setVisibility(View.VISIBLE);
            }
            showVersionBasedMalnutritionCard();
        }
    }

    private void clearSevereMalnutritionWithoutMuacOrSigns(){
        // The severe flag is cleared to 2 when the record counts as malnourished but neither the
        // MUAC flag nor the clinical-signs flag is 1. Wasting alone does not keep it.
        if (outbreak.getDangerSigns().malnourished() && outbreak.getDangerSigns().getMalnutritionMUAC() != 1 &&
                outbreak.getDangerSigns().getMalnutritionClinicalSigns() != 1 ){
            outbreak.getDangerSigns().setSevereMalnutrition(2);
        }
    }


    private void updateNext() {

        // Before the first onResume has finished, widgets are not copied. They may not yet hold
        // the model's values, and copying them would overwrite it.
        if(isDataLoaded) {
            saveAssessmentData();
        }
        // planValidation status 0 turns the button blue, and any other status turns it grey.
        int status = outbreak.planValidation();
        if (status == 0) {
            nextButton.setBackgroundResource(R.drawable.blue_btn_background);
        } else {
            nextButton.setBackgroundResource(R.drawable.grey_btn_background);
        }
    }

    // moves to next screen
    private void nextScreen() {

        // With no valid weight and no gender, error 9 is shown, since no estimate is possible.
        if(!outbreak.weightValid() && outbreak.getGender() ==  0){
            ValidationErrorCodeUtils.showValidationErrorToast(9, this);
        }else {
            // Widgets are flushed before validating. A valid plan is saved. If saving fails, a
            // dialog offers the record list. If it succeeds, changed records are persisted first,
            // then the patient chart (mode 2) or the plan opens, and this screen finishes.
            saveAssessmentData();
            int status = outbreak.planValidation();
            if (status == 0) {
                outbreak.savePlanData();
                boolean checkSave = saveOutbreak();
                if (!checkSave) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.syncing)
                            .setMessage(R.string.can_not_save)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent outbreakListActivity = new Intent(getApplicationContext(), OutbreakListActivity.class);
                                    startActivity(outbreakListActivity);
                                }
                            })
                            .show();
                } else {
                    if (SyncUtils.hasChangedRecords()) {
                        setOutbreakLocal(SyncUtils.persistRecords(this));
                    }

                    Intent planActivity = new Intent(this, PlanActivity.class);
                    startActivity(mode == 2 ? new Intent(this, PatientChartActivity.class) : planActivity);
                    finish();
                }
            } else {
                // Status 2 is replaced by the code of the first empty marker spinner. Any other
                // status is shown as it is.
                ValidationErrorCodeUtils.showValidationErrorToast(status == 2 ? getGuideFieldError() : status, this);
            }
        }
    }

    /**
     * Checks the visible marker spinners in screen order and returns the code of the first one
     * left at position 0. Pulse gives 125 and is checked before skin pinch, which gives 124. If
     * none is empty, it falls back to 2.
     */
    private int getGuideFieldError(){
        if(generalConditionSpinner.isShown() &&
                generalConditionSpinner.getSelectedItemPosition() == 0){
            return 121;
        } else  if(eyesSpinner.isShown() &&
                eyesSpinner.getSelectedItemPosition() == 0){
            return 122;
        } else if(thirstSpinner.isShown() &&
                thirstSpinner.getSelectedItemPosition() == 0){
            return 123;
        } else if(radialPulseSpinner.isShown() &&
                radialPulseSpinner.getSelectedItemPosition() == 0){
            return 125;
        } else if(skinPinchSpinner.isShown() &&
                skinPinchSpinner.getSelectedItemPosition() == 0){
            return 124;
        } else {
            return 2;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is created once and registered on every resume; onPause undoes the
        // registration.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }

        this.registerReceiver(connectivityReceiver, new IntentFilter("SYNC_RECORDS"));

        // update redraws from the model before isDataLoaded turns on, so its own listener events
        // do not write widgets back. updateNext then flushes once with loading enabled.
        update();
        isDataLoaded = true;
        updateNext();
        handleCursor();
    }

    private void handleCursor(){
        // Runs ViewUtils.handleCursorOnEditText on each EditText collected by reflection.
        for (EditText editText: editTextFieldList) {
            ViewUtils.handleCursorOnEditText(this, editText);
        }
    }

    private void removeFocus(){
        // Clears focus from each EditText collected by reflection and hides the keyboard. The
        // keyboard is hidden even while data is not loaded.
        for (EditText editText: editTextFieldList) {
            removeFocusEditText(editText);
        }
        ActivityUtil.hideKeyboard(this);
    }

    private void removeFocusEditText(EditText editText){
        // Focus is cleared only once data is loaded, so calls made during setup and update leave
        // focus alone.
        if (isDataLoaded) {
            editText.clearFocus();
        }
    }



    @Override
    protected void onPause() {

        // The model is flushed and saved before pausing. isDataLoaded is turned off afterwards so
        // events while paused or restoring do not overwrite the model.
        saveAssessmentData();
        saveOutbreak();
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);
        super.onPause();
        isDataLoaded = false;
    }


    // enables and disables views
    private void enableWeightNone() {
        // Clearing the text fires the weight watcher, which sets the stored weight and weight
        // given to 0. The field and both unit buttons are then disabled.
        weightText.setText("");
        weightText.setEnabled(false);
        weightText.clearFocus();
        weightUnitRadio.getChildAt(0).setEnabled(false);
        weightUnitRadio.getChildAt(1).setEnabled(false);
    }

    private void enableMuacNone() {
        // Clearing the text fires the MUAC watcher, which re-syncs the box with the model's flag.
        // The field and both unit buttons are then disabled.
        muacText.setText("");
        muacText.setEnabled(false);
        muacText.clearFocus();
        muacRadio.getChildAt(0).setEnabled(false);
        muacRadio.getChildAt(1).setEnabled(false);
    }


    // handles age dialog
    private void selectAge() {
        // Only one dialog at a time. Repeated focus or text events are ignored while one is open.
        if (ageDialog != null) {
            return;
        }

        ageDialog = new AgeDialog(this, outbreak.getAgeDOB(), outbreak.getAgeMonth(), outbreak.getAgeYear());

        ageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // populateAge writes the chosen age into the model and reports whether it changed.
                // The display is always redrawn, but estimates, malnutrition and the breathing
                // text are recomputed only on a change. The field is cleared so the next focus can
                // open a new dialog.
                boolean ageChanged = ((AgeDialog) dialog).populateAge(outbreak);
                updateAgeDisplay();

                ageDialog = null;
                if(ageChanged){
                    ageCheckForEstimate();
                    handleWeightEstimates();
                    updateMalnutritionDisplay();
                    adjustFastBreathingText();

                }
                removeFocus();

            }
        });

        ageDialog.show();
    }

    private void ageCheckForEstimate() {
        // checkAge holds whether the method's calculation service accepts this age for a weight
        // estimate. updateSevereMalnutritionEstimate then requires a dehydration status before
        // refreshing malnutrition.
        checkAge = OutputService.getCalculationService(outbreak.getMethod())
                .checkAgeLimitForWeightEstimate(outbreak.getAgeYear());
    }

    private void updateAgeDisplay() {
        // The watcher is removed while the formatted age is written, otherwise the write would
        // reopen the dialog. An invalid age shows empty text and leaves the malnutrition card
        // alone.
        ageText.removeTextChangedListener(ageTextWatcher);
        if (outbreak.ageValid()){
            ageText.setText(AgeUtils.formatAgeDisplay(outbreak.getAgeMonth(), outbreak.getAgeYear(), getResources()));

            manageMalnutritionDisplayForAge();
        } else {
            ageText.setText("");
        }

        // The MUAC label has its own wording for children aged 0 years and at most 6 months.
        if (outbreak.getAgeYear() == 0 && outbreak.getAgeMonth() <= 6) {
            muacBoxV2.setText(R.string.muac_v2_6);
        } else {
            muacBoxV2.setText(R.string.muac_v2);
        }


        ageText.addTextChangedListener(ageTextWatcher);

        // resets the spinner if age changed
        if(outbreak.getAgeYear() >= 5 &&
            outbreak.getMethod() == OutputService.WHO_SERVICE) {
            // Swapping adapters follows the current age and method, so the general condition list
            // matches the age group.
            generalConditionSpinner.setAdapter(generalConditionAdapterOver5);
        } else {
            generalConditionSpinner.setAdapter(generalConditionAdapterUnder5);
        }
    }

    // updates the weight text field
    private void updateWeightDisplay(){
        // The stored number is converted from CURRENT_WEIGHT_UNIT to the model's unit, and then
        // the current unit is updated. A second call therefore does not convert twice. A result of
        // 0 or less shows empty text. The watcher is off so the display write does not re-enter
        // handleWeightType.
        weightText.removeTextChangedListener(weightTextWatcher);

        double conversionWeight = WeightUtils.convertWeight(outbreak.getWeight(), this.CURRENT_WEIGHT_UNIT, outbreak.getWeightUnit());

        CURRENT_WEIGHT_UNIT = outbreak.getWeightUnit();

        if (conversionWeight > 0) {
            weightText.setText(WeightUtils.displayWeight(conversionWeight, CURRENT_WEIGHT_UNIT));
            this.handleCursor();
        } else {
            weightText.setText("");
        }

        // In mode 2, a saved "no weight" state is restored by checking the box and disabling the
        // field.
        if (mode == 2 && outbreak.isWeightNone()){
            weightNone.setChecked(true);
            enableWeightNone();
        }

        updateWeightWarnings();
        weightText.addTextChangedListener(weightTextWatcher);
    }

    // handles the malnutrition display
    private void updateMalnutritionDisplay() {
        // The box starts from the model's flag. It is then also checked when the MUAC text is
        // below 110 mm, with cm multiplied by 10: for example "10.8" cm gives 108, so it is
        // checked. Only the view changes here, not the model. Empty or unparseable text throws,
        // and the exception is ignored.
        muacBoxV2.setChecked(outbreak.getDangerSigns().getMalnutritionMUAC() == 1);
        try {
            String tempString = muacText.getText().toString().replace(",", ".");
            double muacMalnutritionWarning = Double.parseDouble(tempString);

            if (muacRadio.getCheckedRadioButtonId() == R.id.muac_unit_cm) {
                muacMalnutritionWarning = muacMalnutritionWarning * 10;
            }
            if (muacMalnutritionWarning < 110){
                muacBoxV2.setChecked(true);
            }
        }catch (Exception e){

        }
        clinicalSignsBoxV2.setChecked(outbreak.getDangerSigns().getMalnutritionClinicalSigns() == 1);
        waistingBoxV2.setChecked(outbreak.getDangerSigns().getMalnutritionWaisting() == 1);

        // The weight chart for this age and gender gives the malnutrition weight used for the
        // colour.
        WeightChart currentWeightChart = OutputService.getWeightDistribution(outbreak.getAgeYear(), outbreak.getAgeMonth(), outbreak.getAgeDOB(), outbreak.getGender());

        // The warning shows only for a given weight with non-blank warning text. The colour is the
        // warning colour when the weight in kg is at or below the chart's malnutrition weight, and
        // the "no" colour otherwise. In every other case both warning views are hidden.
        if (outbreak.weightIsGiven() && setMalnutritionWarning()) {
            if ((WeightUtils.changeToKg(outbreak.getWeight(), outbreak.getWeightUnit()) <= currentWeightChart.getMalnutritionWeight())) {
                warningV2color.setBackgroundColor(getResources().getColor(R.color.warning_color_background));
            } else {
                warningV2color.setBackgroundColor(getResources().getColor(R.color.dehydration_status_no));
            }
        } else {
            malnutritionWarning.setVisibility(View.GONE);
            warningV2color.setVisibility(View.GONE);
        }
    }

    private void malnutritionValueUpdate() {
        // Any checked box on a visible card sets severe malnutrition to 1. Otherwise a non-zero
        // value drops to 2, while 0 stays 0 so an unanswered record stays unanswered.
        if (malnutritionV2Card.isShown() && (muacBoxV2.isChecked() || clinicalSignsBoxV2.isChecked() || waistingBoxV2.isChecked())) {
            outbreak.getDangerSigns().setSevereMalnutrition(1);
        } else if (outbreak.getDangerSigns().getSevereMalnutrition() != 0) {
            outbreak.getDangerSigns().setSevereMalnutrition(2);
        }
    }


    private boolean setMalnutritionWarning() {
        String malnutritionWarningString;

        // Sets the warning text from WeightUtils in the current weight unit. It shows the text and
        // colour views only for non-blank text, and returns whether it showed them.
        malnutritionWarningString = WeightUtils.malnutritionTextV2(outbreak, CURRENT_WEIGHT_UNIT);

        malnutritionWarning.setText(malnutritionWarningString);

        if (StringUtils.isNotBlank(malnutritionWarningString)) {
            if (malnutritionWarning.getVisibility() == View.GONE) {
                malnutritionWarning.setVisibility(View.VISIBLE);

            }
            if (warningV2color.getVisibility() == View.GONE) {
                warningV2color.setVisibility(View.VISIBLE);
            }
           return true;
        }
        return false;
    }


    private void handleWeightEstimates(){

        // A given weight is never replaced. With decision 1, only the malnutrition display is
        // refreshed. Without a given weight, an estimate is made when the model allows one.
        if (outbreak.weightIsGiven()){
            if (outbreak.getMalnutritionDecision() == 1) {
                updateSevereMalnutritionEstimate();
            }
            return;
        }
        if ( outbreak.weightCanBeEstimated() ){
            estimateWeight();
        }

    }

    private void updateSevereMalnutritionEstimate(){
        // Decision 2 skips this. When the age allows an estimate, the display waits until a
        // dehydration status is set. Otherwise it is refreshed at once.
        if (outbreak.getMalnutritionDecision() == 2){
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

    private void handleMalnutritionGuideChanges(){
        // Unless malnourishment was entered by hand, the estimated flag follows what the guide
        // derives.
        if(!outbreak.getDangerSigns().malnourishmentManualInput()){
            outbreak.getDangerSigns().setMalnourishmentEstimated(outbreak.getDangerSigns().malnourishmentByGuide());
        }
    }

    private void estimateWeight(){
        // No estimate is made without a valid age, or in decision mode 2, where the weight may be
        // left out.
        if(!outbreak.ageValid()) return;
        if(outbreak.getDecisionMode() == 2) return;

        double estimateWeight = 0.0;
        // Malnourished records get the malnourished weight for age and gender; other records get
        // the normal estimate.
        if(outbreak.getDangerSigns().malnourished()){
            estimateWeight = OutputService.getMalnourishedWeight(outbreak.getAgeYear(),
                    outbreak.getAgeMonth(), outbreak.getAgeDOB(), outbreak.getGender());
        }else {
            estimateWeight = OutputService.estimateWeight(outbreak.getAgeYear(),
                    outbreak.getAgeMonth(), outbreak.getAgeDOB(), outbreak.getGender());
        }
        // The estimate is stored in unit 1 with weight given 0, which marks it as estimated rather
        // than measured. It is then saved and redrawn.
        outbreak.setWeightUnit(1); // force weight unit
        outbreak.setWeightGiven(0);
        outbreak.setWeight(estimateWeight);
        saveOutbreak();
        updateWeightDisplay();
    }

    private void handleWeightType(Editable weightEdit){

        // A comma is treated as a decimal point, so "12,5" is stored as 12.5. A positive value
        // becomes both the weight and the given weight, so handleWeightEstimates keeps it. Empty
        // or unparseable text stores 0 for both and makes no estimate; that waits for focus loss
        // or Done.
        if(weightEdit != null) {
            isWeightEnteredManual = true;
            String tempString = weightEdit.toString().replace(",", ".");
            double weightDouble = 0;
            try {
                weightDouble = Double.parseDouble(tempString);
            } catch (Exception e){}

            if(weightDouble > 0){
                outbreak.setWeight(weightDouble);
                outbreak.setWeightGiven(weightDouble);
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

    private void updateWeightWarnings() {
        // Updates for the weight indicator
        if (mode == 1) {
            // The indicator is visible only in mode 1. A valid weight is labelled estimated or
            // measured with its colour. An invalid weight makes the indicator invisible but keeps
            // its space, in any mode.
            weightIndicator.setVisibility(View.VISIBLE);
        } else {
            weightIndicator.setVisibility(View.GONE);
        }
        if (outbreak.weightValid()){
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


    // handles changing of dehydration radio buttons.
    // copies the status into status given and handles the weight estimate.
    private void handleDehydrationChange(int checkId) {
        // A direct pick collapses the markers again. Only values 0 to 3 are copied into both the
        // status and the status given; other ids leave the model unchanged. The weight is
        // re-estimated because the estimate can depend on the status.
        dehydrationExpandBtn.setVisibility(View.VISIBLE);
        dehydrationMarkersView.setVisibility(View.GONE);
        if(checkId >= 0 && checkId <= 3) {
            outbreak.setDehydrationStatus(checkId);
            outbreak.setDehydrationStatusGiven(checkId);
        }

        handleWeightEstimates();
    }



    // updates the dehydration display
    // flips off the change listener then update.
    private void updateDehydrationDisplay() {
        // The listener is detached so that showing the model's status does not count as a new
        // pick.
        dehydrationRadio.removeRadioCheckChangedListener(dehydrationRadioCheckChangedListener);
        dehydrationRadio.setRadioValue(outbreak.getDehydrationStatus());
        dehydrationRadio.addRadioCheckChangedListener(dehydrationRadioCheckChangedListener);
    }

    // registers the listeners for the dehydration marker spinners.

    private void addDehydrationMarkerListeners() {
        // All five marker spinners share one listener, so any of them triggers the same status
        // recomputation.
        generalConditionSpinner.setOnItemSelectedListener(dehydrationStatusChangeListener);
        eyesSpinner.setOnItemSelectedListener(dehydrationStatusChangeListener);
        thirstSpinner.setOnItemSelectedListener(dehydrationStatusChangeListener);
        radialPulseSpinner.setOnItemSelectedListener(dehydrationStatusChangeListener);
        skinPinchSpinner.setOnItemSelectedListener(dehydrationStatusChangeListener);
    }

    private void removeDehydrationMarkerListeners() {
        // Used around programmatic selections so saved or reset values do not recompute the
        // status.
        generalConditionSpinner.setOnItemSelectedListener(null);
        eyesSpinner.setOnItemSelectedListener(null);
        thirstSpinner.setOnItemSelectedListener(null);
        radialPulseSpinner.setOnItemSelectedListener(null);
        skinPinchSpinner.setOnItemSelectedListener(null);
    }


    // handle dehydration markers
    private void handleDehydrationMarkerChange() {

        // resets the status given to 0 so that we can calculate a new
        // dehydration status.
        outbreak.setDehydrationStatusGiven(0);
        // A status given of 0 together with the guide flag marks the status as derived from
        // markers. The markers are saved before getStatus reads them.
        outbreak.setGuide(true);
        saveDehydrationMarkers();
        // now calls the status from the outbreak object
        // and sets it as the dehydration status.
        outbreak.setDehydrationStatus(outbreak.getDehydrationMarkers().getStatus(outbreak.getDangerSigns().malnourished(), outbreak.getMethod()));
        // getStatus combines the markers with the malnourished flag and the method. The radio is
        // then redrawn quietly and the weight re-estimated.
        updateDehydrationDisplay();
        handleWeightEstimates();
    }

    private void saveDehydrationMarkers() {

        // Under WHO, position 2 on the over-5 condition list and on the eyes list is stored as 3,
        // the reverse of the mapping update uses. Under WHO the pulse marker is always stored as
        // 0, because pulse is entered as an additional finding.
        if (outbreak.getAgeYear() >= 5 && generalConditionSpinner.getSelectedItemPosition() == 2 &&
                outbreak.getMethod() == OutputService.WHO_SERVICE ){
            outbreak.getDehydrationMarkers().setGeneralCondition(3);
        } else {
            outbreak.getDehydrationMarkers().setGeneralCondition(generalConditionSpinner.getSelectedItemPosition());
        }

        int eyesCheck = outbreak.getMethod() == OutputService.WHO_SERVICE
                && eyesSpinner.getSelectedItemPosition() == 2
                ? 3 : eyesSpinner.getSelectedItemPosition();
        outbreak.getDehydrationMarkers().setEyes(eyesCheck);

        outbreak.getDehydrationMarkers().setThirst(thirstSpinner.getSelectedItemPosition());
        if (outbreak.getMethod() == OutputService.WHO_SERVICE) {
            outbreak.getDehydrationMarkers().setRadialPulse(0);
        } else {
            outbreak.getDehydrationMarkers().setRadialPulse(radialPulseSpinner.getSelectedItemPosition());
        }

        outbreak.getDehydrationMarkers().setSkinPinchReturn(skinPinchSpinner.getSelectedItemPosition());

        // set unable to drink from the dehydration markers
        if (outbreak.getDangerSigns().getUnableToDrink() == 0 &&
                (outbreak.getDehydrationMarkers().getThirst() == 3 ||
                outbreak.getDehydrationMarkers().getGeneralCondition() == 3)){
            // Unable to drink is filled in as 1 only when it is still unanswered (0) and thirst or
            // general condition is 3. An answer already given is never overridden.
            outbreak.getDangerSigns().setUnableToDrink(1);
            unableToDrinkRadio.setRadioValue(1);
        }
    }


    // resets the dehydration markers.
    private void resetDehydrationMarkers() {
        // All five markers go back to 0, the spinners' empty position. Only the model changes
        // here.
        outbreak.getDehydrationMarkers().setGeneralCondition(0);
        outbreak.getDehydrationMarkers().setEyes(0);
        outbreak.getDehydrationMarkers().setThirst(0);
        outbreak.getDehydrationMarkers().setRadialPulse(0);
        outbreak.getDehydrationMarkers().setSkinPinchReturn(0);
    }

    // resets the dehydration marker display.
    private void resetDehydrationMarkersDisplay() {
        // Zeros the model's markers and moves the spinners to match, with listeners detached. The
        // pulse spinner is skipped under WHO because it is hidden there.
        removeDehydrationMarkerListeners();
        resetDehydrationMarkers();
        generalConditionSpinner.setSelection(outbreak.getDehydrationMarkers().getGeneralCondition());
        eyesSpinner.setSelection(outbreak.getDehydrationMarkers().getEyes());
        thirstSpinner.setSelection(outbreak.getDehydrationMarkers().getThirst());
        if(outbreak.getMethod() != OutputService.WHO_SERVICE){
            radialPulseSpinner.setSelection(outbreak.getDehydrationMarkers().getRadialPulse());
        }
        skinPinchSpinner.setSelection(outbreak.getDehydrationMarkers().getSkinPinchReturn());
        addDehydrationMarkerListeners();
    }

    private void adjustFastBreathingText(){
       // The age brackets are: 5 years and up; 1 to 4 years; under 1 year but at least 2 months;
       // under 2 months. For example, 0 years 1 month uses the under-2-months text. An invalid age
       // gets the general wording.
       if (outbreak.ageValid()){
           if (outbreak.getAgeYear() >= 5) {
               fastBreathingRadio.getRadioText().setText(R.string.fast_breathing_above_5_years);

           }else if (outbreak.getAgeYear() >= 1) {
               fastBreathingRadio.getRadioText().setText(R.string.fast_breathing_below_5_years);
           }else if (outbreak.getAgeMonth() >= 2) {
               fastBreathingRadio.getRadioText().setText(R.string.fast_breathing_below_12_months);
           } else {
               fastBreathingRadio.getRadioText().setText(R.string.fast_breathing_below_2_months);
           }
       }else {
           fastBreathingRadio.getRadioText().setText(R.string.fast_breathing);
       }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // dismiss an open age dialog on configuration change
        if(ageDialog != null){
            // An open age dialog is dismissed, and the field is cleared so the next focus can open
            // a fresh one.
            ageDialog.dismiss();
            ageDialog = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_assessment, menu);
        // Returning true shows the inflated menu.
        return true;
    }



}
