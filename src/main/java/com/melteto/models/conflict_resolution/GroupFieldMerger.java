/*
 * Treats a list of Mergers as one unit. merge runs each child's merge in order and succeeds only
 * if every non-Equal child agrees on one direction. mergeValue pushes a single chosen direction to
 * every child. Equality and hash depend only on identifier.
 */
package com.melteto.models.conflict_resolution;

import android.util.Log;

import com.melteto.models.Outbreak;
import com.melteto.models.conflict_resolution.FieldMerger.MergeType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GroupFieldMerger implements Merger {

	private String displayName;
	private String identifier;
	private List<Merger> fields = new ArrayList<Merger>();

	public GroupFieldMerger() {

	}

	public GroupFieldMerger(String displayName, String identifier, List<Merger> fields) {
		super();
		this.displayName = displayName;
		this.identifier = identifier;
		this.fields = fields;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public List<Merger> getFields() {
		return fields;
	}

	public void setFields(List<Merger> fields) {
		this.fields = fields;
	}

	@Override
	public MergeType merge(Outbreak localObject, Outbreak serverObject, Outbreak oldObject, Outbreak mergeObject) {
		// Conflict doubles as "no direction chosen yet" until a non-equal field is seen
		MergeType type1 = MergeType.Conflict;
		Log.d("Group", displayName);
		for (Merger fieldMerger : fields) {
			Log.d("Field", fieldMerger.getDisplayName());
			// Children write into mergeObject as they go, so a group that ends in Conflict may
			// already have applied values from the children that came before the conflict.
			MergeType type2 = fieldMerger.merge(localObject, serverObject, oldObject, mergeObject);
			if (type2 == MergeType.Equal) {
				continue;
			}

			if (type2 == MergeType.Conflict) {
				return MergeType.Conflict;
			}

			// Example: children Equal, Local, Local give Local; Equal, Local, Server return
			// Conflict at the third child; all Equal leave type1 at Conflict, which the end turns
			// into Equal.
			if (type1 == MergeType.Conflict) {
				type1 = type2;
			}

			if (type2 != type1) {
				return MergeType.Conflict;
			}
		}

		if (type1 == MergeType.Conflict) {
			return MergeType.Equal;
		}

		return type1;
	}

	@Override
	public void mergeValue(Outbreak localObject, Outbreak serverObject, MergeType type, Outbreak mergeObject) {
		for (Merger fieldMerger : fields) {
			fieldMerger.mergeValue(localObject, serverObject, type, mergeObject);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof GroupFieldMerger)) {
			return false;
		}
		if (!(this instanceof GroupFieldMerger)) {
			return false;
		}
		if (obj == this) {
			return true;
		}

		GroupFieldMerger obj2 = (GroupFieldMerger) obj;

		return StringUtils.equals(this.getIdentifier(), obj2.getIdentifier());
	}

	@Override
	public int hashCode() {
		return this.identifier == null ? 0 : this.identifier.hashCode();
	}

	@Override
	public String displayFormattedValue(Outbreak object) {
		// This is always null; a group has no single value to show.
		return null;
	}

	@Override
	public boolean displayInGroupMerge() {
		// This is always true; unlike FieldMerger, a group has no flag to hide it.
		return true;
	}
}
