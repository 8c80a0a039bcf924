/*
 * Stores weight percentile reference charts in the "distribution" table of the "weight_percentile"
 * database. Each row holds a gender, distribution type and unit plus fourteen percentile values in
 * columns P1 through P999. addRecord inserts a chart, and getRecord takes a WeightPercentileChart
 * with its key fields set, finds the row matching those three integers and copies all fourteen
 * values into the same object. createWeighTable holds the schema for both onCreate and
 * forceRecreate, which drops the table and rebuilds it empty.
 */
package com.melteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melteto.models.WeightPercentileChart;

import java.util.logging.Logger;

/**
 * This database holds the Weight Percentile chart information, one row per gender,
 * distribution type and distribution unit.
 *
 */
public class WeightPercentileChartDb extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "weight_percentile";

    // Table name
    private static final String TABLE_WEIGHT = "distribution";

    // Column
    private static final String KEY_ID = "Id";
    /**
     * These three columns are the lookup key. They are INTEGER and concatenated unquoted into
     * getRecord's query, so their getters must give numbers.
     */
    private static final String KEY_GENDER = "Gender";
    private static final String KEY_WEIGHT_DISTRIBUTION_TYPE = "WeightDistributionType";
    private static final String KEY_WEIGHT_DISTRIBUTION_UNIT = "WeightDistributionUnit";

    //Percentile notation.

    private static final String KEY_P_1 = "P1";
    private static final String KEY_P_3 = "P3";
    private static final String KEY_P_5 = "P5";
    private static final String KEY_P_10 = "P10";
    private static final String KEY_P_15 = "P15";
    private static final String KEY_P_25 = "P25";
    private static final String KEY_P_50 = "P50";
    private static final String KEY_P_75 = "P75";
    private static final String KEY_P_85 = "P85";
    private static final String KEY_P_90 = "P90";
    private static final String KEY_P_95 = "P95";
    private static final String KEY_P_97 = "P97";
    private static final String KEY_P_99 = "P99";
    private static final String KEY_P_999 = "P999";

    private Logger logger = Logger.getLogger(WeightChartDb.class.toString());

    /**
     * The file name "weight_percentile" differs from WeightChartDb's "weight", so the two tables
     * both named distribution live in separate databases and do not collide.
     */
    public WeightPercentileChartDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        createWeighTable(db);
    }

    /**
     * Raising DATABASE_VERSION runs this on existing installs, dropping the table and all
     * percentile rows before recreating it empty.
     */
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
    public long addRecord(WeightPercentileChart weightDistribution) {
        // Id is omitted, so SQLite assigns the rowid that insert returns, or -1 on failure. The
        // key columns are not unique, so repeated calls for one gender, type and unit add
        // duplicate rows.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_GENDER, weightDistribution.getGender());
        values.put(KEY_WEIGHT_DISTRIBUTION_TYPE, weightDistribution.getDistributionType());
        values.put(KEY_WEIGHT_DISTRIBUTION_UNIT, weightDistribution.getDistributionUnit());
        values.put(KEY_P_1, weightDistribution.getP1());
        values.put(KEY_P_3, weightDistribution.getP3());
        values.put(KEY_P_5, weightDistribution.getP5());
        values.put(KEY_P_10, weightDistribution.getP10());
        values.put(KEY_P_15, weightDistribution.getP15());
        values.put(KEY_P_25, weightDistribution.getP25());
        values.put(KEY_P_50, weightDistribution.getP50());
        values.put(KEY_P_75, weightDistribution.getP75());
        values.put(KEY_P_85, weightDistribution.getP85());
        values.put(KEY_P_90, weightDistribution.getP90());
        values.put(KEY_P_95, weightDistribution.getP95());
        values.put(KEY_P_97, weightDistribution.getP97());
        values.put(KEY_P_99, weightDistribution.getP99());
        values.put(KEY_P_999, weightDistribution.getP999());

        long result = db.insert(TABLE_WEIGHT, null, values);
        return result;
    }

    // Get a chart by a weight object
    public WeightPercentileChart getRecord(WeightPercentileChart weightDistribution) {
        // For example, gender 2, type 1 and unit 1 give the clause Gender=2 AND
        // WeightDistributionType=1 AND WeightDistributionUnit=1. With duplicates, the first row
        // returned is used.
        String selectQuery = "SELECT  * FROM " + TABLE_WEIGHT + " WHERE "
                + KEY_GENDER + "=" + weightDistribution.getGender() + " AND "
                + KEY_WEIGHT_DISTRIBUTION_TYPE + "=" + weightDistribution.getDistributionType()
                + " AND " + KEY_WEIGHT_DISTRIBUTION_UNIT + "=" + weightDistribution
                .getDistributionUnit();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Each of the fourteen columns is read with getDouble into the matching setter of the
        // argument itself, and the key fields are not touched.
        if (cursor != null && cursor.moveToFirst()) {
            weightDistribution.setP1(cursor.getDouble(cursor.getColumnIndex(KEY_P_1)));
            weightDistribution.setP3(cursor.getDouble(cursor.getColumnIndex(KEY_P_3)));
            weightDistribution.setP5(cursor.getDouble(cursor.getColumnIndex(KEY_P_5)));
            weightDistribution.setP10(cursor.getDouble(cursor.getColumnIndex(KEY_P_10)));
            weightDistribution.setP15(cursor.getDouble(cursor.getColumnIndex(KEY_P_15)));
            weightDistribution.setP25(cursor.getDouble(cursor.getColumnIndex(KEY_P_25)));
            weightDistribution.setP50(cursor.getDouble(cursor.getColumnIndex(KEY_P_50)));
            weightDistribution.setP75(cursor.getDouble(cursor.getColumnIndex(KEY_P_75)));
            weightDistribution.setP85(cursor.getDouble(cursor.getColumnIndex(KEY_P_85)));
            weightDistribution.setP90(cursor.getDouble(cursor.getColumnIndex(KEY_P_90)));
            weightDistribution.setP95(cursor.getDouble(cursor.getColumnIndex(KEY_P_95)));
            weightDistribution.setP97(cursor.getDouble(cursor.getColumnIndex(KEY_P_97)));
            weightDistribution.setP99(cursor.getDouble(cursor.getColumnIndex(KEY_P_99)));
            weightDistribution.setP999(cursor.getDouble(cursor.getColumnIndex(KEY_P_999)));

            cursor.close();

            // The returned chart is the same object that was passed in, not a copy.
            return weightDistribution;
        }

        if (cursor != null)
            cursor.close();

        // Null means no row has that key, and the argument keeps its earlier percentile values.
        return null;
    }

    // Utility functions
    private void createWeighTable(SQLiteDatabase db) {
        // Id as INTEGER PRIMARY KEY is the rowid and fills itself, and the percentiles are REAL.
        // Without IF NOT EXISTS this fails if the table is present, so callers must drop it first,
        // as forceRecreate does, or call it only on a new file, as onCreate does.
        String CREATE_WEIGHT_DISTRIBUTION_TABLE = "CREATE TABLE " + TABLE_WEIGHT + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_GENDER + " INTEGER,"
                + KEY_WEIGHT_DISTRIBUTION_TYPE + " INTEGER,"
                + KEY_WEIGHT_DISTRIBUTION_UNIT + " INTEGER,"
                + KEY_P_1 + " REAL,"
                + KEY_P_3 + " REAL,"
                + KEY_P_5 + " REAL,"
                + KEY_P_10 + " REAL,"
                + KEY_P_15 + " REAL,"
                + KEY_P_25 + " REAL,"
                + KEY_P_50 + " REAL,"
                + KEY_P_75 + " REAL,"
                + KEY_P_85 + " REAL,"
                + KEY_P_90 + " REAL,"
                + KEY_P_95 + " REAL,"
                + KEY_P_97 + " REAL,"
                + KEY_P_99 + " REAL,"
                + KEY_P_999 + " REAL"
                + ")";
        db.execSQL(CREATE_WEIGHT_DISTRIBUTION_TABLE);
    }

    /**
     * Removes every stored percentile chart, so getRecord returns null for all keys until
     * addRecord reloads them.
     */
    public void forceRecreate() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEIGHT);

        // Create tables again
        createWeighTable(db);

    }
}
