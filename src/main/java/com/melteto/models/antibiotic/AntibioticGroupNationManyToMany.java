/*
 * Serializable pair of two int values with plain accessors; both read 0 until set, as Java int
 * fields do.
 */
package com.melteto.models.antibiotic;

import java.io.Serializable;

public class AntibioticGroupNationManyToMany implements Serializable {

	private int antibioticnationmapping;

	private int antibioticsconditions;

	public int getAntibioticnationmapping() {
		return antibioticnationmapping;
	}

	public void setAntibioticnationmapping(int antibioticnationmapping) {
		this.antibioticnationmapping = antibioticnationmapping;
	}

	public int getAntibioticsconditions() {
		return antibioticsconditions;
	}

	public void setAntibioticsconditions(int antibioticsconditions) {
		this.antibioticsconditions = antibioticsconditions;
	}
}
