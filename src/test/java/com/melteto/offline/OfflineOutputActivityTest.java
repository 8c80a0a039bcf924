/*
 * Checks what the offline output screen shows for a stored calculator input. input builds a valid
 * record, and open saves it as both the current and the original input before building
 * OfflineOutputActivity, so the record must exist before setup runs. Antibiotic guidelines go into
 * the shared AntibioticsProviderDao before a screen opens, either from local JSON or through
 * Backend.loadAntibiotics. The assertions read the text and visibility of views, including texts
 * nested inside accordion views. One test also checks the screen started when back is pressed.
 */
package com.melteto.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melteto.R;
import com.melteto.activities.OfflineInputActivity;
import com.melteto.activities.OfflineOutputActivity;
import com.melteto.models.OfflineInput;
import com.melteto.models.OfflineInputLocal;
import com.melteto.models.antibiotic.AntibioticData;
import com.melteto.provider.dao.AntibioticsProviderDao;
import com.melteto.testing.Backend;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineOutputActivityTest {

    // A valid calculator input: watery diarrhoea without blood, no other danger sign, no allergy.
    static OfflineInput input(int ageYear, int gender, double weight, int status, boolean sam) {
        OfflineInput input = OfflineInput.newInstance();
        input.setAgeYear(ageYear);
        input.setGender(gender);
        input.setWeight(weight);
        input.setWeightGiven(weight);
        // Status and plan status get the same value. In these tests 2 leads to a single ORS fluid
        // and 3 to two IV fluids.
        input.setDehydrationStatus(status);
        input.setDehydrationStatusPlan(status);
        input.getClinicalData().setWatery(1);
        input.getClinicalData().setKnownMedicationAllergies(2);
        input.getClinicalData().setIsPregnant(2);
        input.getDangerSigns().setBloodInStool(2);
        input.getDangerSigns().setUnableToDrink(2);
        input.getDangerSigns().setConvulsionsOrSeizures(2);
        input.getDangerSigns().setTemperature(2);
        input.getDangerSigns().setFastBreathing(2);
        // With sam set, severe malnutrition is answered yes and the MUAC flag is set to 1;
        // otherwise the answer is no and the flag is 0.
        input.getDangerSigns().setSevereMalnutrition(sam ? 1 : 2);
        input.getDangerSigns().setMalnutritionMUAC(sam ? 1 : 0);
        return input;
    }

    static OfflineOutputActivity open(OfflineInput input) {
        OfflineInputLocal local = new OfflineInputLocal(input);
        SyncUtils.saveCurrentInput(local);
        SyncUtils.saveOriginalInput(local);
        return Robolectric.buildActivity(OfflineOutputActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads a TextView inside a parent view. This is needed because ids such as
     * secondary_heading_text repeat across accordions.
     */
    private static String text(Activity activity, int parentId, int id) {
        return ((TextView) activity.findViewById(parentId).findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    // One azithromycin rule for watery diarrhoea at any age: 20 mg/kg, at most 1000 mg.
    private static void seedAntibiotics() throws Exception {
        // Rate 20 with a safety_measure of 1000. A 12 kg child gets 240 mg, and a 60 kg adult gets
        // 1200 mg capped to 1000.
        String json = "{\"condition\":[{\"watery\":1,\"bloody\":0,\"dehydration\":0,\"malnutrition\":0,"
                + "\"min_age\":0,\"max_age\":200,\"antibiotic_group\":1}],"
                + "\"meta_data\":[{\"antibiotic_id\":1,\"antibiotic_name\":\"Azithromycin\",\"antibiotic_rate\":20,"
                + "\"dosage_text\":\"by mouth once\",\"antibiotic_category\":\"Macrolides\",\"safety_measure\":1000}],"
                + "\"nationMapping\":[{\"antibiotic\":1,\"nation\":\"\",\"self_id\":1,\"dosage_order\":1}],"
                + "\"manyToManyMapping\":[{\"antibioticnationmapping\":1,\"antibioticsconditions\":1}]}";
        AntibioticsProviderDao.getInstance().saveRemoteData(new ObjectMapper().readValue(json, AntibioticData.class));
    }

    @Test
    public void outputShowsThePlanAndGoesBackToTheInput() {
        OfflineOutputActivity activity = open(input(2, 1, 12, 2, false));

        assertEquals(activity.getString(R.string.treat_at_hospital), text(activity, R.id.output_treatment_text));
        assertEquals(View.VISIBLE, visibility(activity, R.id.output_first_fluid));
        assertEquals(View.VISIBLE, visibility(activity, R.id.output_time_line));
        assertTrue(text(activity, R.id.output_time_text).matches("\\d\\d:\\d\\d"));

        // Back does more than close the screen: it starts the input screen and finishes this one.
        activity.onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineInputActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void childWithSevereDehydrationGetsTwoIvFluidsZincAndIvLossText() {
        // Status 3 for a 2 year old adds a second fluid and moves the loss measures from the ORS
        // layout to the IV layout. The IV text used is the one for dehydration without severe
        // malnutrition.
        OfflineOutputActivity activity = open(input(2, 1, 12, 3, false));

        assertEquals(View.VISIBLE, visibility(activity, R.id.output_second_fluid));
        assertEquals(View.GONE, visibility(activity, R.id.output_ors_losses_layout));
        assertEquals(View.VISIBLE, visibility(activity, R.id.output_iv_losses_layout));
        assertEquals(activity.getString(R.string.all_dehydration_and_no_sam), text(activity, R.id.output_iv_loss_measures));
        assertEquals(activity.getString(R.string.zinc_dose_20_mg),
                text(activity, R.id.output_zinc_accordion, R.id.secondary_heading_text));
        assertEquals(View.GONE, visibility(activity, R.id.fluids_for_severe_malnutrition_view));
    }

    @Test
    public void adultWithSomeDehydrationGetsOneOrsFluidTheLossMeasuresAndNoZinc() {
        // Status 2 at 30 years gives a single fluid. The ORS loss text is the household and
        // clinical measures joined by " or ", followed by ". " and the advice to consider IV.
        OfflineOutputActivity activity = open(input(30, 1, 60, 2, false));

        assertEquals(View.VISIBLE, visibility(activity, R.id.output_first_fluid));
        assertEquals(View.GONE, visibility(activity, R.id.output_second_fluid));
        assertEquals(activity.getString(R.string.house_hold_atleast_one_glass) + " or "
                        + activity.getString(R.string.clinical_measure_at_least_two_hundred_ml) + ". "
                        + activity.getString(R.string.consider_iv_on_failure_ors),
                text(activity, R.id.output_ors_loss_measures));
        // No zinc is expected at 30, whereas the 2 year old in the previous test gets 20 mg.
        assertEquals(activity.getString(R.string.none),
                text(activity, R.id.output_zinc_accordion, R.id.secondary_heading_text));
    }

    @Test
    public void severeMalnutritionShowsItsFluidsPanelItsLossTextVitaminAAndTheServersAntibiotics() throws Exception {
        // The antibiotic rows come from Backend rather than local JSON, so the names and doses
        // expected below follow its data.
        Backend.loadAntibiotics();
        OfflineOutputActivity activity = open(input(2, 1, 8, 2, true));

        // Severe malnutrition shows the malnutrition fluids panel and switches the ORS loss text
        // to its severe-malnutrition variant. Vitamin A dose three is expected.
        assertEquals(View.VISIBLE, visibility(activity, R.id.fluids_for_severe_malnutrition_view));
        assertEquals(activity.getString(R.string.fluids_for_some_malnutrition),
                text(activity, R.id.fluids_for_severe_malnutrition_text));
        assertEquals(activity.getString(R.string.all_dehydration_and_sam), text(activity, R.id.output_ors_loss_measures));
        assertEquals(activity.getString(R.string.vitamin_a_dose_three),
                text(activity, R.id.output_vitamin_a_accordion, R.id.secondary_heading_text));
        // the malnutrition guideline: a first antibiotic row that goes on to amoxicillin by weight
        assertEquals("Ampicillin", text(activity, R.id.output_antibiotics_accordion, R.id.first_sub_text));
        // For the 8 kg child, the first row's content ends with the switch to amoxicillin at 120
        // mg, followed by its instructions.
        assertTrue(text(activity, R.id.output_antibiotics_accordion, R.id.first_content_text).endsWith(" then, Amoxicillin, 120 mg, "
                + activity.getString(R.string.antibiotics_amoxicillin_ampicillin_instructions)));
        // The same child with status 3 instead of 2 gets only the transition instructions as the
        // whole content.
        assertEquals(activity.getString(R.string.antibiotics_ampicillinamoxicillin_transition_instructions),
                text(open(input(2, 1, 8, 3, true)), R.id.output_antibiotics_accordion, R.id.first_content_text));
    }

    @Test
    public void acuteWaterySettingOneKeepsTheFirstOfTwoAntibiotics() throws Exception {
        String json = "{\"condition\":[{\"watery\":1,\"bloody\":0,\"dehydration\":0,\"malnutrition\":0,"
                + "\"min_age\":0,\"max_age\":1200,\"antibiotic_group\":1}],\"meta_data\":["
                + "{\"antibiotic_id\":1,\"antibiotic_name\":\"Azithromycin\",\"antibiotic_rate\":20,\"dosage_text\":\"once\",\"antibiotic_category\":\"Macrolides\",\"safety_measure\":1000},"
                + "{\"antibiotic_id\":2,\"antibiotic_name\":\"Doxycycline\",\"antibiotic_rate\":5,\"dosage_text\":\"once\",\"antibiotic_category\":\"Tetracyclines\",\"safety_measure\":300}],"
                + "\"nationMapping\":[{\"antibiotic\":1,\"nation\":\"\",\"self_id\":1,\"dosage_order\":1},{\"antibiotic\":2,\"nation\":\"\",\"self_id\":2,\"dosage_order\":2}],"
                + "\"manyToManyMapping\":[{\"antibioticnationmapping\":1,\"antibioticsconditions\":1},{\"antibioticnationmapping\":2,\"antibioticsconditions\":1}]}";
        AntibioticsProviderDao.getInstance().saveRemoteData(new ObjectMapper().readValue(json, AntibioticData.class));
        // Setting 1 for acute watery diarrhoea. Both antibiotics are linked to condition 1, with
        // dosage orders 1 and 2, and the first is expected.
        SettingsUtils.setAcuteWatery(1);

        // Age 30 lies inside the 0 to 1200 condition range, so neither antibiotic is excluded by
        // age.
        OfflineOutputActivity adult = open(input(30, 1, 60, 3, false));
        assertEquals("Azithromycin", text(adult, R.id.output_antibiotics_accordion, R.id.first_sub_text));
    }

    @Test
    public void antibioticDoseFollowsWeightUpToItsCapAndAnAllergyReplacesIt() throws Exception {
        seedAntibiotics();
        OfflineOutputActivity child = open(input(2, 1, 12, 3, false));
        assertEquals("Azithromycin", text(child, R.id.output_antibiotics_accordion, R.id.first_sub_text));
        // 12 kg at 20 mg/kg gives 240 mg, below the 1000 mg cap.
        assertEquals("240 mg", text(child, R.id.output_antibiotics_accordion, R.id.first_secondary_sub_text));

        OfflineOutputActivity adult = open(input(30, 1, 60, 3, false));
        // 60 kg gives 1200 mg, which is capped at 1000 mg and displayed as one gram.
        assertEquals("1 " + adult.getString(R.string.gram),
                text(adult, R.id.output_antibiotics_accordion, R.id.first_secondary_sub_text));

        // A fresh record is built here because the adult's record is already saved. Known
        // allergies is answered yes and the macrolide flag matches the Macrolides category, so the
        // antibiotic name is replaced by the check-for-details text.
        OfflineInput allergic = input(30, 1, 60, 3, false);
        allergic.getClinicalData().setKnownMedicationAllergies(1);
        allergic.getClinicalData().setMacrolides(true);
        assertEquals(adult.getString(R.string.check_for_details),
                text(open(allergic), R.id.output_antibiotics_accordion, R.id.first_sub_text));
    }
}
