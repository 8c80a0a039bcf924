/*
 * A deprecated helper for the upazillas table in the shared "region" SQLite file, where each row
 * holds an upazilla code, its district name and the upazilla name. addRecord inserts one upazilla,
 * getUpazillaRecordsforDistrict lists those of a district matched by upper-cased name, and
 * forceRecreate empties the table.
 */
package com.melteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melteto.models.location.District;
import com.melteto.models.location.Upazilla;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

@Deprecated
public class UpazillaDb extends SQLiteOpenHelper{
	private static final int DATABASE_VERSION = 1;
	
	private static final String DATABASE_NAME = "region";
	
	private static final String TABLE_UPAZILLA = "upazillas";
	
	private static final String KEY_CODE = "Code";
	private static final String KEY_UPAZILLA = "Upazilla";
	private static final String KEY_DISTRICT = "District";
	
	public UpazillaDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		
	}
	
	private Logger logger = Logger.getLogger(UpazillaDb.class.toString());
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Code is the INTEGER PRIMARY KEY, so the upazilla code is the rowid. A second insert with
		// the same code fails and returns -1.
		String CREATE_TABLE_UPAZILLAS = "CREATE TABLE IF NOT EXISTS " + TABLE_UPAZILLA + "(" + KEY_CODE + " INTEGER PRIMARY KEY," + KEY_DISTRICT
                + " TEXT," + KEY_UPAZILLA + " TEXT" + ")";
		
		db.execSQL(CREATE_TABLE_UPAZILLAS);
	}
	
	// The region file is shared with the other region helpers, and only the first to open it
	// runs onCreate, so each open makes this table when it is missing.
	@Override
	public void onOpen(SQLiteDatabase db) {
		// Because of IF NOT EXISTS, this call is harmless once the table exists.
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPAZILLA);
		
		// Create new tables
		onCreate(db);
	}
	
	/**
	 * Requires upazilla.getDistrict() to be set. The district name is stored as given, but lookups
	 * below compare against its upper-cased form.
	 */
	public long addRecord(Upazilla upazilla) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_CODE, upazilla.getCode());
		values.put(KEY_DISTRICT, upazilla.getDistrict().getDistrict_name());
		values.put(KEY_UPAZILLA, upazilla.getName());
		
		
		
		// insert into row and return
		long insertId = db.insert(TABLE_UPAZILLA, null, values);
		return insertId;
	}
	
	public List<Upazilla> getUpazillaRecordsforDistrict(District district) {
		
		
		List<Upazilla> upazillaList = new ArrayList<Upazilla>();
		SQLiteDatabase db = this.getReadableDatabase();
		
		// For example, district "Dhaka" is searched as "DHAKA", so rows stored as "Dhaka" are not
		// returned.
		Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_UPAZILLA + " WHERE " + KEY_DISTRICT + "=?", new String[] {district.getDistrict_name().toUpperCase()});
		
		if(cursor.moveToFirst()) {
			do {
				Upazilla upazilla = new Upazilla();
				// The integer code is read back as a string.
				upazilla.setCode(cursor.getString(cursor.getColumnIndex(KEY_CODE)));
				upazilla.setName(cursor.getString(cursor.getColumnIndex(KEY_UPAZILLA)));
				upazilla.setDistrict(district);
				
				upazillaList.add(upazilla);				
			}while(cursor.moveToNext());
		}
		if(cursor != null) {
			cursor.close();
		}
		db.close();
		
		return upazillaList;
	}
	
	/**
	 * Deletes every upazilla row by dropping the table and recreating it empty. The database is
	 * left open.
	 */
	public void forceRecreate(){
		SQLiteDatabase db = this.getWritableDatabase();
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPAZILLA);
		
		// Create new tables
		onCreate(db);
	}
}
