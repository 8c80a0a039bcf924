package com.melteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melteto.models.location.Union;
import com.melteto.models.location.Village;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a database of village name -> union name mapping.
 * <p/>
 *
 * Deprecated - !Caution! No longer use this database.
 *
 */
@Deprecated
public class VillageDb extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "region";

    // Table name
    private static final String TABLE_VIILAGE = "villages";

    // Table fields
    private static final String KEY_ID = "Id";
    private static final String COLUMN_UNION = "Union";
    private static final String KEY_UNION = "\"" + COLUMN_UNION + "\"";
    private static final String KEY_VILLAGE = "Village";

    private Logger logger = Logger.getLogger(VillageDb.class.toString());


    public VillageDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_ITEM_DB = "CREATE TABLE IF NOT EXISTS " + TABLE_VIILAGE + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_VILLAGE + " TEXT,"
                + KEY_UNION + " TEXT"
                + ")";
        db.execSQL(CREATE_ITEM_DB);
    }

    // The region file is shared with the other region helpers, and only the first to open it
    // runs onCreate, so each open makes this table when it is missing.
    @Override
    public void onOpen(SQLiteDatabase db) {
        onCreate(db);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIILAGE);

        // Create tables again
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    public long addRecord(Village village) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_UNION, village.getUnion().getName());
        values.put(KEY_VILLAGE, village.getName());

        long result = db.insert(TABLE_VIILAGE, null, values);
        return result;
    }

    public Village getRecordByName(Village village) {
        String selectQuery = "SELECT * FROM " + TABLE_VIILAGE + " WHERE "
                + KEY_VILLAGE + "=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor union_cursor = db.rawQuery(selectQuery, new String[]{village.getName()
                .toUpperCase()});

        if (union_cursor != null && union_cursor.moveToFirst()) {
            Union union = new Union();
            union = Union.newInstance(union_cursor.getString(union_cursor.getColumnIndex
                    (COLUMN_UNION)));
            village.setUnion(union);

            union_cursor.close();
            return village;
        }

        if (union_cursor != null)
            union_cursor.close();

        logger.log(Level.SEVERE, "Unable to find Union");

        return null;
    }

    public List<Village> getVillageRecordsforUnion(Union union) {
        List<Village> villages = new ArrayList<Village>();
        String selectQuery = "SELECT  * FROM " + TABLE_VIILAGE + " WHERE "
                + KEY_UNION + "=?";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{union.getName().toUpperCase()});
        if (cursor.moveToFirst()) {
            do {
                Village village = new Village();
                village.setName(cursor.getString(cursor.getColumnIndex(KEY_VILLAGE)));
                village.setUnion(union);
                // Adding village to list
                villages.add(village);
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();
        db.close();

        return villages;
    }

    // Utility function
    public void forceRecreate() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIILAGE);

        // Create tables again
        onCreate(db);
    }
}
