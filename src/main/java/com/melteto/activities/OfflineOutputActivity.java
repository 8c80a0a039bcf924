/*
 * Shows the treatment output for the current patient input. On each resume it recomputes a
 * rehydration plan and an antibiotic list from the inherited input field, then fills the patient,
 * fluid, loss, medication, danger-sign, timeline and fluid-overload views from them. setup binds
 * the views and listeners once in onCreate, so update can run repeatedly without rebinding. The
 * antibiotics path runs in a fixed order: query, dose calculation, conversion to three-column
 * table rows, setting-driven pruning, allergy replacement, then display. The encounter time is
 * edited through a single DateTimeDialog and pushed to the time-aware widgets by handleTimeChange,
 * while onPause persists the input and discharge or back restart the task at OfflineInputActivity.
 */
package com.melteto.activities;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.melteto.R;
import com.melteto.activities.outbreak.RehydrationInfoActivity;
import com.melteto.dialogs.DateTimeDialog;
import com.melteto.models.ClinicalData;
import com.melteto.models.Medication;
import com.melteto.models.OfflineInputLocal;
import com.melteto.models.RehydrationPlan;
import com.melteto.models.antibiotic.AntibioticMetaData;
import com.melteto.provider.dao.AntibioticsProviderDao;
import com.melteto.services.ConnectivityReceiver;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.DateFormatUtils;
import com.melteto.utils.InputUtils;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;
import com.melteto.widgets.AccordionWidget;
import com.melteto.widgets.DangerSignWidget;
import com.melteto.widgets.FluidOverloadResourceWidget;
import com.melteto.widgets.FluidWidget;
import com.melteto.widgets.PatientInfoWidget;
import com.melteto.widgets.TimeLineIndicator;
import com.melteto.widgets.TimeLineWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Inherits the input field and the saveInput, getInputLocal and setInputLocal calls used here,
 * none of which are defined in this class.
 */
public class OfflineOutputActivity extends SaveInputActivity {

    private TextView timeText;
    private Button changeTime;
    /**
     * Non-null only while a time picker is open. selectEncounterTime uses it to refuse a second
     * dialog, and both dismissal and a configuration change reset it.
     */
    private DateTimeDialog dateTimeDialog;

    /**
     * Recomputed by update on every resume, and its medication list is edited in place while the
     * antibiotic table is built.
     */
    private RehydrationPlan rehydrationPlan;

    /**
     * The two listeners mirror paging between the fluid widgets. Scrolling either one forwards the
     * same delta to the other, so both pagers stay on matching pages. They are attached only when
     * the plan has at least two fluids.
     */
    private FluidWidget.OnPageChangeListener firstFluidPageListener;
    private FluidWidget.OnPageChangeListener secondFluidPageListener;
    private AntibioticsProviderDao antibioticsProviderDao;

    private FluidWidget firstFluidWidget, secondFluidWidget;
    private TextView treatmentText;
    private LinearLayout fluidForSevereMalnutritionView;
    private TextView fluidForSevereMalnutritionText;
    private PatientInfoWidget patientInfoWidget;
    private TextView orsLossMeasures, ivLossMeasures;
    private LinearLayout orsLossesLayout, ivLossesLayout;
    private AccordionWidget feverAccordion;
    private AccordionWidget hypothermiaAccordion;
    private AccordionWidget unableToDrinkAccordion;
    private AccordionWidget zincAccordion;
    private AccordionWidget vitaminAAccordion;
    private AccordionWidget antibioticsAccordion;
    private CardView dangerSignsCard;
    private DangerSignWidget dangerSignWidget;
    private Button dischargeBtn;
    private TimeLineWidget timeLineWidget;
    private TimeLineIndicator timeLineIndicator;
    private FluidOverloadResourceWidget fluidOverloadWidget;
    private ConnectivityReceiver connectivityReceiver;
    private ImageView dehydrationInfoBtn;
    FragmentManager fragmentManager = getFragmentManager();
    /**
     * Set by the discharge button. When true, onPause stores a new OfflineInputLocal instead of
     * saving the discharged input again.
     */
    private boolean new_input = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_output);
        setTitle(getResources().getString(R.string.title_activity_output));

        // The action bar is hidden while setup binds the views and shown again afterwards. Both
        // steps are skipped when there is no action bar.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setIcon(R.drawable.woodblock_tree);
            getActionBar().hide();
        }
        setup();

        if (getActionBar() != null) {
            getActionBar().show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is created once and reused. It is registered here and unregistered in
        // onPause, so it only hears SYNC_RECORDS broadcasts while the screen is in the foreground.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }

        registerReceiver(
                connectivityReceiver,
                new IntentFilter("SYNC_RECORDS")
        );
        // Runs after registration, so the whole screen is rebuilt from the input each time the
        // activity returns to the front, for example after the rehydration info screen.
        update();
    }

    @Override
    public void onPause() {
        // After discharge, the same new OfflineInputLocal instance is stored as both the current
        // and the original input. Otherwise the edited input, including any changed encounter
        // time, is saved.
        if (new_input) {
            OfflineInputLocal offlineInputLocal = OfflineInputLocal.newInstance();
            SyncUtils.saveCurrentInput(offlineInputLocal);
            SyncUtils.saveOriginalInput(offlineInputLocal);
        } else {
            saveInput();
        }
        // The local copy is checked so that unregisterReceiver is only reached once onResume has
        // created the receiver.
        final ConnectivityReceiver localConnectivityReceiver = connectivityReceiver;
        if (localConnectivityReceiver != null) {
            unregisterReceiver(localConnectivityReceiver);
        }
        super.onPause();
    }

    private void setup() {
        antibioticsProviderDao = AntibioticsProviderDao.getInstance();
        patientInfoWidget = (PatientInfoWidget) findViewById(R.id.output_patient_info_widget);
        treatmentText = (TextView) findViewById(R.id.output_treatment_text);
        firstFluidWidget = (FluidWidget) findViewById(R.id.output_first_fluid);
        secondFluidWidget = (FluidWidget) findViewById(R.id.output_second_fluid);

        fluidForSevereMalnutritionView = (LinearLayout) findViewById(R.id.fluids_for_severe_malnutrition_view);
        fluidForSevereMalnutritionText = (TextView) findViewById(R.id.fluids_for_severe_malnutrition_text);

        orsLossesLayout = (LinearLayout) findViewById(R.id.output_ors_losses_layout);
        ivLossesLayout = (LinearLayout) findViewById(R.id.output_iv_losses_layout);

        orsLossMeasures = (TextView) findViewById(R.id.output_ors_loss_measures);
        ivLossMeasures = (TextView) findViewById(R.id.output_iv_loss_measures);

        timeText = (TextView) findViewById(R.id.output_time_text);
        changeTime = (Button) findViewById(R.id.output_change_time);
        // Opens the encounter-time picker; while it is open, further taps are ignored by
        // selectEncounterTime.
        changeTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEncounterTime();
            }
        });

        feverAccordion = (AccordionWidget) findViewById(R.id.fever_accordion);
        // Each of these three accordions is tied to its expandable panel here, and their texts are
        // filled later by update.
        feverAccordion.setExpandLayout(findViewById(R.id.panelFever));

        hypothermiaAccordion = (AccordionWidget) findViewById(R.id.hypothermia_accordion);
        hypothermiaAccordion.setExpandLayout(findViewById(R.id.panelHypothermia));

        unableToDrinkAccordion = (AccordionWidget) findViewById(R.id.unable_to_drink_accordion);
        unableToDrinkAccordion.setExpandLayout(findViewById(R.id.panelUnableToDrink));

        zincAccordion = (AccordionWidget) findViewById(R.id.output_zinc_accordion);
        vitaminAAccordion = (AccordionWidget) findViewById(R.id.output_vitamin_a_accordion);
        antibioticsAccordion = (AccordionWidget) findViewById(R.id.output_antibiotics_accordion);
        dangerSignsCard = (CardView) findViewById(R.id.output_danger_signs_card);
        dangerSignWidget = (DangerSignWidget) findViewById(R.id.output_danger_sign_widget);
        dischargeBtn = (Button) findViewById(R.id.output_ready_for_discharge);
        dischargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set before finish, so that the onPause that follows stores a
                // new input instead of re-saving this one.
                new_input = true;
                getInputLocal().setInput(input);
                // Stored first: persistRecordsforInput queues the stored current input.
                saveInput();
                // The instance returned from persisting the records replaces the local input held
                // by the base activity.
                setInputLocal(SyncUtils.persistRecordsforInput(OfflineOutputActivity.this));

                Intent intent = new Intent(OfflineOutputActivity.this, OfflineInputActivity.class);
                // Clearing the task and starting a new one leaves the input screen as the only
                // activity, so back cannot return to this output.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        dischargeBtn.setEnabled(true);
        timeLineWidget = (TimeLineWidget) findViewById(R.id.output_time_line_widget);
        timeLineIndicator = (TimeLineIndicator) findViewById(R.id.output_time_line_indicator);

        fluidOverloadWidget = (FluidOverloadResourceWidget) findViewById(R.id.output_fluid_accordion_widget);
        fluidOverloadWidget.updateContentText(getString(R.string.fluid_overload_content));

        dehydrationInfoBtn = (ImageView) findViewById(R.id.output_dehydration_info);
        dehydrationInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OfflineOutputActivity.this, RehydrationInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        firstFluidPageListener = new FluidWidget.OnPageChangeListener() {
            public void onPageScrolled(int delta) {
                secondFluidWidget.simulatePageChange(delta);
            }
        };

        secondFluidPageListener = new FluidWidget.OnPageChangeListener() {
            public void onPageScrolled(int delta) {
                firstFluidWidget.simulatePageChange(delta);
            }
        };

        // Warns when the plan is based on a different dehydration status from the assessed one,
        // naming both statuses in the message.
        if (input.getDehydrationStatusPlan() != input.getDehydrationStatus()) {
            Toast.makeText(this, toastMessageForDehydration(), Toast.LENGTH_LONG).show();
        }
    }

    private String toastMessageForDehydration() {
        // Concatenated in this order: prefix, assessed status text, finish-plan text, plan status
        // text, suffix. The string resources must carry their own spacing because no separators
        // are added.
        String message = getString(R.string.patwith) + InputUtils.getDehydrationText(input.getDehydrationStatus()) + getString(R.string.finish_plan) +
                InputUtils.getDehydrationText(input.getDehydrationStatusPlan()) + getString(R.string.deh);
        return message;
    }

    private void update() {

        // update can run many times, so each branch below sets visibility both ways instead of
        // only showing views.
        patientInfoWidget.updateViewforOutput(input);

        // The calculation service is chosen by the input's method. It receives the plan
        // dehydration status, age in months and years, the two nudge settings, danger signs,
        // weight, whether the weight was estimated, clinical data and the plan version.
        rehydrationPlan = OutputService.getCalculationService(input.getMethod()).rehydrate(input.getDehydrationStatusPlan(), input.getAgeMonth(), input.getAgeYear(),
                SettingsUtils.getUseForNudgesLessThan2(), SettingsUtils.getUseForNudgesGreaterThan2(),
                input.getDangerSigns(), input.getWeight(), input.weightEstimated(), input.getClinicalData(), input.getPlanVersion());

        //ANTIBIOTICS
        List<AntibioticMetaData> antibioticsMedication = antibioticsProviderDao.queryCalculation(input.getClinicalData().getIsPregnant(),
                input.getClinicalData().getWatery(), input.getDangerSigns().getBloodInStool(),
                input.getDehydrationStatusPlan(), input.getDangerSigns().malnourished(),
                input.getAgeYear(), input.getMethod());

        // The queried antibiotics are stored in the plan's medication, so calculateDosage and the
        // later steps all operate on that list.
        rehydrationPlan.getMedication().setAntibioticsMedication(antibioticsMedication);

        //Calculating dosage of antibiotics
        calculateDosage(rehydrationPlan.getMedication(), input.getClinicalData(), input.getWeight());

        // A treatment location not listed in these three cases leaves the text set by the previous
        // update.
        switch (rehydrationPlan.getTreatmentLocation()) {
            case HOME:
                treatmentText.setText(R.string.treat_at_home);
                break;
            case HOSPITAL:
                treatmentText.setText(R.string.treat_at_hospital);
                break;
            case CLINIC_OR_HOSPITAL:
                treatmentText.setText(R.string.treat_at_clinic_or_hospital);
                break;
        }

        // Zero fluids hide both widgets, one fluid shows only the first, and two or more show the
        // first two and link their paging. The listeners are cleared whenever the second widget is
        // hidden, so a link left by an earlier update cannot page a hidden widget.
        if (rehydrationPlan.getFluids().size() == 0) {
            firstFluidWidget.setVisibility(View.GONE);
            secondFluidWidget.setVisibility(View.GONE);
            firstFluidWidget.setFluidPageChangeListener(null);
            secondFluidWidget.setFluidPageChangeListener(null);
        } else if (rehydrationPlan.getFluids().size() == 1) {
            secondFluidWidget.setVisibility(View.GONE);
            secondFluidWidget.setFluidPageChangeListener(null);
            firstFluidWidget.setVisibility(View.VISIBLE);
            firstFluidWidget.initiatePagerforOutput(rehydrationPlan.getFluids().get(0), getSupportFragmentManager(), input, 0);
        } else {
            firstFluidWidget.setVisibility(View.VISIBLE);
            secondFluidWidget.setVisibility(View.VISIBLE);
            firstFluidWidget.initiatePagerforOutput(rehydrationPlan.getFluids().get(0), getSupportFragmentManager(), input, 0);
            secondFluidWidget.initiatePagerforOutput(rehydrationPlan.getFluids().get(1), getSupportFragmentManager(), input, 1);
            firstFluidWidget.setFluidPageChangeListener(firstFluidPageListener);
            secondFluidWidget.setFluidPageChangeListener(secondFluidPageListener);
        }

        // The malnutrition fluid note appears only for malnourished patients whose assessed status
        // is not 1. Status 3 selects one text and any other status selects the alternative.
        if (input.getDangerSigns().malnourished() && input.getDehydrationStatus() != 1) {
            findViewById(R.id.fluids_for_severe_malnutrition_view).setVisibility(View.VISIBLE);
            if (input.getDehydrationStatus() == 3) {
                fluidForSevereMalnutritionText.setText(R.string.fluids_for_severe_malnutrition);
            } else {
                fluidForSevereMalnutritionText.setText(R.string.fluids_for_some_malnutrition);
            }
        } else {
            findViewById(R.id.fluids_for_severe_malnutrition_view).setVisibility(View.GONE);
        }

        // For status 3 only the IV loss layout shows. Otherwise the ORS loss text is assembled
        // from the correctional fluid's household and clinical measures.
        String orsLosses = "";
        if (input.getDehydrationStatus() == 3) {
            orsLossesLayout.setVisibility(View.GONE);
            ivLossesLayout.setVisibility(View.VISIBLE);
            if (input.getDangerSigns().malnourished()) {
                findViewById(R.id.fluids_warning_color).setVisibility(View.VISIBLE);
                findViewById(R.id.fluids_warning_text).setVisibility(View.VISIBLE);
            }
        } else {
            orsLossesLayout.setVisibility(View.VISIBLE);
            ivLossesLayout.setVisibility(View.GONE);
            //display loss measures
            switch (rehydrationPlan.getCorrectionalFluid().getHouseHoldFluids()) {
                case TWENTY_TEA_SPOONS:
                    orsLosses = orsLosses + getString(R.string.house_hold_twenty_tea_spoons) + " or ";
                    break;
                case ONE_GLASS:
                    orsLosses = orsLosses + getString(R.string.house_hold_one_glass) + " or ";
                    break;
                case AT_LEAST_ONE_GLASS:
                    orsLosses = orsLosses + getString(R.string.house_hold_atleast_one_glass) + " or ";
                    break;
            }

            switch (rehydrationPlan.getCorrectionalFluid().getClinicalFluids()) {
                case HUNDRED_ML:
                    orsLosses = orsLosses + getString(R.string.clinical_measure_hundred_ml);
                    break;
                case TWO_HUNDRED_ML:
                    orsLosses = orsLosses + getString(R.string.clinical_measure_two_hundred_ml);
                    break;
                case AT_LEAST_TWO_HUNDRED_ML:
                    orsLosses = orsLosses + getString(R.string.clinical_measure_at_least_two_hundred_ml);
                    break;
            }

            orsLosses = orsLosses + ". " + getString(R.string.consider_iv_on_failure_ors);

            orsLossMeasures.setText(orsLosses);

            // Severe malnutrition replaces the measures with its own loss text; otherwise they stay.
            if (input.getDangerSigns().malnourished()) {
                orsLossMeasures.setText(R.string.all_dehydration_and_sam);
            }
        }

        // The IV loss text is set in every case, even while its layout is hidden, so it is already
        // correct whenever status 3 reveals it.
        if (input.getDangerSigns().malnourished()) {
            ivLossMeasures.setText(R.string.all_dehydration_and_sam);
        } else {
            ivLossMeasures.setText(R.string.all_dehydration_and_no_sam);
        }

        // Rounds the stored encounter time and shows it; the timeline initialisation further down
        // then receives the rounded value.
        handleTimeChange();

        // The temperature unit comes from a shared static flag, so the fever and hypothermia
        // guidance switch between the Fahrenheit and Celsius texts.
        if (IsFahrenheit.isFahrenheit) {
            feverAccordion.updateText(getResources().getString(R.string.checklist_information_fever_f));
            hypothermiaAccordion.updateText(getResources().getString(R.string.checklist_information_hypothermia_f));
        } else {
            feverAccordion.updateText(getResources().getString(R.string.checklist_information_fever_c));
            hypothermiaAccordion.updateText(getResources().getString(R.string.checklist_information_hypothermia_c));
        }

        if (input.getDangerSigns().malnourished()) {
            if (input.getDehydrationStatus() == 3) {
                unableToDrinkAccordion.updateContentText(getResources().getString(R.string.unable_to_drink_content_severe_plus_sam));
            } else {
                unableToDrinkAccordion.updateContentText(getResources().getString(R.string.unable_to_drink_content_some_plus_sam));
            }
        } else {
            unableToDrinkAccordion.updateContentText(getResources().getString(R.string.unable_to_drink_content));
        }

        // The danger-sign card is shown and filled only when at least one sign is present.
        if (input.getDangerSigns().atLeastOneDangerSign()) {
            dangerSignsCard.setVisibility(View.VISIBLE);
            dangerSignWidget.initiate(input.getDangerSigns());
        } else {
            dangerSignsCard.setVisibility(View.GONE);
        }

        // zincNotes and zincDose are reused for the vitamin A panel below.
        String zincNotes,zincInstruction, zincDose;

        zincNotes = getString(R.string.zinc_dose_instructions);

        // Any zinc value other than the two doses shows the none text and clears the notes, so no
        // dosing instructions appear without a dose.
        switch (rehydrationPlan.getMedication().getZincMedication()) {
            case TWENTY_MG:
                zincInstruction = getString(R.string.zinc_dose_20_mg);
                break;
            case TEN_MG:
                zincInstruction = getString(R.string.zinc_dose_10_mg);
                break;
            default:
                zincInstruction = getString(R.string.none);
                zincNotes = "";
        }

        zincAccordion.updateText(getString(R.string.zinc), zincNotes, zincInstruction);
        zincAccordion.setExpandLayout(findViewById(R.id.output_zinc_info_panel));

        // Unmatched vitamin A values show the none text. The notes then use the first instruction
        // string for NONE and the other string for every other value.
        switch (rehydrationPlan.getMedication().getVitaminAMedication()) {
            case FIFTY_THOUSAND_UNITS:
                zincDose = getString(R.string.vitamin_a_dose_one);
                break;
            case HUNDRED_THOUSAND_UNITS:
                zincDose = getString(R.string.vitamin_a_dose_two);
                break;
            case TWO_HUNDRED_THOUSAND_UNITS:
                zincDose = getString(R.string.vitamin_a_dose_three);
                break;
            default:
                zincDose = getString(R.string.none);
        }

        zincNotes = ((rehydrationPlan.getMedication().getVitaminAMedication() == Medication.VitaminA.NONE)
                ? getString(R.string.vitamin_a_dose_instructions1)
                : getString(R.string.vitamin_a_dose_instructions));

        vitaminAAccordion.updateText(getString(R.string.vitamin_a), zincNotes, zincDose);
        vitaminAAccordion.setExpandLayout(findViewById(R.id.output_vitamin_a_info_panel));

        //Rows of the antibiotics table: name, dosage text, dose

        List<List<String>> antibioticTable = new ArrayList<List<String>>();

        // displayNote and extraNotesText carry one note shown under the table. Later steps
        // overwrite the text, so the last step to write it wins.
        boolean displayNote = false;
        String extraNotesText = "";

        List<AntibioticMetaData> antibioticMedication = rehydrationPlan.getMedication().getAntibioticsMedication();

        // Each antibiotic becomes a table row unless it matches one of the cases that alter the
        // first row or become the note.
        for (int num = 0; num < antibioticMedication.size(); num++) {

            // When the last entry is amoxicillin and the plan status is 3, the first row's dosage
            // text is replaced by the ampicillin-to-amoxicillin transition instructions and no new
            // row is added.
            if((num == antibioticMedication.size() - 1)  && antibioticMedication.get(num).getAntibiotic_name()
                    .equals(getString(R.string.antibiotic_name_amoxicillin)) && input.getDehydrationStatusPlan() == 3){
                antibioticTable.get(0).set(1,getString(R.string.antibiotics_ampicillinamoxicillin_transition_instructions));
            }else
            if ((num == antibioticMedication.size() - 1)
                    && antibioticMedication.get(num).getAntibiotic_name().equals(getString(R.string.antibiotic_name_amoxicillin))) {
                // Otherwise a trailing amoxicillin is appended to the first row's dosage text. For
                // example, a dose of 250.7 adds " then, Amoxicillin, 250 mg, " followed by the
                // instructions, because the cast drops the fraction.
                antibioticTable.get(0).set(1,
                        antibioticTable.get(0).get(1).concat(" " + getString(R.string.then) + ", " +
                        antibioticMedication.get(num).getAntibiotic_name() + ", " +
                        (int) antibioticMedication.get(num).getDosageValue() + " mg" + ", " +
                        getString(R.string.antibiotics_amoxicillin_ampicillin_instructions)));
            }
            else if (antibioticMedication.get(num).getAntibiotic_name().equals(getString(R.string.antibiotic_name_azithromycin)) && num == 2) {
                // Azithromycin or pivmecillinam at index 2 becomes the note text, with its
                // whole-milligram dose, rather than a table row.
                extraNotesText = String.format("Azithromycin %d mg by mouth once is recommended in settings with cholera.", (int) antibioticMedication.get(num).getDosageValue());
                displayNote = true;
            } else if (antibioticMedication.get(num).getAntibiotic_name().equals(getString(R.string.antibiotic_name_pivmecillinam)) && num == 2) {
                extraNotesText = String.format(getString(R.string.ampicillin_gentamicin_extra_text), (int) antibioticMedication.get(num).getDosageValue());
                displayNote = true;
            } else {
                // Each row holds three strings: the name, the dosage text looked up from its code,
                // and the dose shown.
                List<String> antibiotic_text = new ArrayList<String>();
                //Add all the strings
                antibiotic_text.add(antibioticMedication.get(num).getAntibiotic_name());
                antibiotic_text.add(OutbreakConstants.getAntibioticDosageText(antibioticMedication.get(num).getDosage_text()));

                // Because && binds tighter than ||, this reads as (not doxycycline and not
                // pivmecillinam) or age under 15. Doxycycline or pivmecillinam from age 15 falls
                // to the else branch and shows safety_measure as a fixed mg dose.
                if (!antibioticMedication.get(num).getAntibiotic_name().equals(getString(R.string.antibiotic_name_doxycycline))
                        && !antibioticMedication.get(num).getAntibiotic_name().equals(getString(R.string.antibiotic_name_pivmecillinam))
                        || input.getAgeYear() < 15) {
                    // Azithromycin or ciprofloxacin from age 15 with a safety_measure of exactly
                    // 1000 shows "1" plus the gram text. Every other drug reaching here shows the
                    // calculated dose.
                    if (!antibioticMedication.get(num).getAntibiotic_name().equals(getString(R.string.antibiotic_name_azithromycin))
                            && !antibioticMedication.get(num).getAntibiotic_name().equals(getString(R.string.antibiotic_name_ciprofloxacin))
                            || input.getAgeYear() < 15
                            || antibioticMedication.get(num).getSafety_measure() != 1000) {

                        // A dose of 0.0 leaves the column empty. Otherwise the value is truncated
                        // to whole milligrams, so 124.0 shows as "124 mg".
                        antibiotic_text.add((antibioticMedication.get(num).getDosageValue() != 0.0
                             ? ((int) antibioticMedication.get(num).getDosageValue()) + " mg"
                             : ""));

                   }else{
                        antibiotic_text.add("1 " + getString(R.string.gram ));
                      }
                }
                else{
                    antibiotic_text.add(antibioticMedication.get(num).getSafety_measure() + " mg");
                     }

                antibioticTable.add(antibiotic_text);
            }


        }

        //Acute watery and not SAM
        if (input.getClinicalData().getWatery() == 1 && input.getDangerSigns().getBloodInStool() == 2
                && !input.getDangerSigns().malnourished()
                && antibioticMedication.size() > 1) {
            // The setting picks which antibiotics remain. Rows and medication entries are removed
            // at the same indices, so both lists are assumed to hold the same antibiotic at each
            // index. Case 1 removes up to two entries at index 1 from each list; case 2
            // drops index 1; case 3 drops index 0; any other value leaves both lists as they are.
            int aw_antibiotics = SettingsUtils.getAcuteWatery();
            switch (aw_antibiotics) {
                case 1:
                    for (int i = 0; i < 2; i++) {
                        if (antibioticTable.size() > 1) antibioticTable.remove(1);
                        if (antibioticMedication.size() > 1) antibioticMedication.remove(1);
                    }
                    break;
                case 2:
                    antibioticTable.remove(1);
                    antibioticMedication.remove(1);
                    break;
                case 3:
                    antibioticTable.remove(0);
                    antibioticMedication.remove(0);
                    break;
                // Case 4 removes rows from the front, together with the matching medication
                // entries, until one row is left, so only the last antibiotic remains.
                case 4:
                    while (antibioticTable.size() >= 2) {
                        antibioticTable.remove(0);
                        antibioticMedication.remove(0);
                    }
                    break;
            }
        }

        //Acute bloody
        if (input.getDangerSigns().getBloodInStool() == 1) {
            if (antibioticTable.size() == 2) {
                if (antibioticTable.get(1).get(0).equalsIgnoreCase(getString(R.string.antibiotic_name_ciprofloxacin))) {
                    if (input.getClinicalData().getIsPregnant() == 1) {
                        antibioticTable.remove(1);
                        antibioticMedication.remove(1);
                    } else {
                        antibioticTable.remove(0);
                        antibioticMedication.remove(0);
                    }
                }

                // Any bloody-diarrhoea setting other than 3 writes a note to start pivmecillinam
                // if symptoms continue for 48 hours. The note names the first row's drug in lower
                // case and takes its whole-mg dose from the second medication entry.
                int pivmecillinam = SettingsUtils.getBloodyDiarrhoeaAntibiotic();
                if (pivmecillinam != 3) {
                    String if_s_continue = getString(R.string.if_symptoms_continue_48_hours);
                    extraNotesText = if_s_continue + " " + antibioticTable.get(0)
                            .get(0).toLowerCase() + " "
                            + getString(R.string.start_pivecillinam_at) + " "
                            + (int) antibioticMedication.get(1).getDosageValue() + " mg "
                            + getString(R.string.by_mouth_6_hours_5_days);
                    displayNote = true;
                }
                // When pivmecillinam is still the second row, settings other than 3 remove that
                // row, since its dose now appears in the note. Setting 3 keeps pivmecillinam and
                // drops the first row and its medication entry.
                if (antibioticTable.size() > 1) {
                    if (antibioticTable.get(1).get(0).equalsIgnoreCase(getString(R.string.antibiotic_name_pivmecillinam))) {
                        if (pivmecillinam != 3) {
                            antibioticTable.remove(1);
                        } else {
                            antibioticTable.remove(0);
                            antibioticMedication.remove(0);
                        }
                    }
                }
            }
        }

        // A lone row whose name contains "None" or "expert" is relabelled with the localized none
        // or seek-expert text; the match is case-sensitive.
        if (antibioticTable.size() == 1) {
            if (antibioticTable.get(0).get(0).contains("None"))
                antibioticTable.get(0).set(0,getString(R.string.none));
            if (antibioticTable.get(0).get(0).contains("expert"))
                antibioticTable.get(0).set(0,getString(R.string.seek_expert_consult));
        }
        // The pruned list goes back into the plan before the allergy check, which reads it and may
        // replace its contents.
        rehydrationPlan.getMedication().setAntibioticsMedication(antibioticMedication);

        checkAllergy(rehydrationPlan.getMedication(), input.getClinicalData());
        // A placeholder with id -1, put there by checkAllergy, replaces the whole table with one
        // "check for details" row with empty dose columns and suppresses the note.
        for (int i = 0; i < rehydrationPlan.getMedication().getAntibioticsMedication().size(); i++) {
            if (antibioticMedication.get(i).getAntibiotic_id() == -1) {
                antibioticTable.clear();
                List<String> anti_text = new ArrayList<String>();
                anti_text.add(getString(R.string.check_for_details));
                anti_text.add("");
                anti_text.add("");
                antibioticTable.add(anti_text);
                displayNote = false;
                break;
            }
        }

        // The table and note are handed over together, so the note only shows when displayNote
        // survived every step above.
        antibioticsAccordion.updateTextLayoutFour(getString(R.string.antibiotics), antibioticTable, displayNote, extraNotesText);
        antibioticsAccordion.setExpandLayout(findViewById(R.id.output_antibiotics_info_panel));

        // The timeline and its indicator appear only when the plan has fluids, and both start from
        // the encounter time.
        if (rehydrationPlan.getFluids().size() > 0) {
            findViewById(R.id.output_time_line).setVisibility(View.VISIBLE);
            timeLineWidget.initiate(rehydrationPlan.getFluids(), input.getEncounterTime());
            timeLineIndicator.initiate(rehydrationPlan.getFluids(), input.getEncounterTime(), true);
        } else {
            findViewById(R.id.output_time_line).setVisibility(View.GONE);
        }

        // The overload resource is shown only when the fluid-overload value is exactly 1.
        if (input.getDangerSigns().getFluidOverload() == 1) {
            fluidOverloadWidget.setVisibility(View.VISIBLE);
        } else {
            fluidOverloadWidget.setVisibility(View.GONE);
        }

    }

    /**
     * The picker opens at the current encounter time, and the guard keeps at most one picker open.
     */
    private void selectEncounterTime() {
        if (dateTimeDialog != null)
            return;

        dateTimeDialog = new DateTimeDialog(this, input.getEncounterTime(), false);
        dateTimeDialog.setTitle(R.string.treatment_time);
        dateTimeDialog.show();

        // The listener runs on every dismissal and clears the field in both branches. A cancelled
        // pick with a null selected time therefore changes nothing, and the next tap can open a
        // new dialog.
        dateTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                changeTime.clearFocus();
                DateTimeDialog dateTimeDialog = (DateTimeDialog) dialog;
                if (dateTimeDialog.getSelectedTime() == null) {
                    OfflineOutputActivity.this.dateTimeDialog = null;
                    return;
                }
                OfflineOutputActivity.this.dateTimeDialog = null;
                // The picked time replaces the encounter time, and handleTimeChange then rounds it
                // and refreshes every time display.
                input.setEncounterTime(dateTimeDialog.getSelectedTime().getTime());
                handleTimeChange();
            }
        });
    }

    private void handleTimeChange() {
        // The rounded value is written back to input, so the text, the widgets and the saved input
        // all agree on one time.
        input.setEncounterTime(DateFormatUtils.round(input.getEncounterTime()));

        timeText.setText(DateFormatUtils.TIME_FORMAT.format(input.getEncounterTime()));
        timeLineWidget.updateTime(input.getEncounterTime());
        timeLineIndicator.updateTime(input.getEncounterTime());
        patientInfoWidget.updateTime(input.getEncounterTime());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An open picker is closed and forgotten on a configuration change, so the change-time
        // button can open a fresh one afterwards.
        if (dateTimeDialog != null) {
            dateTimeDialog.dismiss();
            dateTimeDialog = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_plan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation is handled like back, and the super call still runs afterwards.
        if (item.getItemId() == android.R.id.home)
            handleBack();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // Back restarts the task at the input screen instead of popping this activity. It does not
        // set new_input, so onPause saves the current input.
        Intent intent = new Intent(this, OfflineInputActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    //Calculation
    protected Medication calculateDosage(Medication medication, ClinicalData clinicalData, double weight) {

        // Each dose is rate times weight, rounded to a whole number and capped at safety_measure.
        // For example, a rate of 50 at 12.4 kg gives 620, which becomes 500 if safety_measure is
        // 500; a rate of 10 gives 124, which stays under that cap.
        double calculatedValue, dosage;

        for (AntibioticMetaData a : medication.getAntibioticsMedication()) {
            dosage = Math.round(a.getAntibiotic_rate().floatValue() * weight);
            calculatedValue = dosage > a.getSafety_measure() ? a.getSafety_measure() : dosage;

            //Azithromycin from 15 years on: fixed dose
            if (a.getAntibiotic_name().equalsIgnoreCase("Azithromycin") && input.getAgeYear() >= 15) {
                // From age 15, azithromycin ignores weight and takes the safety_measure value; the
                // name is matched ignoring case.
                calculatedValue = a.getSafety_measure();
            }

            // The value is written into each entry in place, so the plan's list carries the doses,
            // and the same medication object is returned.
            a.setDosageValue(calculatedValue);
        }
        return medication;
    }

    //Check allergy to antibiotics
    private Medication checkAllergy(Medication medication, ClinicalData clinicalData) {
        // One entry in any category the patient is allergic to marks the whole list. The
        // categories are penicillin, macrolides, tetracyclines, fluoroquinolones and
        // aminoglycosides, each compared ignoring case.
        List<AntibioticMetaData> result = medication.getAntibioticsMedication();
        boolean isMatch = false;
        for (AntibioticMetaData metaData : result) {
            if ((clinicalData.isPenicillin() && metaData.getAntibiotic_category()
                    .equalsIgnoreCase("Penicillin"))
                    || (clinicalData.isMacrolides() && metaData.getAntibiotic_category()
                    .equalsIgnoreCase("Macrolides"))
                    || (clinicalData.isTetracyclines() && metaData.getAntibiotic_category()
                    .equalsIgnoreCase("Tetracyclines"))
                    || (clinicalData.isFluoroquinolones() && metaData.getAntibiotic_category()
                    .equalsIgnoreCase("Fluoroquinolones"))
                    || (clinicalData.isAminoglycosides() && metaData.getAntibiotic_category()
                    .equalsIgnoreCase("Aminoglycosides"))) {
                isMatch = true;
            }
        }
        // On a match the list is emptied and then holds only a blank entry with id -1, which
        // update turns into the check-for-details row. The loop does not stop early, but a single
        // match is enough.
        if (isMatch) {
            result.clear();
            AntibioticMetaData notAllergic = new AntibioticMetaData();
            notAllergic.setAntibiotic_id(-1);
            result.add(notAllergic);
            medication.setAntibioticsMedication(result);
        }
        return medication;
    }

}
