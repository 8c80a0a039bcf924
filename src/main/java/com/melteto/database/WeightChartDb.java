/*
 * Stores z-score reference charts in the "distribution" table of the "weight" database. Each row
 * holds a gender, distribution type and unit plus nine standard-deviation cut-offs from SD4neg to
 * SD4. addRecord inserts one chart, and getRecord takes a WeightChart whose three key fields are
 * set, finds the row with those integers and copies the nine cut-offs into that same object.
 * forceRecreate drops and rebuilds the table through createWeighTable, the same method onCreate
 * uses, which leaves the table empty for new addRecord calls.
 */
package com.melteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melteto.models.WeightChart;

import java.util.logging.Logger;

/**
 * This database holds the ZScore chart related information, one row per gender,
 * distribution type and distribution unit.
 *
 */
public class WeightChartDb extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "weight";

    // Table name
    private static final String TABLE_WEIGHT = "distribution";

    // Column
    private static final String KEY_ID = "Id";
    /**
     * Gender, type and unit are stored as INTEGER and compared unquoted in getRecord, so their
     * getters must give numbers.
     */
    private static final String KEY_GENDER = "Gender";
    private static final String KEY_WEIGHT_DISTRIBUTION_TYPE = "WeightDistributionType";
    private static final String KEY_WEIGHT_DISTRIBUTION_UNIT = "WeightDistributionUnit";

    //Zscore/SD (Standard deviation) notation.

    private static final String KEY_SD_4_NEG = "SD4neg";
    private static final String KEY_SD_3_NEG = "SD3neg";
    private static final String KEY_SD_2_NEG = "SD2neg";
    private static final String KEY_SD_1_NEG = "SD1neg";
    private static final String KEY_SD_0 = "SD0";

    private static final String KEY_SD_1 = "SD1";
    private static final String KEY_SD_2 = "SD2";
    private static final String KEY_SD_3 = "SD3";
    private static final String KEY_SD_4 = "SD4";

    private static final String KEY_MALNUTRITION_WEIGHT = "MalnutritionWeight";

    private static final String KEY_NORMAL_WEIGHT = "NormalWeight";

    private Logger logger = Logger.getLogger(WeightChartDb.class.toString());

    /**
     * Raising DATABASE_VERSION makes the helper run onUpgrade on existing installs, which drops
     * the table and every stored chart.
     */
    public WeightChartDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        createWeighTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEIGHT);

        // Create tables again
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Add a chart
    public long addRecord(WeightChart weightDistribution) {
        // Id is left out, so SQLite assigns the next rowid and insert returns it, or -1 on
        // failure. No constraint blocks a second row with the same gender, type and unit, and
        // getRecord would then use whichever row the query returns first.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_GENDER, weightDistribution.getGender());
        values.put(KEY_WEIGHT_DISTRIBUTION_TYPE, weightDistribution.getDistributionType());
        values.put(KEY_WEIGHT_DISTRIBUTION_UNIT, weightDistribution.getDistributionUnit());
        values.put(KEY_SD_4_NEG, weightDistribution.getSd4neg());
        values.put(KEY_SD_3_NEG, weightDistribution.getSd3neg());
        values.put(KEY_SD_2_NEG, weightDistribution.getSd2neg());
        values.put(KEY_SD_1_NEG, weightDistribution.getSd1neg());
        values.put(KEY_SD_0, weightDistribution.getSd0());
        values.put(KEY_SD_1, weightDistribution.getSd1());
        values.put(KEY_SD_2, weightDistribution.getSd2());
        values.put(KEY_SD_3, weightDistribution.getSd3());
        values.put(KEY_SD_4, weightDistribution.getSd4());

        long result = db.insert(TABLE_WEIGHT, null, values);
        return result;
    }

    // Get a chart by a weight object
    public WeightChart getRecord(WeightChart weightDistribution) {
        // The three key values are concatenated into the where clause, e.g. gender 1, type 2 and
        // unit 0 give Gender=1 AND WeightDistributionType=2 AND WeightDistributionUnit=0.
        String selectQuery = "SELECT  * FROM " + TABLE_WEIGHT + " WHERE "
                + KEY_GENDER + "=" + weightDistribution.getGender() + " AND "
                + KEY_WEIGHT_DISTRIBUTION_TYPE + "=" + weightDistribution.getDistributionType()
                + " AND " + KEY_WEIGHT_DISTRIBUTION_UNIT + "=" + weightDistribution
                .getDistributionUnit();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // A match fills the nine SD fields of the passed object and returns that same object, so
        // the caller's argument is changed while its key fields stay as given.
        if (cursor != null && cursor.moveToFirst()) {
            weightDistribution.setSd4neg(cursor.getDouble(cursor.getColumnIndex(KEY_SD_4_NEG)));
            weightDistribution.setSd3neg(cursor.getDouble(cursor.getColumnIndex(KEY_SD_3_NEG)));
            weightDistribution.setSd2neg(cursor.getDouble(cursor.getColumnIndex(KEY_SD_2_NEG)));
            weightDistribution.setSd1neg(cursor.getDouble(cursor.getColumnIndex(KEY_SD_1_NEG)));
            weightDistribution.setSd0(cursor.getDouble(cursor.getColumnIndex(KEY_SD_0)));
            weightDistribution.setSd1(cursor.getDouble(cursor.getColumnIndex(KEY_SD_1)));
            weightDistribution.setSd2(cursor.getDouble(cursor.getColumnIndex(KEY_SD_2)));
            weightDistribution.setSd3(cursor.getDouble(cursor.getColumnIndex(KEY_SD_3)));
            weightDistribution.setSd4(cursor.getDouble(cursor.getColumnIndex(KEY_SD_4)));

            cursor.close();

            return weightDistribution;
        }

        if (cursor != null)
            cursor.close();

        // No matching row gives null, and the argument's SD fields are left as they were.
        return null;
    }

    // Utility functions
    private void createWeighTable(SQLiteDatabase db) {
        // Id as INTEGER PRIMARY KEY fills itself, key columns are INTEGER, and cut-offs are REAL
        // and read back with getDouble. The plain CREATE TABLE needs the table to be absent, which
        // holds in onCreate on a new file and in forceRecreate after its drop.
        String CREATE_WEIGHT_DISTRIBUTION_TABLE = "CREATE TABLE " + TABLE_WEIGHT + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_GENDER + " INTEGER,"
                + KEY_WEIGHT_DISTRIBUTION_TYPE + " INTEGER,"
                + KEY_WEIGHT_DISTRIBUTION_UNIT + " INTEGER,"
                + KEY_SD_4_NEG + " REAL,"
                + KEY_SD_3_NEG + " REAL,"
                + KEY_SD_2_NEG + " REAL,"
                + KEY_SD_1_NEG + " REAL,"
                + KEY_SD_0 + " REAL,"
                + KEY_SD_1 + " REAL,"
                + KEY_SD_2 + " REAL,"
                + KEY_SD_3 + " REAL,"
                + KEY_SD_4 + " REAL"
                + ")";
        db.execSQL(CREATE_WEIGHT_DISTRIBUTION_TABLE);
    }

    /**
     * After this, every lookup returns null until the charts are added again.
     */
    public void forceRecreate() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEIGHT);

        // Create tables again
        createWeighTable(db);

    }
}
