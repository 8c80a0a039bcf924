/*
 * Serializable holder that groups four lists of antibiotic records and one timestamp. Each getter
 * returns the stored reference and each setter replaces it, with no copying or checks, so callers
 * share the lists they pass in.
 */
package com.melteto.models.antibiotic;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Helper class to represent Antibiotic guidelines
 */
public class AntibioticData implements Serializable {

	private List<AntibioticsConditions> condition;

	private List<AntibioticMetaData> meta_data;

	private List<AntibioticNationMapping> nationMapping;

	private List<AntibioticGroupNationManyToMany> manyToManyMapping;

	/**
	 * Date is mutable and is held by reference, so changing the returned object also changes this
	 * holder's value.
	 */
	private Date lastSyncTime;

	public List<AntibioticsConditions> getCondition() {
		return condition;
	}

	public void setCondition(List<AntibioticsConditions> condition) {
		this.condition = condition;
	}

	public List<AntibioticMetaData> getMeta_data() {
		return meta_data;
	}

	public void setMeta_data(List<AntibioticMetaData> meta_data) {
		this.meta_data = meta_data;
	}

	public List<AntibioticNationMapping> getNationMapping() {
		return nationMapping;
	}

	public void setNationMapping(List<AntibioticNationMapping> nationMapping) {
		this.nationMapping = nationMapping;
	}

	public List<AntibioticGroupNationManyToMany> getManyToManyMapping() {
		return manyToManyMapping;
	}

	public void setManyToManyMapping(List<AntibioticGroupNationManyToMany> manyToManyMapping) {
		this.manyToManyMapping = manyToManyMapping;
	}

	public Date getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
}
