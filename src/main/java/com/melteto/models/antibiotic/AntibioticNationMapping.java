/*
 * Serializable record holding an antibiotic int, a nation string, its own int id and an int order,
 * exposed through plain accessors with no checks.
 */
package com.melteto.models.antibiotic;

import java.io.Serializable;

public class AntibioticNationMapping implements Serializable {

	private int antibiotic;

	private String nation;

	private int self_id;

	/**
	 * Nothing in this class sorts by this value; it is only stored and returned.
	 */
	private int dosage_order;

	public int getAntibiotic() {
		return antibiotic;
	}

	public void setAntibiotic(int antibiotic) {
		this.antibiotic = antibiotic;
	}

	public String getNation() {
		return nation;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	public int getSelf_id() {
		return self_id;
	}

	public void setSelf_id(int self_id) {
		this.self_id = self_id;
	}

	public int getDosage_order() {
		return dosage_order;
	}

	public void setDosage_order(int dosage_order) {
		this.dosage_order = dosage_order;
	}
}
