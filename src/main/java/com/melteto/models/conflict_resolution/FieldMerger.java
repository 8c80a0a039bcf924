/*
 * Merges one property of a nested object inside Outbreak across a local, a server and a base copy,
 * using reflection by method name. Subclasses pick the nested object through getNestedObject.
 * merge reads the named getter on all three copies, classifies the change with a three-way rule,
 * and may break a conflict by modified date. It then calls mergeValue, which finds the named
 * setter by the parameter type matching fieldType and writes the chosen value into the merged
 * Outbreak. Equality uses only identifier.
 */
package com.melteto.models.conflict_resolution;

import com.melteto.models.GeoPosition;
import com.melteto.models.Outbreak;
import com.melteto.utils.DateFormatUtils;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public abstract class FieldMerger implements Merger {

	private static Logger logger = Logger.getLogger("FieldMerger");
	private String getterMethod;
	private String setterMethod;
	private String displayName;
	private String identifier;
	private FieldType fieldType;
	/**
	 * When true, a conflict is settled by modified date instead of being reported; the no-arg and
	 * five-argument constructors leave it false.
	 */
	private boolean autoResolve;
	/**
	 * This reads true unless the seven-argument constructor sets it; displayInGroupMerge returns
	 * it.
	 */
	private boolean displayInGroupMergeToUser= true;

	public FieldMerger() {

	}

	public FieldMerger(String getterMethod, String setterMethod, String displayName, String identifier, FieldType fieldType) {
		super();
		this.getterMethod = getterMethod;
		this.setterMethod = setterMethod;
		this.displayName = displayName;
		this.identifier = identifier;
		this.fieldType = fieldType;
	}

	public FieldMerger(String getterMethod, String setterMethod, String displayName, String identifier, FieldType fieldType,boolean autoResolve) {
		super();
		this.getterMethod = getterMethod;
		this.setterMethod = setterMethod;
		this.displayName = displayName;
		this.identifier = identifier;
		this.fieldType = fieldType;
		this.autoResolve = autoResolve;
	}

	public FieldMerger(String getterMethod, String setterMethod, String displayName, String identifier, FieldType fieldType,boolean autoResolve, boolean displayInGroupMergeToUser) {
		super();
		this.getterMethod = getterMethod;
		this.setterMethod = setterMethod;
		this.displayName = displayName;
		this.identifier = identifier;
		this.fieldType = fieldType;
		this.autoResolve = autoResolve;
		this.displayInGroupMergeToUser = displayInGroupMergeToUser;
	}

	public String getGetterMethod() {
		return getterMethod;
	}

	public void setGetterMethod(String getterMethod) {
		this.getterMethod = getterMethod;
	}

	public String getSetterMethod() {
		return setterMethod;
	}

	public void setSetterMethod(String setterMethod) {
		this.setterMethod = setterMethod;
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

	public FieldType getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
	}

	/**
	 * The argument is cast, not converted, so a non-String throws ClassCastException; null yields
	 * an empty string.
	 */
	public String displayFormattedValue(Object object) {

		String result = object != null ? (String) object : "";
		return result;
	}

	/**
	 * The class of the returned object must itself declare the getter and setter named here,
	 * because getDeclaredMethod does not find inherited methods.
	 */
	public abstract Object getNestedObject(Outbreak outbreak);

	@Override
	public MergeType merge(Outbreak localObject, Outbreak serverObject, Outbreak oldObject, Outbreak mergeObject) {

		MergeType type = MergeType.Conflict;
		try {
			Object local = getNestedObject(localObject);
			Object server = getNestedObject(serverObject);
			Object old = getNestedObject(oldObject);

			// The getter is found on the local object's class and reused for the server and old
			// objects. A null nested object throws, and the catch reports it as Conflict.
			Method getterMet = local.getClass().getDeclaredMethod(getGetterMethod());
			Object localValue = getterMet.invoke(local);
			Object serverValue = getterMet.invoke(server);
			Object oldValue = getterMet.invoke(old);

			// Example: old 5, local 7, server 5 gives Local; old 5, local 5, server 9 gives
			// Server; old 5, local 7, server 9 gives Conflict.
			type = mergeType(localValue, serverValue, oldValue);

			// unresolved conflicts fall back to the most recently modified record when auto resolve is on
			if (type == MergeType.Conflict) {
				if (this.autoResolve) {
					// A tie goes to the server, and a null modified date on either outbreak
					// throws, which ends as Conflict.
					if (localObject.getModifiedDate().getTime() > serverObject.getModifiedDate().getTime()) {
						type = MergeType.Local;
					} else {
						type = MergeType.Server;
					}
				} else {
					// Returning here leaves mergeObject's field as it already was.
					return MergeType.Conflict;
				}
			}

			// This also runs for Equal; Equal is not Local, so the server value is written, and it
			// matches the local one anyway.
			mergeValue(localObject, serverObject, type, mergeObject);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while auto merging", e);
			return MergeType.Conflict;
		}
		return type;
	}

	@Override
	public void mergeValue(Outbreak localObject, Outbreak serverObject, MergeType type, Outbreak mergeObject) {

		try {
			Object local = getNestedObject(localObject);
			Object server = getNestedObject(serverObject);
			Object merge = getNestedObject(mergeObject);

			Object value = null;
			Method getterMet = local.getClass().getDeclaredMethod(getGetterMethod());
			// Any type other than Local, including Equal and Conflict, copies the server value.
			if (type == MergeType.Local) {
				value = getterMet.invoke(local);
			} else {
				value = getterMet.invoke(server);
			}

			Method setter;

			// The setter is looked up on the local object's class but invoked on the merged one.
			// Primitive parameter types let invoke unbox the getter's boxed result. A null value
			// for Long, Int, Double or Boolean makes invoke throw, and that is only logged, so the
			// field is left unchanged and the caller is not told.
			switch (getFieldType()) {
			case String:
				setter = local.getClass().getDeclaredMethod(getSetterMethod(), new Class[] { String.class });
				setter.invoke(merge, value);
				break;
			case Long:
				setter = local.getClass().getDeclaredMethod(getSetterMethod(), new Class[] { long.class });
				setter.invoke(merge, value);
				break;
			case Int:
				setter = local.getClass().getDeclaredMethod(getSetterMethod(), new Class[] { int.class });
				setter.invoke(merge, value);
				break;
			case Double:
				setter = local.getClass().getDeclaredMethod(getSetterMethod(), new Class[] { double.class });
				setter.invoke(merge, value);
				break;
			case Date:
				setter = local.getClass().getDeclaredMethod(getSetterMethod(), new Class[] { Date.class });
				setter.invoke(merge, value);
				break;
			case GeoPosition:
				setter = local.getClass().getDeclaredMethod(getSetterMethod(), new Class[] { GeoPosition.class });
				setter.invoke(merge, value);
				break;
			case Boolean:
				setter = local.getClass().getDeclaredMethod(getSetterMethod(), new Class[] { boolean.class });
				setter.invoke(merge, value);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while merging", e);
		}
	}

	@Override
	public boolean displayInGroupMerge() {
		return this.displayInGroupMergeToUser;
	}

	/**
	 * The rule is tried in order: local equals server gives Equal, server unchanged from old gives
	 * Local, local unchanged from old gives Server, else Conflict. String uses null-safe
	 * StringUtils.equals, and Date and GeoPosition use their compare helpers. The number and
	 * Boolean branches call equals on one of the values, so a null there throws and merge reports
	 * Conflict.
	 */
	private MergeType mergeType(Object localValue, Object serverValue, Object oldValue) {
		switch (getFieldType()) {
		case String:
			String localText = (String) localValue;
			String serverText = (String) serverValue;
			String oldText = (String) oldValue;

			if (StringUtils.equals(localText, serverText)) {
				return MergeType.Equal;
			}

			if (StringUtils.equals(serverText, oldText)) {
				return MergeType.Local;
			}

			if (StringUtils.equals(localText, oldText)) {
				return MergeType.Server;
			}

			return MergeType.Conflict;
		case Long:
			if (localValue.equals(serverValue)) {
				return MergeType.Equal;
			} else if (oldValue.equals(serverValue)) {
				return MergeType.Local;
			} else if (localValue.equals(oldValue)) {
				return MergeType.Server;
			} else {
				return MergeType.Conflict;
			}
		case Int:
			if (serverValue.equals(localValue)) {
				return MergeType.Equal;
			} else if (oldValue.equals(serverValue)) {
				return MergeType.Local;
			} else if (localValue.equals(oldValue)) {
				return MergeType.Server;
			} else {
				return MergeType.Conflict;
			}
		case Double:

			// Double.equals compares bit patterns, so NaN matches NaN while 0.0 and -0.0 differ.
			if (localValue.equals(serverValue)) {
				return MergeType.Equal;
			} else if (oldValue.equals(serverValue)) {
				return MergeType.Local;
			} else if (localValue.equals(oldValue)) {
				return MergeType.Server;
			} else {
				return MergeType.Conflict;
			}

		case Date:
			Date localDate = (Date) localValue;
			Date serverDate = (Date) serverValue;

			if (DateFormatUtils.compare(localDate, serverDate)) {
				return MergeType.Equal;
			}

			Date oldDate = (Date) oldValue;

			if (DateFormatUtils.compare(oldDate, serverDate)) {
				return MergeType.Local;
			}

			if (DateFormatUtils.compare(localDate, oldDate)) {
				return MergeType.Server;
			}

			return MergeType.Conflict;

		case Boolean:
			if (localValue.equals(serverValue)) {
				return MergeType.Equal;
			} else if (oldValue.equals(serverValue)) {
				return MergeType.Local;
			} else if (localValue.equals(oldValue)) {
				return MergeType.Server;
			} else {
				return MergeType.Conflict;
			}
		case GeoPosition:
			GeoPosition localPosition = (GeoPosition) localValue;
			GeoPosition serverPosition = (GeoPosition) serverValue;

			if (GeoPosition.compare(localPosition, serverPosition)) {
				return MergeType.Equal;
			}

			GeoPosition oldPosition = (GeoPosition) oldValue;

			if (GeoPosition.compare(oldPosition, serverPosition)) {
				return MergeType.Local;
			}

			if (GeoPosition.compare(oldPosition, localPosition)) {
				return MergeType.Server;
			}

			return MergeType.Conflict;
		// Every FieldType constant has a case above, so this branch is not reached with the
		// current enum; a null fieldType throws at the switch instead.
		default:
			return MergeType.Local;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof FieldMerger)) {
			return false;
		}
		if (!(this instanceof FieldMerger)) {
			return false;
		}
		if (obj == this) {
			return true;
		}

		FieldMerger obj2 = (FieldMerger) obj;

		// Two mergers match when their identifiers are equal, both null included, whatever their
		// subclass or method names; hashCode uses the same string.
		return StringUtils.equals(this.getIdentifier(), obj2.getIdentifier());
	}

	@Override
	public int hashCode() {
		return this.identifier == null ? 0 : this.identifier.hashCode();
	}

	/**
	 * Local and Server name whose value wins, Equal means both sides agree, and Conflict means no
	 * side could be chosen.
	 */
	public enum MergeType {
		Local, Server, Conflict, Equal
	}

	public enum FieldType {
		String, Boolean, Long, Int, Double, Date, GeoPosition
	}
}
