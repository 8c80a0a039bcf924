/*
 * Keeps country rows, each a country name, ISO code and calling code, in table "codes" of the
 * "countries" SQLite database. addRecord inserts rows; three lookups return the first row matching
 * an ISO code, a country name or a calling code, or null when none matches. Two list queries
 * return every row, or those whose name or calling code contains a given text. A version change,
 * like forceRecreate, drops and rebuilds the table, so every row is lost and must be inserted
 * again.
 */
package com.melteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melteto.models.CallingCode;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallingCodeDb extends SQLiteOpenHelper {

	private Logger logger =Logger.getLogger(CallingCodeDb.class.toString());
	// All Static variables
	// Database Version

	private static final int DATABASE_VERSION = 2;
	// Database Name
	private static final String DATABASE_NAME = "countries";

	// Calling codes table name

	private static final String TABLE_CALLING_CODES = "codes";


	// Table column names
	private static final String KEY_ID = "Id";
	/**
	 * Column names; every query and cursor read finds columns by these names, so renaming one here
	 * renames it everywhere.
	 */
	private static final String KEY_COUNTRY = "Country";
	private static final String KEY_ISO_CODE = "ISOCode";
	private static final String KEY_CALLING_CODE = "CallingCode";



	public CallingCodeDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db)

	{
		// Id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; no other column is unique,
		// so duplicate countries can be stored.
		String CREATE_CALLING_TABLE = "CREATE TABLE " + TABLE_CALLING_CODES + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_COUNTRY + " TEXT,"
				+ KEY_ISO_CODE + " TEXT," + KEY_CALLING_CODE + " TEXT" +")";
		db.execSQL(CREATE_CALLING_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLING_CODES);

		// Create tables again
		onCreate(db);
	}

	/**
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long addRecord(CallingCode country ) {


		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_COUNTRY, country.getCountry());
		values.put(KEY_ISO_CODE, country.getIso_code());
		values.put(KEY_CALLING_CODE, country.getCalling_code());
		/*Inserting Row*/
		long id = db.insert(TABLE_CALLING_CODES, null, values);
		return id;
	}

	public CallingCode getRecord(String iso_code ) {

		// The key is upper-cased before lookup and = compares case-sensitively in SQLite, so "bd"
		// finds only rows stored as "BD"; a null argument throws here.
		String code = iso_code.toUpperCase();
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_CALLING_CODES + " WHERE " + KEY_ISO_CODE + "=?";

		Cursor cursor = null;          //select statement *

		cursor = db.rawQuery(selectQuery, new String[] {code});

		// With duplicate rows only the first returned row is used; the cursor is closed on both
		// paths.
		if (cursor != null&&cursor.moveToFirst()) {
		     /*Wrap in object*/
			int city_index = cursor.getColumnIndex(KEY_COUNTRY);
			int state_index = cursor.getColumnIndex(KEY_ISO_CODE);

			int zip_index = cursor.getColumnIndex(KEY_CALLING_CODE);



			String country = cursor.getString(city_index);
			String iso = cursor.getString(state_index);
			String calling_code = cursor.getString(zip_index);



			cursor.close();
			return (new CallingCode(country, iso, calling_code));


		}
		else {
			if(cursor!=null)
			cursor.close();
			return null;
		}
	}
	/**
	 * Matches the country name exactly and case-sensitively; no upper-casing is applied here.
	 */
	public CallingCode getRecordByCountryName(String country ) {

		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_CALLING_CODES + " WHERE " + KEY_COUNTRY + "=?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] {country});
		if (cursor != null&&cursor.moveToFirst()) {
		     /*Wrap in object*/
			int city_index = cursor.getColumnIndex(KEY_COUNTRY);
			int state_index = cursor.getColumnIndex(KEY_ISO_CODE);

			int zip_index = cursor.getColumnIndex(KEY_CALLING_CODE);



			String country1 = cursor.getString(city_index);
			String iso = cursor.getString(state_index);
			String calling_code = cursor.getString(zip_index);



			cursor.close();
			return (new CallingCode(country1, iso, calling_code));


		}
		else {
			if (cursor!=null)
			cursor.close();
			return null;
		}
	}

	/**
	 * Returns an empty list when the table is empty; the database is closed after the cursor.
	 */
	public List<CallingCode> getAllCountryRecords() {
		List<CallingCode> zipcodeList = new ArrayList<CallingCode>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_CALLING_CODES;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {

				int country_index = cursor.getColumnIndex(KEY_COUNTRY);
				int iso_index = cursor.getColumnIndex(KEY_ISO_CODE);
				int calling_index = cursor.getColumnIndex(KEY_CALLING_CODE);


				String country = cursor.getString(country_index);


				String iso = cursor.getString(iso_index);
				String calling = cursor.getString(calling_index);

				CallingCode callingCode = new CallingCode(country, iso, calling);
				zipcodeList.add(callingCode);
			} while (cursor.moveToNext());

		}
		if (cursor!=null)
		cursor.close();
		db.close();
		return zipcodeList;
	}

	public List<CallingCode> getAllMatchingCountryRecords(String matching_text) {
		// Wrapping in % turns LIKE into a substring match after trimming: " ban " becomes "%ban%".
		// SQLite LIKE ignores ASCII case, and % or _ in the input still act as wildcards.
		String matching_text_format = "%"+matching_text.trim()+"%";
		List<CallingCode> zipcodeList = new ArrayList<CallingCode>();
		// Select matching rows
		String selectQuery = "SELECT  * FROM " + TABLE_CALLING_CODES+ " WHERE "+ KEY_COUNTRY+" LIKE ? OR "+KEY_CALLING_CODE+" LIKE ?";

		SQLiteDatabase db = this.getReadableDatabase();
		// The same pattern is bound to both placeholders, so input "88" matches any calling code
		// containing 88 as well as any country name containing it.
		Cursor cursor = db.rawQuery(selectQuery, new String[] {matching_text_format, matching_text_format});

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {

				int country_index = cursor.getColumnIndex(KEY_COUNTRY);
				int iso_index = cursor.getColumnIndex(KEY_ISO_CODE);
				int calling_index = cursor.getColumnIndex(KEY_CALLING_CODE);


				String country = cursor.getString(country_index);


				String iso = cursor.getString(iso_index);
				String calling = cursor.getString(calling_index);

				CallingCode callingCode = new CallingCode(country, iso, calling);
				zipcodeList.add(callingCode);
			} while (cursor.moveToNext());

		}
		if (cursor!=null)
		cursor.close();
		db.close();
		return zipcodeList;
	}

	/**
	 * Compares the argument with the calling code column exactly, and logs at SEVERE before
	 * returning null when nothing matches.
	 */
	public CallingCode getRecordByCallingCode(String iso_code) {


		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_CALLING_CODES + " WHERE " + KEY_CALLING_CODE + "=?" ;

		Cursor cursor = db.rawQuery(selectQuery, new String[] {iso_code});
		if (cursor != null&&cursor.moveToFirst()) {
		     /*Wrap in object*/
			int city_index = cursor.getColumnIndex(KEY_COUNTRY);
			int state_index = cursor.getColumnIndex(KEY_ISO_CODE);

			int zip_index = cursor.getColumnIndex(KEY_CALLING_CODE);



			String country = cursor.getString(city_index);
			String iso = cursor.getString(state_index);
			String calling_code = cursor.getString(zip_index);



			cursor.close();
			return (new CallingCode(country, iso, calling_code));


		}
		else {
			if(cursor!=null)
			cursor.close();
			logger.log(Level.SEVERE,"Unable to find weight distribution");
			return null;
		}
	}

	/**
	 * Drops and rebuilds the table without changing the version, leaving it empty until rows are
	 * added again.
	 */
	public void forceRecreate() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLING_CODES);
		onCreate(db);
	}


}
