/*
 * Holds the SQLite names and statements for the app database: the file name, five table names,
 * CREATE TABLE and CREATE INDEX statements, and ORDER BY fragments. The four antibiotic tables
 * form a chain that AntibioticsProviderDao joins: conditions.antibiotic_group to
 * many_to_many.antibioticsconditions, many_to_many.antibioticnationmapping to
 * nation_mapping.self_id, and nation_mapping.antibiotic to meta_data.antibiotic_id. The
 * outbreak_sync table keeps local and server JSON copies alongside version, sync and conflict
 * columns, and many of its filter and sort columns get a single-column index.
 */
package com.melteto.provider;

import android.provider.BaseColumns;

/**
 * Only constants are declared, and interface fields are implicitly public static final, so any
 * class can read them without an instance.
 */
public interface OutbreakSchema {


    String DB_NAME = "outbreakitems.db";

    String TABLE_OUTBREAKS = "outbreak_sync";
    String TABLE_ANTIBIOTICS_CONDITIONS = "antibiotics_conditions";
    String TABLE_ANTIBIOTICS_META_DATA = "antibiotics_meta_data";
    String TABLE_ANTIBIOTICS_GROUP_NATION_MANY_TO_MANY = "antibiotics_many_to_many";
    String TABLE_ANTIBIOTICS_NATION_MAPPING = "antibiotics_nation_mapping";

    /**
     * The condition columns are plain INTEGERs; the DAO treats a 0 in watery, bloody, dehydration
     * or malnutrition as matching any patient value, and an age matches when min_age <= age <
     * max_age.
     */
    String CREATE_ANTIBIOTIC_CONDITIONS = "CREATE TABLE " + TABLE_ANTIBIOTICS_CONDITIONS + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY," +
            "antibiotic_group INTEGER," +
            "bloody INTEGER," +
            "watery INTEGER," +
            "dehydration INTEGER," +
            "malnutrition INTEGER," +
            "max_age INTEGER," +
            "min_age INTEGER" +
            ");";

    /**
     * antibioticsconditions holds a conditions.antibiotic_group value and antibioticnationmapping
     * holds a nation_mapping.self_id value, not the _ID of either table, so one group can link to
     * several nation rows and the reverse.
     */
    String CREATE_ANTIBIOTIC_GROUP_NATION_MANY_TO_MANY = "CREATE TABLE " + TABLE_ANTIBIOTICS_GROUP_NATION_MANY_TO_MANY + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY," +
            "antibioticsconditions INTEGER," +
            "antibioticnationmapping INTEGER" +
            ");";
    /**
     * antibiotic_id, not _ID, is the key that nation_mapping.antibiotic points to.
     */
    String CREATE_ANTIBIOTIC_META_DATA = "CREATE TABLE " + TABLE_ANTIBIOTICS_META_DATA + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY," +
            "antibiotic_id INTEGER," +
            "antibiotic_name TEXT," +
            "antibiotic_rate INTEGER," +
            "dosage_text TEXT," +
            "antibiotic_category TEXT," +
            "safety_measure INTEGER" +
            ");";
    /**
     * self_id is the value the many_to_many table links to; nation is compared with a lowercased
     * region parameter, and dosage_order sets the order of query results.
     */
    String CREATE_ANTIBIOTIC_NATION_MAPPING = "CREATE TABLE " + TABLE_ANTIBIOTICS_NATION_MAPPING + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY," +
            "antibiotic INTEGER," +
            "nation TEXT," +
            "self_id INTEGER," +
            "dosage_order INTEGER" +
            ");";

    /**
     * Unlike the antibiotic tables this statement has no trailing semicolon; execSQL runs a single
     * statement either way.
     */
    String CREATE_OUTBREAKS_TABLE = "CREATE TABLE " + TABLE_OUTBREAKS + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY," +
            "_outbreak_id INTEGER," +
            "team_id INTEGER," +
            "hospital_id INTEGER," +
            "project_id INTEGER," +
            "district_id INTEGER," +
            "nation_id INTEGER," +
            "local_json TEXT," +
            "server_json TEXT," +
            "dehydration_status INTEGER," +
            "danger_signs INTEGER," +
            "modified_date INTEGER," +
            "modified_by TEXT," +
            "discharge_date INTEGER," +
            "discharged INTEGER," +
            "arrival_date INTEGER," +
            "server_version INTEGER," +
            "local_version INTEGER," +
            "sync_status INTEGER," +
            "conflict_status INTEGER," +
            "old_server_json TEXT," +
            "name TEXT," +
            "patient_id TEXT," +
            "is_deleted INTEGER," +
            "scan TEXT," +
            "keep_offline INTEGER" +
            ")";

    /**
     * Each index names outbreak_sync, so these statements must run after CREATE_OUTBREAKS_TABLE.
     */
    String CREATE_OUTBREAKS_OUTBREAK_ID_INDEX = "CREATE INDEX " +
            "outbreak_id_index ON " + TABLE_OUTBREAKS + " (" +
            "_outbreak_id" + ")";

    String CREATE_OUTBREAKS_MODIFIED_DATE_INDEX = "CREATE INDEX " +
            "last_modified_date_index ON " + TABLE_OUTBREAKS + " (" +
            "modified_date" + ")";

    String CREATE_OUTBREAKS_DANGER_SIGNS_INDEX = "CREATE INDEX " +
            "danger_signs_index ON " + TABLE_OUTBREAKS + " (" +
            "danger_signs" + ")";

    String CREATE_OUTBREAKS_DEHYDRATION_STATUS_INDEX = "CREATE INDEX " +
            "dehydration_status_index ON " + TABLE_OUTBREAKS + " (" +
            "dehydration_status" + ")";

    String CREATE_OUTBREAKS_DISCHARGED_DATE_INDEX = "CREATE INDEX " +
            "discharged_date_index ON " + TABLE_OUTBREAKS + " (" +
            "discharge_date" + ")";

    String CREATE_OUTBREAKS_DISCHARGED_INDEX = "CREATE INDEX " +
            "discharged_index ON " + TABLE_OUTBREAKS + " (" +
            "discharged" + ")";

    String CREATE_OUTBREAKS_ARRIVAL_DATE_INDEX = "CREATE INDEX " +
            "arrival_date_index ON " + TABLE_OUTBREAKS + " (" +
            "arrival_date" + ")";

    String CREATE_OUTBREAKS_LOCAL_VERSION_INDEX = "CREATE INDEX " +
            "local_version_index ON " + TABLE_OUTBREAKS + " (" +
            "local_version" + ")";

    String CREATE_OUTBREAKS_SYNC_STATUS_INDEX = "CREATE INDEX " +
            "sync_status_index ON " + TABLE_OUTBREAKS + " (" +
            "sync_status" + ")";

    String CREATE_OUTBREAKS_TABLE_TEAM_INDEX = "CREATE INDEX " +
            "team_index ON " + TABLE_OUTBREAKS + " (" +
            "team_id" + ")";

    String CREATE_OUTBREAKS_TABLE_HOSPITAL_INDEX = "CREATE INDEX " +
            "hospital_index ON " + TABLE_OUTBREAKS + " (" +
            "hospital_id" + ")";

    String CREATE_OUTBREAKS_TABLE_PROJECT_INDEX = "CREATE INDEX " +
            "project_index ON " + TABLE_OUTBREAKS + " (" +
            "project_id" + ")";

    String CREATE_OUTBREAKS_TABLE_DISTRICT_INDEX = "CREATE INDEX " +
            "ditrict_index ON " + TABLE_OUTBREAKS + "(" +
            "district_id" + ")";

    String CREATE_OUTBREAKS_TABLE_NATION_INDEX = "CREATE INDEX " +
            "nation_index ON " + TABLE_OUTBREAKS + " (" +
            "nation_id" + ")";

    String CREATE_OUTBREAKS_CONFLICT_STATUS_INDEX = "CREATE INDEX " +
            "conflict_status_index ON " + TABLE_OUTBREAKS + " (" +
            "conflict_status" + ")";


    /**
     * The sort fragments are ORDER BY bodies without the keyword itself; this one lists the most
     * recently modified rows first.
     */
    String SORT_ORDER_OUTBREAKS_DEFAULT =
            "modified_date" + " DESC";

    /**
     * Ascending dosage_order, the same first sort key queryCalculation uses, so lower numbers come
     * first.
     */
    String SORT_ORDER_ANTIBIOTICS_DEFAULT =
            "dosage_order" + " ASC";

    String SORT_ORDER_DEFAULT_REVERSE =
            "modified_date" + " ASC";


    /**
     * Newest discharge first, then danger_signs ascending, then newest modification as the final
     * tie-breaker; TIME_DISCHARGE_SORT_ORDER is the same string.
     */
    String DISCHARGE_SORT_ORDER =
            "discharge_date" + " DESC," +
                    "danger_signs" + " ASC, " +
                    "modified_date" + " DESC";

    /**
     * patient_id is TEXT, so it compares character by character: in this descending order '9'
     * comes before '10' because '9' is greater than '1'.
     */
    String ID_WISE_SORT_ORDER = "patient_id" + " DESC," +
            "modified_date" + " DESC";

    /**
     * Highest dehydration_status first; INPATIENT_SORT_ORDER differs only by a space after the
     * first comma and sorts identically.
     */
    String SEVERITY_SORT_ORDER =
            "dehydration_status" + " DESC," +
                    "danger_signs" + " ASC, " +
                    "modified_date" + " DESC";

    String INPATIENT_SORT_ORDER =
            "dehydration_status" + " DESC, " +
                    "danger_signs" + " ASC, " +
                    "modified_date" + " DESC";

    String TIME_DISCHARGE_SORT_ORDER =
            "discharge_date" + " DESC," +
                    "danger_signs" + " ASC, " +
                    "modified_date" + " DESC";

    /**
     * Same pattern as TIME_DISCHARGE_SORT_ORDER but keyed on arrival_date, newest arrival first.
     */
    String TIME_INPATIENT_SORT_ORDER =
            "arrival_date" + " DESC," +
                    "danger_signs" + " ASC, " +
                    "modified_date" + " DESC";

    String TIME_ALL_SORT_ORDER =
            "modified_date" + " DESC";

    /**
     * Sorts the same way as TIME_ALL_SORT_ORDER and SORT_ORDER_OUTBREAKS_DEFAULT; the trailing
     * space does not change the ordering.
     */
    String ALL_SORT_ORDER =
            "modified_date" + " DESC ";

}
