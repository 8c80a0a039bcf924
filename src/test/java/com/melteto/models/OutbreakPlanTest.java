/*
 * Checks the plan that Outbreak.savePlanData builds for a WHO-method record: the fluids, zinc,
 * vitamin A, and the antibiotic with its dose. The test first loads one antibiotic guideline into
 * the shared AntibioticsProviderDao, so that guideline must be saved before any savedPlan call
 * reads it. Each case then builds a fresh record through savedPlan and reads back its Plan. The
 * cases differ only in age, weight and the macrolide allergy flag.
 */
package com.melteto.models;

import static org.junit.Assert.assertEquals;

import com.melteto.models.antibiotic.AntibioticData;
import com.melteto.provider.dao.AntibioticsProviderDao;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.JacksonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** savePlanData: the plan stored with the record, antibiotic doses and their caps. */
@RunWith(RobolectricTestRunner.class)
public class OutbreakPlanTest {

    /**
     * One guideline row: a condition with every clinical field 0 and ages 0 to 200. It is linked
     * through the nation mapping and the many-to-many row to azithromycin, which has rate 20 and a
     * safety_measure of 500.
     */
    private static final String AZITHROMYCIN_FOR_EVERYONE = "{"
            + "\"condition\":[{\"watery\":0,\"bloody\":0,\"dehydration\":0,\"malnutrition\":0,"
            + "\"min_age\":0,\"max_age\":200,\"antibiotic_group\":1}],"
            + "\"meta_data\":[{\"antibiotic_id\":1,\"antibiotic_name\":\"Azithromycin\","
            + "\"antibiotic_category\":\"Macrolides\",\"antibiotic_rate\":20,"
            + "\"dosage_text\":\"once a day\",\"safety_measure\":500}],"
            + "\"nationMapping\":[{\"antibiotic\":1,\"nation\":\"\",\"self_id\":1,\"dosage_order\":1}],"
            + "\"manyToManyMapping\":[{\"antibioticnationmapping\":1,\"antibioticsconditions\":1}]}";

    private static Plan savedPlan(int ageYear, double weightKg, boolean macrolidesAllergy) {
        Outbreak outbreak = Outbreak.newInstance();
        outbreak.setMethod(OutputService.WHO_SERVICE);
        outbreak.setAgeYear(ageYear);
        outbreak.setAgeMonth(0);
        outbreak.setWeight(weightKg);
        outbreak.setWeightGiven(1);
        outbreak.setWeightUnit(1);
        outbreak.setDehydrationStatusPlan(2);
        // As with the radio buttons in the other tests, 1 is yes and 2 is no. So this record has
        // blood in stool and no severe malnutrition.
        outbreak.getDangerSigns().setBloodInStool(1);
        outbreak.getDangerSigns().setSevereMalnutrition(2);
        outbreak.getClinicalData().setMacrolides(macrolidesAllergy);
        outbreak.savePlanData();
        return outbreak.getPlan();
    }

    @Test
    public void savedPlanHoldsFluidsMedicationAndCappedDoses() throws Exception {
        AntibioticsProviderDao.getInstance().saveRemoteData(
                JacksonUtils.getMapper().readValue(AZITHROMYCIN_FOR_EVERYONE, AntibioticData.class));

        Plan plan = savedPlan(10, 20, false);
        assertEquals("ORS", plan.getFirstFluidType());
        // 1500 for 20 kg works out to 75 per kg of ORS.
        assertEquals(1500, plan.getFirstFluidsRecommended(), 0);
        assertEquals(240, plan.getFirstFluidsDurationRecommended());
        assertEquals("", plan.getSecondFluidType());
        assertEquals("NONE", plan.getZincRecommended());
        assertEquals("NONE", plan.getVitaminARecommended());
        assertEquals("Azithromycin", plan.getAntibioticsRecommended());
        assertEquals("20 mg/kg x 20 kg", 400, plan.getAntibioticsFirstDosageRecommended(), 0);

        // 30 kg at 20 mg/kg gives 600, above the 500 safety_measure, so 500 is expected. At 15
        // years the test also expects 500, even though 20 kg would give only 400.
        assertEquals("capped at the safety measure", 500, savedPlan(10, 30, false).getAntibioticsFirstDosageRecommended(), 0);
        assertEquals("the cap from 15 years", 500, savedPlan(15, 20, false).getAntibioticsFirstDosageRecommended(), 0);

        // The allergy flag matches the Macrolides category of the only antibiotic. So instead of a
        // name the plan holds the allergy text, and the dose is zero.
        Plan allergic = savedPlan(10, 20, true);
        assertEquals("Allergy Found", allergic.getAntibioticsRecommended());
        assertEquals(0, allergic.getAntibioticsFirstDosageRecommended(), 0);
    }
}
