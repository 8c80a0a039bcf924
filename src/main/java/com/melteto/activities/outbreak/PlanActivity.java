/*
 * Shows the rehydration plan for the current outbreak record: fluids, lost-fluid replacement,
 * danger signs, zinc, vitamin A, antibiotics and a treatment timeline. onCreate sends the user
 * back to the patient chart when the plan is invalid; otherwise it inflates the layout and calls
 * setup, which finds the views and wires the buttons. Each onResume calls update, which recomputes
 * the plan through OutputService and the antibiotics provider, then filters and renders antibiotic
 * rows. Everything reads and writes the inherited outbreak, and setup must run before update
 * because update uses every view field setup assigns. onPause saves the outbreak unless the last
 * save from the reassess button failed.
 */
package com.melteto.activities.outbreak;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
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
import com.melteto.dialogs.DateTimeDialog;
import com.melteto.models.ClinicalData;
import com.melteto.models.Medication;
import com.melteto.models.RehydrationPlan;
import com.melteto.models.antibiotic.AntibioticMetaData;
import com.melteto.provider.dao.AntibioticsProviderDao;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.DateFormatUtils;
import com.melteto.utils.InputUtils;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.WeightUtils;
import com.melteto.widgets.AccordionWidget;
import com.melteto.widgets.DangerSignWidget;
import com.melteto.widgets.FluidOverloadResourceWidget;
import com.melteto.widgets.FluidWidget;
import com.melteto.widgets.PatientInfoWidget;
import com.melteto.widgets.TimeLineIndicator;
import com.melteto.widgets.TimeLineWidget;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the rehydration plan calculated for the current outbreak.
 */
public class PlanActivity extends SaveActivity {
    /**
     * Held so the anonymous dialog listeners in setup can build dialogs and intents with the
     * activity as context.
     */
    private Context mContext;
    /**
     * Non-null only while the encounter-time dialog is open; selectEncounterTime uses it to refuse
     * a second dialog, and dismissal or a configuration change clears it.
     */
    private DateTimeDialog dateTimeDialog;
    /**
     * Rebuilt on every update call; its antibiotic list is replaced several times during that call
     * before it is rendered.
     */
    private RehydrationPlan rehydrationPlan;
    /**
     * The first and second fluids of the plan; when both are shown, their pages are kept in step
     * by the two page listeners.
     */
    private FluidWidget firstFluidWidget;
    private FluidWidget secondFluidWidget;

    private TextView treatmentText;
    private PatientInfoWidget patientInfoWidget;

    private TextView timeText;
    private Button changeTime;
    private TimeLineWidget timeLineWidget;
    private TimeLineIndicator timeLineIndicator;

    private DangerSignWidget dangerSignWidget;
    private FluidOverloadResourceWidget fluidOverloadWidget;
    private ImageView dehydrationInfoBtn;
    /**
     * Exactly one of the two loss layouts is made visible by update, chosen by the planned
     * dehydration status.
     */
    private LinearLayout orsLossesLayout;
    private LinearLayout ivLossesLayout;
    private TextView orsLossMeasures;

    private AccordionWidget zincAccordion;
    private AccordionWidget vitaminAAccordion;
    private AccordionWidget antibioticsAccordion;
    private TextView disclaimer_text;

    private TextView reassessText;
    private Button reassessBtn;
    private CardView dangerSignsCard;
    private Button dischargeBtn;
    /**
     * Each listener forwards its widget's scrolled position to the other widget; they are attached
     * only when the plan has two or more fluids.
     */
    private FluidWidget.OnPageChangeListener firstFluidPageListener;
    private FluidWidget.OnPageChangeListener secondFluidPageListener;
    private AntibioticsProviderDao antibioticsProviderDao;
    /**
     * Result of the save made by the reassess button. It starts true so ordinary pauses save;
     * after a failed save, onPause does not try again.
     */
    private boolean success =true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With an invalid plan the activity returns to the patient chart, clearing activities
        // above it, and finishes before the layout is inflated. Calling finish() inside onCreate
        // makes the framework skip onResume, so update never runs against unset views.
        if (!outbreak.planValid()) {
            Intent intent = new Intent(this, PatientChartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {

            mContext = this;
            setContentView(R.layout.activity_plan);
            setTitle(getResources().getString(R.string.title_activity_plan));
            // The action bar may be absent, so every use of it is null-checked.
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setIcon(R.drawable.woodblock_tree);
                getActionBar().hide();
            }

            setup();
            if (getActionBar() != null)
                getActionBar().show();
        }
    }

    @Override
    public void onResume() {
        // Recomputing on every resume picks up outbreak changes made in screens opened from here,
        // such as PatientInfoActivity.
        super.onResume();
        update();
    }

    @Override
    public void onPause() {
        // The reassess button already saved; when that save failed, its dialog leads to the
        // outbreak list and this pause skips a second attempt.
        if(success)
        saveOutbreak();
        super.onPause();
    }

    /**
     * Setup the creation values for the Plan page.
     */
    private void setup() {
        // Must run before update: it assigns every view and listener field that update reads.
        antibioticsProviderDao = AntibioticsProviderDao.getInstance();

        patientInfoWidget = (PatientInfoWidget) findViewById(R.id.patient_info_widget);

        treatmentText = (TextView) findViewById(R.id.treatment_text);

        firstFluidWidget = (FluidWidget) findViewById(R.id.first_fluid);
        secondFluidWidget = (FluidWidget) findViewById(R.id.second_fluid);

        orsLossesLayout = (LinearLayout) findViewById(R.id.ors_losses_layout);
        ivLossesLayout = (LinearLayout) findViewById(R.id.iv_losses_layout);
        orsLossMeasures = (TextView) findViewById(R.id.ors_loss_measures);

        timeText = (TextView) findViewById(R.id.time_text);
        changeTime = (Button) findViewById(R.id.change_time);
        changeTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEncounterTime();
            }
        });

        zincAccordion = (AccordionWidget) findViewById(R.id.zinc_accordion);
        vitaminAAccordion = (AccordionWidget) findViewById(R.id.vitamin_a_accordion);
        antibioticsAccordion = (AccordionWidget) findViewById(R.id.antibiotics_accordion);

        disclaimer_text = (TextView) findViewById(R.id.antibiotics_disclaimer);

        reassessBtn = (Button) findViewById(R.id.reassess_btn);
        // Saves before leaving. On failure, a dialog whose only button opens OutbreakListActivity
        // is shown; on success, ReassessmentActivity opens. Either way this activity finishes, and
        // success also decides whether onPause saves again.
        reassessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                success = saveOutbreak();
                if(!success){
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.syncing)
                            .setMessage(R.string.can_not_save)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(mContext, OutbreakListActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .show();
                }else {
                    Intent intent = new Intent(PlanActivity.this, ReassessmentActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        dangerSignsCard = (CardView) findViewById(R.id.danger_signs_card);
        dangerSignWidget = (DangerSignWidget) findViewById(R.id.danger_sign_widget);

        reassessText = (TextView) findViewById(R.id.reassess_text);

        dischargeBtn = (Button) findViewById(R.id.ready_for_discharge);
        dischargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Discharge needs complete patient info. When it is incomplete, the user can open
                // PatientInfoActivity with the DischargeActivity class passed as a Serializable
                // extra. This activity stays open in both branches.
                if (!outbreak.patientInfoComplete()) {
                    new AlertDialog.Builder(PlanActivity.this)
                            .setTitle(getResources().getString(R.string.patient_info_incomplete))
                            .setMessage(R.string.patient_info_incomplete_text)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.complete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(PlanActivity.this, PatientInfoActivity.class);
                                    intent.putExtra("LAUNCH_ACTIVITY", DischargeActivity.class);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                } else {
                    Intent intent;
                    intent = new Intent(PlanActivity.this, DischargeActivity.class);
                    startActivity(intent);
                }
            }
        });
        dischargeBtn.setEnabled(true);

        timeLineWidget = (TimeLineWidget) findViewById(R.id.time_line_widget);
        timeLineIndicator = (TimeLineIndicator) findViewById(R.id.time_line_indicator);

        fluidOverloadWidget = (FluidOverloadResourceWidget) findViewById(R.id.fluid_accordion_widget);
        // The fluid overload text is set once here; update only toggles the widget's visibility.
        fluidOverloadWidget.updateContentText(getString(R.string.fluid_overload_content));

        dehydrationInfoBtn = (ImageView) findViewById(R.id.dehydration_info);
        dehydrationInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlanActivity.this, RehydrationInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        firstFluidPageListener = new FluidWidget.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position) {
                secondFluidWidget.simulatePageChange(position);
            }
        };

        secondFluidPageListener = new FluidWidget.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position) {
                firstFluidWidget.simulatePageChange(position);
            }
        };

        // The plan is built for the status recorded when it was made. If the patient's current
        // status differs, a long toast says the original plan is being finished.
        if (outbreak.getDehydrationStatusPlan() != outbreak.getDehydrationStatus())
            Toast.makeText(PlanActivity.this, toastMessageForDehydration(), Toast.LENGTH_LONG).show();
    }

    /**
     * Concatenates five pieces: the current status text sits between two plan-text strings, and
     * the planned status text comes before the closing string.
     */
    private String toastMessageForDehydration() {
        return getString(R.string.plan_text_patient_now_with) + InputUtils.getDehydrationText(outbreak.getDehydrationStatus()) + getString(R.string.plan_text_finishing_original_plan) + InputUtils.getDehydrationText(outbreak.getDehydrationStatusPlan()) + getString(R.string.plan_text_dehydration);
    }

    /**
     * Updates the information on this activity based on the the class level Outbreak.
     */
    private void update() {
        // The plan is calculated for the planned dehydration status, not the current one, using
        // the weight converted to kilograms and both nudge settings.
        patientInfoWidget.updateView(outbreak);

        rehydrationPlan = OutputService.getCalculationService(outbreak.getMethod()).rehydrate(outbreak.getDehydrationStatusPlan(), outbreak.getAgeMonth(), outbreak.getAgeYear(), SettingsUtils.getUseForNudgesLessThan2(), SettingsUtils.getUseForNudgesGreaterThan2(), outbreak.getDangerSigns(), WeightUtils.changeToKg(outbreak.getWeight(), outbreak.getWeightUnit()), outbreak.weightEstimated(), outbreak.getClinicalData(), outbreak.getPlanVersion());

        // Location values not listed here leave the treatment text as it was.
        switch (rehydrationPlan.getTreatmentLocation()) {
            case HOME:
                treatmentText.setText(R.string.treat_at_home);
                break;
            case CLINIC_OR_HOSPITAL:
                treatmentText.setText(R.string.treat_at_clinic_or_hospital);
                break;
            case HOSPITAL:
                treatmentText.setText(R.string.treat_at_hospital);
                break;
        }

        // With no fluids, both widgets are hidden and detached. With one, only the first is shown.
        // With two or more, only the first two fluids are shown and their pages are linked.
        if (rehydrationPlan.getFluids().size() == 0) {
            firstFluidWidget.setVisibility(View.GONE);
            secondFluidWidget.setVisibility(View.GONE);
            firstFluidWidget.setFluidPageChangeListener(null);
            secondFluidWidget.setFluidPageChangeListener(null);
        } else if (rehydrationPlan.getFluids().size() == 1) {
            secondFluidWidget.setVisibility(View.GONE);
            secondFluidWidget.setFluidPageChangeListener(null);
            firstFluidWidget.setVisibility(View.VISIBLE);
            firstFluidWidget.initiatePager(rehydrationPlan.getFluids().get(0), getSupportFragmentManager(), outbreak);
        } else {
            firstFluidWidget.setVisibility(View.VISIBLE);
            secondFluidWidget.setVisibility(View.VISIBLE);
            firstFluidWidget.initiatePager(rehydrationPlan.getFluids().get(0), getSupportFragmentManager(), outbreak);
            secondFluidWidget.initiatePager(rehydrationPlan.getFluids().get(1), getSupportFragmentManager(), outbreak);
            firstFluidWidget.setFluidPageChangeListener(firstFluidPageListener);
            secondFluidWidget.setFluidPageChangeListener(secondFluidPageListener);
        }

        // Planned status 3 shows the IV losses layout instead of the ORS one, plus a fluids
        // warning when the patient is malnourished.
        if (outbreak.getDehydrationStatusPlan() == 3) {
            orsLossesLayout.setVisibility(View.GONE);
            ivLossesLayout.setVisibility(View.VISIBLE);
            if (outbreak.getDangerSigns().malnourished()) {
                findViewById(R.id.fluids_warning_color).setVisibility(View.VISIBLE);
                findViewById(R.id.fluids_warning_text).setVisibility(View.VISIBLE);
            }
        } else {
            orsLossesLayout.setVisibility(View.VISIBLE);
            ivLossesLayout.setVisibility(View.GONE);

            // Builds the ORS loss text as the household measure followed by the "or" string, then
            // the clinical measure, then ". " and the IV-on-failure advice. For example, ONE_GLASS
            // with TWO_HUNDRED_ML gives "<one glass><or><200 ml>. <consider IV>". Values matched
            // by neither switch add nothing.
            String clinicalMeasures = "";

            switch (rehydrationPlan.getCorrectionalFluid().getHouseHoldFluids()) {
                case ONE_GLASS:
                    clinicalMeasures += getString(R.string.house_hold_one_glass) + getString(R.string.or);
                    break;
                case AT_LEAST_ONE_GLASS:
                    clinicalMeasures += getString(R.string.house_hold_atleast_one_glass) + getString(R.string.or);
                    break;
                case TWENTY_TEA_SPOONS:
                    clinicalMeasures += getString(R.string.house_hold_twenty_tea_spoons) + getString(R.string.or);
                    break;
            }

            switch (rehydrationPlan.getCorrectionalFluid().getClinicalFluids()) {
                case TWO_HUNDRED_ML:
                    clinicalMeasures += getString(R.string.clinical_measure_two_hundred_ml);
                    break;
                case HUNDRED_ML:
                    clinicalMeasures += getString(R.string.clinical_measure_hundred_ml);
                    break;
                case AT_LEAST_TWO_HUNDRED_ML:
                    clinicalMeasures += getString(R.string.clinical_measure_at_least_two_hundred_ml);
                    break;
            }
            orsLossMeasures.setText(clinicalMeasures + ". " + getString(R.string.consider_iv_on_failure_ors));
        }
        // Rounds the stored encounter time and updates the time text. The timeline widgets are
        // initiated further down with the same rounded time.
        handleTimeChange();

        if (outbreak.getDangerSigns().atLeastOneDangerSign()) {
            dangerSignsCard.setVisibility(View.VISIBLE);
            dangerSignWidget.initiate(outbreak.getDangerSigns());
        } else
            dangerSignsCard.setVisibility(View.GONE);

        // Instructions are shown only for 10 or 20 mg. Any other zinc value shows the "none"
        // dosage with an empty body.
        String body = getString(R.string.zinc_dose_instructions);

        String dosage = "";
        switch (rehydrationPlan.getMedication().getZincMedication()) {
            case TEN_MG:
                dosage = getString(R.string.zinc_dose_10_mg);
                break;
            case TWENTY_MG:
                dosage = getString(R.string.zinc_dose_20_mg);
                break;
            default:
                dosage = getString(R.string.none);
                body = "";
                break;
        }
        zincAccordion.updateText(getString(R.string.zinc), body, dosage);
        zincAccordion.setExpandLayout(findViewById(R.id.zinc_info_panel));

        // Vitamin A values not listed fall back to the "none" dosage text, but they still get the
        // standard instructions body; only NONE selects the alternative body below.
        String vitaminADosage = "";
        switch (rehydrationPlan.getMedication().getVitaminAMedication()) {
            case FIFTY_THOUSAND_UNITS:
                vitaminADosage = getString(R.string.vitamin_a_dose_one);
                break;
            case HUNDRED_THOUSAND_UNITS:
                vitaminADosage = getString(R.string.vitamin_a_dose_two);
                break;
            case TWO_HUNDRED_THOUSAND_UNITS:
                vitaminADosage = getString(R.string.vitamin_a_dose_three);
                break;
            default:
                vitaminADosage = getString(R.string.none);
                break;
        }

        String vitaminABody;
        if (rehydrationPlan.getMedication().getVitaminAMedication() == Medication.VitaminA.NONE) {
            vitaminABody = getString(R.string.vitamin_a_dose_instructions1);
        } else {
            vitaminABody = getString(R.string.vitamin_a_dose_instructions);
        }
        vitaminAAccordion.updateText(getString(R.string.vitamin_a), vitaminABody, vitaminADosage);
        vitaminAAccordion.setExpandLayout(findViewById(R.id.vitamin_a_info_panel));

        /* Set Antibiotics List*/
        rehydrationPlan.getMedication().setAntibioticsMedication(antibioticsProviderDao.queryCalculation(outbreak.getClinicalData().getIsPregnant(), outbreak.getClinicalData().getWatery(),
                outbreak.getDangerSigns().getBloodInStool(), outbreak.getDehydrationStatusPlan(), outbreak.getDangerSigns().malnourished(), outbreak.getAgeYear(), outbreak.getMethod()));
        // The antibiotic list was just replaced by the provider query, which uses pregnancy,
        // watery diarrhoea, blood in stool, planned status, malnourishment, age in years and
        // method. Each entry's dosage is then filled in from the weight in kilograms.
        calculateDosage(rehydrationPlan.getMedication(), outbreak.getClinicalData(), WeightUtils.changeToKg(outbreak.getWeight(), outbreak.getWeightUnit()));

        String dosages;
        // Each display row holds three strings: antibiotic name, dosage instructions and amount.
        // updateTextLayoutFour renders these rows.
        List<List<String>> listOfDosage = new ArrayList<>();
        List<AntibioticMetaData> antibioticsMetaDataList = rehydrationPlan.getMedication().getAntibioticsMedication();
        boolean antiBoImportantInfoVisibility = false;
        String antibio_important_info_text = "";

        // Amoxicillin as the last entry never gets its own row. With planned status 3 it replaces
        // the first row's instructions with the transition text. Otherwise it appends "then,
        // amoxicillin, N mg, …" to those instructions. Both branches rely on a row already
        // existing at index 0.
        for (int i = 0; i < antibioticsMetaDataList.size(); i++) {
            if (i == (antibioticsMetaDataList.size() - 1) && antibioticsMetaDataList.get(i).getAntibiotic_name().equals(getString(R.string.antibiotic_name_amoxicillin)) && outbreak.getDehydrationStatusPlan()==3){
                listOfDosage.get(0).set(1, getString(R.string.antibiotics_ampicillinamoxicillin_transition_instructions));
            }
            else if (i == (antibioticsMetaDataList.size() - 1) && antibioticsMetaDataList.get(i).getAntibiotic_name().equals(getString(R.string.antibiotic_name_amoxicillin))) {
                dosages = listOfDosage.get(0).get(1);
                dosages = dosages.concat(" " + getString(R.string.then) + ", " + antibioticsMetaDataList.get(i).getAntibiotic_name() + ", " + (int) antibioticsMetaDataList.get(i).getDosageValue() + " mg, " + getString(R.string.antibiotics_amoxicillin_ampicillin_instructions));
                listOfDosage.get(0).set(1, dosages);
            } else {
                // Azithromycin or pivmecillinam at index 2 becomes the important-info note instead
                // of a row, with its dosage truncated to whole milligrams. Azithromycin uses a
                // fixed English sentence; pivmecillinam uses a resource format string.
                if (antibioticsMetaDataList.get(i).getAntibiotic_name().equals(getString(R.string.antibiotic_name_azithromycin)) && i == 2) {
                    antiBoImportantInfoVisibility = true;
                    antibio_important_info_text = String.format("Azithromycin %d mg by mouth once is recommended in settings with cholera.", (int) antibioticsMetaDataList.get(i).getDosageValue());
                }
                else if (antibioticsMetaDataList.get(i).getAntibiotic_name().equals(getString(R.string.antibiotic_name_pivmecillinam)) && i == 2) {
                    antiBoImportantInfoVisibility = true;
                    antibio_important_info_text = String.format(getString(R.string.ampicillin_gentamicin_extra_text), (int) antibioticsMetaDataList.get(i).getDosageValue());
                }
                else {
                    // Choosing the amount column: doxycycline and pivmecillinam for ages 15 and
                    // over show the cap from getSafety_measure. Azithromycin and ciprofloxacin for
                    // ages 15 and over with a cap of exactly 1000 show "1 gram". Everything else
                    // shows the calculated whole milligrams, or an empty string when it is 0.
                    List<String> oDose = new ArrayList<>();
                    oDose.add(antibioticsMetaDataList.get(i).getAntibiotic_name());
                    oDose.add(OutbreakConstants.getAntibioticDosageText(antibioticsMetaDataList.get(i).getDosage_text()));

                    if (antibioticsMetaDataList.get(i).getAntibiotic_name().equals(getString(R.string.antibiotic_name_doxycycline)) || antibioticsMetaDataList.get(i).getAntibiotic_name().equals(getString(R.string.antibiotic_name_pivmecillinam))) {
                        if (outbreak.getAgeYear() >= 15) {
                            oDose.add(antibioticsMetaDataList.get(i).getSafety_measure() + " mg");
                        } else {
                            oDose.add((antibioticsMetaDataList.get(i).getDosageValue() != 0) ? (int) antibioticsMetaDataList.get(i).getDosageValue() + " mg" : "");
                        }
                    } else if ((antibioticsMetaDataList.get(i).getAntibiotic_name().equals(getString(R.string.antibiotic_name_azithromycin)) || antibioticsMetaDataList.get(i).getAntibiotic_name().equals(getString(R.string.antibiotic_name_ciprofloxacin))) && outbreak.getAgeYear() >= 15 && antibioticsMetaDataList.get(i).getSafety_measure() == 1000) {
                        oDose.add("1 " + getString(R.string.gram));
                    } else {
                        oDose.add((antibioticsMetaDataList.get(i).getDosageValue() != 0) ? (int) antibioticsMetaDataList.get(i).getDosageValue() + " mg" : "");
                    }
                    listOfDosage.add(oDose);
                }

            }

        }

        // Applies only to watery diarrhoea with bloodInStool 2, when the patient is not
        // malnourished and more than one antibiotic was returned. The acute-watery setting picks
        // which rows to drop. Case 1 drops up to two rows at index 1, the original second and
        // third rows. Case 2 drops the second row, case 3 drops
        // the first, and case 4 keeps only the last row. Each removal is made at the same index in
        // both the display list and the metadata list.
        if (outbreak.getClinicalData().getWatery() == 1 && outbreak.getDangerSigns().getBloodInStool() == 2 && !outbreak.getDangerSigns().malnourished() && antibioticsMetaDataList.size() > 1) {
            int toRemoveAntibiotic = SettingsUtils.getAcuteWatery();
            switch (toRemoveAntibiotic) {
                case 1:
                    for (int i = 0; i < 2; i++) {
                        if (listOfDosage.size() > 1) listOfDosage.remove(1);
                        if (antibioticsMetaDataList.size() > 1) antibioticsMetaDataList.remove(1);
                    }
                    break;
                case 2:
                    listOfDosage.remove(1);
                    antibioticsMetaDataList.remove(1);
                    break;
                case 3:
                    listOfDosage.remove(0);
                    antibioticsMetaDataList.remove(0);
                    break;
                case 4:
                    while (listOfDosage.size() >= 2) {
                        listOfDosage.remove(0);
                        antibioticsMetaDataList.remove(0);
                    }
                    break;
            }
        }
        // Blood in stool 1 with exactly two rows: when the second row is ciprofloxacin, a pregnant
        // patient keeps the first row and any other patient keeps ciprofloxacin. The same index is
        // removed from the metadata list.
        if (outbreak.getDangerSigns().getBloodInStool() == 1 && listOfDosage.size() == 2) {
            if (listOfDosage.get(1).get(0).equalsIgnoreCase(getString(R.string.antibiotic_name_ciprofloxacin))) {
                if (outbreak.getClinicalData().getIsPregnant() == 1) {
                    listOfDosage.remove(1);
                    antibioticsMetaDataList.remove(1);
                } else {
                    listOfDosage.remove(0);
                    antibioticsMetaDataList.remove(0);
                }
            }
            // unless option 3 is selected, show the follow-up note
            if (SettingsUtils.getBloodyDiarrhoeaAntibiotic() != 3) {
                // The note names the remaining first row in lower case and takes its milligram
                // amount from the metadata entry at index 1.
                antibio_important_info_text = getString(R.string.if_symptoms_continue_48_hours) + " " + listOfDosage.get(0).get(0).toLowerCase() + " " + getString(R.string.start_pivecillinam_at) + " " + (int) antibioticsMetaDataList.get(1).getDosageValue() + " mg " + getString(R.string.by_mouth_6_hours_5_days);
                antiBoImportantInfoVisibility = true;
            }
            // if option 3 is selected keep pivmecillinam in the list, otherwise hide it
            if (listOfDosage.size() > 1 && listOfDosage.get(1).get(0).equalsIgnoreCase(getString(R.string.antibiotic_name_pivmecillinam))) {
                // Index 0 is removed only when the setting is 3, and then from both lists.
                // Otherwise the pivmecillinam display row at index 1 is dropped while its metadata
                // entry stays.
                int selectedOption = 0;
                if (SettingsUtils.getBloodyDiarrhoeaAntibiotic() != 3) {
                    selectedOption = 1;
                }
                listOfDosage.remove(selectedOption);
                if (selectedOption == 0)
                    antibioticsMetaDataList.remove(selectedOption);
            }

        }

        // A single remaining row whose name contains "None" or "expert" is replaced by the
        // localized "none" or expert-consult string.
        if (listOfDosage.size() == 1) {
            if (listOfDosage.get(0).get(0).contains("None")) {
                listOfDosage.get(0).set(0, getString(R.string.none));
            }
            if (listOfDosage.get(0).get(0).contains("expert")) {
                listOfDosage.get(0).set(0, getString(R.string.seek_expert_consult));
            }
        }

        // Writes the filtered metadata back so the allergy check works on the same entries that
        // were displayed.
        rehydrationPlan.getMedication().setAntibioticsMedication(antibioticsMetaDataList);

        /* check allergies and if found replace antibiotics with no medication*/
        checkAllergy(rehydrationPlan.getMedication(), outbreak.getClinicalData());
        // An entry with id -1 is the placeholder that checkAllergy inserts. Its presence replaces
        // every row with a single "check for details" row with empty columns and hides the
        // important-info note.
        for (int i = 0; i < rehydrationPlan.getMedication().getAntibioticsMedication().size(); i++) {
            if (antibioticsMetaDataList.get(i).getAntibiotic_id() == -1) {
                listOfDosage.clear();
                List<String> lastList = new ArrayList<>();
                lastList.add(getString(R.string.check_for_details));
                lastList.add("");
                lastList.add("");
                listOfDosage.add(lastList);
                antiBoImportantInfoVisibility = false;
                antibio_important_info_text = "";
                break;
            }
        }
        antibioticsAccordion.updateTextLayoutFour(getString(R.string.antibiotics), listOfDosage, antiBoImportantInfoVisibility, antibio_important_info_text);
        antibioticsAccordion.setExpandLayout(findViewById(R.id.antibiotics_info_panel));


        // The reassess text is HTML and is shown only when non-empty.
        String reassessText = outbreak.reassessText();

        if (StringUtils.isNotEmpty(reassessText)) {
            this.reassessText.setVisibility(View.VISIBLE);
            this.reassessText.setText(Html.fromHtml(reassessText));
        } else {
            this.reassessText.setVisibility(View.GONE);
        }

        // The timeline is shown only when the plan has fluids; both timeline views start from the
        // current encounter time.
        if (rehydrationPlan.getFluids().size() > 0) {
            findViewById(R.id.time_line).setVisibility(View.VISIBLE);
            timeLineWidget.initiate(rehydrationPlan.getFluids(), outbreak.getEncounterTime());
            timeLineIndicator.initiate(rehydrationPlan.getFluids(), outbreak.getEncounterTime());
        } else
            findViewById(R.id.time_line).setVisibility(View.GONE);

        if (outbreak.getDangerSigns().getFluidOverload() == 1)
            fluidOverloadWidget.setVisibility(View.VISIBLE);
        else
            fluidOverloadWidget.setVisibility(View.GONE);

        // Once the outbreak is discharged, the button opens the same path but is relabelled as
        // discharge info.
        if (outbreak.isDischarged())
            dischargeBtn.setText(getResources().getString(R.string.discharge_info));

    }


    /**
     * Displays a DateTimeDialog which allows the user to change the Encounter Time on the class level Outbreak.
     */
    private void selectEncounterTime() {
        // Prevents a second dialog while one is open; the reference is cleared in the dismiss
        // listener and in onConfigurationChanged.
        if (dateTimeDialog != null)
            return;
        dateTimeDialog = new DateTimeDialog(this, outbreak.getEncounterTime(), false);
        dateTimeDialog.setTitle(getResources().getString(R.string.treatment_time));
        dateTimeDialog.show();
        dateTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                changeTime.clearFocus();
                // A null selected time means the dialog was closed without a choice, so only the
                // reference is cleared. Otherwise the chosen time is stored, then rounded and
                // pushed to the widgets by handleTimeChange.
                if (((DateTimeDialog) dialog).getSelectedTime() == null) {
                    dateTimeDialog = null;
                } else {
                    dateTimeDialog = null;
                    outbreak.setEncounterTime(((DateTimeDialog) dialog).getSelectedTime().getTime());
                    handleTimeChange();
                }
            }
        });
    }

    private void updateNext() {
        if (outbreak.patientInfoComplete()) {
            dischargeBtn.setBackgroundResource(R.drawable.blue_btn_background);
        } else {
            dischargeBtn.setBackgroundResource(R.drawable.grey_btn_background);
        }
    }

    /**
     * Updates the TextView that holds time, and all fluids that require this info.
     */
    private void handleTimeChange() {
        // Rounding is stored back on the outbreak, so the saved time and every widget below use
        // the same rounded value.
        outbreak.setEncounterTime(DateFormatUtils.round(outbreak.getEncounterTime()));
        timeText.setText(DateFormatUtils.TIME_FORMAT.format(outbreak.getEncounterTime()));

        timeLineWidget.updateTime(outbreak.getEncounterTime());
        timeLineIndicator.updateTime(outbreak.getEncounterTime());
        patientInfoWidget.updateTime(outbreak.getEncounterTime());
    }


    /**
     * Dismisses the open DateTimeDialog and resets the reference to it.
     *
     * @param newConfig newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Closing the dialog on rotation or a similar change and clearing the reference lets the
        // change-time button open a fresh dialog afterwards.
        super.onConfigurationChanged(newConfig);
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
        int id = item.getItemId();

        // The home arrow navigates like the back key; the superclass result is still returned.
        if (id == android.R.id.home) {
            handleBack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The superclass is not called, so back always goes through handleBack and never just pops
        // this activity.
        handleBack();
    }

    private void handleBack() {
        // Returns to the existing patient chart, clearing activities above it, and closes this
        // screen; onCreate takes the same route for an invalid plan.
        Intent intent = new Intent(this, PatientChartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Updates each antibiotic entry in place: rate times weight, rounded to the nearest whole
     * number, then capped at getSafety_measure. Azithromycin for ages 15 and over always gets the
     * cap. For example, a rate of 20 at 8.3 kg gives 166, under a cap of 500; at 30 kg it gives
     * 600, which is capped to 500. Returns the same medication object.
     */
    protected Medication calculateDosage(Medication medication, ClinicalData clinicalData, double weight) {
        List<AntibioticMetaData> metaData_Antibiotic_List = medication.getAntibioticsMedication();
        for (AntibioticMetaData antibioticMeta_data : metaData_Antibiotic_List) {
            double calculatedDosage = (Math.round(antibioticMeta_data.getAntibiotic_rate() * weight));

            if (calculatedDosage > antibioticMeta_data.getSafety_measure())
                calculatedDosage = antibioticMeta_data.getSafety_measure();

            if (antibioticMeta_data.getAntibiotic_name().equalsIgnoreCase("Azithromycin") && outbreak.getAgeYear() >= 15) {
                calculatedDosage = antibioticMeta_data.getSafety_measure();
            }
            antibioticMeta_data.setDosageValue(calculatedDosage);

        }
        return medication;
    }

    /**
     * One entry whose category matches a flagged allergy, compared case-insensitively, clears the
     * whole list, not just that entry. The list is replaced by a single placeholder with id -1,
     * which update turns into the "check for details" row.
     */
    private Medication checkAllergy(Medication medication, ClinicalData clinicalData) {
        List<AntibioticMetaData> metaData_Antibiotic_List = medication.getAntibioticsMedication();
        boolean allergyFlag = false;

        /* Check if allergic rule is applied on antibiotic list then replace antibiotic name with no medication*/
        for (AntibioticMetaData meta_antibiotic : metaData_Antibiotic_List) {
            if ((clinicalData.isPenicillin() && meta_antibiotic.getAntibiotic_category().equalsIgnoreCase("Penicillin")) ||
                    (clinicalData.isMacrolides() && meta_antibiotic.getAntibiotic_category().equalsIgnoreCase("Macrolides")) ||
                    (clinicalData.isTetracyclines() && meta_antibiotic.getAntibiotic_category().equalsIgnoreCase("Tetracyclines")) ||
                    (clinicalData.isFluoroquinolones() && meta_antibiotic.getAntibiotic_category().equalsIgnoreCase("Fluoroquinolones")) ||
                    (clinicalData.isAminoglycosides() && meta_antibiotic.getAntibiotic_category().equalsIgnoreCase("Aminoglycosides"))) {
                allergyFlag = true;
            }
        }
        if (allergyFlag) { // adding object of no medication
            metaData_Antibiotic_List.clear();
            AntibioticMetaData noMedication = new AntibioticMetaData();
            noMedication.setAntibiotic_id(-1);
            metaData_Antibiotic_List.add(noMedication);
            medication.setAntibioticsMedication(metaData_Antibiotic_List);
        }

        return medication;
    }
}
