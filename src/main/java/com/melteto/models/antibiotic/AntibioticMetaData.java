/*
 * Serializable record of one antibiotic's id, name, category, rate and dosing values, with plain
 * getters and setters and no logic between them.
 */
package com.melteto.models.antibiotic;

import java.io.Serializable;

public class AntibioticMetaData implements Serializable {

	private int antibiotic_id;

	private String antibiotic_name;

	private String antibiotic_category;

	/**
	 * This is a boxed Float, unlike the other numeric fields, so it stays null until set, and
	 * unboxing that null into a float throws NullPointerException.
	 */
	private Float antibiotic_rate;

	private String dosage_text;

	/**
	 * Both primitive fields here read 0 when never set, so a stored 0 cannot be told apart from a
	 * missing value.
	 */
	private int safety_measure;

	private double dosageValue;

	public int getAntibiotic_id() {
		return antibiotic_id;
	}

	public void setAntibiotic_id(int antibiotic_id) {
		this.antibiotic_id = antibiotic_id;
	}

	public String getAntibiotic_name() {
		return antibiotic_name;
	}

	public void setAntibiotic_name(String antibiotic_name) {
		this.antibiotic_name = antibiotic_name;
	}

	public Float getAntibiotic_rate() {
		return antibiotic_rate;
	}

	public void setAntibiotic_rate(Float antibiotic_rate) {
		this.antibiotic_rate = antibiotic_rate;
	}

	public String getDosage_text() {
		return dosage_text;
	}

	public void setDosage_text(String dosage_text) {
		this.dosage_text = dosage_text;
	}

	public int getSafety_measure() {
		return safety_measure;
	}

	public void setSafety_measure(int safety_measure) {
		this.safety_measure = safety_measure;
	}

	public double getDosageValue() {
		return dosageValue;
	}

	public void setDosageValue(double dosageValue) {
		this.dosageValue = dosageValue;
	}

	public String getAntibiotic_category() {
		return antibiotic_category;
	}

	public void setAntibiotic_category(String antibiotic_category) {
		this.antibiotic_category = antibiotic_category;
	}
}
