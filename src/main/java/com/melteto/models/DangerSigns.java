/*
 * Holds a child's danger-sign answers as small integer codes and derives clinical flags from them.
 * Each sign is an int where 0 means not selected. The malnutrition code mixes manual and estimated
 * answers, and four guide fields record which malnutrition criteria were met. The derived checks
 * are marked JsonIgnore, so Jackson serializes only the raw codes, while equals and compare treat
 * two instances as the same when every code except id matches.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DangerSigns implements Serializable {

	private static final long serialVersionUID = 0L;

	// Not selected: 0
	// Malnourished (manual input): 1
	// Not malnourished (manual input): 2
	// Estimated malnourished: 3
	// Estimated not malnourished: 4
	private int severeMalnutrition;
	// Yes: 1
	private int fluidOverload;
	// Not selected: 0
	// Yes: 1
	private int fastBreathing;
	// Not selected: 0
	// Yes: 1
	private int convulsionsOrSeizures;
	// Not selected: 0
	// Yes: 1
	private int bloodInStool;
	// Not selected: 0
	// Hypothermia: 1
	// Fever: 3
	private int temperature;

	// Not selected: 0
	// Yes: 1
	private int unableToDrink;
	/**
	 * id is left out of equals and hashCode, so two records with different ids but identical
	 * answers are equal.
	 */
	private long id;
	private int malnutritionMUAC;

	private int malnutritionClinicalSigns;

	private int malnutritionWaisting;

	private int malnutritionWeightForAge;

	public static DangerSigns newInstance() {
		// By default none is selected
		DangerSigns dangerSigns = new DangerSigns();
		dangerSigns.setBloodInStool(0);
		dangerSigns.setConvulsionsOrSeizures(0);
		dangerSigns.setUnableToDrink(0);
		dangerSigns.setFastBreathing(0);
		dangerSigns.setTemperature(0);
		dangerSigns.setSevereMalnutrition(0);
		return dangerSigns;
	}

	/**
	 * Returns false when either argument is null, including when both are null; otherwise defers
	 * to equals.
	 */
	public static boolean compare(DangerSigns dangerSignsOne,
			DangerSigns dangerSignsTwo) {
		if (dangerSignsOne == null || dangerSignsTwo == null) {
			return false;
		} else {
			return dangerSignsOne.equals(dangerSignsTwo);
		}
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public int getConvulsionsOrSeizures() {
		return convulsionsOrSeizures;
	}

	public void setConvulsionsOrSeizures(int convulsionsOrSeizures) {
		this.convulsionsOrSeizures = convulsionsOrSeizures;
	}

	public int getUnableToDrink() {
		return unableToDrink;
	}

	public void setUnableToDrink(int unableToDrink) {
		this.unableToDrink = unableToDrink;
	}

	public int getSevereMalnutrition() {
		return severeMalnutrition;
	}

	public void setSevereMalnutrition(int severeMalnutrition) {
		this.severeMalnutrition = severeMalnutrition;
	}

	public int getMalnutritionMUAC() {
		return malnutritionMUAC;
	}

	public void setMalnutritionMUAC(int malnutritionMUAC) {
		this.malnutritionMUAC = malnutritionMUAC;
	}

	public int getMalnutritionClinicalSigns() {
		return malnutritionClinicalSigns;
	}

	public int getMalnutritionWaisting() {
		return malnutritionWaisting;
	}

	public void setMalnutritionClinicalSigns(int malnutritionClinicalSigns) {
		this.malnutritionClinicalSigns = malnutritionClinicalSigns;
	}

	public void setMalnutritionWaisting(int malnutritionWaisting) {
		this.malnutritionWaisting = malnutritionWaisting;
	}

	public int getMalnutritionWeightForAge() {
		return malnutritionWeightForAge;
	}

	public void setMalnutritionWeightForAge(int malnutritionWeightForAge) {
		this.malnutritionWeightForAge = malnutritionWeightForAge;
	}

	@JsonIgnore
	public boolean malnourished() {
		// Either estimated malnourished or manual input of malnutrition
		return severeMalnutrition == 1 || severeMalnutrition == 3;
	}

	@JsonIgnore
	public boolean malnourishmentEstimated() {
		return severeMalnutrition == 3;
	}

	@JsonIgnore
	public boolean malnourishmentManualInput() {
		// No estimation given, malnutrition level set manually
		return severeMalnutrition == 1 || severeMalnutrition == 2;
	}

	/**
	 * Folds the estimated codes onto the manual ones: 3 becomes 1 and 4 becomes 2, while 0, 1 and
	 * 2 pass through unchanged.
	 */
	@JsonIgnore
	public int malnourishmentRadioValue() {
		return severeMalnutrition > 2 ? severeMalnutrition - 2
				: severeMalnutrition;
	}

	/**
	 * True when MUAC, clinical signs or wasting equals 1; weight-for-age is not consulted here,
	 * unlike malnourishmentByGuide.
	 */
	@JsonIgnore
	public boolean malnourishmentGuideValid() {
		return getMalnutritionMUAC() == 1
				|| getMalnutritionClinicalSigns() == 1
				|| getMalnutritionWaisting() == 1;
	}

	/**
	 * Needs both a malnourished code (1 or 3) and at least one of the four guide fields equal to
	 * 1; a guide field alone yields false.
	 */
	@JsonIgnore
	public boolean malnourishmentByGuide() {
		return malnourished()
				&& (getMalnutritionMUAC() == 1
						|| getMalnutritionClinicalSigns() == 1
						|| getMalnutritionWaisting() == 1 || getMalnutritionWeightForAge() == 1);
	}

	/**
	 * Returning severeMalnutrition to 0 makes malnourished() false, and the MUAC, clinical-signs
	 * and wasting flags are cleared with it.
	 */
	public void clearMalnutrition() {
		setMalnutritionMUAC(0);
		setMalnutritionClinicalSigns(0);
		setMalnutritionWaisting(0);
		setSevereMalnutrition(0);
	}

	/**
	 * Overwrites any manual answer: true stores 3 and false stores 4, so
	 * malnourishmentManualInput() is false afterwards.
	 */
	@JsonIgnore
	public void setMalnourishmentEstimated(boolean estimatedMalnourishment) {
		severeMalnutrition = estimatedMalnourishment ? 3 : 4;
	}

	public int getFastBreathing() {
		return fastBreathing;
	}

	public void setFastBreathing(int fastBreathing) {
		this.fastBreathing = fastBreathing;
	}

	public int getBloodInStool() {
		return bloodInStool;
	}

	public void setBloodInStool(int bloodInStool) {
		this.bloodInStool = bloodInStool;
	}

	public int getFluidOverload() {
		return fluidOverload;
	}

	public void setFluidOverload(int fluidOverload) {
		this.fluidOverload = fluidOverload;
	}

	/**
	 * Fails only when the child is marked malnourished but none of MUAC, clinical signs or wasting
	 * is set; an unselected or not-malnourished answer passes.
	 */
	@JsonIgnore
	public boolean isMalnutritionValid(int ageGroup) {
		// It is age group independent
		if (malnourished() && !malnourishmentGuideValid()) {
			return false;
		}
		return true;
	}

	/**
	 * Requires each needed sign to be answered, meaning non-zero. Age group 1 needs drinking,
	 * convulsions, temperature and fast breathing, and every age group needs blood in stool.
	 * Malnutrition and fluid overload are not checked. For example, ageGroup 2 with only
	 * bloodInStool set to 1 is valid.
	 */
	@JsonIgnore
	public boolean isValid(int ageGroup) {
		if (ageGroup == 1) {
			// Unable to drink/breast feed
			if (getUnableToDrink() == 0) {
				return false;
			}
			// Convulsions or seizures
			if (getConvulsionsOrSeizures() == 0) {
				return false;
			}
			// Temperature
			if (getTemperature() == 0) {
				return false;
			}
			// Fast breathing
			if (getFastBreathing() == 0) {
				return false;
			}
		}
		// Blood in stool
		if (getBloodInStool() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * A record whose only sign is fluidOverload 1 counts here but not in the method below.
	 */
	@JsonIgnore
	public boolean atLeastOneDangerSign() {
		return atLeastOnDangerSignWithoutFluidOverload()
				|| getFluidOverload() == 1;
	}

	/**
	 * Returns true at the first sign found. That sign can be blood in stool, drinking, convulsions
	 * or fast breathing equal to 1, a malnourished code, or a temperature of 1 or 3. Any other
	 * temperature code counts as no sign.
	 */
	@JsonIgnore
	public boolean atLeastOnDangerSignWithoutFluidOverload() {
		if (getBloodInStool() == 1) {
			return true;
		}
		if (malnourished()) {
			return true;
		}
		if (getUnableToDrink() == 1) {
			return true;
		}
		if (getConvulsionsOrSeizures() == 1) {
			return true;
		}
		if (getFastBreathing() == 1) {
			return true;
		}
		if (isFever() || isHypothermia()) {
			return true;
		}
		return false;
	}

	@JsonIgnore
	public boolean isFever() {
		return getTemperature() == 3;
	}

	@JsonIgnore
	public boolean isHypothermia() {
		return getTemperature() == 1;
	}

	/**
	 * Sums the seven sign codes. Guide fields and id are left out, and since equals compares a
	 * superset of these fields, equal objects still get equal hashes. Example: temperature 3 and
	 * fastBreathing 1, with the rest 0, give 4.
	 */
	@Override
	public int hashCode() {
		int returnHash = 0;
		returnHash += temperature;
		returnHash += convulsionsOrSeizures;
		returnHash += unableToDrink;
		returnHash += severeMalnutrition;
		returnHash += fastBreathing;
		returnHash += bloodInStool;
		returnHash += fluidOverload;
		return returnHash;
	}

	/**
	 * Compares all eleven integer codes one by one and ignores id; a subclass passes the
	 * instanceof test, so it can equal a base instance.
	 */
	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}
		if (!(object instanceof DangerSigns)) {
			return false;
		}
		if (!(this instanceof DangerSigns)) {
			return false;
		}
		DangerSigns dangerSigns = (DangerSigns) object;
		if (getTemperature() != dangerSigns.getTemperature()) {
			return false;
		}
		if (getConvulsionsOrSeizures() != dangerSigns
				.getConvulsionsOrSeizures()) {
			return false;
		}
		if (getUnableToDrink() != dangerSigns.getUnableToDrink()) {
			return false;
		}
		if (getFastBreathing() != dangerSigns.getFastBreathing()) {
			return false;
		}
		if (getBloodInStool() != dangerSigns.getBloodInStool()) {
			return false;
		}
		if (getSevereMalnutrition() != dangerSigns.getSevereMalnutrition()) {
			return false;
		}
		if (getFluidOverload() != dangerSigns.getFluidOverload()) {
			return false;
		}
		if (getMalnutritionClinicalSigns() != dangerSigns
				.getMalnutritionClinicalSigns()) {
			return false;
		}
		if (getMalnutritionWaisting() != dangerSigns.getMalnutritionWaisting()) {
			return false;
		}
		if (getMalnutritionMUAC() != dangerSigns.getMalnutritionMUAC()) {
			return false;
		}
		if (getMalnutritionWeightForAge() != dangerSigns.getMalnutritionWeightForAge()) {
			return false;
		}
		return true;
	}

	@JsonIgnore
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * True when MUAC or clinical signs equals 1, whatever the severeMalnutrition code is.
	 */
	public boolean MalnourishedByMUACorClinical() {
		return getMalnutritionMUAC() == 1 || getMalnutritionClinicalSigns() == 1;
	}
}
