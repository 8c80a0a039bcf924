/*
 * Defines the shared steps for assessing dehydration and building a treatment plan, with the
 * scoring and plan assembly left to subclasses. A subclass turns clinical sign ranks into a status
 * of 1, 2 or 3 and then builds a RehydrationPlan from that status. Its rehydrate fills the plan
 * using the protected builders here: medicate for vitamin A and zinc, fluidCorrectional for
 * household and clinical fluids, and one of the two rehydration methods. Those methods append
 * Fluid entries to the plan's list in the order they are given. calculateAgeFraction is static so
 * that weight estimation can use it without a service instance.
 */
package com.melteto.services.calculations;

import com.melteto.models.ClinicalData;
import com.melteto.models.CorrectionalFluid;
import com.melteto.models.DangerSigns;
import com.melteto.models.Fluid;
import com.melteto.models.Medication;
import com.melteto.models.RehydrationPlan;
import com.melteto.utils.OutputUtils;

/**
 * Base for each assessment scheme; OutputService holds one instance per scheme and picks the
 * active one from a stored preference.
 */
public abstract class CalculationService {
    protected static int oneHour = 1000 * 60 * 60;

    /**
     * Both subclasses return 1 for no dehydration, 2 for some and 3 for severe, and use the sign
     * arguments as indexes into a four-slot array, so each rank must be 0 to 3.
     */
    public  abstract int calculateDehydrationStatus(int noEyesSign, int noThirstSign, int noSkinPinchSign, int noGeneralSign, int specialSignRank, boolean signifyLoose);

    /**
     * Builds the complete plan for a status from calculateDehydrationStatus; the weight given
     * decides every fluid volume.
     */
    public abstract RehydrationPlan rehydrate(int dehydrationStatus, int ageMonth,
                                              int ageYear, int extraSign, int extraSign2,
                                              DangerSigns dangerSigns,
                                              double weight, boolean cholera, ClinicalData clinicalData,
                                              int cvaDepth);

    /**
     * Tells whether an age is inside the range where this scheme's weight estimate applies: under
     * 7 for Dhaka, under 5 for WHO.
     */
    public abstract boolean checkAgeLimitForWeightEstimate(int ageYear);

    /**
     * Returns the weight unchanged inside the scheme's age limit and 0 beyond it;
     * OutputService.getMalnourishedWeight relies on that 0.
     */
    public abstract double malnourishedWeight(double weight, int ageYear, int ageMonth);

    /**
     * Only dangerSigns, ageYear and ageMonth change the result; the other arguments are passed on
     * so overrides see the same inputs. Vitamin A is given only when malnourished, scaled by age:
     * 200000 units from one year, 100000 at 6 to 11 months and 50000 under 6 months.
     */
    protected Medication medicate(int dehydrationStatus, int ageMonth, int ageYear,
                                  int extraSign, int extraSign2, DangerSigns dangerSigns,
                                  ClinicalData clinicalData, double weight, int cvaDepth) {
        Medication medication = new Medication();

        if (dangerSigns.malnourished()) {
            if (ageYear >=1 ) {
                medication.setVitaminAMedication(Medication.VitaminA.TWO_HUNDRED_THOUSAND_UNITS);
            } else if (ageMonth >= 6) {
                medication.setVitaminAMedication(Medication.VitaminA.HUNDRED_THOUSAND_UNITS);
            } else {
                medication.setVitaminAMedication(Medication.VitaminA.FIFTY_THOUSAND_UNITS);
            }
        } else {
            medication.setVitaminAMedication(Medication.VitaminA.NONE);
        }

        // Zinc is none at 5 years and over or under 2 months, 10 mg at 2 to 5 months and 20 mg
        // otherwise. For example, 0y1m gives none, 0y3m gives 10 mg, and both 0y8m and 1y1m give
        // 20 mg, because the under-2-months test applies only when ageYear is 0.
        if (ageYear >= 5 || (ageYear == 0 && ageMonth < 2)) {
            medication.setZincMedication(Medication.Zinc.NONE);
        } else if (ageYear == 0 && ageMonth < 6 && ageMonth >= 2) {
            medication.setZincMedication(Medication.Zinc.TEN_MG);
        } else {
            medication.setZincMedication(Medication.Zinc.TWENTY_MG);
        }
        return medication;
    }

    /**
     * First picks amounts by age band (10 and over, 2 to 9, under 2), then clears both for severe
     * status, so the severe check must stay after the age choice.
     */
    protected CorrectionalFluid fluidCorrectional(int dehydrationStatus, int ageYears) {
        CorrectionalFluid correctionalFluid = new CorrectionalFluid();

        if (ageYears >= 10) {
            correctionalFluid.setHouseHoldFluids(CorrectionalFluid.HouseHold.AT_LEAST_ONE_GLASS);
            correctionalFluid.setClinicalFluids(CorrectionalFluid.Clinical.AT_LEAST_TWO_HUNDRED_ML);
        } else if (ageYears >= 2) {
            correctionalFluid.setHouseHoldFluids(CorrectionalFluid.HouseHold.ONE_GLASS);
            correctionalFluid.setClinicalFluids(CorrectionalFluid.Clinical.TWO_HUNDRED_ML);
        } else {
            correctionalFluid.setHouseHoldFluids(CorrectionalFluid.HouseHold.TWENTY_TEA_SPOONS);
            correctionalFluid.setClinicalFluids(CorrectionalFluid.Clinical.HUNDRED_ML);
        }
        if (dehydrationStatus == 3) {
            // Severe dehydration
            correctionalFluid.setHouseHoldFluids(CorrectionalFluid.HouseHold.NONE);
            correctionalFluid.setClinicalFluids(CorrectionalFluid.Clinical.NONE);
        }
        return correctionalFluid;
    }

    /**
     * Adds two fluids in order: an initial amount of 30 × weight and a following amount of 70 ×
     * weight, each rounded by OutputUtils.roundVolume. Without cholera, a weight of 70 or more
     * uses fixed amounts of 2100 and 5000; with cholera there is no cap, so a weight of 80 gives
     * 2400 and 5600 before rounding.
     */
    protected void rehydrateSevereDehydration(RehydrationPlan rehydrationPlan, int ageMonth, int ageYear,
                                              DangerSigns dangerSigns, double weight, boolean cholera) {
        // Malnourished patients get IV then ORS, with durations of 120 and 600 whatever their age.
        if (dangerSigns.malnourished()) {
            Fluid fluid1 = new Fluid();
            Fluid fluid2 = new Fluid();
            fluid1.setFluidType(Fluid.FluidType.IV);
            fluid2.setFluidType(Fluid.FluidType.ORS);
            if (cholera) {
                fluid1.setFluidVolume(OutputUtils.roundVolume(30 * weight));
                fluid2.setFluidVolume(OutputUtils.roundVolume(70 * weight));
            }
            else {
                if (weight < 70) {
                    fluid1.setFluidVolume(OutputUtils.roundVolume(30 * weight));
                    fluid2.setFluidVolume(OutputUtils.roundVolume(70 * weight));
                } else {
                    fluid1.setFluidVolume(2100);
                    fluid2.setFluidVolume(5000);
                }
            }
            fluid1.setFluidDuration(120);
            fluid2.setFluidDuration(600);

            rehydrationPlan.getFluids().add(fluid1);
            rehydrationPlan.getFluids().add(fluid2);

        } else {

            // Otherwise both fluids are IV, and the durations depend on age.
            Fluid initialFluid = new Fluid();
            Fluid followingFluid = new Fluid();
            initialFluid.setFluidType(Fluid.FluidType.IV);
            followingFluid.setFluidType(Fluid.FluidType.IV);

            if (cholera) {

                initialFluid.setFluidVolume(OutputUtils.roundVolume(30 * weight));
                followingFluid.setFluidVolume(OutputUtils.roundVolume(70 * weight));
            } else {
                if (weight < 70) {
                    initialFluid.setFluidVolume(OutputUtils.roundVolume(30 * weight));
                    followingFluid.setFluidVolume(OutputUtils.roundVolume(70 * weight));
                } else {
                    initialFluid.setFluidVolume(2100);
                    followingFluid.setFluidVolume(5000);
                }
            }

            // Under one year the durations are 60 then 300, and from one year they are 30 then
            // 150. For example, a 2-year-old of 10 gets 300 over 30 and then 700 over 150.
            if (ageYear < 1) {
                initialFluid.setFluidDuration(60);
                followingFluid.setFluidDuration(5 * 60);
            } else {
                initialFluid.setFluidDuration(30);
                followingFluid.setFluidDuration(5 * 30);
            }
            rehydrationPlan.getFluids().add(initialFluid);
            rehydrationPlan.getFluids().add(followingFluid);
        }
    }

    /**
     * Status 1 never reaches this method, so a mild plan has no fluids. For malnourished patients
     * it adds ORS of 20 × weight over 120 and then 50 × weight over 600, with no weight cap and no
     * effect from age or cholera.
     */
    protected void rehydrateSomeDehydration(RehydrationPlan rehydrationPlan, int ageMonth, int ageYear,
                                            DangerSigns dangerSigns, double weight, boolean cholera) {
        if (dangerSigns.malnourished()) {
            Fluid fluid1 = new Fluid();
            Fluid fluid2 = new Fluid();
            if (cholera) {
                fluid1.setFluidType(Fluid.FluidType.ORS);
                fluid1.setFluidVolume(OutputUtils.roundVolume(20 * weight));
                fluid1.setFluidDuration(120);
                fluid2.setFluidType(Fluid.FluidType.ORS);
                fluid2.setFluidVolume(OutputUtils.roundVolume(weight * 50));
                fluid2.setFluidDuration(600);
                rehydrationPlan.getFluids().add(fluid1);
                rehydrationPlan.getFluids().add(fluid2);
            }
            else {
                fluid1.setFluidType(Fluid.FluidType.ORS);
                fluid1.setFluidVolume(OutputUtils.roundVolume
                        (20 * weight));
                fluid1.setFluidDuration(120);
                fluid2.setFluidType(Fluid.FluidType.ORS);
                fluid2.setFluidVolume(OutputUtils.roundVolume
                        (weight * 50));
                fluid2.setFluidDuration(600);
                rehydrationPlan.getFluids().add(fluid1);
                rehydrationPlan.getFluids().add(fluid2);
            }


        } else {
            // Otherwise it adds a single ORS entry of 75 × weight. This is capped at 5300 for a
            // weight of 70 or more unless cholera is set; a weight of 8 gives 600.
            Fluid fluid = new Fluid();
            fluid.setFluidType(Fluid.FluidType.ORS);

            if (cholera) {
                fluid.setFluidVolume(OutputUtils.roundVolume(weight * 75));
            } else if (weight < 70) {
                fluid.setFluidVolume(OutputUtils.roundVolume(weight * 75));
            } else {
                fluid.setFluidVolume(5300);
            }

            // Under one year the fluid runs over 360, otherwise over 240.
            if (ageYear < 1) {
                fluid.setFluidDuration(360);
            } else {
                fluid.setFluidDuration(240);
            }
            rehydrationPlan.getFluids().add(fluid);
        }
    }

    /**
     * Divides in float, so 2 years 6 months gives 2.5; the float result is widened to double and
     * may carry float rounding.
     */
    public static double calculateAgeFraction(int ageYear, int ageMonth) {
        return (ageYear + (float) ageMonth / 12);
    }
}
