/*
 * Common contract for single-field and grouped mergers. merge classifies a change and applies it,
 * mergeValue forces a given direction, and the remaining methods supply a name, a value text and a
 * visibility for showing the merger.
 */
package com.melteto.models.conflict_resolution;

import com.melteto.models.Outbreak;
import com.melteto.models.conflict_resolution.FieldMerger.MergeType;

import java.io.Serializable;

public interface Merger extends Serializable {

	public MergeType merge(Outbreak localObject, Outbreak serverObject, Outbreak oldObject, Outbreak mergeObject);

	public String displayFormattedValue(Outbreak object);

	public void mergeValue(Outbreak localObject, Outbreak serverObject, MergeType type, Outbreak mergeObject);

	public String getDisplayName();

	boolean displayInGroupMerge();
}
