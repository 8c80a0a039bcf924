/*
 * Persists queued PushData requests in one SQLite table and hands them back in groups by status.
 * addRecord inserts a request, populateFromCursor maps any row back into a PushData, and the
 * posting queries select rows by IsBad, PushEnabled and type. updateRecord and
 * updateOutbreakIdforConsent rewrite some columns of the row with the same id, and deleteRecord
 * removes it. addRecord returns the new id without setting it on the object, so a PushData carries
 * its id only after a read or after the caller sets it. A version change drops the table and every
 * queued row with it.
 */
package com.melteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melteto.models.PushData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores queued requests in table "Json" of database "melteto". Each row holds an encrypted JSON
 * body, its URL, method, token and status flags.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 12;
    // Database Name
    private static final String DATABASE_NAME = "melteto";

    // Push data table name
    private static final String TABLE_CONTACTS = "Json";


    // Table column names
    private static final String KEY_ID = "Id";
    /**
     * Column names; populateFromCursor and every query read columns by these names.
     */
    private static final String KEY_JSON = "Json";
    private static final String KEY_ISBAD = "IsBad";
    private static final String KEY_URL = "Url";
    private static final String KEY_METHOD_TYPE = "MethodType";
    private static final String KEY_TOKEN = "AuthToken";
    private static final String KEY_USERNAME = "Username";
    private static final String KEY_TOKEN_REQ = "TokenRequired";
    private static final String KEY_PUSH_ENABLED = "PushEnabled";
    /**
     * Holds the type text; the queries select by 'OUTBREAK', 'INPUT' and 'CONSENTIMAGE'.
     */
    private static final String KEY_TYPE = "type";


    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db)

    {
        // IsBad, MethodType, TokenRequired and PushEnabled are INTEGER columns and the rest are
        // TEXT; Id is assigned by SQLite on insert.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_JSON + " TEXT,"
                + KEY_ISBAD + " INTEGER," + KEY_URL + " TEXT," + KEY_METHOD_TYPE + " INTEGER," + KEY_TOKEN + " TEXT," + KEY_USERNAME
                + " TEXT," + KEY_TOKEN_REQ + " INTEGER,"+KEY_PUSH_ENABLED+" INTEGER, " +KEY_TYPE+ " TEXT"+")";
        db.execSQL(CREATE_CONTACTS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);

        // Create tables again

        onCreate(db);

    }

    /**
     * Copies every column except Id and returns the new row id, or -1 if the insert fails; the
     * passed PushData's id is left unchanged.
     */
    public long addRecord(PushData pushData) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_JSON, pushData.getEncryptedJson());
        values.put(KEY_ISBAD, pushData.getIsBad());
        values.put(KEY_URL, pushData.getUrl());
        values.put(KEY_METHOD_TYPE, pushData.getMethodType());
        values.put(KEY_TOKEN, pushData.getAuthToken());
        values.put(KEY_USERNAME, pushData.getUserName());
        values.put(KEY_TOKEN_REQ, pushData.getIsAuthTokenReq());
        values.put(KEY_PUSH_ENABLED,pushData.getPushEnabled());
        values.put(KEY_TYPE, pushData.getType());

        /*Inserting Row*/
        long id = db.insert(TABLE_CONTACTS, null, values);
        return id;
    }

    public PushData getRecord(long id) {

        SQLiteDatabase db = this.getReadableDatabase();
        // Projects all ten columns by name, so populateFromCursor finds each one.
        Cursor cursor = db.query(TABLE_CONTACTS, new String[]{KEY_ID, KEY_JSON, KEY_ISBAD, KEY_URL, KEY_METHOD_TYPE, KEY_TOKEN, KEY_USERNAME, KEY_TOKEN_REQ,KEY_PUSH_ENABLED, KEY_TYPE,}, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        // Only the first row is mapped; the cursor is closed on both paths, and null is returned
        // when no row has this id.
        if (cursor != null && cursor.moveToFirst()) {
            PushData pushData = populateFromCursor(cursor);
            cursor.close();
            return pushData;
        }
        if (cursor!=null)
        cursor.close();
        return null;
    }

    public void deleteRecord(final PushData pushData) {


        // Uses only the object's id; no other field is matched.
        deleteRecord(pushData.getId());
    }

    public void deleteRecord(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // A missing id deletes zero rows without error; the database is closed afterwards.
        db.delete(TABLE_CONTACTS, KEY_ID + " = ?",
                new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Returns every row whatever its status or type; an empty table gives an empty list.
     */
    public List<PushData> getAllRecords() {
        List<PushData> userList = new ArrayList<PushData>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_CONTACTS;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PushData pushData = populateFromCursor(cursor);
                userList.add(pushData);

            } while (cursor.moveToNext());
        }
        if (cursor!=null)
        cursor.close();

        return userList;
    }



    public List<PushData> getRecordsForPosting() {
        List<PushData> userList = new ArrayList<PushData>();
        // Select query
        String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS + " WHERE " + KEY_ISBAD + " IN (0, 2) AND "+KEY_PUSH_ENABLED+"=1 AND "+KEY_TYPE+" IN ('OUTBREAK','INPUT')";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PushData pushData = populateFromCursor(cursor);

                if(pushData!=null)
                    userList.add(pushData);

            } while (cursor.moveToNext());
        }
        if (cursor!=null)
        cursor.close();
        return userList;
    }


    public List<PushData> getBadRecords() {
        List<PushData> userList = new ArrayList<PushData>();
        // Select query
        String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS + " WHERE " + KEY_ISBAD + "=1 AND "+KEY_TYPE+" IN ('OUTBREAK','INPUT')";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PushData pushData = populateFromCursor(cursor);

                if(pushData!=null)
                    userList.add(pushData);

            } while (cursor.moveToNext());
        }
        if (cursor!=null)
        cursor.close();
        return userList;
    }

    public List<PushData> getConsentImageRecordsForPosting() {
        List<PushData> userList = new ArrayList<PushData>();
        // Select query
        SQLiteDatabase db = this.getWritableDatabase();
        // Same pending IsBad values as getRecordsForPosting, but only for type CONSENTIMAGE, with
        // the type and the flag bound as arguments.
        Cursor cursor = db.query(TABLE_CONTACTS, new String[]{KEY_ID, KEY_JSON, KEY_ISBAD, KEY_URL, KEY_METHOD_TYPE, KEY_TOKEN, KEY_USERNAME, KEY_TOKEN_REQ,KEY_PUSH_ENABLED, KEY_TYPE,}, KEY_ISBAD + " IN (0,2) AND "+ KEY_TYPE+"=? AND "+KEY_PUSH_ENABLED+"=?",
                new String[]{"CONSENTIMAGE", "1"}, null, null, null, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PushData pushData = populateFromCursor(cursor);
                if(pushData!=null)
                    userList.add(pushData);

            } while (cursor.moveToNext());
        }
        if (cursor!=null)
        cursor.close();
        return userList;
    }

    /**
     * Finds each column by name, so it works with both SELECT * and the ten-column projection. The
     * cursor must already sit on a row that has all ten columns, since a missing one gives index
     * -1 and the read fails.
     */
    private PushData populateFromCursor(Cursor cursor) {

        PushData pushData = new PushData();

        int id_index = cursor.getColumnIndex(KEY_ID);
        int json_index = cursor.getColumnIndex(KEY_JSON);
        int push_index = cursor.getColumnIndex(KEY_PUSH_ENABLED);
        int isbad_index = cursor.getColumnIndex(KEY_ISBAD);
        int url_index = cursor.getColumnIndex(KEY_URL);
        int authtoken_index = cursor.getColumnIndex(KEY_TOKEN);
        int tokenreq_index = cursor.getColumnIndex(KEY_TOKEN_REQ);
        int method_index = cursor.getColumnIndex(KEY_METHOD_TYPE);
        int username_index = cursor.getColumnIndex(KEY_USERNAME);
        int type_index = cursor.getColumnIndex(KEY_TYPE);

        pushData.setId(cursor.getInt(id_index));

        pushData.setEncryptedJson(cursor.getString(json_index));
        pushData.setPushEnabled(cursor.getInt(push_index));
        pushData.setIsBad(cursor.getInt(isbad_index));
        pushData.setUrl(cursor.getString(url_index));
        pushData.setAuthToken(cursor.getString(authtoken_index));
        pushData.setIsAuthTokenReq(cursor.getInt(tokenreq_index));
        pushData.setMethodType(cursor.getInt(method_index));
        pushData.setUserName(cursor.getString(username_index));
        pushData.setType(cursor.getString(type_index));


        return pushData;

    }

    // Getting records Count
    public int getRecordsCount() {
        // Counts by running a full SELECT and taking the cursor's row count, so every row is
        // counted whatever its status.
        String countQuery = "SELECT  * FROM " + TABLE_CONTACTS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        if (cursor!=null)
        cursor.close();

        // return count
        return count;
    }

    /**
     * Writes only the JSON and PushEnabled columns of the row with the object's id, and returns
     * the number of rows changed, 0 when the id is missing.
     */
    public int updateOutbreakIdforConsent(PushData pushData) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_JSON, pushData.getEncryptedJson());
        values.put(KEY_PUSH_ENABLED, pushData.getPushEnabled());

        // updating row
        return db.update(TABLE_CONTACTS, values, KEY_ID + " = ?",
                new String[]{String.valueOf(pushData.getId())});
    }

    /**
     * Writes IsBad, JSON, PushEnabled and Url only; method, token, username, token flag and type
     * keep their stored values. Returns the number of rows changed.
     */
    public int updateRecord( PushData pushData) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ISBAD, pushData.getIsBad());
        values.put(KEY_JSON, pushData.getEncryptedJson());
        values.put(KEY_PUSH_ENABLED, pushData.getPushEnabled());
        values.put(KEY_URL, pushData.getUrl());
        // updating row
        return db.update(TABLE_CONTACTS, values, KEY_ID + " = ?",
                new String[]{String.valueOf(pushData.getId())});
    }

}
