/*
 * Edits the illness history of an outbreak record: stool type and count, diarrhoea onset time,
 * fluids and medicines taken at home, and known drug allergies. onCreate runs setup to bind the
 * views and wire listeners, then snapshots the inherited outbreak; onResume fills the views from
 * the model with update, and after that most widget changes call updateNext, which writes the
 * views back through saveIllnessData and recolours the next button according to clinicalDataValid.
 * The isDataLoaded flag gates that write-back, so listeners fired while views are being filled
 * cannot overwrite the model. The onset time is picked in a time-only or a date-and-time dialog
 * chosen by selectDiarrheaOnsetTime. onPause and nextScreen persist the record, while leaving with
 * back on an existing record restores the snapshot.
 */
package com.melteto.activities.outbreak;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.melteto.R;
import com.melteto.dialogs.DateTimeDialog;
import com.melteto.dialogs.TimeDialog;
import com.melteto.models.Outbreak;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.DateFormatUtils;
import com.melteto.utils.InputUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.ValidationErrorCodeUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.widgets.AccordionWidget;
import com.melteto.widgets.CustomScrollView;
import com.melteto.widgets.FloatLabelLayout;
import com.melteto.widgets.RadioLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Works on the outbreak field and the saveOutbreak and getOutbreakLocal methods inherited from
 * SaveActivity; every view-to-model copy in this class goes through saveIllnessData.
 */
public class IllnessActivity extends SaveActivity {

    /**
     * Passed with the spinner list to ViewUtils.disableViewsOnScroll at the end of setup.
     */
    private CustomScrollView scrollView;

    /**
     * A click on either stool radio only re-evaluates the next button; the values are read back in
     * saveIllnessData, watery into the clinical data and bloody into the danger signs.
     */
    private RadioLayout wateryRadio;
    private RadioLayout bloodyRadio;

    //loose stools spinner
    private Spinner looseStoolsSpinner;

    /**
     * Never keeps focus: gaining focus opens an onset picker and the focus is cleared at once, and
     * its text is written only by updateDiarrheaOnsetTimeDisplay.
     */
    private EditText diarrheaOnsetTime;
    /**
     * Non-null while a dialog of that kind is open; selectDiarrheaOnsetTime returns early in that
     * case, so the focus listener and the text watcher cannot stack a second dialog.
     */
    private DateTimeDialog dateTimeDialog;
    private TimeDialog timeDialog;
    /**
     * Held in a field so it can be detached while the onset text is set from code; otherwise each
     * programmatic setText would reopen a picker.
     */
    private TextWatcher diarrheaOnsetTimeWatcher;

    /**
     * Answer 1 reveals medicationsLayout and makes saveIllnessData keep the medicine checkboxes;
     * any other answer hides the layout and the medicines are saved as false.
     */
    private RadioLayout medicationsRadio;
    private LinearLayout medicationsLayout;

    /**
     * Same pattern as medicationsRadio: answer 1 shows fluidsLayout and keeps the ORS and IV
     * values on save, otherwise they are reset.
     */
    private RadioLayout fluidsRadio;
    private LinearLayout fluidsLayout;
    /**
     * Hidden while the other-medicine name field is shown and shown again when it is hidden.
     */
    private View otherMedicationsDivider;

    private CheckBox orsCheckBox;
    private CheckBox ivFluidCheckBox;
    //ORS Sub Section Linear Layout
    private LinearLayout orsLinearLayout;
    // ORS taken amount
    private EditText orsTakenText;
    //ORS Given Unit
    private RadioGroup orsTakenUnitsRadio;
    private RadioButton orsTakenUnitLt;
    private RadioButton orsTakenUnitPackets;
    /**
     * Writes the chosen unit (2 litres, 1 packets) both to the clinical data and to the preference
     * that preselects the unit on later visits.
     */
    private RadioGroup.OnCheckedChangeListener orsTakenUnitChangeListener;

    //Medicines
    private CheckBox ceftriaxoneCheckBox;
    private CheckBox amoxicillinCheckBox;
    private CheckBox metronidazoleCheckBox;
    private CheckBox azithromycinCheckBox;
    private CheckBox ciprofloxacinCheckBox;

    private CheckBox paracetamolCheckBox;

    private CheckBox otherMedicineCheckBox;
    /**
     * Wrapper of otherMedicineNames, visible only while otherMedicineCheckBox is ticked.
     */
    private FloatLabelLayout otherMedicineNamesFloat;
    private EditText otherMedicineNames;

    /**
     * Answer 1 shows allergiesLayout and lets saveIllnessData keep the allergy checkboxes and
     * free-text name; other answers clear them on save.
     */
    private RadioLayout allergiesRadio;
    private LinearLayout allergiesLayout;
    private View otherAllergiesDivider;

    private CheckBox aminoglycosidesCheckBox;
    private CheckBox cephalosporinsCheckBox;
    private CheckBox fluoroquinolonesCheckBox;
    private CheckBox macrolidesCheckBox;
    private CheckBox penicillinCheckBox;
    private CheckBox sulfonamidesCheckBox;
    private CheckBox tetracyclinesCheckBox;

    private CheckBox otherAllergyCheckBox;
    private FloatLabelLayout otherAllergiesNamesFloat;
    private EditText otherAllergiesNames;

    /**
     * Labelled "save" for an existing record; only its background colour reflects validity, it
     * stays enabled, so pressing it while invalid shows a validation toast from nextScreen.
     */
    private Button nextButton;

    /**
     * Set by the first back press that finds changes and shows the warning toast; the next back
     * press then leaves and discards those changes.
     */
    private boolean DISCARD_BOOLEAN = false;

    /**
     * False while the views are being filled or after onPause; while false, updateNext does not
     * write the views into the model and removeFocusEditText does nothing.
     */
    private boolean isDataLoaded = false;

    /**
     * True when the outbreak id was 0 at setup; such a record skips the change warning and keeps
     * its edits on back instead of restoring the snapshot.
     */
    private boolean isNewRecord = false;

    /**
     * Deep copy of the outbreak taken right after setup; back press compares against it and, for
     * an existing record, restores it.
     */
    private Outbreak initialOutbreak;

    /**
     * Clears focus from every EditText gathered by the reflection loop in setup and hides the
     * keyboard; before that loop runs the list is empty and only the keyboard is hidden.
     */
    private void removeFocus() {
        for (EditText view : editTextFieldList) {
            removeFocusEditText(view);
        }
        ActivityUtil.hideKeyboard(this);
    }

    /**
     * Skipped until onResume has filled the views, so focus set while loading is left alone.
     */
    private void removeFocusEditText(EditText view) {
        if (isDataLoaded)
            view.clearFocus();
    }

    /**
     * Shared by the plain medicine, allergy and IV checkboxes: each toggle re-evaluates the next
     * button and drops focus from the text fields.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListenerUpdateNext;

    /**
     * Detached in update while the ORS amount is set from the model, so loading does not trigger a
     * save.
     */
    private TextWatcher orsTextWatcher;


    /**
     * Filled by the reflection loop at the end of setup.
     */
    List<EditText> editTextFieldList = new ArrayList();
    List<AccordionWidget> accordionWidgetFieldList = new ArrayList();
    List<RadioLayout> radioLayoutFieldList = new ArrayList();
    List<CheckBox> checkBoxFieldList = new ArrayList();
    List<Spinner> spinnerFieldList = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_illness);
        setTitle(getResources().getString(R.string.title_activity_illness));
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setIcon(R.drawable.woodblock_tree);

            // Hidden during setup, shown again afterwards
            getActionBar().hide();

        }

        // setup also marks new records by outbreak id; the snapshot is taken afterwards but before
        // onResume, so it holds the data as loaded, not as edited.
        setup();
        // Keep a copy of the outbreak as loaded, to detect changes later
        initialOutbreak = SerializationUtils.clone(outbreak);

        if (getActionBar() != null) {
            getActionBar().show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current view values are flushed into the model first, so the bundle entry holds the
        // user's edits.
        super.onSaveInstanceState(outState);
        saveIllnessData();
        outState.putSerializable("SAVED_OUTCOME_BREAK", outbreak);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        return super.dispatchTouchEvent(e);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar up arrow goes through onBackPressed, so it gets the same change check as
        // the hardware back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Views are copied into the model first so the comparison with initialOutbreak sees the
        // current answers.
        saveIllnessData();
        if (!DISCARD_BOOLEAN) {
            // Leaves when Outbreak.compareIllness returns true or the record is new; otherwise
            // warns once, e.g. ticking a medicine on an existing record and pressing back shows
            // the toast, and a second back leaves and restores the old data.
            if (Outbreak.compareIllness(this.initialOutbreak, this.outbreak) || isNewRecord) {
                backPress();
            } else {
                Toast.makeText(this, getResources().getString(R.string.results_fields_changed), Toast.LENGTH_LONG).show();
                DISCARD_BOOLEAN = true;
            }
        } else {
            backPress();
        }
    }


    /**
     * For an existing record the snapshot replaces the working copy both in the local holder and
     * in outbreak before saving, so edits made on this screen are dropped; a new record is saved
     * as edited.
     */
    public void backPress(){
        if (!isNewRecord) {
            getOutbreakLocal().setOutbreak(initialOutbreak);
            outbreak = SerializationUtils.clone(initialOutbreak);
        }
        saveOutbreak();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Moves the cursor to the end of the allergy names before the rest of the resume work.
        otherAllergiesNames.setSelection(otherAllergiesNames.getText().length());
        super.onResume();
        // update fills the views while isDataLoaded is still false, so listeners fired by
        // setChecked and setRadioValue only recolour the button and do not save half-filled views.
        update();
        isDataLoaded = true;
        // Now that the flag is set, this call also saves the loaded view state and colours the
        // button for it.
        updateNext();
        handleCursor();
    }

    /**
     * Puts the cursor at the end of whichever of the three free-text fields has focus, e.g. after
     * a unit change or a resume.
     */
    public void handleCursor() {
        if (orsTakenText.isFocused()) {
            if (orsTakenText.getText() != null) {
                orsTakenText.setSelection(orsTakenText.getText().length());
            }
        }
        if (otherMedicineNames.isFocused()) {
            if (otherMedicineNames.getText() != null) {
                otherMedicineNames.setSelection(otherMedicineNames.getText().length());
            }
        }
        if (otherAllergiesNames.isFocused()) {
            if (otherAllergiesNames.getText() != null) {
                otherAllergiesNames.setSelection(otherAllergiesNames.getText().length());
            }
        }
    }

    @Override
    protected void onPause() {
        // The views are written into the model and persisted before the activity loses the
        // foreground.
        saveIllnessData();
        saveOutbreak();
        super.onPause();
        // Cleared after saving so that the next update in onResume again fills views without
        // writing back.
        isDataLoaded = false;
    }

    private void setup() {
        scrollView = (CustomScrollView) findViewById(R.id.scroll_view);

        wateryRadio = (RadioLayout) findViewById(R.id.watery_stool);
        bloodyRadio = (RadioLayout) findViewById(R.id.bloody_stool);
        // The radios hold their own value; clicks only need the button colour refreshed.
        wateryRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout group, int answer) {
                updateNext();
            }
        });
        bloodyRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout group, int answer) {
                updateNext();
            }
        });

        looseStoolsSpinner = (Spinner) findViewById(R.id.loose_stools_spinner);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.number_stools_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        looseStoolsSpinner.setAdapter(adapter);

        // Any stool-count selection, including the one set by update, refreshes the next button.
        looseStoolsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                updateNext();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }

        });
        nextButton = (Button) findViewById(R.id.next_assessment);
        diarrheaOnsetTime = (EditText) findViewById(R.id.diarrhea_onset_time);
        // Fires on any text change of the onset field, opening the picker and refreshing the
        // button.
        diarrheaOnsetTimeWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable text) {
                selectDiarrheaOnsetTime();
                updateNext();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        diarrheaOnsetTime.addTextChangedListener(diarrheaOnsetTimeWatcher);

        // Clearing focus right away means the field never keeps it, so each new tap gains focus
        // again and reopens the picker.
        diarrheaOnsetTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    selectDiarrheaOnsetTime();
                }
                diarrheaOnsetTime.clearFocus();
            }
        });

        medicationsRadio = (RadioLayout) findViewById(R.id.medications_at_home);
        // Removing focus also hides the keyboard, so toggling the section does not leave a text
        // field open.
        medicationsRadio.addRadioCheckChangedListener(new RadioLayout.RadioCheckChangedListener() {

            @Override
            public void onCheckedChanged(RadioLayout rbLay, int id) {

                if (id == 1) {
                    medicationsLayout.setVisibility(View.VISIBLE);
                } else {
                    medicationsLayout.setVisibility(View.GONE);
                }
                updateNext();
                removeFocus();
            }
        });
        // Looked up after the listener is registered; the listener only dereferences it when
        // fired, which happens after setup.
        medicationsLayout = (LinearLayout) findViewById(R.id.medications_layout);

        fluidsRadio = (RadioLayout) findViewById(R.id.fluids_at_home);
        // Same show-hide logic as the medications radio, for the fluids sub-section.
        fluidsRadio.addRadioCheckChangedListener(new RadioLayout.RadioCheckChangedListener() {

            @Override
            public void onCheckedChanged(RadioLayout rbLay, int id) {

                if (id == 1) {
                    fluidsLayout.setVisibility(View.VISIBLE);
                } else {
                    fluidsLayout.setVisibility(View.GONE);
                }
                updateNext();
                removeFocus();
            }
        });
        fluidsLayout = (LinearLayout) findViewById(R.id.fluids_layout);
        otherMedicationsDivider = findViewById(R.id.other_medicine_divider);

        // One instance serves all plain checkboxes; ORS and the two "other" checkboxes have their
        // own listeners because they also toggle sub-views.
        onCheckedChangeListenerUpdateNext = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNext();
                removeFocus();
            }
        };

        orsLinearLayout = (LinearLayout) findViewById(R.id.ors_linear_layout);
        orsTakenText = (EditText) findViewById(R.id.qi_ordered_ors_given_text);

        orsTakenUnitsRadio = (RadioGroup) findViewById(R.id.qi_ordered_ors_unit_radio);
        orsTakenUnitLt = (RadioButton) findViewById(R.id.qi_ordered_ors_unit_lt);
        orsTakenUnitPackets = (RadioButton) findViewById(R.id.qi_ordered_ors_unit_packets);
        // 2 = litres, 1 = packets
        if(SettingsUtils.getPreferenceLVsPacketsIllness() == 2){
            // The preferred unit is preselected before the change listener is attached, so this
            // step writes nothing to the model or the preference.
            orsTakenUnitLt.setChecked(true);
        } else if (SettingsUtils.getPreferenceLVsPacketsIllness() == 1){
            orsTakenUnitPackets.setChecked(true);
        }
        orsTakenUnitChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.qi_ordered_ors_unit_lt) {
                    outbreak.getClinicalData().setORSTakenUnit(2);
                    SettingsUtils.setPreferenceLVsPacketsIllness(2);
                } else if (checkedId == R.id.qi_ordered_ors_unit_packets) {
                    outbreak.getClinicalData().setORSTakenUnit(1);
                    SettingsUtils.setPreferenceLVsPacketsIllness(1);
                }
                // Keeps the cursor at the end of the ORS amount after the radio takes the touch.
                handleCursor();
            }
        };
        orsTakenUnitsRadio.setOnCheckedChangeListener(orsTakenUnitChangeListener);

        orsCheckBox = (CheckBox) findViewById(R.id.ors_checkbox);
        // Unchecking hides the amount row and clears the text; clearing fires orsTextWatcher,
        // which refreshes the button again.
        orsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    orsLinearLayout.setVisibility(View.VISIBLE);
                } else {
                    orsLinearLayout.setVisibility(View.GONE);
                    orsTakenText.setText("");
                }
                updateNext();
            }
        });
        ivFluidCheckBox = (CheckBox) findViewById(R.id.iv_fluids_checkbox);
        ivFluidCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        // Each edit of the ORS amount re-evaluates validity; parsing of the amount happens in
        // saveIllnessData.
        orsTextWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                updateNext();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        orsTakenText.addTextChangedListener(orsTextWatcher);

        ceftriaxoneCheckBox = (CheckBox) findViewById(R.id.ceftriaxone);
        ceftriaxoneCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        amoxicillinCheckBox = (CheckBox) findViewById(R.id.amoxicillin);
        amoxicillinCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        metronidazoleCheckBox = (CheckBox) findViewById(R.id.metronidazole);
        metronidazoleCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        azithromycinCheckBox = (CheckBox) findViewById(R.id.azithromycin);
        azithromycinCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        ciprofloxacinCheckBox = (CheckBox) findViewById(R.id.ciprofloxacin);
        ciprofloxacinCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        paracetamolCheckBox = (CheckBox) findViewById(R.id.paracetamol);
        paracetamolCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        otherMedicineCheckBox = (CheckBox) findViewById(R.id.other_medicine);
        // Shows the free-text name and hides the divider while ticked; the name is only saved
        // while the box stays ticked.
        otherMedicineCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    otherMedicineNamesFloat.setVisibility(View.VISIBLE);
                    otherMedicationsDivider.setVisibility(View.GONE);
                } else {
                    otherMedicineNamesFloat.setVisibility(View.GONE);
                    otherMedicationsDivider.setVisibility(View.VISIBLE);
                }
                updateNext();
            }
        });
        otherMedicineNames = (EditText) findViewById(R.id.medications_optional_name);
        otherMedicineNamesFloat = (FloatLabelLayout) findViewById(R.id.medications_optional_name_float);

        allergiesRadio = (RadioLayout) findViewById(R.id.allergies_known);
        // Same show-hide logic as the medications radio, for the allergies sub-section.
        allergiesRadio.addRadioCheckChangedListener(new RadioLayout.RadioCheckChangedListener() {

            @Override
            public void onCheckedChanged(RadioLayout rbLay, int id) {

                if (id == 1) {
                    allergiesLayout.setVisibility(View.VISIBLE);
                } else {
                    allergiesLayout.setVisibility(View.GONE);
                }
                updateNext();
                removeFocus();
            }
        });
        allergiesLayout = (LinearLayout) findViewById(R.id.allergies_layout);
        otherAllergiesDivider = findViewById(R.id.other_allergy_divider);

        aminoglycosidesCheckBox = (CheckBox) findViewById(R.id.aminoglycosides);
        aminoglycosidesCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        cephalosporinsCheckBox = (CheckBox) findViewById(R.id.cephalosporins);
        cephalosporinsCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        fluoroquinolonesCheckBox = (CheckBox) findViewById(R.id.fluoroquinolones);
        fluoroquinolonesCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        macrolidesCheckBox = (CheckBox) findViewById(R.id.macrolides);
        macrolidesCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        penicillinCheckBox = (CheckBox) findViewById(R.id.penicillin);
        penicillinCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        sulfonamidesCheckBox = (CheckBox) findViewById(R.id.sulfonamides);
        sulfonamidesCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        tetracyclinesCheckBox = (CheckBox) findViewById(R.id.tetracyclines);
        tetracyclinesCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerUpdateNext);

        otherAllergyCheckBox = (CheckBox) findViewById(R.id.other_allergy);
        // Mirrors the other-medicine checkbox for the free-text allergy name and its divider.
        otherAllergyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    otherAllergiesNamesFloat.setVisibility(View.VISIBLE);
                    otherAllergiesDivider.setVisibility(View.GONE);
                } else {
                    otherAllergiesNamesFloat.setVisibility(View.GONE);
                    otherAllergiesDivider.setVisibility(View.VISIBLE);
                }
                updateNext();
            }
        });
        otherAllergiesNames = (EditText) findViewById(R.id.allergies_optional_name);
        otherAllergiesNamesFloat = (FloatLabelLayout) findViewById(R.id.allergy_optional_name_float);


        // A non-zero id means an existing record: the button becomes "save" and nextScreen opens
        // the patient chart instead of the assessment.
        if (outbreak.getOutbreakId() != 0) {
            nextButton.setText(R.string.save);
        } else {
            isNewRecord = true;
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextScreen();
            }
        });
        // Always enabled; validity is shown only by colour from updateNext and enforced in
        // nextScreen.
        nextButton.setEnabled(true);

        // Collect the EditText and Spinner fields of this activity
        Field[] fields = IllnessActivity.class.getDeclaredFields();
        // Walks this class's declared fields and collects those whose declared type is exactly
        // EditText (diarrheaOnsetTime, orsTakenText, otherMedicineNames, otherAllergiesNames) or
        // Spinner (looseStoolsSpinner); a field declared as a subclass would not match equals.
        // Reading private fields from the declaring class is allowed, and any exception is
        // swallowed.
        for (Field field : fields) {
            try {
                Field f = IllnessActivity.class.getDeclaredField(field.getName());
                Object fieldObject = f.get(this);
                if (field.getType().equals(EditText.class)) {
                    editTextFieldList.add((EditText) fieldObject);
                }
                if (field.getType().equals(Spinner.class)) {
                    spinnerFieldList.add((Spinner) fieldObject);
                }
            } catch (Exception e) {
                // this should never happen because we are using fields of this class
            }
        }

        // A new list is passed, so later changes to spinnerFieldList are not seen by that call.
        ViewUtils.disableViewsOnScroll(scrollView, new ArrayList<>(spinnerFieldList));
    }

    /**
     * True when both dates give the same Date.getDate day-of-month value and fall in the same
     * six-hour block from timeInterval; e.g. 09:30 and 11:59 on one day are both block 2, while
     * 11:59 and 12:00 are blocks 2 and 3.
     */
    public boolean inSameTimeInterval(Date arrivalTime, Date now) {
        if (arrivalTime.getDate() == now.getDate()) {
            if (timeInterval(arrivalTime.getHours()) == timeInterval(now.getHours())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps an hour of day to a block: 0 to 5 gives 1, 6 to 11 gives 2, 12 to 17 gives 3, 18 to 23
     * gives 4; any other value gives 0.
     */
    public int timeInterval(long hour) {
        if (hour > 17 && hour <= 23)
            return 4;
        else if (hour > 11 && hour <= 17)
            return 3;
        else if (hour > 5 && hour <= 11)
            return 2;
        else if (hour >= 0 && hour <= 5)
            return 1;
        return 0;
    }

    /**
     * Chooses the picker: if an admission time exists and is not in the current six-hour block, a
     * date-and-time dialog bounded by admission is used; otherwise, including when no admission
     * time is set, a time-only dialog is shown.
     */
    private void selectDiarrheaOnsetTime() {
        // Stays true unless the date-and-time branch runs; true selects the time-only dialog
        // below.
        boolean patientAdmittedTimeIsYesterday = true;

            if (outbreak.getPatientAdmittedTime() != null && !inSameTimeInterval(outbreak.getPatientAdmittedTime(), new Date())) {
                if (dateTimeDialog != null) return;
                // Opens on the stored onset time with the admission time as the fourth argument,
                // the value the dismiss handler checks the choice against.
                dateTimeDialog = new DateTimeDialog(this,
                        outbreak.getClinicalData().getDiarrheaOnsetTime(), null, outbreak.getPatientAdmittedTime(), false);
                dateTimeDialog.getWindow().setWindowAnimations(R.style.dialog_animation_fade);
                dateTimeDialog.show();
                dateTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        DateTimeDialog dismissedDialog = (DateTimeDialog) dialog;
                        // A null selection is treated as cancel; clearing the field lets the next
                        // focus open a fresh dialog.
                        if (dismissedDialog.getSelectedTime() == null) {
                            // pressed cancel
                            dateTimeDialog = null;
                        } else {
                            // An onset at or after admission is refused: the error toast shows the
                            // admission time, the field is redrawn from the stored value and the
                            // same dialog is reopened, so dateTimeDialog stays non-null.
                            if (dismissedDialog.getSelectedTime().getTime().getTime() >= outbreak.getPatientAdmittedTime().getTime()) {
                                ValidationErrorCodeUtils.showValidationErrorToast(getString(R.string.onset_time_before_admission_error) +
                                        DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(
                                                outbreak.getPatientAdmittedTime()) + " )",
                                        IllnessActivity.this);
                                updateDiarrheaOnsetTimeDisplay();
                                dateTimeDialog.show();
                            } else {
                                // Cleared before storing so a later tap can open a new dialog; the
                                // accepted onset is strictly before admission.
                                dateTimeDialog = null;
                                Date selected = dismissedDialog.getSelectedTime().getTime();

                                outbreak.getClinicalData().setDiarrheaOnsetTime(selected);

                                updateDiarrheaOnsetTimeDisplay();
                                updateNext();
                            }

                        }
                    }
                });

                patientAdmittedTimeIsYesterday = false;
            }

        if (patientAdmittedTimeIsYesterday == true) {
            if (timeDialog != null) return;
            // Single-slot array so the anonymous dismiss listener can assign the label it shows.
            final String[] displayString = new String[1];
            timeDialog = new TimeDialog(this, outbreak.getClinicalData().getDiarrheaOnsetTime());
            // Taps outside do not close it, so dismissal comes only through the dialog's own
            // controls.
            timeDialog.setCanceledOnTouchOutside(false);
            timeDialog.show();
            timeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    TimeDialog dismissedDialog = (TimeDialog) dialog;
                    Calendar time = dismissedDialog.getSelectedTime();
                    if (time == null) {
                        // pressed cancel
                        timeDialog = null;
                    } else {
                        Date diarrheaOnsetTime = time.getTime();
                        // The picked time is replaced by what DateFormatUtils.getUptoMinutes
                        // returns before any comparison with admission.
                        diarrheaOnsetTime.setTime(DateFormatUtils.getUptoMinutes(diarrheaOnsetTime));
                        // A time in the same day and six-hour block as admission is moved to one
                        // minute before admission, whether it was earlier or later; e.g. admission
                        // 14:20 and a pick of 15:00 or 13:00 both store 14:19.
                        if (outbreak.getPatientAdmittedTime() != null && inSameTimeInterval(outbreak.getPatientAdmittedTime(), diarrheaOnsetTime)) {
                            // Place the onset one minute before admission
                            Date onSetDate = new Date(outbreak.getPatientAdmittedTime().getTime() - 60 * 1000);
                            diarrheaOnsetTime.setTime(onSetDate.getTime());
                        } else if (outbreak.getPatientAdmittedTime() != null && diarrheaOnsetTime.getTime() >= outbreak.getPatientAdmittedTime().getTime()) {
                            // Reached for a time outside the admission block but not before
                            // admission; the dialog is reopened and nothing is stored.
                            ValidationErrorCodeUtils.showValidationErrorToast(getString(R.string.onset_time_before_admission_error) +
                                    DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(
                                            outbreak.getPatientAdmittedTime()) + " )",
                                    IllnessActivity.this);
                            timeDialog.show();
                            return;
                        }
                        // Cleared only on success; on a rejected pick the same dialog stays
                        // referenced and is shown again.
                        timeDialog = null;
                        outbreak.getClinicalData().setDiarrheaOnsetTime(diarrheaOnsetTime);
                        // The dialog's own label is shown instead of the formatted date; if it is
                        // null the overload falls back to DATE_TIME_DISPLAY_FORMAT.
                        displayString[0] = dismissedDialog.getSelectedTimeRadio();
                        updateDiarrheaOnsetTimeDisplay(displayString[0]);
                        updateNext();
                    }
                }
            });
        }
    }

    /**
     * Shows the stored onset in DATE_TIME_DISPLAY_FORMAT with the watcher detached so no picker
     * opens; with no stored onset the field is left as is.
     */
    private void updateDiarrheaOnsetTimeDisplay() {
        if (outbreak.getClinicalData().getDiarrheaOnsetTime() == null) return;
        diarrheaOnsetTime.removeTextChangedListener(diarrheaOnsetTimeWatcher);
        diarrheaOnsetTime.setText(DateFormatUtils.DATE_TIME_DISPLAY_FORMAT.format(outbreak.getClinicalData().getDiarrheaOnsetTime()));
        diarrheaOnsetTime.addTextChangedListener(diarrheaOnsetTimeWatcher);
    }

    /**
     * Shows a caller-supplied label for the stored onset, or the formatted date when the label is
     * null; nothing changes when no onset is stored.
     */
    private void updateDiarrheaOnsetTimeDisplay(String displayText) {
        if (outbreak.getClinicalData().getDiarrheaOnsetTime() == null) return;
        diarrheaOnsetTime.removeTextChangedListener(diarrheaOnsetTimeWatcher);
        if(displayText == null) {
            updateDiarrheaOnsetTimeDisplay();
        } else {
            diarrheaOnsetTime.setText(displayText);
        }
        diarrheaOnsetTime.addTextChangedListener(diarrheaOnsetTimeWatcher);
    }


    /**
     * Copies the model into every view; listeners fire as values are set, which also applies the
     * show-hide rules of the radios and checkboxes to the loaded answers.
     */
    private void update() {
        wateryRadio.setRadioValue(outbreak.getClinicalData().getWatery());
        bloodyRadio.setRadioValue(outbreak.getDangerSigns().getBloodInStool());
        // InputUtils converts the stored stool count to a spinner position; saveIllnessData
        // converts back with getNumberOfStools.
        looseStoolsSpinner.setSelection(InputUtils.getNumberOfStoolsArrayIndex(outbreak.getClinicalData().getNumberOfStoolsInADay()));

        medicationsRadio.setRadioValue(outbreak.getClinicalData().getAntibioticsTakenAtHome());
        fluidsRadio.setRadioValue(outbreak.getClinicalData().getFluidsTakenAtHome());
        orsCheckBox.setChecked(outbreak.getClinicalData().isOrs());
        ivFluidCheckBox.setChecked(outbreak.getClinicalData().isIvFluids());

        // The watcher is detached so filling the amount does not call updateNext mid-load.
        this.orsTakenText.removeTextChangedListener(this.orsTextWatcher);
        // -1 means no amount and shows an empty field; other values are shown through
        // AgeUtils.removeTrailingZeros.
        if (outbreak.getClinicalData().getORSTaken() > -1) {
            orsTakenText.setText(AgeUtils.removeTrailingZeros(outbreak.getClinicalData().getORSTaken()));
        } else {
            orsTakenText.setText("");
        }
        this.orsTakenText.addTextChangedListener(this.orsTextWatcher);

        // Units other than 2 or 1, such as 0 for none, leave the radio as preselected from the
        // preference.
        if (outbreak.getClinicalData().getORSTakenUnit() == 2) {
            orsTakenUnitLt.setChecked(true);
        } else if (outbreak.getClinicalData().getORSTakenUnit() == 1) {
            orsTakenUnitPackets.setChecked(true);
        }

        ceftriaxoneCheckBox.setChecked(outbreak.getClinicalData().isCeftriaxone());
        amoxicillinCheckBox.setChecked(outbreak.getClinicalData().isAmoxicillin());
        metronidazoleCheckBox.setChecked(outbreak.getClinicalData().isMetronidazole());
        azithromycinCheckBox.setChecked(outbreak.getClinicalData().isAzithromycin());
        ciprofloxacinCheckBox.setChecked(outbreak.getClinicalData().isCiprofloxacin());
        paracetamolCheckBox.setChecked(outbreak.getClinicalData().isParacetamol());
        otherMedicineCheckBox.setChecked(outbreak.getClinicalData().isOthers());
        // A blank stored name leaves whatever text the field already holds.
        if (StringUtils.isNotBlank(outbreak.getClinicalData().getOptionalAntibiotics())) {
            otherMedicineNames.setText(outbreak.getClinicalData().getOptionalAntibiotics());
        }

        allergiesRadio.setRadioValue(outbreak.getClinicalData().getKnownMedicationAllergies());
        aminoglycosidesCheckBox.setChecked(outbreak.getClinicalData().isAminoglycosides());
        cephalosporinsCheckBox.setChecked(outbreak.getClinicalData().isCephalosporins());
        fluoroquinolonesCheckBox.setChecked(outbreak.getClinicalData().isFluoroquinolones());
        macrolidesCheckBox.setChecked(outbreak.getClinicalData().isMacrolides());
        penicillinCheckBox.setChecked(outbreak.getClinicalData().isPenicillin());
        sulfonamidesCheckBox.setChecked(outbreak.getClinicalData().isSulfonamides());
        tetracyclinesCheckBox.setChecked(outbreak.getClinicalData().isTetracyclines());
        otherAllergyCheckBox.setChecked(outbreak.getClinicalData().isOtherAllergy());
        if (StringUtils.isNotBlank(outbreak.getClinicalData().getOptionalMedicineAllergy())) {
            otherAllergiesNames.setText(outbreak.getClinicalData().getOptionalMedicineAllergy());
        }


        // Draws the stored onset time last, with the watcher detached, so loading opens no picker.
        updateDiarrheaOnsetTimeDisplay();

    }

    /**
     * Copies the views into the clinical data and danger signs; answers under a radio are kept
     * only when that radio's value is 1 and are otherwise reset to false, an empty string, -1 or
     * unit 0, so hidden sections never keep stale values.
     */
    private void saveIllnessData() {


        outbreak.getClinicalData().setWatery(wateryRadio.getRadioValue());
        outbreak.getDangerSigns().setBloodInStool(bloodyRadio.getRadioValue());
        outbreak.getClinicalData().setNumberOfStoolsInADay(InputUtils.getNumberOfStools(looseStoolsSpinner.getSelectedItemPosition()));
        outbreak.getClinicalData().setAntibioticsTakenAtHome(medicationsRadio.getRadioValue());

        outbreak.getClinicalData().setFluidsTakenAtHome(fluidsRadio.getRadioValue());

        // Value 1 for fluids taken at home is the only case where the IV and ORS checkboxes are
        // read.
        if(outbreak.getClinicalData().getFluidsTakenAtHome() == 1) {
            outbreak.getClinicalData().setIvFluids(ivFluidCheckBox.isChecked());
            outbreak.getClinicalData().setOrs(orsCheckBox.isChecked());

            // A comma is accepted as the decimal mark, e.g. "1,5" is stored as 1.5; text that
            // still fails to parse is stored as -1.
            if (outbreak.getClinicalData().isOrs() && StringUtils.isNotBlank(orsTakenText.getText().toString().trim())) {
                try {
                    outbreak.getClinicalData().setORSTaken(Double.parseDouble(orsTakenText.getText().toString().replace(",", ".").trim()));
                } catch (NumberFormatException e) {
                    outbreak.getClinicalData().setORSTaken(-1);
                }
                // With no unit radio checked the unit keeps its previous value.
                if (orsTakenUnitLt.isChecked()) {
                    outbreak.getClinicalData().setORSTakenUnit(2);
                } else if (orsTakenUnitPackets.isChecked()) {
                    outbreak.getClinicalData().setORSTakenUnit(1);
                }
            } else {
                // ORS unticked or an empty amount clears both the amount and the unit.
                outbreak.getClinicalData().setORSTaken(-1);
                outbreak.getClinicalData().setORSTakenUnit(0);
            }
        } else {
            outbreak.getClinicalData().setIvFluids(false);
            outbreak.getClinicalData().setOrs(false);
            outbreak.getClinicalData().setORSTaken(-1);
            outbreak.getClinicalData().setORSTakenUnit(0);
        }

        // Value 1 means medicines were taken; only then are the checkboxes and the other-medicine
        // name kept.
        if(outbreak.getClinicalData().getAntibioticsTakenAtHome() == 1) {
            outbreak.getClinicalData().setCeftriaxone(ceftriaxoneCheckBox.isChecked());
            outbreak.getClinicalData().setAmoxicillin(amoxicillinCheckBox.isChecked());
            outbreak.getClinicalData().setMetronidazole(metronidazoleCheckBox.isChecked());
            outbreak.getClinicalData().setAzithromycin(azithromycinCheckBox.isChecked());
            outbreak.getClinicalData().setCiprofloxacin(ciprofloxacinCheckBox.isChecked());
            outbreak.getClinicalData().setParacetamol(paracetamolCheckBox.isChecked());

            outbreak.getClinicalData().setOthers(otherMedicineCheckBox.isChecked());
            if (otherMedicineCheckBox.isChecked()) {
                outbreak.getClinicalData().setOptionalAntibiotics(otherMedicineNames.getText().toString().trim());
            } else {
                outbreak.getClinicalData().setOptionalAntibiotics("");
            }
        } else {
            outbreak.getClinicalData().setCeftriaxone(false);
            outbreak.getClinicalData().setAmoxicillin(false);
            outbreak.getClinicalData().setMetronidazole(false);
            outbreak.getClinicalData().setAzithromycin(false);
            outbreak.getClinicalData().setCiprofloxacin(false);
            outbreak.getClinicalData().setParacetamol(false);
            outbreak.getClinicalData().setOthers(false);
            outbreak.getClinicalData().setOptionalAntibiotics("");
        }

        outbreak.getClinicalData().setKnownMedicationAllergies(allergiesRadio.getRadioValue());
        // Value 1 means known allergies; the free-text name is kept only while the other-allergy
        // box is ticked.
        if(outbreak.getClinicalData().getKnownMedicationAllergies() == 1) {
            outbreak.getClinicalData().setAminoglycosides(aminoglycosidesCheckBox.isChecked());
            outbreak.getClinicalData().setCephalosporins(cephalosporinsCheckBox.isChecked());
            outbreak.getClinicalData().setFluoroquinolones(fluoroquinolonesCheckBox.isChecked());
            outbreak.getClinicalData().setMacrolides(macrolidesCheckBox.isChecked());
            outbreak.getClinicalData().setPenicillin(penicillinCheckBox.isChecked());
            outbreak.getClinicalData().setSulfonamides(sulfonamidesCheckBox.isChecked());
            outbreak.getClinicalData().setTetracyclines(tetracyclinesCheckBox.isChecked());

            outbreak.getClinicalData().setOtherAllergy(otherAllergyCheckBox.isChecked());
            if (otherAllergyCheckBox.isChecked()) {
                outbreak.getClinicalData().setOptionalMedicineAllergy(otherAllergiesNames.getText().toString().trim());
            } else {
                outbreak.getClinicalData().setOptionalMedicineAllergy("");
            }
        } else {
            outbreak.getClinicalData().setAminoglycosides(false);
            outbreak.getClinicalData().setCephalosporins(false);
            outbreak.getClinicalData().setFluoroquinolones(false);
            outbreak.getClinicalData().setMacrolides(false);
            outbreak.getClinicalData().setPenicillin(false);
            outbreak.getClinicalData().setSulfonamides(false);
            outbreak.getClinicalData().setTetracyclines(false);
            outbreak.getClinicalData().setOtherAllergy(false);
            outbreak.getClinicalData().setOptionalMedicineAllergy("");
        }

    }

    /**
     * Saves only after loading has finished, then colours the button blue when clinicalDataValid
     * returns 0 and grey otherwise.
     */
    private void updateNext() {
        if (isDataLoaded) {
            saveIllnessData();
        }
        if (outbreak.clinicalDataValid() == 0) {
            nextButton.setBackgroundResource(R.drawable.blue_btn_background);
        } else {
            nextButton.setBackgroundResource(R.drawable.grey_btn_background);
        }
    }

    /**
     * Saves the views and persists the record; if persisting fails a dialog offers to return to
     * the outbreak list, otherwise a valid record moves on and an invalid one shows the error for
     * the code from clinicalDataValid.
     */
    private void nextScreen() {
        saveIllnessData();
        if (!saveOutbreak()) {
            new AlertDialog.Builder(this).setTitle(R.string.syncing).setMessage(R.string.can_not_save)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), OutbreakListActivity.class);
                        startActivity(intent);
                    }

                }).show();
        } else {
            int valid = outbreak.clinicalDataValid();
            if (valid == 0) {
                Intent intent = null;
                // A record with id 0 continues to the assessment screen; an existing one goes to
                // the patient chart.
                if (outbreak.getOutbreakId() == 0) {
                    intent = new Intent(this, AssessmentActivity.class);
                } else {
                    intent = new Intent(this, PatientChartActivity.class);
                }
                startActivity(intent);
            } else {
                ValidationErrorCodeUtils.showValidationErrorToast(valid, this);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (dateTimeDialog != null) {
            dateTimeDialog.dismiss();
            dateTimeDialog = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_illness, menu);
        return true;
    }


}
