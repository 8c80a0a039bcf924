/*
 * Runs a three-way merge of a local and a server Outbreak against their shared base. The
 * constructor seeds the result with a JSON copy of the local record. merge runs every registered
 * Merger and collects those reporting Conflict, and resolveConflicts applies the chosen
 * directions. Both completing paths bump the local version and stamp the modifier and time.
 */
package com.melteto.models.conflict_resolution;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melteto.models.Outbreak;
import com.melteto.models.conflict_resolution.FieldMerger.MergeType;
import com.melteto.utils.JacksonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OutbreakMerger implements Serializable {

	private Outbreak localBreak;
	private Outbreak serverBreak;
	private Outbreak oldServerBreak;
	private Outbreak mergedBreak;
	private List<Merger> conflicts;
	/**
	 * This static list is shared by all instances; it is filled on first use from
	 * Outbreak.populateMergers, and refilled on each call while it stays empty.
	 */
	private static List<Merger> mergerList = new ArrayList<Merger>();

	public OutbreakMerger() {

	}

	public OutbreakMerger(Outbreak localBreak, Outbreak serverBreak, Outbreak oldBreak) {
		super();
		this.localBreak = localBreak;
		this.serverBreak = serverBreak;
		this.oldServerBreak = oldBreak;

		this.conflicts = new ArrayList<Merger>();
		this.mergedBreak = new Outbreak();

		// deep copy of the local record via a JSON round trip
		ObjectMapper mapper = JacksonUtils.getMapper();
		try {
			// Properties no merger covers keep their local values from this copy. If the copy
			// throws, construction fails.
			mergedBreak = mapper.readValue(mapper.writeValueAsString(localBreak), Outbreak.class);
		} catch (Exception e) {
			throw new IllegalStateException("Could not copy the local outbreak", e);
		}
	}

	public Outbreak getLocalBreak() {
		return localBreak;
	}

	public void setLocalBreak(Outbreak localBreak) {
		this.localBreak = localBreak;
	}

	public Outbreak getServerBreak() {
		return serverBreak;
	}

	public void setServerBreak(Outbreak serverBreak) {
		this.serverBreak = serverBreak;
	}

	public Outbreak getOldServerBreak() {
		return oldServerBreak;
	}

	public void setOldServerBreak(Outbreak oldServerBreak) {
		this.oldServerBreak = oldServerBreak;
	}

	public Outbreak getMergedBreak() {
		return mergedBreak;
	}

	public List<Merger> getConflicts() {
		return conflicts;
	}

	public void setConflicts(List<Merger> conflicts) {
		this.conflicts = conflicts;
	}

	public boolean merge() {

		for (Merger field : getMergerList()) {
			MergeType type = field.merge(localBreak, serverBreak, oldServerBreak, mergedBreak);
			if (type == MergeType.Conflict) {
				// Mergers that did not conflict have already written into mergedBreak. conflicts
				// is not cleared here, so a second call appends the same mergers again.
				conflicts.add(field);
			}
		}

		if (conflicts.size() == 0) {
			// Example: a local serverVersion of 4 gives a merged version of 5, whatever the
			// server's version is.
			mergedBreak.setServerVersion(localBreak.getServerVersion() + 1);
			mergedBreak.setModifiedBy("AUTO_MERGE_USER");
			mergedBreak.setModifiedDate(Calendar.getInstance().getTime());

			return true;
		}
		return false;
	}

	public void resolveConflicts(List<ConflictResolver> mergeTypes) {

		for (ConflictResolver resolver : mergeTypes) {
			// Each direction is applied through mergeValue alone, with no fresh comparison.
			resolver.getMerger().mergeValue(getLocalBreak(), getServerBreak(), resolver.getMergeType(), getMergedBreak());
		}

		mergedBreak.setServerVersion(localBreak.getServerVersion() + 1);
		mergedBreak.setModifiedBy("AUTO_MERGE_USER");
		mergedBreak.setModifiedDate(Calendar.getInstance().getTime());
	}

	public static List<Merger> getMergerList() {
		if (mergerList.size() == 0) {
			populateMergers();
		}
		return mergerList;
	}

	private static void populateMergers() {
		mergerList.addAll(Outbreak.populateMergers());
	}
}
