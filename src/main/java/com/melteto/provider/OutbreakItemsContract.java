/*
 * Shared constants for the authority, content URIs, MIME types, column names and stored status
 * codes that OutbreakItemsProvider and OutbreakItemsOpenHelper use for outbreak_sync and four
 * antibiotic tables. The provider's URI matcher registers the path constants under AUTHORITY.
 * Callers build ContentValues, selections and projections from the column strings, so each must
 * stay equal to a column in the CREATE TABLE statements. The integer constants are the values
 * written to the status columns.
 */
package com.melteto.provider;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Contract for the OutbreakItemsProvider.
 */
public final class OutbreakItemsContract {
    /**
     * Must equal the authority the provider is declared under; every URI below and every matcher
     * pattern in the provider is built from it.
     */
    public static final String AUTHORITY =
            "com.melteto.provider.OutbreakItemsProvider";

    public static final Uri CONTENT_URI = Uri.parse("content://"
	    + AUTHORITY);

    // Used by AcccountManager.
    public static final String ACCOUNT_TYPE =
	    "com.melteto.provider.OutbreakItemsProvider.account";
    public static final String ACCOUNT = "Sync Account";

    /**
     * The Outbreak type table.
     */
    public static final class Outbreak {
	/**
	 * The Uri path for the original outbreak data
	 */
	protected static final String URI_PATH = "outbreak/original";

    /**
	 * The Uri path for requesting local database outbreak data
	 */
	protected static final String INTERNAL_URI_PATH = "outbreak/internal";

	/**
	 * The content:// style Uri for this table.
	 */
	public static final Uri CONTENT_URI =
        Uri.withAppendedPath(OutbreakItemsContract.CONTENT_URI, URI_PATH);

    /**
	 * The content:// style Uri for this table.
	 */
	public static final Uri INTERNAL_CONTENT_URI =
        Uri.withAppendedPath(OutbreakItemsContract.CONTENT_URI, INTERNAL_URI_PATH);

	/**
	 * The MIME type of the results from CONTENT_URI.
	 */
	public static final String CONTENT_TYPE =
        ContentResolver.CURSOR_DIR_BASE_TYPE +
        "/vnd.com.melteto.provider.outbreakitems_outbreak";

    /**
     * Returned by getType for outbreak/internal/<id> URIs, which address a single row; the other
     * outbreak URIs report CONTENT_TYPE.
     */
    public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.de.openminds.lentitems_items";

	/**
	 * Local row key: outbreak/internal URIs select, update and delete by it, and insert appends it
	 * to the URI it returns.
	 */
	public static final String _ID = "_id";

    /**
     * Identity shared by every version row of one outbreak; outbreak/original/<id> URIs match on
     * it, and when insert gets none or 0 it writes the negated row id, so row 42 gets -42.
     */
    public static final String _OUTBREAK_ID = "_outbreak_id";

    /**
     * List queries on outbreak/original keep only the row with the highest local_version for each
     * _outbreak_id, and single-outbreak queries sort by it descending unless the caller gives an
     * order.
     */
    public static final String LOCAL_VERSION = "local_version";

    public static final String SERVER_VERSION = "server_version";

    public static final String LOCAL_JSON = "local_json";

    public static final String OLD_SERVER_JSON = "old_server_json";

    public static final String SERVER_JSON = "server_json";

	/**
	 * The constant name and the stored column name differ: the column is dehydration_status.
	 */
	public static final String DEHYDRATING_STATUS = "dehydration_status";

    public static final String DANGER_SIGNS = "danger_signs";

    /**
     * Stored as modified_date; outbreak/internal list queries sort on it descending when the
     * caller gives no order.
     */
    public static final String LAST_MODIFIED_DATE = "modified_date";

    public static final String LAST_MODIFIED_BY = "modified_by";

    public static final String DISCHARGE_DATE = "discharge_date";

    public static final String DISCHARGED = "discharged";

    /**
     * Value for the DISCHARGED column; HAS_DISCHARGED further down is 1.
     */
    public static final int NOT_DISCHARGED = 2;

    public static final String ARRIVAL_DATE = "arrival_date";

    public static final String TEAM_ID = "team_id";

    public static final String HOSPITAL_ID = "hospital_id";

    public static final String DISTRICT_ID = "district_id";

    public static final String NATION_ID = "nation_id";

    public static final String PROJECT_ID = "project_id";

    public static final String SYNC_STATUS = "sync_status";

    public static final String CONFLICT_STATUS = "conflict_status";

    public static final String KEEP_OFFLINE = "keep_offline";

    public static final String NAME = "name";

    public static final String PATIENT_ID = "patient_id";

    /**
     * SYNC_STATUS values: 2 means a sync is required, 0 means none is, 3 means an error.
     */
    public static final int SYNC_REQUIRED = 2;

    public static final int SYNC_NOT_REQUIRED = 0;

    public static final int SYNC_ERROR = 3;

    public static final String IS_DELETED = "is_deleted";

    public static final String SCAN = "scan";
	
	/**
	 * All 26 outbreak_sync columns, the same set the helper creates; query substitutes this array
	 * when the caller passes a null or empty projection.
	 */
	public static final String[] PROJECTION_ALL = new String[] {
	_ID,
        _OUTBREAK_ID,
        LOCAL_VERSION,
        SERVER_VERSION,
        LOCAL_JSON,
        OLD_SERVER_JSON,
        SERVER_JSON,
        DEHYDRATING_STATUS,
        DANGER_SIGNS,
        DISCHARGED,
        LAST_MODIFIED_DATE,
        LAST_MODIFIED_BY,
        DISCHARGE_DATE,
        ARRIVAL_DATE,
        PROJECT_ID,
        TEAM_ID,
        HOSPITAL_ID,
        DISTRICT_ID,
        NATION_ID,
        SYNC_STATUS,
        CONFLICT_STATUS,
        KEEP_OFFLINE,
        NAME,
        PATIENT_ID,
        SCAN,
        IS_DELETED
	};

    /**
     * CONFLICT_STATUS values: 1 means a conflict and 2, not 0, means none.
     */
    public static final int HAS_CONFLICT = 1;

    public static final int NO_CONFLICT = 2;

    public static final int HAS_DISCHARGED = 1;

    /**
     * DANGER_SIGNS values: 1 means signs are present and 2 means none.
     */
    public static final int DANGER_SIGNS_PRESENT = 1;

    public static final int NO_DANGER_SIGNS = 2;
	}


    /**
     * Column names for the four antibiotic tables, one nested class per table; URI_PATH is
     * registered with the provider's matcher both alone and with one extra path segment.
     */
    public static final class Antibiotic {
        protected static final String URI_PATH = "antibiotic";
        /**
         * The content:// style Uri for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(OutbreakItemsContract.CONTENT_URI, URI_PATH);

        /**
         * ID field
         */
        public static final String _ID = "_id";

        /**
         * Column names of the antibiotics_many_to_many table, both stored as INTEGER.
         */
        public static final class GroupNationManyToMany {

            public static final String ANTIBIOTIC_CONDITIONS_ID = "antibioticsconditions";

            public static final String ANTIBIOTIC_NATION_MAPPING_ID = "antibioticnationmapping";

        }

        /**
         * Column names of the antibiotics_nation_mapping table; nation is stored as TEXT and the
         * other columns as INTEGER.
         */
        public static final class NationMapping {

            public static final String ANTIBIOTIC_ID = "antibiotic";

            public static final String NATION = "nation";

            public static final String SELF_ID = "self_id";

            public static final String DOSAGE_ORDER = "dosage_order";

        }

        /**
         * Column names of the antibiotics_conditions table, all stored as INTEGER, including the
         * min_age and max_age bounds.
         */
        public static final class Conditions {

            public static final String ANTIBIOTIC_GROUP = "antibiotic_group";

            public static final String BLOODY = "bloody";

            public static final String WATERY = "watery";

            public static final String DEHYDRATION = "dehydration";

            public static final String MALNUTRITION = "malnutrition";

            public static final String MAX_AGE = "max_age";

            public static final String MIN_AGE = "min_age";

        }

        /**
         * Column names of the antibiotics_meta_data table; antibiotic_name, dosage_text and
         * antibiotic_category are stored as TEXT and the rest as INTEGER.
         */
        public static final class MetaData {

            public static final String ANTIBIOTIC_ID = "antibiotic_id";

            public static final String ANTIBIOTIC_NAME = "antibiotic_name";

            public static final String ANTIBIOTIC_RATE = "antibiotic_rate";

            public static final String DOSAGE_TEXT = "dosage_text";

            public static final String ANTIBIOTIC_CATEGORY = "antibiotic_category";

            public static final String SAFETY_MEASURE = "safety_measure";

        }

    }
}
