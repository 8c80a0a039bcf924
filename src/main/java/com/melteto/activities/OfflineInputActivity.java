/*
 * Keeps one screen of views and the inherited input object in step by copying values in both
 * directions. showInput copies input into every view. readInput copies the views back, fills in
 * derived values and recomputes the estimated weight. Any handler that changes input from outside
 * the views (gender tap, age dialog) calls readInput before showInput, so the redraw cannot
 * overwrite pending edits with stale values. The age and time dialogs are each held in a field for
 * as long as they are open.
 */
package com.melteto.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melteto.R;
import com.melteto.dialogs.AgeDialog;
import com.melteto.dialogs.DateTimeDialog;
import com.melteto.models.ClinicalData;
import com.melteto.models.DangerSigns;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.DateFormatUtils;
import com.melteto.utils.ValidationErrorCodeUtils;
import com.melteto.utils.WeightUtils;
import com.melteto.widgets.RadioLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Calculator input: the current input is shown on resume, read back from the views on every
 * change of screen and kept as the current input. Next opens the output once the input is valid.
 */
public class OfflineInputActivity extends SaveInputActivity {

    private Button ageBtn, timeBtn;
    private EditText idText, weightText;
    private RadioLayout genderRadio, pregnantRadio, dehydrationRadio, malnutritionRadio, unableToDrinkRadio,
            convulsionsRadio, temperatureRadio, fastBreathingRadio, wateryRadio, bloodRadio, allergiesRadio;
    private CheckBox muacCheck, clinicalSignsCheck, wastingCheck, weightForAgeCheck, penicillinCheck,
            macrolidesCheck, tetracyclinesCheck, fluoroquinolonesCheck, aminoglycosidesCheck, otherAllergyCheck;
    /**
     * Non-null only while that dialog is open; selectAge and selectEncounterTime return early on a
     * repeated tap instead of opening a second dialog.
     */
    private AgeDialog ageDialog;
    private DateTimeDialog dateTimeDialog;

    /**
     * Only the two buttons, the gender radio and Next get listeners here; every other view is read
     * only when readInput runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_input);

        ageBtn = (Button) findViewById(R.id.offline_input_age);
        timeBtn = (Button) findViewById(R.id.offline_input_time);
        idText = (EditText) findViewById(R.id.offline_input_uid);
        weightText = (EditText) findViewById(R.id.offline_input_weight);
        genderRadio = (RadioLayout) findViewById(R.id.offline_input_gender);
        pregnantRadio = (RadioLayout) findViewById(R.id.offline_input_pregnant);
        dehydrationRadio = (RadioLayout) findViewById(R.id.offline_input_dehydration);
        malnutritionRadio = (RadioLayout) findViewById(R.id.offline_input_malnutrition);
        unableToDrinkRadio = (RadioLayout) findViewById(R.id.offline_input_unable_to_drink);
        convulsionsRadio = (RadioLayout) findViewById(R.id.offline_input_convulsions);
        temperatureRadio = (RadioLayout) findViewById(R.id.offline_input_temperature);
        fastBreathingRadio = (RadioLayout) findViewById(R.id.offline_input_fast_breathing);
        wateryRadio = (RadioLayout) findViewById(R.id.offline_input_watery);
        bloodRadio = (RadioLayout) findViewById(R.id.offline_input_blood);
        allergiesRadio = (RadioLayout) findViewById(R.id.offline_input_allergies);
        muacCheck = (CheckBox) findViewById(R.id.offline_input_muac);
        clinicalSignsCheck = (CheckBox) findViewById(R.id.offline_input_clinical_signs);
        wastingCheck = (CheckBox) findViewById(R.id.offline_input_wasting);
        weightForAgeCheck = (CheckBox) findViewById(R.id.offline_input_weight_for_age);
        penicillinCheck = (CheckBox) findViewById(R.id.offline_input_penicillin);
        macrolidesCheck = (CheckBox) findViewById(R.id.offline_input_macrolides);
        tetracyclinesCheck = (CheckBox) findViewById(R.id.offline_input_tetracyclines);
        fluoroquinolonesCheck = (CheckBox) findViewById(R.id.offline_input_fluoroquinolones);
        aminoglycosidesCheck = (CheckBox) findViewById(R.id.offline_input_aminoglycosides);
        otherAllergyCheck = (CheckBox) findViewById(R.id.offline_input_other_allergy);

        ageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAge();
            }
        });
        timeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEncounterTime();
            }
        });
        // Gender decides the weight estimate and whether pregnancy is asked.
        genderRadio.setOnRadioClickListener(new RadioLayout.RadioClickListener() {
            @Override
            public void onClicked(RadioLayout radioLayout, int clickedValue) {
                // Reading first matters: showInput sets genderRadio from input, so redrawing
                // without readInput would put the old gender back over the one just tapped.
                readInput();
                showInput();
            }
        });
        findViewById(R.id.offline_input_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveForward();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills every view from input, including the pregnancy row's visibility and the
        // estimated-weight hint, which readInput may have changed.
        showInput();
    }

    @Override
    protected void onPause() {
        // The views are read into input before saveInput, so edits made just before leaving the
        // screen are kept; super.onPause runs last.
        readInput();
        saveInput();
        super.onPause();
    }

    @Override
    protected void moveForward() {
        // Input is read and saved before validation, so even invalid input is kept. A non-zero
        // code shows its toast and the screen stays; only 0 opens the output.
        readInput();
        saveInput();
        int error = input.inputValidation();
        if (error != 0) {
            ValidationErrorCodeUtils.showValidationErrorToast(error, this);
            return;
        }
        startActivity(new Intent(this, OfflineOutputActivity.class));
    }

    // Pregnancy is asked of women from 12 to 50 years, as inputPatientInfoValid requires.
    private boolean pregnancyAsked() {
        // For example, a female of 11 or of 51 years gets false, so the row is hidden and
        // readInput stores 0 for the answer.
        return input.getGender() == AgeUtils.GENDER_FEMALE && input.getAgeYear() >= 12 && input.getAgeYear() <= 50;
    }

    private void showInput() {
        ClinicalData cd = input.getClinicalData();
        DangerSigns ds = input.getDangerSigns();
        // With an invalid age the button keeps whatever text it already has.
        if (input.ageValid()) {
            ageBtn.setText(AgeUtils.formatAgeDisplay(input.getAgeMonth(), input.getAgeYear(), getResources()));
        }
        timeBtn.setText(DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(input.getEncounterTime()));
        idText.setText(input.getInputUID());
        genderRadio.setRadioValue(input.getGender());
        // A given weight is shown with one decimal. Otherwise the field stays empty, so the hint
        // on the next line can be seen.
        weightText.setText(input.weightIsGiven() ? WeightUtils.displayWeight(input.getWeightGiven(), 1) : "");
        // An estimated weight is shown as the hint of the empty field.
        weightText.setHint(input.weightEstimated()
                ? getString(R.string.o_weight_estimated, WeightUtils.displayWeight(input.getWeight(), 1)) : "");
        pregnantRadio.setVisibility(pregnancyAsked() ? View.VISIBLE : View.GONE);
        pregnantRadio.setRadioValue(cd.getIsPregnant());
        dehydrationRadio.setRadioValue(input.getDehydrationStatus());
        // The malnutrition radio gets a value derived by DangerSigns, while the four checkboxes
        // map stored ints: 1 is checked and any other value is unchecked.
        malnutritionRadio.setRadioValue(ds.malnourishmentRadioValue());
        muacCheck.setChecked(ds.getMalnutritionMUAC() == 1);
        clinicalSignsCheck.setChecked(ds.getMalnutritionClinicalSigns() == 1);
        wastingCheck.setChecked(ds.getMalnutritionWaisting() == 1);
        weightForAgeCheck.setChecked(ds.getMalnutritionWeightForAge() == 1);
        unableToDrinkRadio.setRadioValue(ds.getUnableToDrink());
        convulsionsRadio.setRadioValue(ds.getConvulsionsOrSeizures());
        temperatureRadio.setRadioValue(ds.getTemperature());
        fastBreathingRadio.setRadioValue(ds.getFastBreathing());
        wateryRadio.setRadioValue(cd.getWatery());
        bloodRadio.setRadioValue(ds.getBloodInStool());
        allergiesRadio.setRadioValue(cd.getKnownMedicationAllergies());
        penicillinCheck.setChecked(cd.isPenicillin());
        macrolidesCheck.setChecked(cd.isMacrolides());
        tetracyclinesCheck.setChecked(cd.isTetracyclines());
        fluoroquinolonesCheck.setChecked(cd.isFluoroquinolones());
        aminoglycosidesCheck.setChecked(cd.isAminoglycosides());
        otherAllergyCheck.setChecked(cd.isOtherAllergy());
    }

    private void readInput() {
        ClinicalData cd = input.getClinicalData();
        DangerSigns ds = input.getDangerSigns();
        // An empty or all-blank id is stored as null, not as an empty string.
        input.setInputUID(StringUtils.trimToNull(idText.getText().toString()));
        input.setGender(genderRadio.getRadioValue());
        // Without a given weight the weight is estimated from age and gender, once both are known.
        double weight = WeightUtils.convertWeight(weightText.getText().toString(), WeightUtils.UNIT_KG, WeightUtils.UNIT_KG);
        input.setWeightGiven(weight);
        // The typed value is kept as the given weight even when the estimate replaces it, so
        // showInput can tell a typed weight from an estimated one. A value of 0 or below is
        // replaced only when weightCanBeEstimated is true.
        input.setWeight(weight > 0 || !input.weightCanBeEstimated() ? weight
                : OutputService.estimateWeight(input.getAgeYear(), input.getAgeMonth(), input.getAgeDOB(), input.getGender()));
        // When the question is hidden, 0 is stored, so an earlier answer does not survive a change
        // of gender or age.
        cd.setIsPregnant(pregnancyAsked() ? pregnantRadio.getRadioValue() : 0);
        // The status is given directly and the plan follows it.
        int status = dehydrationRadio.getRadioValue();
        // The single radio value is written to the status, the given status and the plan alike.
        input.setDehydrationStatus(status);
        input.setDehydrationStatusGiven(status);
        input.setDehydrationStatusPlan(status);
        ds.setSevereMalnutrition(malnutritionRadio.getRadioValue());
        ds.setMalnutritionMUAC(muacCheck.isChecked() ? 1 : 0);
        ds.setMalnutritionClinicalSigns(clinicalSignsCheck.isChecked() ? 1 : 0);
        ds.setMalnutritionWaisting(wastingCheck.isChecked() ? 1 : 0);
        ds.setMalnutritionWeightForAge(weightForAgeCheck.isChecked() ? 1 : 0);
        ds.setUnableToDrink(unableToDrinkRadio.getRadioValue());
        ds.setConvulsionsOrSeizures(convulsionsRadio.getRadioValue());
        ds.setTemperature(temperatureRadio.getRadioValue());
        ds.setFastBreathing(fastBreathingRadio.getRadioValue());
        cd.setWatery(wateryRadio.getRadioValue());
        ds.setBloodInStool(bloodRadio.getRadioValue());
        cd.setKnownMedicationAllergies(allergiesRadio.getRadioValue());
        cd.setPenicillin(penicillinCheck.isChecked());
        cd.setMacrolides(macrolidesCheck.isChecked());
        cd.setTetracyclines(tetracyclinesCheck.isChecked());
        cd.setFluoroquinolones(fluoroquinolonesCheck.isChecked());
        cd.setAminoglycosides(aminoglycosidesCheck.isChecked());
        cd.setOtherAllergy(otherAllergyCheck.isChecked());
    }

    private void selectAge() {
        if (ageDialog != null)
            return;
        // Brings input up to date before the dialog is built from its stored date of birth, months
        // and years.
        readInput();
        ageDialog = new AgeDialog(this, input.getAgeDOB(), input.getAgeMonth(), input.getAgeYear());
        ageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The dialog writes the chosen age into input. readInput then recomputes the
                // estimated weight and the pregnancy answer for the new age before showInput
                // redraws.
                ageDialog.populateAgeforInput(input);
                ageDialog = null;
                readInput();
                showInput();
            }
        });
        ageDialog.show();
    }

    private void selectEncounterTime() {
        if (dateTimeDialog != null)
            return;
        dateTimeDialog = new DateTimeDialog(this, input.getEncounterTime(), false);
        dateTimeDialog.setTitle(R.string.treatment_time);
        dateTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A null selection leaves the old encounter time in place. A chosen time passes
                // through DateFormatUtils.round before it is stored.
                if (dateTimeDialog.getSelectedTime() != null) {
                    input.setEncounterTime(DateFormatUtils.round(dateTimeDialog.getSelectedTime().getTime()));
                }
                dateTimeDialog = null;
                // Only the time button is redrawn, because no other view depends on the encounter
                // time.
                timeBtn.setText(DateFormatUtils.DATE_TIME_SIMPLE_DISPLAY_FORMAT.format(input.getEncounterTime()));
            }
        });
        dateTimeDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added without an id, so onOptionsItemSelected does not tell items apart.
        menu.add(R.string.settings);
        return true;
    }

    // The only item opens the settings; SettingsFragment then hides the purpose it can't serve.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActivityUtil.openNewActivityWithCallerClass(this, HomeActivity.class, null);
        return true;
    }
}
