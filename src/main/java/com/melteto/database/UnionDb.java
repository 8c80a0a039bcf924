/*
 * A deprecated helper for the unions table in the "region" SQLite file, where each row pairs a
 * union name with its upazilla name. addRecord inserts one pair, getRecordByName fills in the
 * upazilla for a given union, getUnionRecordsforUpazilla lists the unions of one upazilla, and
 * forceRecreate empties the table. Both lookups upper-case the name before comparing, so they only
 * find rows whose names were stored in upper case; addRecord stores names exactly as given.
 */
package com.melteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melteto.models.location.Union;
import com.melteto.models.location.Upazilla;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Deprecated
public class UnionDb extends SQLiteOpenHelper{
	private static final int DATABASE_VERSION = 1;
	
	private static final String DATABASE_NAME = "region";
	
	private static final String TABLE_UNION = "unions";
	
	private static final String KEY_ID = "Id";
	private static final String COLUMN_UNION = "Union";
	/**
	 * Union is an SQL keyword, so the column name is double-quoted wherever it appears in SQL or
	 * as a ContentValues key. The unquoted COLUMN_UNION is used with getColumnIndex, because
	 * cursors report column names without the quotes.
	 */
	private static final String KEY_UNION = "\"" + COLUMN_UNION + "\"";
	private static final String KEY_UPAZILLA = "Upazilla";
	
	public UnionDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
	}
	
	private Logger logger = Logger.getLogger(UnionDb.class.toString());
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// IF NOT EXISTS lets onOpen call this on every open without failing once the table exists.
		String CREATE_TABLE_UNIONS = "CREATE TABLE IF NOT EXISTS " + TABLE_UNION + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_UNION
                + " TEXT," + KEY_UPAZILLA + " TEXT" + ")";
		
		db.execSQL(CREATE_TABLE_UNIONS);
	}
	
	// The region file is shared with the other region helpers, and only the first to open it
	// runs onCreate, so each open makes this table when it is missing.
	@Override
	public void onOpen(SQLiteDatabase db) {
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_UNION);
		
		// Create new tables
		onCreate(db);
	}

	/**
	 * Returns the new row id, or -1 on failure. The database is not closed here.
	 */
	public long addRecord(Union union) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_UNION, union.getName());
		values.put(KEY_UPAZILLA, union.getUpazilla().getName());
		
		// insert into row and return
		long insertId = db.insert(TABLE_UNION, null, values);
		return insertId;
	}
	
	/**
	 * Mutates and returns the union that was passed in, setting its upazilla from the stored row.
	 * For example, "Savar" is searched as "SAVAR". If nothing matches, a SEVERE message is logged
	 * and null is returned.
	 */
	public Union getRecordByName (Union union) {
		Upazilla upazilla = new Upazilla();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_UNION + " WHERE " + KEY_UNION + "=?", new String[]{union.getName().toUpperCase()});
		if(cursor!=null && cursor.moveToFirst()) {
			upazilla = Upazilla.newInstance(cursor.getString(cursor.getColumnIndex(KEY_UPAZILLA)));
			union.setUpazilla(upazilla);
			cursor.close();
			return union;
		}
		if(cursor!=null) {
			cursor.close();
		}
		logger.log(Level.SEVERE, "Unable to find Union");
		return null;
	}

	public List<Union> getUnionRecordsforUpazilla(Upazilla upazilla) {
		List<Union> upazillaList = new ArrayList<Union>();
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_UNION + " WHERE " + KEY_UPAZILLA + "=?", new String[] {upazilla.getName().toUpperCase()});
		
		// The cursor is used without a null check here; the check below guards only the close.
		if(cursor.moveToFirst()) {
			do {
				Union union = new Union();
				union.setName(cursor.getString(cursor.getColumnIndex(COLUMN_UNION)));
				union.setUpazilla(upazilla);
				
				upazillaList.add(union);				
			}while(cursor.moveToNext());
		}
		if(cursor != null)
			cursor.close();
		db.close();
		
		return upazillaList;
	}
	
	/**
	 * Deletes every union row by dropping the table and recreating it empty. The database is left
	 * open.
	 */
	public void forceRecreate(){
		SQLiteDatabase db = this.getWritableDatabase();
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_UNION);
		
		// Create new tables
		onCreate(db);
	}
}
