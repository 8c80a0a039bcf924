/*
 * Keeps a place hierarchy of nation, district, upazilla, union and village as flat rows of table
 * region_map in the region SQLite database. addRecord stores one full path per row. Each list
 * method returns the distinct names one level below a given parent, so the methods chain level by
 * level, each result naming the parent for the next query. A version change or forceRecreate drops
 * the table and its rows, and onOpen recreates it when missing.
 */
package com.melteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melteto.models.location.District;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DistrictDb extends SQLiteOpenHelper {

	private Logger logger =Logger.getLogger(DistrictDb.class.toString());
	// All Static variables
	// Database Version

	private static final int DATABASE_VERSION = 4;
	// Database Name
	private static final String DATABASE_NAME = "region";

	// Region table name

	private static final String TABLE_DISTRICT = "region_map";


	// Table column names
	private static final String KEY_ID = "Id";
	private static final String KEY_NATION = "Nation";
	private static final String KEY_DISTRICT = "District";
	private static final String KEY_UPAZILLA = "Upazilla";
	private static final String KEY_UNION = "Union_name";
	private static final String KEY_VILLAGE = "Village";



	/**
	 * Text for the Nation column; queries compare nation names exactly.
	 */
	public static final String NATION_BNG = "Bangladesh";
	public static final String NATION_HAITI = "Haiti";



	public DistrictDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db)

	{
		// IF NOT EXISTS lets onOpen run this on every open without failing on an existing table.
		String CREATE_DISTRICT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_DISTRICT + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NATION + " TEXT,"
				+ KEY_DISTRICT + " TEXT," + KEY_UPAZILLA + " TEXT," + KEY_UNION + " TEXT," + KEY_VILLAGE + " TEXT" +")";
		db.execSQL(CREATE_DISTRICT_TABLE);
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
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DISTRICT);

		// Create tables again
		onCreate(db);
	}

	/**
	 * Every call adds a row, even for a repeated path; the DISTINCT queries fold repeats together.
	 * Returns the row id, or -1 on failure.
	 */
	public long addRecord(District district ) {


		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_NATION, district.getNation_name());
		values.put(KEY_DISTRICT, district.getDistrict_name());
		values.put(KEY_UPAZILLA, district.getUpazilla_name());
		values.put(KEY_UNION, district.getUnion_name());
		values.put(KEY_VILLAGE, district.getVillage_name());
		/*Inserting Row*/
		long id = db.insert(TABLE_DISTRICT, null, values);
		return id;
	}


	public List<String> getAllNation() {
		SQLiteDatabase db = this.getReadableDatabase();
		List<String> nation_list = new ArrayList<>();
		// Unlike the other lists, nations get no ORDER BY, so their order is whatever SQLite
		// returns.
		String selectQuery = "SELECT DISTINCT "+KEY_NATION+" FROM " + TABLE_DISTRICT;

		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {


				int nation_index = cursor.getColumnIndex(KEY_NATION);

				String nation = cursor.getString(nation_index);

				nation_list.add(nation);
			} while (cursor.moveToNext());

		}
		if (cursor!=null)
		cursor.close();
		// Each list method closes the database after reading, so the next call opens it again.
		db.close();
		return nation_list;
	}

	public List<String> getAllDistrict(String nation) {
		SQLiteDatabase db = this.getReadableDatabase();
		List<String> district_list = new ArrayList<>();


		// Example: with two rows for district B and one for district A under nation N, passing N
		// returns [A, B].
		String selectQuery = "SELECT DISTINCT "+KEY_DISTRICT+" FROM " + TABLE_DISTRICT+ " where " + KEY_NATION + "=? ORDER BY "+KEY_DISTRICT;

		Cursor cursor = db.rawQuery(selectQuery, new String[] {nation});
		if (cursor.moveToFirst()) {
			do {


				int district_index = cursor.getColumnIndex(KEY_DISTRICT);

				String upazilla = cursor.getString(district_index);

				district_list.add(upazilla);
			} while (cursor.moveToNext());

		}
		if (cursor!=null)
		cursor.close();
		db.close();
		return district_list;
	}

	public List<String> getAllUpazillainDistrict(String district) {
		SQLiteDatabase db = this.getReadableDatabase();
		List<String> district_list = new ArrayList<>();


		// Filters by district name alone, so a district name shared by two nations merges their
		// upazillas.
		String selectQuery = "SELECT DISTINCT "+KEY_UPAZILLA+" FROM " + TABLE_DISTRICT+ " WHERE " + KEY_DISTRICT + "=? ORDER BY "+KEY_UPAZILLA;

		Cursor cursor = db.rawQuery(selectQuery, new String[] {district});
		if (cursor.moveToFirst()) {
			do {


				int district_index = cursor.getColumnIndex(KEY_UPAZILLA);

				String upazilla = cursor.getString(district_index);

				district_list.add(upazilla);
			} while (cursor.moveToNext());

		}
		if (cursor!=null)
		cursor.close();
		db.close();
		return district_list;
	}

	public List<String> getAllUnionsInUpazilla(String upazilla, String district) {
		SQLiteDatabase db = this.getReadableDatabase();
		List<String> district_list = new ArrayList<>();


		// Unions are filtered by the upazilla and district pair, so equal upazilla names in
		// different districts stay apart.
		String selectQuery = "SELECT DISTINCT "+KEY_UNION+" FROM " + TABLE_DISTRICT+ " WHERE " + KEY_UPAZILLA + "=? AND "+KEY_DISTRICT+"=? ORDER BY "+KEY_UNION;

		Cursor cursor = db.rawQuery(selectQuery, new String[] {upazilla, district});
		if (cursor.moveToFirst()) {
			do {


				int district_index = cursor.getColumnIndex(KEY_UNION);

				String upazilla_name = cursor.getString(district_index);

				district_list.add(upazilla_name);
			} while (cursor.moveToNext());

		}
		if (cursor!=null)
		cursor.close();
		db.close();
		return district_list;
	}



	public List<String> getAllVillagesInUnion(String union, String upazilla) {
		SQLiteDatabase db = this.getReadableDatabase();
		List<String> district_list = new ArrayList<>();



		// Villages are filtered by union and upazilla but not district, so unions with the same
		// union and upazilla names in different districts share one list.
		String selectQuery = "SELECT DISTINCT "+KEY_VILLAGE+" FROM " + TABLE_DISTRICT+ " WHERE " + KEY_UNION + "=? and "+KEY_UPAZILLA+"=? ORDER BY "+KEY_VILLAGE;

		Cursor cursor = db.rawQuery(selectQuery, new String[] {union, upazilla});

		if (cursor.moveToFirst()) {
			do {


				int district_index = cursor.getColumnIndex(KEY_VILLAGE);

				String upazilla_name = cursor.getString(district_index);

				district_list.add(upazilla_name);
			} while (cursor.moveToNext());

		}
		if (cursor!=null)
		cursor.close();
		db.close();
		return district_list;
	}

	/**
	 * Drops and rebuilds the table at the same version, leaving it empty until addRecord fills it
	 * again.
	 */
	public void forceRecreate() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DISTRICT);
		onCreate(db);
	}


}
