/*
 * Applies a stricter rule for severe dehydration than the WHO scheme and counts the general sign
 * in its ranking. Plan building reuses the base builders unchanged and sends every non-mild or
 * danger-sign case to hospital. Weight estimates and malnourished weights apply up to age 7.
 */
package com.melteto.services.calculations;

import com.melteto.models.ClinicalData;
import com.melteto.models.DangerSigns;
import com.melteto.models.Medication;
import com.melteto.models.RehydrationPlan;

/**
 * DhakaCalculationService.
 * <p/>
 * Severe dehydration needs at least two signs of rank 2 or 3, including a rank 3 eyes,
 * skin pinch, general or special sign and a rank 2 or 3 eyes or skin pinch sign.
 */
public class DhakaCalculationService extends CalculationService {

    /**
     * Counts how many signs fall in each rank and also sets two flags: a rank-3 eyes, general or
     * skin sign, and a rank-2 or rank-3 eyes or skin sign. The thirst sign adds only to the count.
     * With eyes 3, general 3 and the rest 1, it returns 3; with eyes 2, thirst 2 and the rest 1,
     * it returns 2; with general 3, thirst 3 and eyes and skin 1, the eyes or skin flag is false,
     * so it returns 1.
     */
    @Override
    public int calculateDehydrationStatus(int noEyesSign, int noThirstSign, int noSkinPinchSign, int noGeneralSign, int specialSignRank, boolean signifyLoose) {
        int[] ranks = new int[4];
        ranks[noEyesSign] = ranks[noEyesSign] + 1;
        ranks[noThirstSign] = ranks[noThirstSign] + 1;
        ranks[noSkinPinchSign] = ranks[noSkinPinchSign] + 1;
        ranks[noGeneralSign] = ranks[noGeneralSign] + 1;
        int dangerousHealthSign = 0;
        if (noEyesSign == 3 || noGeneralSign == 3 || noSkinPinchSign == 3) {
            dangerousHealthSign = 1;
        }
        boolean overLoadFluidSign = false;
        if (noEyesSign == 3 || noEyesSign == 2 || noSkinPinchSign == 3 || noSkinPinchSign == 2) {
            overLoadFluidSign = true;
        }

        // The special sign is counted only when signifyLoose is false, and a rank of 3 then also
        // sets the danger flag.
        if (!signifyLoose) {
            ranks[specialSignRank]++;
            if (specialSignRank == 3 || dangerousHealthSign == 1) {
                dangerousHealthSign = 1;
            }
        }

        if (ranks[2] + ranks[3] >= 2) {
            if (dangerousHealthSign == 1 && overLoadFluidSign) {
                return 3;
            }
            if (overLoadFluidSign) {
                return 2;
            }
        }

        return 1;
    }

    /**
     * Adds nothing to the base rules; it is kept as an override point for this scheme.
     */
    @Override
    protected Medication medicate(int dehydrationStatus, int ageMonth, int ageYear, int extraSign, int extraSign2, DangerSigns dangerSigns, ClinicalData clinicalData, double weight, int cvaDepth) {
        return super.medicate(dehydrationStatus, ageMonth, ageYear, extraSign, extraSign2, dangerSigns, clinicalData, weight, cvaDepth);
    }

    /**
     * Sets the medication and correctional fluids first, then adds fluids for status 3 or 2 only.
     */
    @Override
    public RehydrationPlan rehydrate(int dehydrationStatus, int ageMonth, int ageYear, int extraSign, int extraSign2, DangerSigns dangerSigns, double weight, boolean cholera, ClinicalData clinicalData, int cvaDepth) {
        RehydrationPlan plan = new RehydrationPlan();
        plan.setMedication(medicate(dehydrationStatus, ageMonth, ageYear, extraSign, extraSign2, dangerSigns, clinicalData, weight, cvaDepth));
        plan.setCorrectionalFluid(fluidCorrectional(dehydrationStatus, ageYear));
        if (dehydrationStatus == 3) {
            rehydrateSevereDehydration(plan, ageMonth, ageYear, dangerSigns, weight, cholera);
        } else if (dehydrationStatus == 2) {
            rehydrateSomeDehydration(plan, ageMonth, ageYear, dangerSigns, weight, cholera);
        }

        // Default to hospital, only advise home treatment explicitly.
        plan.setTreatmentLocation(RehydrationPlan.TreatmentLocation.HOSPITAL);
        // Home is chosen only for status 1 or lower with no danger sign of that kind; every other
        // case stays at hospital.
        if (dehydrationStatus <= 1 &&
                !dangerSigns.atLeastOnDangerSignWithoutFluidOverload()) {
            plan.setTreatmentLocation(RehydrationPlan.TreatmentLocation.HOME);
        }
        return plan;
    }

    /**
     * True for ages 0 to 6.
     */
    @Override
    public boolean checkAgeLimitForWeightEstimate(int ageYear) {
        return (ageYear < 7) ? true : false;
    }

    /**
     * Inclusive up to exactly 7 years 0 months: 7y0m returns the weight, and 7y1m returns 0.
     */
    @Override
    public double malnourishedWeight(double weight, int ageYear, int ageMonth) {
        if (ageYear < 7 || (ageYear == 7 && ageMonth == 0)) {
            return weight;
        }
        return 0;
    }
}
