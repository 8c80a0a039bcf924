/*
 * Serializable record of one condition row: four int values, an age range held as two floats, and
 * an int group value, all with plain accessors.
 */
package com.melteto.models.antibiotic;

import java.io.Serializable;

public class AntibioticsConditions implements Serializable {

	private int watery;

	private int bloody;

	private int malnutrition;

	private int dehydration;

	/**
	 * No check keeps min_age at or below max_age; both read 0.0f when unset, so a row with neither
	 * set has the range 0 to 0.
	 */
	private float max_age;

	private float min_age;

	private int antibiotic_group;

	public int getWatery() {
		return watery;
	}

	public void setWatery(int watery) {
		this.watery = watery;
	}

	public int getBloody() {
		return bloody;
	}

	public void setBloody(int bloody) {
		this.bloody = bloody;
	}

	public int getMalnutrition() {
		return malnutrition;
	}

	public void setMalnutrition(int malnutrition) {
		this.malnutrition = malnutrition;
	}

	public int getDehydration() {
		return dehydration;
	}

	public void setDehydration(int dehydration) {
		this.dehydration = dehydration;
	}

	public float getMax_age() {
		return max_age;
	}

	public void setMax_age(float max_age) {
		this.max_age = max_age;
	}

	public float getMin_age() {
		return min_age;
	}

	public void setMin_age(float min_age) {
		this.min_age = min_age;
	}

	public int getAntibiotic_group() {
		return antibiotic_group;
	}

	public void setAntibiotic_group(int antibiotic_group) {
		this.antibiotic_group = antibiotic_group;
	}
}
