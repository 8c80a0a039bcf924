/*
 * Creates and upgrades the SQLite file behind the provider: an indexed outbreak_sync table and
 * four antibiotic tables. SQLiteOpenHelper calls onCreate for a new file, onUpgrade when the
 * stored version is below VERSION, and onOpen on every open. Both onCreate and onOpen store the
 * handle in a static field that getDatabase returns. The antibiotic DDL appears twice, in onCreate
 * and in the version-9 upgrade step, and the two copies must match so that new and upgraded
 * installs end up with the same schema.
 */
package com.melteto.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database access for the OutbreakItemsProvider.
 */
public class OutbreakItemsOpenHelper extends SQLiteOpenHelper {
    private static final String NAME = "outbreakitems.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers on the next
     * open; a schema change for the new number needs its own case in onUpgrade.
     */
    private static final int VERSION = 9;
    /**
     * The upgrade step that rebuilds the antibiotic tables; it equals VERSION, so every install
     * below 9 runs it.
     */
    private static final int LATEST_ANTIBIOTIC_CHANGE = 9;

    /**
     * Set in onCreate and again in onOpen each time this process opens the database, so it
     * refers to the most recently opened handle.
     */
    private static SQLiteDatabase sqliteDatabase;

    /**
     * Only records the name and version: the file is opened, created or upgraded on the first
     * getReadableDatabase or getWritableDatabase call, which the provider makes on each request.
     */
    public OutbreakItemsOpenHelper(Context context) {
	super(context, NAME, null, VERSION);
    }

    /**
     * Static, so every helper instance shares the value; it is null until onCreate or onOpen has
     * run in this process.
     */
    public static SQLiteDatabase getDatabase(){
        return sqliteDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Stored before any table exists; SQLiteOpenHelper calls onOpen afterwards, which stores
        // the handle again.
        sqliteDatabase = db;

        //create outbreak table.
        db.execSQL("CREATE TABLE outbreak_sync("
                + "_id INTEGER PRIMARY KEY,"
                + "_outbreak_id INTEGER,"
                + "team_id INTEGER,"
                + "hospital_id INTEGER,"
                + "project_id INTEGER,"
                + "district_id INTEGER,"
                + "nation_id INTEGER,"
                + "local_json TEXT,"
                + "server_json TEXT,"
                + "dehydration_status INTEGER,"
                + "danger_signs INTEGER,"
                + "modified_date INTEGER,"
                + "modified_by TEXT,"
                + "discharge_date INTEGER,"
                + "discharged INTEGER,"
                + "arrival_date INTEGER,"
                + "server_version INTEGER,"
                + "local_version INTEGER,"
                + "sync_status INTEGER,"
                + "conflict_status INTEGER,"
                + "old_server_json TEXT,"
                + "name TEXT,"
                + "patient_id TEXT,"
                + "is_deleted INTEGER,"
                + "scan TEXT,"
                + "keep_offline INTEGER)");
        //create indexes
        db.execSQL("CREATE INDEX ditrict_index ON outbreak_sync"
                + "(district_id)");
        // These indexes cover the columns the provider filters or sorts on, such as _outbreak_id
        // and local_version for the latest-version join and modified_date for the default internal
        // sort, along with the status and date columns.
        db.execSQL("CREATE INDEX hospital_index ON outbreak_sync "
                + "(hospital_id)");
        db.execSQL("CREATE INDEX team_index ON outbreak_sync "
                + "(team_id)");
        db.execSQL("CREATE INDEX nation_index ON outbreak_sync "
                + "(nation_id)");
        db.execSQL("CREATE INDEX outbreak_id_index ON outbreak_sync "
                + "(_outbreak_id)");
        db.execSQL("CREATE INDEX local_version_index ON outbreak_sync "
                + "(local_version)");
        db.execSQL("CREATE INDEX conflict_status_index ON outbreak_sync "
                + "(conflict_status)");
        db.execSQL("CREATE INDEX sync_status_index ON outbreak_sync "
                + "(sync_status)");
        db.execSQL("CREATE INDEX last_modified_date_index ON outbreak_sync "
                + "(modified_date)");
        db.execSQL("CREATE INDEX dehydration_status_index ON outbreak_sync "
                + "(dehydration_status)");
        db.execSQL("CREATE INDEX danger_signs_index ON outbreak_sync "
                + "(danger_signs)");
        db.execSQL("CREATE INDEX discharged_date_index ON outbreak_sync "
                + "(discharge_date)");
        db.execSQL("CREATE INDEX discharged_index ON outbreak_sync "
                + "(discharged)");
        db.execSQL("CREATE INDEX arrival_date_index ON outbreak_sync "
                + "(arrival_date)");

        //create antibiotic table
        db.execSQL("CREATE TABLE antibiotics_conditions(" +
                "_id INTEGER PRIMARY KEY," +
                "antibiotic_group INTEGER," +
                "bloody INTEGER," +
                "watery INTEGER," +
                "dehydration INTEGER," +
                "malnutrition INTEGER," +
                "max_age INTEGER," +
                "min_age INTEGER" +
                ");");
        // Its two INTEGER columns match Antibiotic.GroupNationManyToMany.
        db.execSQL("CREATE TABLE antibiotics_many_to_many(" +
                "_id INTEGER PRIMARY KEY," +
                "antibioticsconditions INTEGER," +
                "antibioticnationmapping INTEGER" +
                ");");
        // Its columns match Antibiotic.MetaData.
        db.execSQL("CREATE TABLE antibiotics_meta_data(" +
                "_id INTEGER PRIMARY KEY," +
                "antibiotic_id INTEGER," +
                "antibiotic_name TEXT," +
                "antibiotic_rate INTEGER," +
                "dosage_text TEXT," +
                "antibiotic_category TEXT," +
                "safety_measure INTEGER" +
                ");");
        // Its columns match Antibiotic.NationMapping.
        db.execSQL("CREATE TABLE antibiotics_nation_mapping(" +
                "_id INTEGER PRIMARY KEY," +
                "antibiotic INTEGER," +
                "nation TEXT," +
                "self_id INTEGER," +
                "dosage_order INTEGER" +
                ");");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Stored again on every open, so getDatabase also works for an existing file where
        // onCreate never ran.
        sqliteDatabase = db;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int curVer, int newVer) {
	    // Applies each later version in turn: going from 7 to 9 runs step 8, which matches no
	    // case, then step 9, which rebuilds the antibiotic tables; outbreak_sync and its indexes
	    // are never touched here.
	    for (int version = curVer + 1; version <= newVer; version++) {
            switch (version) {
                case LATEST_ANTIBIOTIC_CHANGE:
                    // Dropping discards every antibiotic row, so the tables come back empty; IF
                    // EXISTS lets this run on files that never had a given table.
                    db.execSQL("DROP TABLE IF EXISTS antibiotics_conditions");
                    db.execSQL("DROP TABLE IF EXISTS antibiotics_many_to_many");
                    db.execSQL("DROP TABLE IF EXISTS antibiotics_meta_data");
                    db.execSQL("DROP TABLE IF EXISTS antibiotics_nation_mapping");

                    // Same definitions as in onCreate; change both copies together.
                    db.execSQL("CREATE TABLE antibiotics_conditions(" +
                            "_id INTEGER PRIMARY KEY," +
                            "antibiotic_group INTEGER," +
                            "bloody INTEGER," +
                            "watery INTEGER," +
                            "dehydration INTEGER," +
                            "malnutrition INTEGER," +
                            "max_age INTEGER," +
                            "min_age INTEGER" +
                            ");");
                    db.execSQL("CREATE TABLE antibiotics_many_to_many(" +
                            "_id INTEGER PRIMARY KEY," +
                            "antibioticsconditions INTEGER," +
                            "antibioticnationmapping INTEGER" +
                            ");");
                    db.execSQL("CREATE TABLE antibiotics_meta_data(" +
                            "_id INTEGER PRIMARY KEY," +
                            "antibiotic_id INTEGER," +
                            "antibiotic_name TEXT," +
                            "antibiotic_rate INTEGER," +
                            "dosage_text TEXT," +
                            "antibiotic_category TEXT," +
                            "safety_measure INTEGER" +
                            ");");
                    db.execSQL("CREATE TABLE antibiotics_nation_mapping(" +
                            "_id INTEGER PRIMARY KEY," +
                            "antibiotic INTEGER," +
                            "nation TEXT," +
                            "self_id INTEGER," +
                            "dosage_order INTEGER" +
                            ");");

                    // Versions with no schema change land here and do nothing; the version-9 case
                    // also reaches this line because it has no break of its own.
                    default:
                        break;
            }
        }
    }
}
