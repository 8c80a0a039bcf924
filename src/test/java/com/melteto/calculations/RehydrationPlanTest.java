/*
 * Tests the RehydrationPlan that the WHO calculation service builds. It covers IV and ORS fluids,
 * the treatment location, the fluid given per loose stool, zinc and vitamin A. Two plan helpers
 * fill in the danger signs. fluids() turns the fluid list into a short string, so one assertion
 * checks every step's type, volume and duration in order.
 */
package com.melteto.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melteto.models.ClinicalData;
import com.melteto.models.CorrectionalFluid;
import com.melteto.models.DangerSigns;
import com.melteto.models.Fluid;
import com.melteto.models.Medication;
import com.melteto.models.RehydrationPlan;
import com.melteto.services.calculations.OutputService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plans from dehydration status, age, weight and malnutrition (same rules for WHO and Dhaka). */
@RunWith(RobolectricTestRunner.class)
public class RehydrationPlanTest {

    /**
     * The helper takes the year before the month, but rehydrate takes ageMonth before ageYear, so
     * the two are passed in swapped order.
     */
    private static RehydrationPlan plan(int status, int ageYear, int ageMonth, double weight,
                                        boolean cholera, DangerSigns signs) {
        return OutputService.getCalculationService(OutputService.WHO_SERVICE).rehydrate(status,
                ageMonth, ageYear, 0, 0, signs, weight, cholera, ClinicalData.newInstance(), 2);
    }

    /**
     * Severe malnutrition is set to 1 when true and 2 otherwise, and cholera is always false in
     * this variant.
     */
    private static RehydrationPlan plan(int status, int ageYear, int ageMonth, double weight, boolean malnourished) {
        DangerSigns signs = DangerSigns.newInstance();
        signs.setSevereMalnutrition(malnourished ? 1 : 2);
        return plan(status, ageYear, ageMonth, weight, false, signs);
    }

    /** "TYPE volume/minutes" for each fluid, in order. */
    private static String fluids(RehydrationPlan plan) {
        // Volumes are cast to int, so fractional millilitres are cut off in the string.
        StringBuilder sb = new StringBuilder();
        for (Fluid f : plan.getFluids()) {
            sb.append(sb.length() > 0 ? ", " : "").append(f.getFluidType()).append(' ')
                    .append((int) f.getFluidVolume()).append('/').append(f.getFluidDuration());
        }
        return sb.toString();
    }

    @Test
    public void severeDehydrationGivesIvInTwoSteps() {
        assertEquals("IV 300/60, IV 700/300", fluids(plan(3, 0, 6, 10, false)));
        assertEquals("IV 360/30, IV 840/150", fluids(plan(3, 2, 0, 12, false)));
        // When malnourished, the same 30 and 70 ml/kg (240 and 560 for 8 kg) are given more
        // slowly, and the second step is ORS.
        assertEquals("IV 240/120, ORS 560/600", fluids(plan(3, 2, 0, 8, true)));
        // From 70 kg the volumes are fixed, unless cholera is suspected; age plays no part.
        assertEquals("IV 2100/30, IV 5000/150", fluids(plan(3, 30, 0, 80, false)));
        // 40 kg at 75 years still scales with weight (30 × 40 = 1200), which shows age does not
        // trigger the fixed volumes.
        assertEquals("IV 1200/30, IV 2800/150", fluids(plan(3, 75, 0, 40, false)));
        // With cholera suspected, 80 kg scales again to 30 × 80 = 2400 and 70 × 80 = 5600.
        assertEquals("IV 2400/30, IV 5600/150", fluids(plan(3, 30, 0, 80, true, DangerSigns.newInstance())));
    }

    @Test
    public void someDehydrationGivesOrs() {
        // At 8 months the ORS is spread over 360 minutes, against 240 minutes at 3 years and at 30
        // years.
        assertEquals("ORS 900/360", fluids(plan(2, 0, 8, 12, false)));
        assertEquals("ORS 1130/240", fluids(plan(2, 3, 0, 15, false)));
        assertEquals("ORS 5300/240", fluids(plan(2, 30, 0, 75, false)));
        // When malnourished, ORS is given in two steps of 20 and 50 ml/kg (160 and 400 for 8 kg).
        assertEquals("ORS 160/120, ORS 400/600", fluids(plan(2, 1, 0, 8, true)));
    }

    @Test
    public void noDehydrationIsTreatedAtHomeUnlessADangerSignShows() {
        RehydrationPlan none = plan(1, 3, 0, 14, false);
        assertTrue(none.getFluids().isEmpty());
        assertEquals(RehydrationPlan.TreatmentLocation.HOME, none.getTreatmentLocation());
        // Severe malnutrition alone moves a patient with no dehydration to hospital, and so does a
        // dehydration status of 2.
        assertEquals(RehydrationPlan.TreatmentLocation.HOSPITAL, plan(1, 3, 0, 14, true).getTreatmentLocation());
        assertEquals(RehydrationPlan.TreatmentLocation.HOSPITAL, plan(2, 3, 0, 14, false).getTreatmentLocation());

        DangerSigns overload = DangerSigns.newInstance();
        overload.setFluidOverload(1);
        assertEquals(RehydrationPlan.TreatmentLocation.HOME, plan(1, 3, 0, 14, false, overload).getTreatmentLocation());
        DangerSigns blood = DangerSigns.newInstance();
        blood.setBloodInStool(1);
        assertEquals(RehydrationPlan.TreatmentLocation.HOSPITAL, plan(1, 3, 0, 14, false, blood).getTreatmentLocation());
    }

    @Test
    public void fluidPerLooseStoolByAge() {
        assertEquals(CorrectionalFluid.HouseHold.TWENTY_TEA_SPOONS, plan(2, 1, 11, 10, false).getCorrectionalFluid().getHouseHoldFluids());
        assertEquals(CorrectionalFluid.Clinical.HUNDRED_ML, plan(2, 1, 11, 10, false).getCorrectionalFluid().getClinicalFluids());
        assertEquals(CorrectionalFluid.HouseHold.ONE_GLASS, plan(1, 2, 0, 12, false).getCorrectionalFluid().getHouseHoldFluids());
        assertEquals(CorrectionalFluid.Clinical.TWO_HUNDRED_ML, plan(1, 9, 0, 25, false).getCorrectionalFluid().getClinicalFluids());
        assertEquals(CorrectionalFluid.HouseHold.AT_LEAST_ONE_GLASS, plan(2, 10, 0, 30, false).getCorrectionalFluid().getHouseHoldFluids());
        assertEquals(CorrectionalFluid.Clinical.AT_LEAST_TWO_HUNDRED_ML, plan(2, 10, 0, 30, false).getCorrectionalFluid().getClinicalFluids());
        // Status 3 gives no clinical fluid per stool, even at an age that would otherwise get at
        // least 200 ml.
        assertEquals(CorrectionalFluid.Clinical.NONE, plan(3, 10, 0, 30, false).getCorrectionalFluid().getClinicalFluids());
    }

    @Test
    public void zincByAge() {
        // These ages sit on the zinc boundaries: none at 1 month, 10 mg from 2 to 5 months, 20 mg
        // from 6 months to 4 years 11 months, and none again at 5 years.
        int[][] ages = {{0, 1}, {0, 2}, {0, 5}, {0, 6}, {4, 11}, {5, 0}};
        Medication.Zinc[] zinc = {Medication.Zinc.NONE, Medication.Zinc.TEN_MG, Medication.Zinc.TEN_MG,
                Medication.Zinc.TWENTY_MG, Medication.Zinc.TWENTY_MG, Medication.Zinc.NONE};
        for (int i = 0; i < ages.length; i++) {
            // The message shows the age as, for example, "0y6m", so a failing step names its
            // boundary.
            assertEquals(ages[i][0] + "y" + ages[i][1] + "m", zinc[i],
                    plan(2, ages[i][0], ages[i][1], 8, false).getMedication().getZincMedication());
        }
    }

    @Test
    public void vitaminAOnlyWhenMalnourishedByAge() {
        // Vitamin A is none without malnutrition. With malnutrition the dose rises at 6 months and
        // at 1 year.
        assertEquals(Medication.VitaminA.NONE, plan(2, 3, 0, 12, false).getMedication().getVitaminAMedication());
        assertEquals(Medication.VitaminA.FIFTY_THOUSAND_UNITS, plan(2, 0, 5, 5, true).getMedication().getVitaminAMedication());
        assertEquals(Medication.VitaminA.HUNDRED_THOUSAND_UNITS, plan(2, 0, 6, 5, true).getMedication().getVitaminAMedication());
        assertEquals(Medication.VitaminA.TWO_HUNDRED_THOUSAND_UNITS, plan(2, 1, 0, 7, true).getMedication().getVitaminAMedication());
    }
}
