/*
 * Ranks the eyes, thirst, skin pinch and optional special sign to give a dehydration status, and
 * builds the plan using the base builders. It differs from the Dhaka scheme in ignoring the
 * general sign, in a simpler severe rule, and in an age limit of 5 for weight estimates.
 */
package com.melteto.services.calculations;

import com.melteto.models.ClinicalData;
import com.melteto.models.DangerSigns;
import com.melteto.models.Medication;
import com.melteto.models.RehydrationPlan;

/**
 * WHOCalculationService.
 * <p/>
 * At least two signs of rank 3 mean severe dehydration (3),
 * otherwise at least two signs of rank 2 or 3 mean some dehydration (2),
 * otherwise no dehydration (1).
 */
public class WHOCalculationService extends CalculationService {

	/**
	 * noGeneralSign is never read here. With eyes 3 and skin 3 it returns 3; with eyes 2, thirst 3
	 * and skin 1 it returns 2; a single raised sign returns 1.
	 */
	@Override
	public int calculateDehydrationStatus(int noEyesSign, int noThirstSign, int noSkinPinchSign, int noGeneralSign, int specialSignRank, boolean signifyLoose) {
		int[] ranks = new int[4];
		ranks[noEyesSign] = ranks[noEyesSign] + 1;
		ranks[noThirstSign] = ranks[noThirstSign] + 1;
		ranks[noSkinPinchSign] = ranks[noSkinPinchSign] + 1;
		// The special sign counts only when signifyLoose is false.
		if (!signifyLoose) {
			ranks[specialSignRank]++;
		}

		if (ranks[3] >= 2) {
			return 3;
		}
		if (ranks[2] + ranks[3] >= 2) {
			return 2;
		}
		return 1;
	}

	@Override
	protected Medication medicate(int dehydrationStatus, int ageMonth, int ageYear, int extraSign, int extraSign2, DangerSigns dangerSigns, ClinicalData clinicalData, double weight, int cvaDepth) {
		return super.medicate(dehydrationStatus, ageMonth, ageYear, extraSign, extraSign2, dangerSigns, clinicalData, weight, cvaDepth);
	}

	/**
	 * Sets the medication and correctional fluids first, then adds fluids for status 3 or 2;
	 * status 1 adds none.
	 */
	@Override
	public RehydrationPlan rehydrate(int dehydrationStatus, int ageMonth, int ageYear, int extraSign, int extraSign2, DangerSigns dangerSigns, double weight, boolean cholera, ClinicalData clinicalData, int cvaDepth) {
		RehydrationPlan plan = new RehydrationPlan();
		plan.setMedication(medicate(dehydrationStatus, ageMonth, ageYear, extraSign, extraSign2, dangerSigns, clinicalData, weight, cvaDepth));
		plan.setCorrectionalFluid(fluidCorrectional(dehydrationStatus, ageYear));
		if (dehydrationStatus == 3) {
			rehydrateSevereDehydration(plan, ageMonth, ageYear, dangerSigns, weight, cholera);
		} else if (dehydrationStatus == 2) {
			// Applies only to malnourished patients whose ageYear is 5 or 6.
			if (dangerSigns.malnourished() && (ageYear >= 5 && ageYear < 7)) {
				rehydrateSomeDehydration(plan, ageMonth, 7, dangerSigns, weight, cholera); // Malnourished between 5 and 7, treat as if 7.
			} else {
				rehydrateSomeDehydration(plan, ageMonth, ageYear, dangerSigns, weight, cholera);
			}
		}
		// Default to hospital, only advise home treatment explicitly.
		plan.setTreatmentLocation(RehydrationPlan.TreatmentLocation.HOSPITAL);
		// Home is chosen only for status 1 or lower with no danger sign of that kind.
		if (dehydrationStatus <= 1 && !dangerSigns.atLeastOnDangerSignWithoutFluidOverload()) {
			plan.setTreatmentLocation(RehydrationPlan.TreatmentLocation.HOME);
		}
		return plan;
	}

	/**
	 * True for ages 0 to 4.
	 */
	@Override
	public boolean checkAgeLimitForWeightEstimate(int ageYear) {
		return (ageYear < 5) ? true : false;
	}

	/**
	 * Inclusive up to exactly 5 years 0 months; 5y1m and older return 0.
	 */
	@Override
	public double malnourishedWeight(double weight, int ageYear, int ageMonth) {
		if (ageYear < 5 || (ageYear == 5 && ageMonth == 0)) {
			return weight;
		}
		return 0;
	}


}
