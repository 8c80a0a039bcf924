/*
 * Pairs one Merger with the direction to apply to it and three display strings for the user. The
 * direction starts as Conflict; if it is never changed, FieldMerger.mergeValue writes the server
 * value, because it special-cases only Local.
 */
package com.melteto.models.conflict_resolution;

/**
 * Helper class used to store data during conflict resolution among two records
 */
public class ConflictResolver {

	private Merger merger;
	private FieldMerger.MergeType mergeType;
	private String displayValueLocal;
	private String displayValueServer;
	private String displayValueCommon;

	/**
	 * This is 1 for a single-field merger and 2 when the wrapped merger is a GroupFieldMerger; it
	 * is set once in the constructor and never changed.
	 */
	private int type;

	public ConflictResolver(Merger field) {
		super();
		this.merger = field;
		this.mergeType = FieldMerger.MergeType.Conflict;
		if (field instanceof GroupFieldMerger) {
			type = 2;
		} else {
			type = 1;
		}
	}

	public Merger getMerger() {
		return merger;
	}

	public FieldMerger.MergeType getMergeType() {
		return mergeType;
	}

	public void setMergeType(FieldMerger.MergeType mergeType) {
		this.mergeType = mergeType;
	}

	public String getDisplayValueLocal() {
		return displayValueLocal;
	}

	public void setDisplayValueLocal(String displayValueLocal) {
		this.displayValueLocal = displayValueLocal;
	}

	public String getDisplayValueServer() {
		return displayValueServer;
	}

	public void setDisplayValueServer(String displayValueServer) {
		this.displayValueServer = displayValueServer;
	}

	public String getDisplayValueCommon() {
		return displayValueCommon;
	}

	public void setDisplayValueCommon(String displayValueCommon) {
		this.displayValueCommon = displayValueCommon;
	}

	public int getType() {
		return type;
	}

}
