/*
 * Edits the quality-improvement record of one outbreak patient on a single scrolling form split
 * into accordion sections: consent and IDs, dehydration and treatment ordered, household education
 * and occupation, stock-outs, and post-discharge follow-up. onCreate builds the widgets and
 * listeners in setup. onResume fills them from the record in update and only then sets
 * isDataLoaded; after that, each widget listener calls updateNext, which copies widget state into
 * the record with saveQIData and recolours the save button from isQiValid. A section is written
 * and validated only once checkSavePerAccordion finds that the user has started it. Saving stores
 * the record and opens the patient chart. Going back compares the record with a serialized copy
 * taken at entry; when something changed, a first press only warns and a second press restores
 * that copy.
 */
package com.melteto.activities.outbreak;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.melteto.R;
import com.melteto.adapters.DropdownAdapter;
import com.melteto.adapters.IVFluidQIAdapter;
import com.melteto.dialogs.InfoCheckDialog;
import com.melteto.fragments.IVFluidInputFragment;
import com.melteto.models.Consent;
import com.melteto.models.IVFluid;
import com.melteto.models.IVFluidWrapper;
import com.melteto.models.Outbreak;
import com.melteto.models.QualityImprovement;
import com.melteto.services.ConnectivityReceiver;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.DateFormatUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.ValidationErrorCodeUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.widgets.AccordionWidget;
import com.melteto.widgets.CustomScrollView;
import com.melteto.widgets.FloatLabelLayout;
import com.melteto.widgets.NonScrollListView;
import com.melteto.widgets.RadioLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds on SaveActivity. Its outbreak field supplies the record on a fresh start, and its
 * getOutbreakLocal and saveOutbreak are used to persist the record.
 */
public class QualityImprovementActivity extends SaveActivity {
    /**
     * This is false, so choosing yes for consent never reveals the photo button or the
     * photo-not-obtained box. The no and not-applicable branches hide those controls regardless.
     */
    private static final boolean SHOW_CONSENT_IMAGE = false;
    private EditText noSharingCookingPot;
    private EditText noDiarrhoeaAffected;
    private Spinner dehydrationSpinner;
    private RadioLayout orsGivenRadioLayout;
    private EditText orsGivenTextOrdered;
    private LinearLayout orsOrderedLayout;
    private RadioGroup.OnCheckedChangeListener orsUnitChangeListenerOrdered;
    private RadioButton orsUnitLtOrdered;
    private RadioButton orsUnitPacketsOrdered;
    private RadioGroup orsUnitsRadioOrdered;

    private TextView enterNextIvFluidLink;
    private RadioLayout ivFluidsGivenRadioLayout;
    private LinearLayout ivFluidsOrderedLayout;
    private EditText calculationCodeNumber;
    private RadioLayout zincGivenRadioOrdered;
    private RadioLayout antibioticsGivenRadioOrdered;
    private RadioLayout vitaminAGivenRadioOrdered;
    private LinearLayout medicationsLayoutOrdered;
    private View otherMedicationsDividerOrdered;
    private CheckBox metronidazoleCheckBoxOrdered;
    private CheckBox azithromycinCheckBoxOrdered;
    private CheckBox ciprofloxacinCheckBoxOrdered;
    private CheckBox paracetamolCheckBoxOrdered;
    private CheckBox gentamicinCheckBoxOrdered;
    private CheckBox ampicillinCheckBoxOrdered;
    private CheckBox pivmecillinamCheckBoxOrdered;
    private CheckBox ceftriaxoneCheckBoxOrdered;
    private CheckBox otherMedicineCheckBoxOrdered;
    private FloatLabelLayout otherMedicineNamesFloatOrdered;
    private EditText otherMedicineNamesOrdered;
    private EditText treatmentOrderedComments;

    private LinearLayout outcomeLayout;
    private FloatLabelLayout diarrhoeaFloatable;
    private RadioLayout diarrhoeaSymptom;
    private RadioLayout hasDied;
    private RadioLayout hasGastricPain;
    private RadioLayout hasBreathingProblem;
    private RadioLayout hasDifficultyUrinating;
    private EditText daysToResolve;
    private RadioLayout isReadmitted;
    private EditText followUpComments;
    private Button saveButton;
    private String image_url;
    private CheckBox vitaminAStockBox;
    private CheckBox zincStockBox;
    private EditText othersOutOfStock;
    private CheckBox orsStockBox;
    private CheckBox ivFluidsStockBox;
    private AccordionWidget homeAccordion;
    private View fatherHomeLayout;
    private View motherHomeLayout;
    private View patientHomeLayout;
    private View spouseHomeLayout;
    private AccordionWidget outOfStockAccordion;
    private CheckBox administrativeHeadingCheckbox;
    private CheckBox dehydrationHeadingCheckbox;
    private CheckBox treatmentOrderedHeadingCheckbox;
    private CheckBox homeHeadingCheckbox;
    private CustomScrollView scrollView;
    private View ivFluidsTableHeader;
    private NonScrollListView ivFluidsTableLayout;
    private Spinner patientOccupationSpinner;
    private AccordionWidget administrativeAccordion;
    private AccordionWidget dehydrationAccordian;

    private AccordionWidget treatmentOrderedAccordion;
    private CardView outofStockView;
    private CheckBox outOfStockHeadingCheckbox;
    private AccordionWidget outcomeAccordion;
    private IVFluidInputFragment ivFluidInputFragment;
    /**
     * Set by the first back press that finds changes. While it is true, the next back press leaves
     * through backPressed without comparing again.
     */
    private boolean DISCARD_BOOLEAN = false;
    private CheckBox outcomeHeadingCheckbox;
    private RadioGroup readmissionRadioGroup;
    private RadioGroup breathingRadioGroup;


    private TextView dischargeDays;
    /**
     * Section completeness flags recomputed by isQiValid. Each one also ticks its section's
     * heading checkbox, and outcomeCheck decides whether postQIData stamps a follow-up time.
     */
    private boolean outcomeCheck;
    private boolean administrativeCheck;
    private boolean treatmentOrderedCheck;
    private boolean dehydrationCheck;
    private boolean outOfStockCheck;
    private boolean homeCheck;
    private Spinner spouseOccupationSpinner;
    private Spinner motherOccupationSpinner;
    private Spinner fatherOccupationSpinner;
    private Spinner fatherHighestEducationSpinner;
    private Spinner motherHighestEducationSpinner;
    private Spinner patientHighestEducationSpinner;
    private Spinner spouseHighestEducationSpinner;
    private CheckBox fatherNoneCheckbox;
    private CheckBox spouseNoneCheckbox;
    private CheckBox motherNoneCheckbox;
    private View fatherDetailsLayout;
    private View motherDetailsLayout;
    private View patientDetailsLayout;
    private View spouseDetailsLayout;


    /**
     * True when the stored consent value is not -1. In that case update treats a blank clinician
     * ID or calculation code number as a deliberate none and ticks the matching none box.
     */
    private boolean isAdministrativeSaved;


    private Button fillHouseholdSurvey;
    private CheckBox photoNotObtained;
    private boolean pictureTaken;
    private CompoundButton.OnCheckedChangeListener fatherNoneCheckListener;
    private CompoundButton.OnCheckedChangeListener motherNoneCheckListener;
    private CompoundButton.OnCheckedChangeListener spouseNoneCheckListener;
    private CheckBox unableToConnect;
    private LinearLayout phoneLayout;
    private TextView phoneNumber;
    private LinearLayout phoneNumberLayout;
    private CheckBox clinicianNameNoneCheckBox;
    private CheckBox calCodeNoNoneCheckbox;
    /**
     * Cleared whenever the unable-to-connect box changes. handleBack and backPressed adjust the
     * starting copy's unable-to-connect flag only while this is true.
     */
    private boolean unableToConnectAutoChecked =  false;

    /**
     * Records whether the user has started each section; checkSavePerAccordion sets these flags.
     * saveQIData writes a section, and isQiValid reports its error, only when its flag is set.
     */
    private boolean saveAdministrative;
    private boolean saveTreatmentOrdered;
    private boolean saveHome;
    private boolean saveOutOfStock;
    private boolean saveOutcome;
    private Consent consent;
    private QualityImprovement qi;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * False until update has filled the widgets in onResume, and false again after onPause. While
     * false, updateNext does not copy widgets into qi and removeFocus leaves focus alone. This
     * way, listeners fired by the restore itself cannot overwrite the record with half-filled
     * widgets.
     */
    private boolean isDataLoaded = false;

    private int mode;

    private Outbreak outbreak;
    /**
     * Bundle keys for the edited outbreak and the untouched starting copy. Both are needed after
     * recreation so the back-press comparison still refers to the state at first entry.
     */
    private static final String SAVED_QI_BREAK = "SAVED_QI_BREAK";
    private static final String SAVED_QI_INITIAL = "SAVED_QI_INITIAL";
    private Outbreak initialOutbreak;
    private EditText clinicianID;
    private Button photoConsent;
    private ImageView imageConsent;
    private RadioButton yesButton;
    private RadioButton noButton;
    private RadioButton naButton;
    private InfoCheckDialog calculationCodeNumberDialog;

    /**
     * Filled by reflection at the end of setup with every field declared exactly as EditText.
     * removeFocus and handleCursor walk this list.
     */
    List<EditText> editTextFieldList = new ArrayList<>();

    List<AccordionWidget> accordionWidgetFieldList = new ArrayList<>();
    List<RadioLayout> radioLayoutFieldList = new ArrayList<>();
    List<CheckBox> checkBoxFieldList = new ArrayList<>();
    List<Spinner> spinnerFieldList = new ArrayList<>();

    /**
     * Working list of IV fluid rows shown in the table. The entry dialog edits it by position, and
     * saveQIData puts it back into qi in a new wrapper when IV fluids are ordered. It stays null
     * until update runs.
     */
    private List<IVFluid> ivFluidTempList;

    /**
     * Hides the action bar while the layout and listeners are built, then shows it again. On a
     * fresh start the outbreak comes from the SaveActivity field. After recreation, both the
     * edited outbreak and its starting copy come from the bundle, so unsaved edits survive a
     * rotation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setIcon(R.drawable.woodblock_tree);
            getActionBar().hide();
        }
        setContentView(R.layout.activity_quality_improvement);
        setTitle(getResources().getString(R.string.title_activity_QI));
        if (savedInstanceState == null) {
            outbreak = super.outbreak;
        } else {
            // On recreation qi is taken from the restored outbreak here. On a fresh start it stays
            // null until update runs in onResume, so no listener may write to qi before then.
            outbreak = (Outbreak) savedInstanceState.getSerializable(SAVED_QI_BREAK);
            qi = outbreak.getQualityImprovement();
        }

        // Deep copy made by serialization before any editing; after recreation the copy saved
        // with the instance state is used. handleBack compares against it and
        // backPressed writes it back to discard changes.
        initialOutbreak = savedInstanceState == null ? SerializationUtils.clone(outbreak)
                : (Outbreak) savedInstanceState.getSerializable(SAVED_QI_INITIAL);
        setup();
        if (getActionBar() != null) {
            getActionBar().show();
        }
    }

    /**
     * Binds every widget, installs the listeners and spinner adapters, and finally collects the
     * EditText and Spinner fields by reflection. It reads no values from qi; that happens in
     * update, which has to run before user input can reach listeners that write to qi.
     */
    private void setup() {
        mode = outbreak.getDecisionMode();

        scrollView = (CustomScrollView) findViewById(R.id.qi_scroll_view);


        outofStockView = (CardView) findViewById(R.id.qi_outofstock_view);
        // The stock-out card appears only when the stock-out setting equals 1. saveQIData also
        // requires the card to be shown before it writes any stock values.
        outofStockView.setVisibility(SettingsUtils.getStockOut() == 1 ? View.VISIBLE : View.GONE);

        outcomeLayout = (LinearLayout) findViewById(R.id.qi_outcome_layout);
        phoneLayout = (LinearLayout) findViewById(R.id.qi_phone_layout);
        RadioGroup consentRadio = (RadioGroup) findViewById(R.id.consentObtainedRadio);
        photoConsent = (Button) findViewById(R.id.photoConsentbutton);
        photoNotObtained = (CheckBox) findViewById(R.id.qi_photo_not_obtained);
        // Ticking the box disables the photo consent button, and unticking it enables the button
        // again.
        photoNotObtained.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    photoConsent.setEnabled(false);
                } else {
                    photoConsent.setEnabled(true);
                }
            }
        });
        imageConsent = (ImageView) findViewById(R.id.qi_image_consent);

        // Writes consent code 1, 0 or 2 into qi immediately for yes, no and not applicable. The no
        // and not-applicable choices also hide the photo button, the photo checkbox and the
        // consent image.
        consentRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedRadio) {

                if (checkedRadio == R.id.yesButton) {
                    qi.setConsentObtained(1);
                    if (SHOW_CONSENT_IMAGE) {
                        photoConsent.setVisibility(View.VISIBLE);
                        photoNotObtained.setVisibility(View.VISIBLE);
                    }
                } else if (checkedRadio == R.id.noButton) {
                    qi.setConsentObtained(0);
                    photoConsent.setVisibility(View.GONE);
                    photoNotObtained.setVisibility(View.GONE);
                    imageConsent.setVisibility(View.GONE);
                } else if (checkedRadio == R.id.naButton) {
                    qi.setConsentObtained(2);
                    photoConsent.setVisibility(View.GONE);
                    photoNotObtained.setVisibility(View.GONE);
                    imageConsent.setVisibility(View.GONE);
                }
                updateNext();
                removeFocus();
            }
        });
        yesButton = (RadioButton) findViewById(R.id.yesButton);
        noButton = (RadioButton) findViewById(R.id.noButton);
        naButton = (RadioButton) findViewById(R.id.naButton);
        clinicianID = (EditText) findViewById(R.id.clinician_id);
        clinicianNameNoneCheckBox = (CheckBox) findViewById(R.id.clinicianNoneCheckbox);
        calculationCodeNumber = (EditText) findViewById(R.id.calculation_code_number);
        calCodeNoNoneCheckbox = (CheckBox) findViewById(R.id.ccnNoneCheckbox);
        noSharingCookingPot = (EditText) findViewById(R.id.no_sharing_cooking_pot);
        noDiarrhoeaAffected = (EditText) findViewById(R.id.no_diarrhoea_affected);
        dehydrationSpinner = (Spinner) findViewById(R.id.dehydration_status_spinner);

        fatherHighestEducationSpinner = (Spinner) findViewById(R.id.father_highest_education_spinner);
        motherHighestEducationSpinner = (Spinner) findViewById(R.id.mother_highest_education_spinner);
        patientHighestEducationSpinner = (Spinner) findViewById(R.id.patient_highest_education_spinner);
        spouseHighestEducationSpinner = (Spinner) findViewById(R.id.spouse_highest_education_spinner);
        // Each dropdown uses a DropdownAdapter built from a string-array resource. The selected
        // position itself is what gets stored in qi, so reordering an array changes the meaning of
        // records that are already saved.
        DropdownAdapter adapter = new DropdownAdapter(this, android.R.layout.simple_spinner_item, ActivityUtil.getListFromArrayResoure(this, R.array.qi_dehydration_array));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dehydrationSpinner.setAdapter(adapter);

        DropdownAdapter fatherAdapter = new DropdownAdapter(this, android.R.layout.simple_spinner_item, ActivityUtil.getListFromArrayResoure(this, R.array.qi_father_highest_education));
        fatherAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fatherHighestEducationSpinner.setAdapter(fatherAdapter);

        DropdownAdapter motherAdapter = new DropdownAdapter(this, android.R.layout.simple_spinner_item, ActivityUtil.getListFromArrayResoure(this, R.array.qi_mother_highest_education));
        motherAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        motherHighestEducationSpinner.setAdapter(motherAdapter);

        DropdownAdapter patientAdapter = new DropdownAdapter(this, android.R.layout.simple_spinner_item, ActivityUtil.getListFromArrayResoure(this, R.array.qi_patient_highest_education));
        patientAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        patientHighestEducationSpinner.setAdapter(patientAdapter);

        DropdownAdapter spouseAdapter = new DropdownAdapter(this, android.R.layout.simple_spinner_item, ActivityUtil.getListFromArrayResoure(this, R.array.qi_spouse_highest_education));
        spouseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spouseHighestEducationSpinner.setAdapter(spouseAdapter);


        // Shared by all dropdowns. Any selection triggers updateNext, including the programmatic
        // selections made in update.
        AdapterView.OnItemSelectedListener dropdownListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateNext();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        dehydrationSpinner.setOnItemSelectedListener(dropdownListener);
        fatherHighestEducationSpinner.setOnItemSelectedListener(dropdownListener);
        motherHighestEducationSpinner.setOnItemSelectedListener(dropdownListener);
        patientHighestEducationSpinner.setOnItemSelectedListener(dropdownListener);
        spouseHighestEducationSpinner.setOnItemSelectedListener(dropdownListener);

        orsGivenRadioLayout = (RadioLayout) findViewById(R.id.qi_ordered_ors_given_radio);
        orsOrderedLayout = (LinearLayout) findViewById(R.id.ors_given_layout);
        orsGivenTextOrdered = (EditText) findViewById(R.id.qi_ordered_ors_given_text);

        // Only answer 1 reveals the ORS amount and unit row. The answer is written to qi at once,
        // so isQiValid sees it before the next save.
        orsGivenRadioLayout.addRadioCheckChangedListener(new RadioLayout.RadioCheckChangedListener() {
            @Override
            public void onCheckedChanged(RadioLayout radioLayout, int value) {
                orsOrderedLayout.setVisibility(value == 1 ? View.VISIBLE : View.GONE);

                qi.setIsORSOrdered(value);
                updateNext();
                removeFocus();
            }
        });
        orsUnitsRadioOrdered = (RadioGroup) findViewById(R.id.qi_ordered_ors_unit_radio);
        orsUnitLtOrdered = (RadioButton) findViewById(R.id.qi_ordered_ors_unit_lt);
        orsUnitPacketsOrdered = (RadioButton) findViewById(R.id.qi_ordered_ors_unit_packets);
        // Pre-selects the unit from the last choice saved in settings. The unit listener is
        // attached later, so this preset neither writes to qi, which may still be null, nor
        // rewrites the preference.
        if (SettingsUtils.getPreferenceLVsPacketsQi() == 2) {//litres
            orsUnitLtOrdered.setChecked(true);
        } else if (SettingsUtils.getPreferenceLVsPacketsQi() == 1) {//packets
            orsUnitPacketsOrdered.setChecked(true);
        }

        // Stores the chosen unit in qi and also as the settings default for the next record.
        // update detaches this listener while restoring the stored unit, so the restore does not
        // change the default.
        orsUnitChangeListenerOrdered = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.qi_ordered_ors_unit_lt) {
                    qi.setORSGivenUnitOrdered(2);
                    SettingsUtils.setPreferenceLVsPacketsQi(2);
                } else if (checkedId == R.id.qi_ordered_ors_unit_packets) {
                    qi.setORSGivenUnitOrdered(1);
                    SettingsUtils.setPreferenceLVsPacketsQi(1);
                }
            }
        };

        final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                updateNext();
            }
        };


        // Shared watcher that recomputes after each edit. It is used by fields whose text change
        // needs no other side effect.
        final TextWatcher afterTextChangeListener = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                updateNext();
            }

            final public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(
                    CharSequence s, int start, int before, int count) {
            }
        };

        // Shared click handler for plain yes/no radios: it recomputes, then drops focus and hides
        // the keyboard.
        final RadioLayout.RadioClickListener radioButtonListener = new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout radioLayout, int value) {
                updateNext();
                removeFocus();
            }
        };


        orsGivenTextOrdered.addTextChangedListener(afterTextChangeListener);


        orsUnitsRadioOrdered.setOnCheckedChangeListener(orsUnitChangeListenerOrdered);

        ivFluidsTableHeader = findViewById(R.id.iv_fluids_table_header);
        ivFluidsTableLayout = (NonScrollListView) findViewById(R.id.iv_fluids_table_layout);
        ivFluidsTableLayout.setDividerHeight(0);
        // Tapping a row opens the entry dialog on that row's fluid, with the row position as
        // order, so saving edits that row in place.
        ivFluidsTableLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (ivFluidTempList != null) {
                    IVFluid ivFluid = ivFluidTempList.get(position);
                    openIVFluidEntryDialog(ivFluid, position, false);
                }
            }

        });
        enterNextIvFluidLink = (TextView) findViewById(R.id.enter_next_iv_fluid_text);
        // Opens an empty dialog whose order equals the current list size, which makes the dialog's
        // save append. For example, with three rows the new fluid becomes index 3.
        enterNextIvFluidLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int order = ivFluidTempList == null ? 0 : ivFluidTempList.size();
                openIVFluidEntryDialog(null, order, true);
            }
        });

        ivFluidsGivenRadioLayout = (RadioLayout) findViewById(R.id.qi_ordered_iv_fluids_given_radio);
        ivFluidsOrderedLayout = (LinearLayout) findViewById(R.id.iv_fluids_ordered_layout);
        // Answer 1 shows the fluid table, and if no fluid exists yet the first entry dialog opens
        // right away. Any other answer hides the table, and saveQIData then stores an empty
        // wrapper instead of the list.
        ivFluidsGivenRadioLayout.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout radioLayout, int value) {
                ivFluidsOrderedLayout.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
                qi.setIsIVFluidsOrdered(value);

                if (ivFluidTempList.size() == 0 && value == 1) {
                    openIVFluidEntryDialog(null, 0, true);
                }
                updateNext();
            }
        });


        zincGivenRadioOrdered = (RadioLayout) findViewById(R.id.qi_ordered_zinc_given_radio);
        zincGivenRadioOrdered.setOnRadioClickListener(radioButtonListener);
        vitaminAGivenRadioOrdered = (RadioLayout) findViewById(R.id.qi_ordered_vitamin_a_given_radio);
        vitaminAGivenRadioOrdered.setOnRadioClickListener(radioButtonListener);

        antibioticsGivenRadioOrdered = (RadioLayout) findViewById(R.id.qi_ordered_antibiotics_given_radio);
        // Answer 1 reveals the medicine checkboxes and other answers hide them. With any answer
        // other than 1, saveQIData clears every medicine flag and the other-medicine names.
        RadioLayout.RadioCheckChangedListener radioCheckChangedListener = new RadioLayout.RadioCheckChangedListener() {
            @Override
            public void onCheckedChanged(RadioLayout radioLayout, int value) {
                if (value == 1) {
                    medicationsLayoutOrdered.setVisibility(View.VISIBLE);
                } else {
                    medicationsLayoutOrdered.setVisibility(View.GONE);
                }
                updateNext();
                removeFocus();
            }

        };
        antibioticsGivenRadioOrdered.addRadioCheckChangedListener(radioCheckChangedListener);

        // Shared by the medicine and stock-out checkboxes. It only recomputes, because their
        // values are read from the boxes at save time.
        CompoundButton.OnCheckedChangeListener medicationCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNext();
                removeFocus();
            }
        };
        medicationsLayoutOrdered = (LinearLayout) findViewById(R.id.qi_ordered_medications_layout);
        otherMedicationsDividerOrdered = findViewById(R.id.qi_ordered_other_medicine_divider);
        metronidazoleCheckBoxOrdered = (CheckBox) findViewById(R.id.qi_ordered_metronidazole);
        metronidazoleCheckBoxOrdered.setOnCheckedChangeListener(medicationCheckListener);
        azithromycinCheckBoxOrdered = (CheckBox) findViewById(R.id.qi_ordered_azithromycin);
        azithromycinCheckBoxOrdered.setOnCheckedChangeListener(medicationCheckListener);
        ciprofloxacinCheckBoxOrdered = (CheckBox) findViewById(R.id.qi_ordered_ciprofloxacin);
        ciprofloxacinCheckBoxOrdered.setOnCheckedChangeListener(medicationCheckListener);
        paracetamolCheckBoxOrdered = (CheckBox) findViewById(R.id.qi_ordered_paracetamol);
        paracetamolCheckBoxOrdered.setOnCheckedChangeListener(medicationCheckListener);
        gentamicinCheckBoxOrdered = (CheckBox) findViewById(R.id.qi_ordered_gentamicin);
        gentamicinCheckBoxOrdered.setOnCheckedChangeListener(medicationCheckListener);
        ampicillinCheckBoxOrdered = (CheckBox) findViewById(R.id.qi_ordered_ampicillin);
        ampicillinCheckBoxOrdered.setOnCheckedChangeListener(medicationCheckListener);
        pivmecillinamCheckBoxOrdered = (CheckBox) findViewById(R.id.qi_ordered_pivmecillinam);
        pivmecillinamCheckBoxOrdered.setOnCheckedChangeListener(medicationCheckListener);
        ceftriaxoneCheckBoxOrdered = (CheckBox) findViewById(R.id.qi_ordered_ceftriaxone);
        ceftriaxoneCheckBoxOrdered.setOnCheckedChangeListener(medicationCheckListener);
        otherMedicineCheckBoxOrdered = (CheckBox) findViewById(R.id.qi_ordered_other_medicine);
        // The free-text name field and the divider take turns: the name field shows only while the
        // other-medicine box is ticked, and the divider only while it is not.
        otherMedicineCheckBoxOrdered.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    otherMedicineNamesFloatOrdered.setVisibility(View.VISIBLE);
                    otherMedicationsDividerOrdered.setVisibility(View.GONE);
                } else {
                    otherMedicineNamesFloatOrdered.setVisibility(View.GONE);
                    otherMedicationsDividerOrdered.setVisibility(View.VISIBLE);
                }
                updateNext();
                removeFocus();
            }
        });

        // These widgets are bound after the listener above that uses them. This works because that
        // listener runs only on later check changes, such as the restore in update.
        otherMedicineNamesOrdered = (EditText) findViewById(R.id.qi_ordered_medications_optional_name);
        otherMedicineNamesFloatOrdered = (FloatLabelLayout) findViewById(R.id.qi_ordered_medications_optional_name_float);

        treatmentOrderedComments = (EditText) findViewById(R.id.qi_comments_treatment_ordered);
        treatmentOrderedComments.addTextChangedListener(afterTextChangeListener);

        fatherNoneCheckbox = (CheckBox) findViewById(R.id.fatherNoneCheckbox);
        motherNoneCheckbox = (CheckBox) findViewById(R.id.motherNoneCheckbox);
        spouseNoneCheckbox = (CheckBox) findViewById(R.id.spouseNoneCheckbox);
        fatherOccupationSpinner = (Spinner) findViewById(R.id.father_occupation_spinner);
        motherOccupationSpinner = (Spinner) findViewById(R.id.mother_occupation_spinner);
        patientOccupationSpinner = (Spinner) findViewById(R.id.patient_occupation_spinner);
        spouseOccupationSpinner = (Spinner) findViewById(R.id.spouse_occupation_spinner);

        DropdownAdapter fatherOcuupationAdapter = new DropdownAdapter(this, android.R.layout.simple_spinner_item, ActivityUtil.getListFromArrayResoure(this, R.array.qi_father_occupation));
        fatherOcuupationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fatherOccupationSpinner.setAdapter(fatherOcuupationAdapter);

        DropdownAdapter motherOccupationAdapter = new DropdownAdapter(this, android.R.layout.simple_spinner_item, ActivityUtil.getListFromArrayResoure(this, R.array.qi_mother_occupation));
        motherOccupationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        motherOccupationSpinner.setAdapter(motherOccupationAdapter);

        DropdownAdapter patientOccupationAdapter = new DropdownAdapter(this, android.R.layout.simple_spinner_item, ActivityUtil.getListFromArrayResoure(this, R.array.qi_patient_occupation));
        patientOccupationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        patientOccupationSpinner.setAdapter(patientOccupationAdapter);

        DropdownAdapter spouseOccupationAdapter = new DropdownAdapter(this, android.R.layout.simple_spinner_item, ActivityUtil.getListFromArrayResoure(this, R.array.qi_spouse_occupation));
        spouseOccupationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spouseOccupationSpinner.setAdapter(spouseOccupationAdapter);

        fatherDetailsLayout = findViewById(R.id.father_details_layout);
        motherDetailsLayout = findViewById(R.id.mother_details_layout);
        patientDetailsLayout = findViewById(R.id.patient_details_layout);
        spouseDetailsLayout = findViewById(R.id.spouse_details_layout);

        fatherHomeLayout = findViewById(R.id.father_home_data_layout);
        motherHomeLayout = findViewById(R.id.mother_home_data_layout);
        patientHomeLayout = findViewById(R.id.patient_home_data_layout);
        spouseHomeLayout = findViewById(R.id.spouse_home_data_layout);

        // Age decides which household blocks apply: 18 or over shows patient and spouse, and under
        // 18 shows father and mother. isQiValid and saveQIData test these visibilities, so they
        // act as the age switch later on. For example, age 17 shows only the father and mother
        // blocks.
        fatherHomeLayout.setVisibility(outbreak.getAgeYear() >= 18 ? View.GONE : View.VISIBLE);
        motherHomeLayout.setVisibility(outbreak.getAgeYear() >= 18 ? View.GONE : View.VISIBLE);
        patientHomeLayout.setVisibility(outbreak.getAgeYear() >= 18 ? View.VISIBLE : View.GONE);
        spouseHomeLayout.setVisibility(outbreak.getAgeYear() >= 18 ? View.VISIBLE : View.GONE);

        zincStockBox = (CheckBox) findViewById(R.id.qi_zinc_out_of_stock);
        zincStockBox.setOnCheckedChangeListener(medicationCheckListener);
        orsStockBox = (CheckBox) findViewById(R.id.qi_ors_packets_out_of_stock);
        orsStockBox.setOnCheckedChangeListener(medicationCheckListener);
        ivFluidsStockBox = (CheckBox) findViewById(R.id.qi_iv_fluids_out_of_stock);
        ivFluidsStockBox.setOnCheckedChangeListener(medicationCheckListener);
        vitaminAStockBox = (CheckBox) findViewById(R.id.qi_vitamin_a_out_of_stock);
        vitaminAStockBox.setOnCheckedChangeListener(medicationCheckListener);
        othersOutOfStock = (EditText) findViewById(R.id.qi_others_out_of_stock);

        unableToConnect = (CheckBox) findViewById(R.id.qi_phone_connected);
        // Ticking the box dims and disables the rows after the phone block in the outcome layout,
        // and unticking restores them. In both directions the follow-up answers on screen are
        // reset, so toggling the box discards outcome input already entered.
        unableToConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    unableToConnect(outcomeLayout, phoneLayout, false);
                } else {
                    unableToConnect(outcomeLayout, phoneLayout, true);
                }
                qi.setUnableToConnect(isChecked);

                diarrhoeaSymptom.setRadioValue(0);
                daysToResolve.setText("");
                isReadmitted.setRadioValue(0);
                hasBreathingProblem.setRadioValue(0);
                hasDied.setRadioValue(0);
                noSharingCookingPot.setText("");
                noDiarrhoeaAffected.setText("");
                followUpComments.setText("");
                updateNext();
                unableToConnectAutoChecked = false;
            }
        });


        phoneNumberLayout = (LinearLayout) findViewById(R.id.phone_number_layout);
        phoneNumber = (TextView) findViewById(R.id.qi_phone_number);

        dischargeDays = (TextView) findViewById(R.id.qi_discharge_days);


        diarrhoeaSymptom = (RadioLayout) findViewById(R.id.diarrhoea_symptom);
        hasDied = (RadioLayout) findViewById(R.id.died);
        hasGastricPain = (RadioLayout) findViewById(R.id.qi_gastric_pain);
        hasBreathingProblem = (RadioLayout) findViewById(R.id.qi_breathing_problem);
        hasDifficultyUrinating = (RadioLayout) findViewById(R.id.qi_difficulty_urinating);
        followUpComments = (EditText) findViewById(R.id.qi_comments_follow_up);
        followUpComments.addTextChangedListener(afterTextChangeListener);
        saveButton = (Button) findViewById(R.id.qi_save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postQIData();
                removeFocus();
            }
        });

        daysToResolve = (EditText) findViewById(R.id.resolve_days_diarrhea);
        isReadmitted = (RadioLayout) findViewById(R.id.patient_readmitted);
        readmissionRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_readmission);
        breathingRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_breathing_problem);
        //Handling box focus
        daysToResolve.addTextChangedListener(afterTextChangeListener);


        diarrhoeaFloatable = (FloatLabelLayout) findViewById(R.id.floatable_diarrhoea);

        // Answer 1 reveals the hospital choice. saveQIData also sets this visibility from the
        // current answer whenever it saves the outcome.
        isReadmitted.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout radioLayout, int value) {
                readmissionRadioGroup.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
                ViewUtils.hide_keyboard_from(QualityImprovementActivity.this, isReadmitted);
                updateNext();
                removeFocus();
            }
        });

        hasBreathingProblem.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout radioLayout, int value) {
                ViewUtils.hide_keyboard_from(QualityImprovementActivity.this, hasBreathingProblem);
                updateNext();
                removeFocus();
            }
        });

        // Records 1 for the first hospital option and 2 for anything else, including a cleared
        // group.
        readmissionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedRadio) {
                if(checkedRadio == R.id.readmission_radio_1){
                    qi.setReadmissionHospital(1);
                } else {
                    qi.setReadmissionHospital(2);
                }
                removeFocus();
            }
        });

        // Writes the resolved answer to qi at once and shows the days-to-resolve field only for
        // answer 1. saveQIData stores the days only when this answer is 1.
        diarrhoeaSymptom.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout radioLayout, int value) {
                qi.setIsResolved(value);
                diarrhoeaFloatable.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
                updateNext();
                ViewUtils.show_keyboard(QualityImprovementActivity.this, radioLayout);
                removeFocus();
            }
        });

        hasDied.setOnRadioClickListener(radioButtonListener);
        hasGastricPain.setOnRadioClickListener(radioButtonListener);
        hasDifficultyUrinating.setOnRadioClickListener((radioButtonListener));
        saveButton.setEnabled(true);

        phoneNumberLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dials the stored number with a plus prefix, and only when a phone number is
                // present.
                if (StringUtils.isNotEmpty(outbreak.getPhone())) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:+" + outbreak.getPhone().trim()));
                    // The call starts only if CALL_PHONE is already granted. Otherwise
                    // checkCallPermission requests the permission and this tap places no call.
                    if (checkCallPermission()) {
                        startActivity(callIntent);
                    }
                }
            }
        });


        // The none box and the clinician text exclude each other. Ticking none clears the text,
        // and typing non-blank text unticks none through the watcher below.
        clinicianNameNoneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    clinicianID.setText("");
                }
                updateNext();
                removeFocus();
            }
        });

        calCodeNoNoneCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    calculationCodeNumber.setText("");
                }
                updateNext();
                removeFocus();
            }
        });

        // Ticking none collapses that relative's detail fields with an animation, and unticking
        // expands them. The three listeners are kept as fields so that update can detach them
        // while it restores the boxes.
        motherNoneCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ViewUtils.collapse(motherDetailsLayout);
                } else {
                    ViewUtils.expand(motherDetailsLayout);
                }
                updateNext();
                removeFocus();
            }
        };

        fatherNoneCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ViewUtils.collapse(fatherDetailsLayout);
                } else {
                    ViewUtils.expand(fatherDetailsLayout);
                }
                updateNext();
                removeFocus();
            }
        };
        spouseNoneCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ViewUtils.collapse(spouseDetailsLayout);
                } else {
                    ViewUtils.expand(spouseDetailsLayout);
                }
                updateNext();
                removeFocus();
            }
        };


        // Typing a non-blank ID unticks the none box while the text changes. afterTextChanged then
        // recomputes, which also copies the new ID into qi once data is loaded.
        clinicianID.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                updateNext();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!StringUtils.isBlank(clinicianID.getText().toString().trim())) {
                    clinicianNameNoneCheckBox.setChecked(false);
                }
            }
        });

        // Gaining focus opens the double-entry dialog instead of inline editing, unless a dialog
        // is already showing. The dialog clears focus on save and on dismiss, so the next tap
        // opens it again.
        calculationCodeNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v1, boolean gainFocus) {
                if (gainFocus) {
                    if (calculationCodeNumberDialog == null || !calculationCodeNumberDialog.isShowing()) {
                        showCalculationCodeNumberDialog();
                    }
                }
            }
        });

        fatherOccupationSpinner.setOnItemSelectedListener(dropdownListener);
        motherOccupationSpinner.setOnItemSelectedListener(dropdownListener);
        patientOccupationSpinner.setOnItemSelectedListener(dropdownListener);
        spouseOccupationSpinner.setOnItemSelectedListener(dropdownListener);

        calculationCodeNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                updateNext();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Like the clinician field, any non-blank code unticks its none box. This includes
                // text set by the dialog's save.
                if (!StringUtils.isBlank(calculationCodeNumber.getText().toString().trim())) {
                    calCodeNoNoneCheckbox.setChecked(false);
                }
            }
        });

        noSharingCookingPot.addTextChangedListener(afterTextChangeListener);
        noDiarrhoeaAffected.addTextChangedListener(afterTextChangeListener);

        setupAccordions();

        fillHouseholdSurvey = (Button) findViewById(R.id.household_survey);
        fillHouseholdSurvey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHouseHoldSurveyForms();
            }
        });


        // Collect all EditText and Spinner fields of this activity by reflection
        Field[] declaredFields = QualityImprovementActivity.class.getDeclaredFields();
        // Runs after every findViewById above, so the lists hold the bound views. The type test is
        // exact, so fields declared as another type are skipped, and any reflective failure just
        // leaves that field out.
        for (Field field : declaredFields) {
            try {
                Object value = QualityImprovementActivity.class.getDeclaredField(field.getName()).get(this);
                if (field.getType().equals(EditText.class)) {
                    editTextFieldList.add((EditText) value);
                } else if (field.getType().equals(Spinner.class)) {
                    spinnerFieldList.add((Spinner) value);
                }
            } catch (Exception e) {
                //Nothing to handle exception
            }
        }
        // Spinners and the IV fluid table are handed to ViewUtils.disableViewsOnScroll together
        // with the scroll view.
        List<View> disabledLayoutList = new ArrayList<>();
        disabledLayoutList.addAll(spinnerFieldList);
        disabledLayoutList.add(ivFluidsTableLayout);
        ViewUtils.disableViewsOnScroll(scrollView, disabledLayoutList);
    }

    /**
     * Launches an activity in a separate app by explicit component name, passing the outbreak id
     * and the age in years as extras. startActivity throws ActivityNotFoundException when that
     * component is not installed, and nothing here catches it.
     */
    private void openHouseHoldSurveyForms() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("org.odk.collect.android", "org.odk.collect.android.activities.SplashScreenActivity"));
        intent.putExtra("outbreakId", outbreak.getOutbreakId());
        intent.putExtra("outbreakAge", outbreak.getAgeYear());
        startActivity(intent);
    }

    /**
     * Titles each accordion, ties it to its collapsible layout and keeps its heading checkbox.
     * isQiValid later ticks that checkbox when the section is complete.
     */
    private void setupAccordions() {
        administrativeAccordion = (AccordionWidget) findViewById(R.id.administrative_accordian);
        administrativeAccordion.updateText(getString(R.string.administrative_label), null);
        administrativeAccordion.setExpandLayout(findViewById(R.id.accordian_administrative_layout));

        administrativeHeadingCheckbox = administrativeAccordion.getHeadingCheckbox();

        dehydrationAccordian = (AccordionWidget) findViewById(R.id.dehydration_accordian);
        dehydrationAccordian.updateText(getString(R.string.dehydration_status), null);
        dehydrationAccordian.setExpandLayout(findViewById(R.id.accordian_dehydration_layout));

        dehydrationHeadingCheckbox = dehydrationAccordian.getHeadingCheckbox();

        treatmentOrderedAccordion = (AccordionWidget) findViewById(R.id.treatment_ordered_accordion);
        treatmentOrderedAccordion.updateText(getString(R.string.hospital_label), null);
        treatmentOrderedAccordion.setExpandLayout(findViewById(R.id.accordian_treatment_ordered_layout));

        treatmentOrderedHeadingCheckbox = treatmentOrderedAccordion.getHeadingCheckbox();


        homeAccordion = (AccordionWidget) findViewById(R.id.qi_home_accordion);
        homeAccordion.updateText(getString(R.string.qi_home_accordion_label), null);
        homeAccordion.setExpandLayout(findViewById(R.id.accordion_home_layout));

        homeHeadingCheckbox = homeAccordion.getHeadingCheckbox();

        outOfStockAccordion = (AccordionWidget) findViewById(R.id.out_of_stock_accordion);
        outOfStockAccordion.updateText(getString(R.string.out_of_stock_at_hospital), null);
        outOfStockAccordion.setExpandLayout(findViewById(R.id.accordian_out_of_stock_layout));

        outOfStockHeadingCheckbox = outOfStockAccordion.getHeadingCheckbox();


        outcomeAccordion = (AccordionWidget) findViewById(R.id.outcome_accordion);
        outcomeAccordion.updateText(getString(R.string.follow_up), null);
        outcomeAccordion.setExpandLayout(findViewById(R.id.qi_outcome_layout));

        outcomeHeadingCheckbox = outcomeAccordion.getHeadingCheckbox();
    }

    /**
     * Returns true only when CALL_PHONE is already granted. Otherwise it fires a permission
     * request with request code 0 and returns false.
     */
    private boolean checkCallPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the fluid table from ivFluidTempList with a fresh adapter. The add link is hidden
     * once there are eight rows, its wording switches between first and next entry, and the header
     * shows only when rows exist. It ends with updateNext so the fluid state is saved and
     * validated.
     */
    private void updateIVView() {
        enterNextIvFluidLink.setVisibility(ivFluidTempList.size() == 8 ? View.GONE : View.VISIBLE);
        if (ivFluidTempList.size() == 0) {
            enterNextIvFluidLink.setText(R.string.add_first_iv_fluid_message);
        } else {
            enterNextIvFluidLink.setText(R.string.add_next_iv_fluid_ordered_message);
        }
        ivFluidsTableHeader.setVisibility(ivFluidTempList.size() == 0 ? View.GONE : View.VISIBLE);
        IVFluidQIAdapter adapter = new IVFluidQIAdapter(this, ivFluidTempList);
        ivFluidsTableLayout.setAdapter(adapter);

        updateNext();
    }


    /**
     * Shows IVFluidInputFragment for a new fluid (ivFluid null) or an existing one. It returns
     * early if an entry dialog is already visible, so repeated taps do not stack dialogs. order is
     * the list position the callback later edits, appends at or deletes.
     */
    private void openIVFluidEntryDialog(IVFluid ivFluid, int order, boolean addNext) {
        if (ivFluidInputFragment != null && ivFluidInputFragment.isVisible()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        ivFluidInputFragment = IVFluidInputFragment.newInstance(addNext);
        ivFluidInputFragment.setCallbackListener(new IVFluidInputFragment.IIvFluidCallback() {
            @Override
            public void onSave(double volume, int volumeUnit, double duration, int durationUnit, int dripRate, int dripRateUnit, boolean deleteFlag, int order) {
                // Deleting removes the row at order, and emptying the list also sets the IV answer
                // to 2 and hides the table. Otherwise the values are written onto the existing row
                // when order is inside the list, or onto a new IVFluid appended when order equals
                // the size. For example, with two rows, order 1 edits the second row and order 2
                // adds a third.
                if(ivFluidTempList != null) {
                    if(deleteFlag) {
                        ivFluidTempList.remove(order);
                        if(ivFluidTempList.size() == 0) {
                            ivFluidsGivenRadioLayout.setRadioValue(2);
                            ivFluidsOrderedLayout.setVisibility(View.GONE);
                        }
                    } else {
                        IVFluid ivFluid = new IVFluid();
                        if(ivFluidTempList.size() > order) {
                            ivFluid = ivFluidTempList.get(order);
                        }
                        ivFluid.setVolume(volume);
                        ivFluid.setVolumeUnit(volumeUnit);
                        ivFluid.setDuration(duration);
                        ivFluid.setDurationUnit(durationUnit);
                        ivFluid.setDripRate(dripRate);
                        ivFluid.setDripRateUnit(dripRateUnit);

                        if (ivFluidTempList.size() == order) {
                            ivFluidTempList.add(order, ivFluid);
                        }
                    }
                }
                updateIVView();
            }
        });
        Bundle args = new Bundle();
        // New entries start with -1 values and the preferred units from settings. Existing entries
        // pass their stored values, and any stored unit of 0 or below falls back to the preferred
        // unit.
        if(ivFluid == null) {
            args.putSerializable(IVFluidInputFragment.INIT_VOLUME, -1);
            args.putSerializable(IVFluidInputFragment.INIT_VOLUME_UNIT, SettingsUtils.getPreferenceMlVsLFluid());
            args.putSerializable(IVFluidInputFragment.INIT_DURATION, -1);
            args.putSerializable(IVFluidInputFragment.INIT_DURATION_UNIT, SettingsUtils.getPreferenceHoursVsMinIvFluidDuration());
            args.putSerializable(IVFluidInputFragment.INIT_DRIP_RATE, -1);
            args.putSerializable(IVFluidInputFragment.INIT_DRIP_RATE_UNIT, SettingsUtils.getPreferenceDpmVsUdpmIvFluidDuration());
            args.putSerializable(IVFluidInputFragment.INIT_ORDER, order);
        } else {
            args.putDouble(IVFluidInputFragment.INIT_VOLUME, ivFluid.getVolume());
            args.putInt(IVFluidInputFragment.INIT_VOLUME_UNIT, ivFluid.getVolumeUnit() <=0 ? SettingsUtils.getPreferenceMlVsLFluid() : ivFluid.getVolumeUnit());
            args.putDouble(IVFluidInputFragment.INIT_DURATION, ivFluid.getDuration());
            args.putInt(IVFluidInputFragment.INIT_DURATION_UNIT, ivFluid.getDurationUnit() <= 0 ? SettingsUtils.getPreferenceHoursVsMinIvFluidDuration() : ivFluid.getDurationUnit());
            args.putInt(IVFluidInputFragment.INIT_DRIP_RATE, ivFluid.getDripRate());
            args.putInt(IVFluidInputFragment.INIT_DRIP_RATE_UNIT, ivFluid.getDripRateUnit() <= 0 ? SettingsUtils.getPreferenceDpmVsUdpmIvFluidDuration() : ivFluid.getDripRateUnit());
            args.putInt(IVFluidInputFragment.INIT_ORDER, order);
        }
        ivFluidInputFragment.setArguments(args);
        ivFluidInputFragment.show(fragmentManager, "fragment_iv_fluid_entry");
    }

    /**
     * Fills every widget from qi, first creating and attaching an empty Consent and an empty
     * QualityImprovement if the outbreak lacks them. It runs in each onResume while isDataLoaded
     * is false, so listeners triggered by these setters do not save. Follow-up widgets are filled
     * only for discharged patients; otherwise every section after the stock-out card is dimmed and
     * disabled.
     */
    private void update() {

        qi = outbreak.getQualityImprovement();

        consent = outbreak.getConsent();
        if (consent == null) {
            consent = Consent.newInstance();
            outbreak.setConsent(consent);
            // Re-read through the getter so the field holds whatever object the outbreak keeps.
            consent = outbreak.getConsent();
        }

        if (qi == null) {
            qi = QualityImprovement.newInstance();
            outbreak.setQualityImprovement(qi);
            qi = outbreak.getQualityImprovement();

        }
        isAdministrativeSaved = qi.getConsentObtained() != -1;

        if (outbreak.isDischarged()) {
            if(StringUtils.isNotEmpty(outbreak.getPhone())) {
                phoneNumber.setText("+"+outbreak.getPhone());
                // Restoring this box fires its listener, which resets the follow-up widgets. It
                // therefore has to run before the follow-up answers are restored below, or those
                // values would be wiped.
                unableToConnect.setChecked(outbreak.getQualityImprovement().isUnableToConnect());
            } else {
                phoneNumber.setText(getString(R.string.none));
                // Without a phone number, any recorded follow-up answer forces the box unticked.
                // The four radio values are summed, so any one above zero counts, as does a count
                // above -1 or non-empty comments. Otherwise the stored flag is used.
                if((qi.getIsResolved() + qi.getBreathingProblemSymptom() + qi.getPatientReadmitted() + qi.getPatientDied()) > 0
                        || qi.getNumberDiarrhoeaAffected() > -1 || qi.getNumberSharingCookingPot() > -1 || StringUtils.isNotEmpty(qi.getComments())) {
                    unableToConnect.setChecked(false);
                } else {
                    unableToConnect.setChecked(qi.isUnableToConnect());
                }

            }
            // Only a stored 2 selects the second hospital option; any other value, including an
            // unset one, selects the first.
            if(qi.getReadmissionHospital() == 2) {
                readmissionRadioGroup.check(R.id.readmission_radio_2);
            } else {
                readmissionRadioGroup.check(R.id.readmission_radio_1);
            }

            diarrhoeaFloatable.setVisibility(qi.getIsResolved() == 1 ? View.VISIBLE : View.GONE);


            // Follow-up answers are restored only once the record has been reviewed. postQIData
            // sets that on the first valid save after discharge, and from then on the save button
            // reads as an update.
            if (qi.getIsReviewed()) {
                diarrhoeaSymptom.setRadioValue(qi.getIsResolved());
                if (qi.getDaysToResolve() > -1) {
                    daysToResolve.setText(String.valueOf(qi.getDaysToResolve()));
                } else {
                    daysToResolve.setText("");
                }
                isReadmitted.setRadioValue(qi.getPatientReadmitted());
                hasDied.setRadioValue(qi.getPatientDied());
                hasGastricPain.setRadioValue(qi.getGastricPainSymptom());
                hasBreathingProblem.setRadioValue(qi.getBreathingProblemSymptom());
                hasDifficultyUrinating.setRadioValue(qi.getDifficultyUrinatingSymptom());
                followUpComments.setText(qi.getComments());
                if (qi.getNumberSharingCookingPot() > -1) {
                    noSharingCookingPot.setText(String.valueOf(qi.getNumberSharingCookingPot()));
                } else {
                    noSharingCookingPot.setText("");
                }
                if (qi.getNumberDiarrhoeaAffected() > -1) {
                    noDiarrhoeaAffected.setText(String.valueOf(qi.getNumberDiarrhoeaAffected()));
                } else {
                    noDiarrhoeaAffected.setText("");
                }
                saveButton.setText(getString(R.string.save_updates));
            } else {
                saveButton.setText(getString(R.string.save));
            }
            if (StringUtils.isNotEmpty(outbreak.getDischarge().time())) {
                // Whole-day difference between today and the discharge date, plus one. A zero
                // difference gives 1, shown as today; a one-day difference gives 2, shown as
                // yesterday. Values above 30 switch to a relative date string.
                long days = (DateFormatUtils.getDateOnly(new Date(System.currentTimeMillis())) - DateFormatUtils.getDateOnly(new Date(outbreak.getDischarge().getLeftTime().getTime()))) / (long) 86400 + 1;
                if (days > 30) {
                    String relativeDate = DateUtils.getRelativeTimeSpanString(outbreak.getDischarge().getLeftTime().getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toString();
                    dischargeDays.setText(getString(R.string.discharged_on) + " " + relativeDate);
                } else if (days == 1) {
                    dischargeDays.setText("Discharged Today");
                } else if (days == 2) {
                    dischargeDays.setText(R.string.discharged_yesterday);
                } else {
                    dischargeDays.setText(days + " " + getString(R.string.days_since_discharge));
                }
            } else {
                dischargeDays.setVisibility(View.GONE);
            }
        } else {
            // Before discharge, every section after the stock-out card becomes read-only.
            notDischarged(outofStockView, false);
        }

        // Consent is restored only when it was stored, and any code other than 0 or 1 selects not
        // applicable.
        if (isAdministrativeSaved) {
            int consentRadio = qi.getConsentObtained();
            switch (consentRadio) {
                case 0:
                    noButton.setChecked(true);
                    break;
                case 1:
                    yesButton.setChecked(true);
                    break;
                case 2:
                    naButton.setChecked(true);
                    break;
                default:
                    naButton.setChecked(true);
                    break;
            }
        }

        // The stored dehydration value is used directly as the spinner position, matching how
        // saveQIData stores it.
        dehydrationSpinner.setSelection(outbreak.getQualityImprovement().getDehydrationSymptom());

        // A blank ID shows the hint and, for a record whose consent was already saved, ticks none.
        // A stored ID is set as text, which also unticks none through the watcher.
        if (StringUtils.isBlank(qi.getClinicianID())) {
            clinicianID.setHint(R.string.clinician_id);
            if (isAdministrativeSaved) {
                clinicianNameNoneCheckBox.setChecked(true);
            }
        } else {
            clinicianID.setText(qi.getClinicianID());
            clinicianNameNoneCheckBox.setChecked(false);
        }
        if (StringUtils.isBlank(qi.getCalculationCodeNumber())) {
            calculationCodeNumber.setHint(R.string.calculation_code_number);
            if (isAdministrativeSaved) {
                calCodeNoNoneCheckbox.setChecked(true);
            }
        } else {
            calculationCodeNumber.setText(qi.getCalculationCodeNumber());
            calCodeNoNoneCheckbox.setChecked(false);
        }

        zincStockBox.setChecked(qi.isZincOutOfStock());
        vitaminAStockBox.setChecked(qi.isVitaminAOutOfStock());
        orsStockBox.setChecked(qi.isORSPacketsOutOfStock());
        ivFluidsStockBox.setChecked(qi.isIVFluidsOutOfStock());

        if (StringUtils.isNotBlank(qi.getOthersOutOfStock())) {
            othersOutOfStock.setText(qi.getOthersOutOfStock());
        } else {
            othersOutOfStock.setText("");
        }

        // A value of -1 or below means no amount was stored, so only the hint is set. Otherwise
        // the amount is formatted through AgeUtils.removeTrailingZeros.
        if (qi.getORSGivenOrdered() > -1) {
            orsGivenTextOrdered.setText(AgeUtils.removeTrailingZeros(qi.getORSGivenOrdered()));
        } else {
            orsGivenTextOrdered.setHint(R.string.ors_amount_optional);
        }

        // Guarantees a wrapper holding a list, so ivFluidTempList and updatePreviousIVFluidValues
        // always have something to iterate.
        if(qi.getIvFluidList() == null || qi.getIvFluidList().getIvFluidWrappedList() == null) {
            qi.setIvFluidList(IVFluidWrapper.newInstance());
        }
        ivFluidTempList = qi.getIvFluidList().getIvFluidWrappedList();
        if (ivFluidTempList == null) {
            ivFluidTempList = new ArrayList<>();
        }
        orsGivenRadioLayout.setRadioValue(qi.getIsORSOrdered());
        orsOrderedLayout.setVisibility(qi.getIsORSOrdered() == 1 ? View.VISIBLE : View.GONE);
        ivFluidsGivenRadioLayout.setRadioValue(qi.getIsIVFluidsOrdered());
        ivFluidsOrderedLayout.setVisibility(qi.getIsIVFluidsOrdered() == 1 ? View.VISIBLE : View.GONE);

        updateIVView();

        zincGivenRadioOrdered.setRadioValue(qi.getZincGivenOrdered());
        vitaminAGivenRadioOrdered.setRadioValue(qi.getVitaminAGivenOrdered());
        antibioticsGivenRadioOrdered.setRadioValue(qi.getAntibioticsGivenOrdered());
        metronidazoleCheckBoxOrdered.setChecked(qi.isMetronidazoleOrdered());
        azithromycinCheckBoxOrdered.setChecked(qi.isAzithromycinOrdered());
        ciprofloxacinCheckBoxOrdered.setChecked(qi.isCiprofloxacinOrdered());
        paracetamolCheckBoxOrdered.setChecked(qi.isTetracyclineOrdered());
        gentamicinCheckBoxOrdered.setChecked(qi.isGentamicinOrdered());
        ampicillinCheckBoxOrdered.setChecked(qi.isAmpicillinOrdered());
        pivmecillinamCheckBoxOrdered.setChecked(qi.isPivmecillinamOrdered());
        ceftriaxoneCheckBoxOrdered.setChecked(qi.isCeftriaxoneOrdered());
        otherMedicineCheckBoxOrdered.setChecked(qi.isOthersOrdered());
        if (StringUtils.isNotBlank(qi.getOptionalAntibioticsOrdered())) {
            otherMedicineNamesOrdered.setText(qi.getOptionalAntibioticsOrdered());
        }
        // The unit listener is detached while the stored unit is restored, so the settings default
        // stays untouched.
        orsUnitsRadioOrdered.setOnCheckedChangeListener(null);
        if (outbreak.getQualityImprovement().getORSGivenUnitOrdered() == 2) {
            orsUnitLtOrdered.setChecked(true);
        } else if (outbreak.getQualityImprovement().getORSGivenUnitOrdered() == 1) {
            orsUnitPacketsOrdered.setChecked(true);
        }
        orsUnitsRadioOrdered.setOnCheckedChangeListener(orsUnitChangeListenerOrdered);

        treatmentOrderedComments.setText(qi.getTreatmentOrderedComments());

        fatherHighestEducationSpinner.setSelection(qi.getFatherHighestEducation());
        motherHighestEducationSpinner.setSelection(qi.getMotherHighestEducation());
        patientHighestEducationSpinner.setSelection(qi.getPatientHighestEducation());
        spouseHighestEducationSpinner.setSelection(qi.getSpouseHighestEducation());

        // A stored -1 maps to the first position. The occupation positions are kept in the qi
        // fields named with SalayLastMonth and SalaryLastMonth.
        fatherOccupationSpinner.setSelection(qi.getFatherSalayLastMonth() > -1 ? qi.getFatherSalayLastMonth() : 0);
        motherOccupationSpinner.setSelection(qi.getMotherSalaryLastMonth() > -1 ? qi.getMotherSalaryLastMonth() : 0);
        patientOccupationSpinner.setSelection(qi.getPatientSalayLastMonth() > -1 ? qi.getPatientSalayLastMonth() : 0);
        spouseOccupationSpinner.setSelection(qi.getSpouseSalaryLastMonth() > -1 ? qi.getSpouseSalaryLastMonth() : 0);

        // Listeners are detached while the boxes are restored so no collapse or expand animation
        // runs. The detail layouts are then shown or hidden directly below.
        motherNoneCheckbox.setOnCheckedChangeListener(null);
        spouseNoneCheckbox.setOnCheckedChangeListener(null);
        fatherNoneCheckbox.setOnCheckedChangeListener(null);

        fatherNoneCheckbox.setChecked(qi.getIsFatherNone());
        motherNoneCheckbox.setChecked(qi.getIsMotherNone());
        spouseNoneCheckbox.setChecked(qi.getIsSpouseNone());

        motherNoneCheckbox.setOnCheckedChangeListener(motherNoneCheckListener);
        spouseNoneCheckbox.setOnCheckedChangeListener(spouseNoneCheckListener);
        fatherNoneCheckbox.setOnCheckedChangeListener(fatherNoneCheckListener);

        motherDetailsLayout.setVisibility(qi.getIsMotherNone() ? View.GONE : View.VISIBLE);
        fatherDetailsLayout.setVisibility(qi.getIsFatherNone() ? View.GONE : View.VISIBLE);
        spouseDetailsLayout.setVisibility(qi.getIsSpouseNone() ? View.GONE : View.VISIBLE);


    }

    /**
     * Asks for the calculation code number twice in an InfoCheckDialog and copies it into the
     * field only when both entries are non-blank and equal. The current value, if any, is
     * pre-filled into the first entry after the dialog is shown.
     */
    private void showCalculationCodeNumberDialog() {
        calculationCodeNumberDialog = new InfoCheckDialog(this, 3, new InfoCheckDialog.OnClickSave() {
            @Override
            public void onSaveListener() {
                String enteredCCN = calculationCodeNumberDialog.getFirst_entry().getText().toString().trim();
                String repeatedCCN = calculationCodeNumberDialog.getSecond_entry().getText().toString().trim();
                if (StringUtils.isNotBlank(enteredCCN) && StringUtils.isNotBlank(repeatedCCN)) {
                    if (enteredCCN.equals(calculationCodeNumberDialog.getSecond_entry().getText().toString().trim())) {
                        // A single leading zero is dropped when more characters follow: 0123
                        // becomes 123, 00 becomes 0, and 0 alone is kept.
                        if(enteredCCN.length() > 1 && enteredCCN.startsWith("0")) {
                            enteredCCN = enteredCCN.substring(1);
                        }
                        calculationCodeNumber.setText(enteredCCN);
                    } else {
                        // Mismatched entries leave the field unchanged and show validation toast
                        // 84.
                        ValidationErrorCodeUtils.showValidationErrorToast(84, QualityImprovementActivity.this);
                    }
                }
                // Clearing focus lets the next tap on the field open a fresh dialog through the
                // focus listener.
                calculationCodeNumber.clearFocus();
            }
        });

        calculationCodeNumberDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        calculationCodeNumberDialog.show();
        if (!calculationCodeNumber.getText().toString().trim().isEmpty()) {
            String essential = calculationCodeNumber.getText().toString().trim();
            calculationCodeNumberDialog.setFirstEntryText(essential);
        }

        calculationCodeNumberDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                calculationCodeNumber.clearFocus();
            }
        });
    }

    /**
     * Central refresh called by nearly every listener. Once data is loaded it copies widgets into
     * qi, then colours the save button blue when isQiValid returns 0 and grey otherwise. The
     * button stays enabled either way, and postQIData explains any error when pressed.
     */
    private void updateNext() {
        if(isDataLoaded) {
            saveQIData();
        }
        int validCode = isQiValid();
        if (validCode == 0) {
            saveButton.setBackgroundResource(R.color.blue_btn_background);
        } else {
            saveButton.setBackgroundResource(R.color.grey_btn_background);
        }
    }


    /*
    SYNCING POST
     */
    private void postQIData() {
        // isQiValid runs first because it refreshes the per-section save flags that saveQIData
        // relies on. An error code blocks storing, but the widget values are still copied into qi.
        int errorCode = isQiValid();
        saveQIData();
        if (errorCode == 0) {
            // The reviewed mark is set only on the first valid save after discharge, and later
            // saves keep it.
            if (!qi.getIsReviewed()) {
                if (outbreak.isDischarged()) {
                    qi.setIsReviewed(true);
                }
            }
            if (outcomeCheck) {
                setFollowUpTime();
            }
            getOutbreakLocal().setOutbreak(outbreak);
            boolean saved = saveOutbreak();
            // When the local save fails, an alert is shown, and confirming it opens the outbreak
            // list.
            if (!saved) {
                new AlertDialog.Builder(this).setTitle(R.string.syncing).setMessage(R.string.can_not_save).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), OutbreakListActivity.class);
                        startActivity(intent);
                    }

                }).show();
            }
            else {
                // After a successful save the patient chart is opened with CLEAR_TOP, and this
                // activity finishes.
                Intent intent = new Intent(this, PatientChartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        } else {
            ValidationErrorCodeUtils.showValidationErrorToast(errorCode, this);
        }
    }

    /**
     * Recomputes each section's completeness and heading checkbox, then returns the first error
     * among started sections in the order administrative, treatment, home, follow-up, or 0. For
     * example, if only a dehydration status was chosen, treatment counts as started and the
     * unanswered ORS question yields 73. Untouched sections never block, and stock-outs never
     * produce an error.
     */
    private int isQiValid() {
        checkSavePerAccordion();


        /*
        Administrative
         */
        administrativeCheck = true;
        // Only the consent question yields an administrative error code. A missing clinician ID or
        // calculation code number without its none box only leaves the heading unticked.
        int adminErrorCode = 0;
        if (!yesButton.isChecked() && !noButton.isChecked() && !naButton.isChecked()) {
            administrativeCheck = false;
            adminErrorCode = 77;
        }

        if (qi.getClinicianID() == null || (StringUtils.isEmpty(qi.getClinicianID()) && !clinicianNameNoneCheckBox.isChecked())) {
            administrativeCheck = false;
        }

        if (qi.getCalculationCodeNumber() == null || (StringUtils.isEmpty(qi.getCalculationCodeNumber()) && !calCodeNoNoneCheckbox.isChecked())) {
            administrativeCheck = false;
        }
        administrativeHeadingCheckbox.setChecked(administrativeCheck);

        /*
        Treatment Ordered
         */

        int treatmentErrorCode = 0;

        treatmentOrderedCheck = true;
        // The chain stops at the first gap, so only one treatment error is reported at a time.
        // Dehydration is read from the spinner and the rest from qi, which the listeners and the
        // last saveQIData keep current. An ORS amount above 20 is rejected, while 20 itself
        // passes.
        if (dehydrationSpinner.getSelectedItemPosition() == 0) {
            treatmentOrderedCheck = false;
            treatmentErrorCode = 78;
        }
        else if (qi.getIsORSOrdered() == 0) {
            treatmentOrderedCheck = false;
            treatmentErrorCode = 73;
        } else if (qi.getIsORSOrdered() == 1 && qi.getORSGivenOrdered() > 20) {
            treatmentOrderedCheck = false;
            treatmentErrorCode = 67;
        } else if (qi.getIsIVFluidsOrdered() == 0) {
            treatmentOrderedCheck = false;
            treatmentErrorCode = 72;
        } else if (qi.getIsIVFluidsOrdered() == 1 && qi.getIvFluidList().getIvFluidWrappedList() != null && qi.getIvFluidList().getIvFluidWrappedList().size() == 0) {
            treatmentOrderedCheck = false;
            treatmentErrorCode = 118;
        } else if (qi.getAntibioticsGivenOrdered() == 0) {
            treatmentOrderedCheck = false;
            treatmentErrorCode = 47;
        } else if (qi.getAntibioticsGivenOrdered() == 1 && !metronidazoleCheckBoxOrdered.isChecked() && !ciprofloxacinCheckBoxOrdered.isChecked()
                && !azithromycinCheckBoxOrdered.isChecked() && !paracetamolCheckBoxOrdered.isChecked() && !gentamicinCheckBoxOrdered.isChecked()
                && !ampicillinCheckBoxOrdered.isChecked() && !pivmecillinamCheckBoxOrdered.isChecked() && !ceftriaxoneCheckBoxOrdered.isChecked()
                && !otherMedicineCheckBoxOrdered.isChecked()) {
            treatmentOrderedCheck = false;
            treatmentErrorCode = 47;
        } else if (qi.getZincGivenOrdered() == 0) {
            treatmentOrderedCheck = false;
            treatmentErrorCode = 45;
        } else if (qi.getVitaminAGivenOrdered() == 0) {
            treatmentOrderedCheck = false;
            treatmentErrorCode = 46;
        }

        treatmentOrderedHeadingCheckbox.setChecked(treatmentOrderedCheck);

        int homeErrorCode = 0;
        homeCheck = true;
        // Each relative is checked only when its block is visible for the patient's age and its
        // none box is unticked; the patient has no none box. Education is read from the spinner
        // and occupation from the value saved in qi.
        if (fatherHomeLayout.getVisibility() == View.VISIBLE && !fatherNoneCheckbox.isChecked() && fatherHighestEducationSpinner.getSelectedItemPosition() == 0) {
            homeCheck = false;
            homeErrorCode = 99;
        } else if (fatherHomeLayout.getVisibility() == View.VISIBLE && !fatherNoneCheckbox.isChecked() && qi.getFatherSalayLastMonth() == 0) {
            homeCheck = false;
            homeErrorCode = 103;
        } else if (motherHomeLayout.getVisibility() == View.VISIBLE && !motherNoneCheckbox.isChecked() && motherHighestEducationSpinner.getSelectedItemPosition() == 0) {
            homeCheck = false;
            homeErrorCode = 100;
        } else if (motherHomeLayout.getVisibility() == View.VISIBLE && !motherNoneCheckbox.isChecked() && qi.getMotherSalaryLastMonth() == 0) {
            homeCheck = false;
            homeErrorCode = 104;
        } else if (patientHomeLayout.getVisibility() == View.VISIBLE && patientHighestEducationSpinner.getSelectedItemPosition() == 0) {
            homeCheck = false;
            homeErrorCode = 101;
        } else if (patientHomeLayout.getVisibility() == View.VISIBLE && qi.getPatientSalayLastMonth() == 0) {
            homeCheck = false;
            homeErrorCode = 105;
        } else if (spouseHomeLayout.getVisibility() == View.VISIBLE && !spouseNoneCheckbox.isChecked() && spouseHighestEducationSpinner.getSelectedItemPosition() == 0) {
            homeCheck = false;
            homeErrorCode = 102;
        } else if (spouseHomeLayout.getVisibility() == View.VISIBLE && !spouseNoneCheckbox.isChecked() && qi.getSpouseSalaryLastMonth() == 0) {
            homeCheck = false;
            homeErrorCode = 106;
        }

        homeHeadingCheckbox.setChecked(homeCheck);

        // The stock heading is ticked only when all four stock boxes are ticked, and the free-text
        // field plays no part.
        outOfStockCheck = orsStockBox.isChecked() && ivFluidsStockBox.isChecked() &&
                zincStockBox.isChecked() && vitaminAStockBox.isChecked();
        outOfStockHeadingCheckbox.setChecked(outOfStockCheck);

        int outcomeErrorCode = 0;
        // Follow-up is validated only after discharge, through Outbreak.followUpValid. Before
        // discharge the outcome heading is left as it is and outcomeErrorCode stays 0.
        if (outbreak.isDischarged()) {
            outcomeCheck = true;
            outcomeErrorCode = outbreak.followUpValid();
            if (outcomeErrorCode != 0) {
                outcomeCheck = false;
            }
            outcomeHeadingCheckbox.setChecked(outcomeCheck);
        }

        // Section order sets priority: with both administrative and treatment errors in started
        // sections, the administrative code is returned.
        if(saveAdministrative && adminErrorCode != 0) {
            return adminErrorCode;
        } else if(saveTreatmentOrdered && treatmentErrorCode != 0) {
            return treatmentErrorCode;
        } else if(saveHome && homeErrorCode != 0) {
            return homeErrorCode;
        } else if(saveOutcome && outcomeErrorCode != 0) {
            return outcomeErrorCode;
        }
        return 0;
    }

    /**
     * Keeps the first follow-up time: a time is stamped only when none is stored or the stored one
     * is zero.
     */
    private void setFollowUpTime() {
        if (outbreak.getQualityImprovement().getFollowUpTime() == null || outbreak.getQualityImprovement().getFollowUpTime().getTime() == 0) {
            outbreak.getQualityImprovement().setFollowUpTime(new Date(System.currentTimeMillis()));
        }
    }

    /**
     * Marks a section as started when any of its inputs differs from the empty state. The home
     * expression groups as (adult and any adult input) or (minor and any minor input), because &&
     * binds tighter than ||. saveOutOfStock only gates the stock writes in saveQIData.
     */
    private void checkSavePerAccordion(){
        saveAdministrative = yesButton.isChecked() || noButton.isChecked() || naButton.isChecked() ||
                !StringUtils.isBlank(clinicianID.getText().toString()) || !StringUtils.isBlank(calculationCodeNumber.getText().toString()) ||
                clinicianNameNoneCheckBox.isChecked() || calCodeNoNoneCheckbox.isChecked();

        // Treatment counts as started when the dehydration position plus the five radio answers
        // sum above zero, or when the treatment comments are non-blank.
        saveTreatmentOrdered = (dehydrationSpinner.getSelectedItemPosition() + ivFluidsGivenRadioLayout.getRadioValue() + orsGivenRadioLayout.getRadioValue() +
                antibioticsGivenRadioOrdered.getRadioValue() + zincGivenRadioOrdered.getRadioValue() + vitaminAGivenRadioOrdered.getRadioValue() > 0) ||
                !StringUtils.isBlank(treatmentOrderedComments.getText().toString());

        saveHome = (outbreak.getAgeYear() >= 18 )&& (patientHighestEducationSpinner.getSelectedItemPosition() != 0 || spouseHighestEducationSpinner.getSelectedItemPosition() != 0 ||
                patientOccupationSpinner.getSelectedItemPosition() != 0 || spouseOccupationSpinner.getSelectedItemPosition() != 0 || spouseNoneCheckbox.isChecked()) ||
        (outbreak.getAgeYear() < 18 && (fatherHighestEducationSpinner.getSelectedItemPosition() !=0 || motherHighestEducationSpinner.getSelectedItemPosition() != 0 ||
                fatherOccupationSpinner.getSelectedItemPosition() != 0 || motherOccupationSpinner.getSelectedItemPosition() != 0 || fatherNoneCheckbox.isChecked() || motherNoneCheckbox.isChecked()));

        saveOutOfStock = orsStockBox.isChecked() || ivFluidsStockBox.isChecked() || zincStockBox.isChecked() || vitaminAStockBox.isChecked() ||
                !StringUtils.isBlank(othersOutOfStock.getText().toString());

        // Follow-up counts as started when the unable-to-connect box is ticked, one of the four
        // listed radios is answered, or a count or comment field holds non-blank text.
        saveOutcome = unableToConnect.isChecked() || diarrhoeaSymptom.getRadioValue() != 0 || isReadmitted.getRadioValue() != 0 || hasBreathingProblem.getRadioValue() != 0 ||
                hasDied.getRadioValue() !=0 || !StringUtils.isBlank(noSharingCookingPot.getText().toString()) || !StringUtils.isBlank(noDiarrhoeaAffected.getText().toString()) ||
                !StringUtils.isBlank(followUpComments.getText().toString());
    }



    /**
     * Clears focus from every collected EditText, but only after data is loaded, then hides the
     * soft keyboard.
     */
    private void removeFocus(){
        for(EditText editText : editTextFieldList){
            removeFocusEditText(editText);
        }
        ActivityUtil.hideKeyboard(this);
    }

    private void removeFocusEditText(EditText editText) {
        if(isDataLoaded) {
            editText.clearFocus();
        }
    }

    /**
     * The action-bar up button goes through onBackPressed, so it gets the same change check and
     * discard behaviour as system back.
     */
    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies the widgets into qi and compares the result with the starting copy through
     * Outbreak.compareQI. With no changes it leaves at once. With changes, the first press only
     * shows a warning toast and arms DISCARD_BOOLEAN, and the next press leaves through
     * backPressed.
     */
    private void handleBack() {

        saveQIData();
        boolean sameQI = false;
        if (!DISCARD_BOOLEAN) {
            if(unableToConnectAutoChecked) {
                initialOutbreak.getQualityImprovement().setUnableToConnect(true);
            }
            sameQI = Outbreak.compareQI(initialOutbreak, outbreak);

            if (sameQI == false) {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.results_fields_changed), Toast.LENGTH_LONG);
                toast.show();
                DISCARD_BOOLEAN = true;
            } else {
                backPressed();
            }
        } else {
            backPressed();
        }

    }

    /**
     * Puts the starting copy back into the local store and saves it before finishing, so the
     * stored outbreak returns to its state on entry.
     */
    private void backPressed() {
        if(unableToConnectAutoChecked) {
            initialOutbreak.getQualityImprovement().setUnableToConnect(false);
        }
        getOutbreakLocal().setOutbreak(initialOutbreak);
        saveOutbreak();
        super.onBackPressed();
    }

    /**
     * Copies widget state into qi section by section, skipping sections the user has not started,
     * as recorded by the flags from checkSavePerAccordion. The unable-to-connect flag is always
     * written after discharge. Follow-up answers are written only after discharge, and stock
     * values only while the stock card is shown.
     */
    private void saveQIData() {
        if(outbreak.isDischarged()){
            qi.setUnableToConnect(unableToConnect.isChecked());
        }
        if(outbreak.isDischarged() && saveOutcome) {
            if (!unableToConnect.isChecked()) {
                // isNumeric accepts only digits, so 12 is stored as 12, while empty text, -3 or
                // 2.5 store -1. Days are kept only when the diarrhoea answer is 1.
                if (diarrhoeaSymptom.getRadioValue() == 1 && StringUtils.isNumeric(daysToResolve.getText().toString().trim())) {
                    qi.setDaysToResolve(Integer.parseInt(daysToResolve.getText().toString().trim()));
                } else {
                    qi.setDaysToResolve(-1);
                }
                qi.setPatientReadmitted(isReadmitted.getRadioValue());
                // Keeps the hospital choice visible only for answer 1, and records 1 or 2
                // depending on which option is checked.
                if(isReadmitted.getRadioValue() == 1){
                    qi.setReadmissionHospital(readmissionRadioGroup.getCheckedRadioButtonId() == R.id.readmission_radio_1 ? 1 : 2);
                    readmissionRadioGroup.setVisibility(View.VISIBLE);
                } else {
                    readmissionRadioGroup.setVisibility(View.GONE);
                }
                qi.setBreathingProblemSymptom(hasBreathingProblem.getRadioValue());
                qi.setPatientDied(hasDied.getRadioValue());
                qi.setGastricPainSymptom(hasGastricPain.getRadioValue());
                qi.setDifficultyUrinatingSymptom(hasDifficultyUrinating.getRadioValue());
                if (StringUtils.isNumeric(noSharingCookingPot.getText().toString().trim())) {
                    qi.setNumberSharingCookingPot(Integer.parseInt(noSharingCookingPot.getText().toString().trim()));
                } else {
                    qi.setNumberSharingCookingPot(-1);
                }
                if (StringUtils.isNumeric(noDiarrhoeaAffected.getText().toString().trim())) {
                    qi.setNumberDiarrhoeaAffected(Integer.parseInt(noDiarrhoeaAffected.getText().toString().trim()));
                } else {
                    qi.setNumberDiarrhoeaAffected(-1);
                }
                qi.setComments(followUpComments.getText().toString().trim());
            } else {
                // When the patient could not be reached, every follow-up value is reset to its
                // unanswered default, and the first hospital option is recorded.
                qi.setIsResolved(0);
                qi.setDaysToResolve(-1);
                qi.setPatientReadmitted(0);
                qi.setReadmissionHospital(1);
                qi.setBreathingProblemSymptom(0);
                qi.setPatientDied(0);
                qi.setGastricPainSymptom(0);
                qi.setDifficultyUrinatingSymptom(0);
                qi.setNumberSharingCookingPot(-1);
                qi.setNumberDiarrhoeaAffected(-1);
                qi.setComments("");
            }
        }

        // The consent value follows whichever radio is checked. If none is checked, the stored
        // code is left unchanged.
        if(saveAdministrative) {
            qi.setClinicianID(clinicianID.getText().toString().trim());
            qi.setCalculationCodeNumber(calculationCodeNumber.getText().toString().trim());
            qi.setPhotoNotObtained(photoNotObtained.isChecked());
            if (yesButton.isChecked()) {
                qi.setConsentObtained(1);
            }
            if (noButton.isChecked()) {
                qi.setConsentObtained(0);
            }
            if (naButton.isChecked()) {
                qi.setConsentObtained(2);
            }
        }

        if(saveTreatmentOrdered) {
            qi.setDehydrationSymptom(dehydrationSpinner.getSelectedItemPosition());


            // A comma decimal separator is accepted, so 1,5 is stored as 1.5. Empty or unparsable
            // text stores -1, as does any answer other than 1.
            if (orsGivenRadioLayout.getRadioValue() == 1) {
                try {
                    qi.setORSGivenOrdered(Double.parseDouble(orsGivenTextOrdered.getText().toString().replace(",", ".").trim()));
                } catch (Exception e) {
                    qi.setORSGivenOrdered(-1);
                }
            } else {
                qi.setORSGivenOrdered(-1);
            }

            // Only answer 1 keeps the working fluid list; any other answer replaces it with an
            // empty wrapper from IVFluidWrapper.newInstance.
            if(ivFluidsGivenRadioLayout.getRadioValue() == 1) {
                IVFluidWrapper wrapper = new IVFluidWrapper();
                wrapper.setIvFluidWrappedList(ivFluidTempList);
                qi.setIvFluidList(wrapper);
            } else {
                qi.setIvFluidList(IVFluidWrapper.newInstance());
            }

            // Recomputed after the list is stored, so the total matches the list just written.
            updatePreviousIVFluidValues();

            qi.setIsIVFluidsOrdered(ivFluidsGivenRadioLayout.getRadioValue());

            qi.setZincGivenOrdered(zincGivenRadioOrdered.getRadioValue());
            qi.setAntibioticsGivenOrdered(antibioticsGivenRadioOrdered.getRadioValue());
            qi.setVitaminAGivenOrdered(vitaminAGivenRadioOrdered.getRadioValue());
            // Medicine flags are taken from the boxes only while antibiotics are answered 1; any
            // other answer clears all flags and the other-medicine names.
            if (qi.getAntibioticsGivenOrdered() == 1) {
                qi.setMetronidazoleOrdered(metronidazoleCheckBoxOrdered.isChecked());
                qi.setAzithromycinOrdered(azithromycinCheckBoxOrdered.isChecked());
                qi.setCiprofloxacinOrdered(ciprofloxacinCheckBoxOrdered.isChecked());
                qi.setTetracyclineOrdered(paracetamolCheckBoxOrdered.isChecked());
                qi.setGentamicinOrdered(gentamicinCheckBoxOrdered.isChecked());
                qi.setAmpicillinOrdered(ampicillinCheckBoxOrdered.isChecked());
                qi.setPivmecillinamOrdered(pivmecillinamCheckBoxOrdered.isChecked());
                qi.setCeftriaxoneOrdered(ceftriaxoneCheckBoxOrdered.isChecked());
                qi.setOthersOrdered(otherMedicineCheckBoxOrdered.isChecked());
                qi.setOptionalAntibioticsOrdered(otherMedicineNamesOrdered.getText().toString().trim());
            } else {
                qi.setMetronidazoleOrdered(false);
                qi.setAzithromycinOrdered(false);
                qi.setCiprofloxacinOrdered(false);
                qi.setTetracyclineOrdered(false);
                qi.setGentamicinOrdered(false);
                qi.setAmpicillinOrdered(false);
                qi.setPivmecillinamOrdered(false);
                qi.setCeftriaxoneOrdered(false);
                qi.setOthersOrdered(false);
                qi.setOptionalAntibioticsOrdered("");
            }
            qi.setTreatmentOrderedComments(treatmentOrderedComments.getText().toString().trim());
        }

        if(saveHome) {

                // Education is written only for blocks visible at this age, and a ticked none box
                // stores position 0.
                if(fatherHomeLayout.getVisibility() == View.VISIBLE) {
                    qi.setFatherHighestEducation(!fatherNoneCheckbox.isChecked() ? fatherHighestEducationSpinner.getSelectedItemPosition() : 0);
                }
                if(motherHomeLayout.getVisibility() == View.VISIBLE) {
                    qi.setMotherHighestEducation(!motherNoneCheckbox.isChecked() ? motherHighestEducationSpinner.getSelectedItemPosition() : 0);
                }
                if(patientHomeLayout.getVisibility() == View.VISIBLE) {
                    qi.setPatientHighestEducation(patientHighestEducationSpinner.getSelectedItemPosition());
                }
                if(spouseHomeLayout.getVisibility() == View.VISIBLE) {
                    qi.setSpouseHighestEducation(!spouseNoneCheckbox.isChecked() ? spouseHighestEducationSpinner.getSelectedItemPosition() : 0);
                }

            // The none flags are written for all three relatives whatever the age, since unticked
            // boxes store false.
            qi.setIsFatherNone(fatherNoneCheckbox.isChecked());
            qi.setIsMotherNone(motherNoneCheckbox.isChecked());
            qi.setIsSpouseNone(spouseNoneCheckbox.isChecked());


            // Occupation is written only when the relative's detail layout is also visible, so a
            // relative marked none keeps the occupation stored earlier.
            if (!fatherNoneCheckbox.isChecked() && fatherHomeLayout.getVisibility() == View.VISIBLE && fatherDetailsLayout.getVisibility() == View.VISIBLE) {
                qi.setFatherSalayLastMonth(fatherOccupationSpinner.getSelectedItemPosition());
            }

            if (!motherNoneCheckbox.isChecked() && motherHomeLayout.getVisibility() == View.VISIBLE && motherDetailsLayout.getVisibility() == View.VISIBLE) {
                qi.setMotherSalaryLastMonth(motherOccupationSpinner.getSelectedItemPosition());
            }
            if(patientHomeLayout.getVisibility() == View.VISIBLE && patientDetailsLayout.getVisibility() == View.VISIBLE) {
                qi.setPatientSalayLastMonth(patientOccupationSpinner.getSelectedItemPosition());
            }
            if (!spouseNoneCheckbox.isChecked() && spouseHomeLayout.getVisibility() == View.VISIBLE && spouseDetailsLayout.getVisibility() == View.VISIBLE) {
                qi.setSpouseSalaryLastMonth(spouseOccupationSpinner.getSelectedItemPosition());
            }
        }

        // isShown is false unless the card and all its ancestors are visible, so a hidden stock
        // card leaves the stored stock values unchanged.
        if (outofStockView.isShown() && saveOutOfStock) {
            qi.setORSPacketsOutOfStock(orsStockBox.isChecked());
            qi.setIVFluidsOutOfStock(ivFluidsStockBox.isChecked());
            qi.setZincOutOfStock(zincStockBox.isChecked());
            qi.setVitaminAOutOfStock(vitaminAStockBox.isChecked());
            if (StringUtils.isNotBlank(othersOutOfStock.getText().toString().trim())) {
                qi.setOthersOutOfStock(othersOutOfStock.getText().toString().trim());
            } else {
                qi.setOthersOutOfStock("");
            }
        }
    }


    /**
     * Sums the fluid volumes into one stored total with unit 2. Entries whose unit is 1 are
     * divided by 1000, others are added as they are, and volumes of zero or below are skipped. For
     * example, 500 at unit 1 plus 1 at unit 2 gives 1.5.
     */
    private void updatePreviousIVFluidValues() {
        double total = 0;
        for (IVFluid ivFluid : qi.getIvFluidList().getIvFluidWrappedList()) {
            if(ivFluid.getVolume() > 0) {
                total += ivFluid.getVolumeUnit() == 1 ? ivFluid.getVolume() / 1000 : ivFluid.getVolume();
            }
        }
        qi.setTotalIVFluidsOrdered(total);
        qi.setTotalIVFluidsOrderedUnit(2);
    }

    /**
     * Dims and disables every sibling that follows view inside the qi_id container, recursing into
     * child views. It is called with the stock-out card, so all sections after that card become
     * read-only before discharge.
     */
    private void notDischarged(View view, Boolean value) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.qi_id);
        int idx = linearLayout.indexOfChild(view);
        for (int i = idx + 1; i < linearLayout.getChildCount(); i++) {
            View v = linearLayout.getChildAt(i);
            dimView(v, value);
            setViewAndChildrenEnabled(v, value);
        }

    }

    /**
     * Same walk as notDischarged but inside the given layout: every child after view is dimmed and
     * disabled, or restored, according to value.
     */
    private void unableToConnect(LinearLayout layout, LinearLayout view, Boolean value) {
        int idx = layout.indexOfChild(view);
        for (int i = idx + 1; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            dimView(v, value);
            setViewAndChildrenEnabled(v, value);
        }
    }

    /**
     * With value true only the alpha returns to 1; the background set while dimming stays in
     * place. With false, views other than cards get a ColorDrawable background, using
     * setBackgroundDrawable below API 16 and setBackground from 16 on, and every view drops to
     * half opacity.
     */
    private void dimView(View v, Boolean value) {
        if (value) {
            v.setAlpha(1f);
            v.refreshDrawableState();
        } else {
            int version = Build.VERSION.SDK_INT;
            if (!(v instanceof CardView)) {
                if (version < 16) {
                    v.setBackgroundDrawable(new ColorDrawable(4));
                } else if (Build.VERSION.SDK_INT >= 16) {
                    v.setBackground(new ColorDrawable(4));
                }
            }
            v.setAlpha(.5f);
        }
    }

    /**
     * Sets the enabled state on the view and, recursively, on every descendant of a ViewGroup, so
     * nested inputs cannot be edited either.
     */
    private void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                setViewAndChildrenEnabled(viewGroup.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Treats the string as a position when it parses as an integer; otherwise it returns the first
     * item whose text matches, ignoring case, or 0 when nothing matches. For example, 3 returns 3,
     * and a label equal to the third item's text returns 2.
     */
    private int getIndexOfSpinner(Spinner spinner, String myString) {
        int index = 0;
        try {
            index = Integer.parseInt(myString);
        } catch (Exception e) {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }


    /**
     * Copies the widgets into qi before serializing, so the restored outbreak carries the latest
     * edits. It also stores the starting copy so the back comparison survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        saveQIData();
        savedState.putSerializable(SAVED_QI_BREAK, outbreak);
        savedState.putSerializable(SAVED_QI_INITIAL, initialOutbreak);
    }


    /**
     * Registers the connectivity receiver for SYNC_RECORDS broadcasts, then restores the widgets.
     * isDataLoaded is set only after update, so the restore itself saves nothing, and the
     * following updateNext performs the first save and validation.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }
        registerReceiver(connectivityReceiver, new IntentFilter("SYNC_RECORDS"));

        this.update();
        isDataLoaded = true;

        updateNext();
        handleCursor();

    }

    /**
     * Applies ViewUtils.handleCursorOnEditText to each collected EditText.
     */
    private void handleCursor(){
        for(EditText editText: editTextFieldList){
            ViewUtils.handleCursorOnEditText(this, editText);
        }
    }

    /**
     * Unregisters the receiver, copies the widgets into qi and persists through saveOutbreak. It
     * clears isDataLoaded last, so the next update restores without triggering saves.
     */
    @Override
    public void onPause() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        this.saveQIData();
        this.saveOutbreak();
        super.onPause();
        isDataLoaded = false;
    }


    /**
     * System back is routed to handleBack instead of finishing directly.
     */
    @Override
    public void onBackPressed() {
        handleBack();
    }

}
