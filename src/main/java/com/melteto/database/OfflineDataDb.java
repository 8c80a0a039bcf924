/*
 * Queues JSON payloads on the device in the offlineData table of the "outbreak" SQLite database.
 * Each row also holds a push record id, a server record id, a push-complete flag, an ignore flag,
 * the owning username and a type tag. A row is inserted with addRecord, and updatePushStatus later
 * finds it by push record id to write back the server id, the status and the new JSON.
 * deletePushedRecords and ignorePendingRecords then act on every row for one server id, split by
 * that status. Every read maps a cursor row through populateOfflineData, and only some methods
 * close the database handle afterwards.
 */
package com.melteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melteto.models.OfflineData;
import com.melteto.models.Outbreak;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OfflineDataDb extends SQLiteOpenHelper {
	/**
	 * Raising this number makes onUpgrade run on the next open, which drops the table and every
	 * queued record with it.
	 */
	private static final int DATABASE_VERSION = 2;	
	
	private static final String DATABASE_NAME = "outbreak";
	
	private static final String TABLE_OFFLINE = "offlineData";
	
	private static final String KEY_ID = "Id";
	private static final String KEY_JSON = "Json";
	private static final String KEY_PUSH_RECORD_ID = "PushRecordID";
	private static final String KEY_SERVER_RECORD_ID = "ServerRecordID";
	private static final String KEY_PUSH_COMPLETE = "PushComplete";
	private static final String KEY_IGNORE = "IGNORE";
	private static final String KEY_USERNAME = "USERNAME";
	private static final String KEY_TYPE = "type";
	
	public OfflineDataDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Id is declared INTEGER PRIMARY KEY, so SQLite assigns it as the rowid, and that is the
		// value addRecord returns. No column has a default, so a value left out of the
		// ContentValues is stored as NULL.
		String CREATE_TABLE_OFFLINE = "CREATE TABLE " + TABLE_OFFLINE + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_JSON
                + " TEXT," + KEY_PUSH_RECORD_ID + " INTEGER," + KEY_SERVER_RECORD_ID + " TEXT," + KEY_PUSH_COMPLETE + " INTEGER," + KEY_IGNORE + " INTEGER," + 
                KEY_USERNAME + " TEXT," + KEY_TYPE + " TEXT)";
		db.execSQL(CREATE_TABLE_OFFLINE);
	}
	
	/**
	 * There is no migration, so any queued rows not yet pushed are lost on upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE);
		
		// Create new tables
		onCreate(db);
	}
	
	/**
	 * Returns the new Id, or -1 if SQLite rejects the insert. The database is left open for later
	 * calls.
	 */
	public long addRecord(OfflineData offlineData) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_JSON, offlineData.getJson());
		values.put(KEY_PUSH_RECORD_ID, offlineData.getPushRecordId());
		values.put(KEY_SERVER_RECORD_ID, offlineData.getServerRecordId());
		values.put(KEY_PUSH_COMPLETE, offlineData.getPushCompleted());
		values.put(KEY_IGNORE, offlineData.getIgnore());
		values.put(KEY_USERNAME, offlineData.getUsername());
		values.put(KEY_TYPE, offlineData.getType());
		
		// insert into row
		return db.insert(TABLE_OFFLINE, null, values);
		
	}
	
	/**
	 * Returns null when no row has this Id. The cursor is closed on both paths.
	 */
	public OfflineData getRecord(long offlineId) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_OFFLINE, new String[]{KEY_ID, KEY_JSON, KEY_PUSH_RECORD_ID, KEY_SERVER_RECORD_ID, KEY_PUSH_COMPLETE, KEY_IGNORE, KEY_USERNAME, KEY_TYPE}, KEY_ID + "=?", new String[] {String.valueOf(offlineId)}, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			OfflineData offlineData = populateOfflineData(cursor);
			cursor.close();
			return offlineData;
		}
		if (cursor != null)
			cursor.close();
		return null;
	}

	/**
	 * The long is bound as its decimal text (42 becomes "42") and compared with the TEXT column.
	 * If several rows share the server id, only the first row the query returns is used.
	 */
	public OfflineData getRecordForServerId(long serverId) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_OFFLINE, new String[]{KEY_ID, KEY_JSON, KEY_PUSH_RECORD_ID, KEY_SERVER_RECORD_ID, KEY_PUSH_COMPLETE, KEY_IGNORE, KEY_USERNAME, KEY_TYPE}, KEY_SERVER_RECORD_ID + "=?", new String[] {String.valueOf(serverId)}, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			OfflineData offlineData = populateOfflineData(cursor);
			cursor.close();
			return offlineData;
		}
		
		if(cursor != null)
		{
			cursor.close();
		}
		
		return null;
	}
	
	public void deleteRecord(long offlineId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_OFFLINE, KEY_ID + " = ?", new String[] { String.valueOf(offlineId) });
		db.close();
	}
	
	/**
	 * Only rows for this server id whose PushComplete is 1 are removed. Rows still pending, with
	 * PushComplete 0, are left for ignorePendingRecords to flag.
	 */
	public void deletePushedRecords (long serverId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_OFFLINE, KEY_SERVER_RECORD_ID + " = ? AND " + KEY_PUSH_COMPLETE +" = ?", new String[] { String.valueOf(serverId), "1" });
		db.close();
	}
	
	// update record
	public int updateRecord(OfflineData offlineData) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_JSON, offlineData.getJson());
		values.put(KEY_SERVER_RECORD_ID, offlineData.getServerRecordId());
		values.put(KEY_PUSH_COMPLETE, offlineData.getPushCompleted());
		
		// update row
		return db.update(TABLE_OFFLINE, values, KEY_ID + " = ?", new String[] { String.valueOf(offlineData.getId()) });
	}
	
	/**
	 * Sets IGNORE to 1 on this server id's rows whose PushComplete is 0, so getOfflineRecords
	 * stops returning them. Rows with a NULL PushComplete do not match "= ?" and are left
	 * unchanged.
	 */
	public void ignorePendingRecords(long serverId) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_IGNORE, 1);
		db.update(TABLE_OFFLINE, values, KEY_SERVER_RECORD_ID + " = ? AND " + KEY_PUSH_COMPLETE +" = ?", new String[] { String.valueOf(serverId), "0" });
        db.close();
	}
	public List<OfflineData<Outbreak>> getOfflineRecords(String username) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Under SQL rules, a row whose IGNORE is NULL does not satisfy "!= ?" either, so only rows
		// with a non-null IGNORE other than 1 are returned. They must also belong to this username
		// and be of type OUTBREAK.
		Cursor cursor = db.query(TABLE_OFFLINE, new String[]{ KEY_ID, KEY_JSON, KEY_PUSH_RECORD_ID, KEY_SERVER_RECORD_ID, KEY_PUSH_COMPLETE, KEY_IGNORE, KEY_USERNAME, KEY_TYPE}, KEY_IGNORE + " != ? AND " + KEY_USERNAME + " = ? AND " + KEY_TYPE + "= ?", new String[] { "1", username, "OUTBREAK"}, null, null, null, null);
		if (cursor != null){
			List<OfflineData<Outbreak>> offlineDatas = new ArrayList<>();

			if (cursor.moveToFirst()){
				do {
					OfflineData<Outbreak> offlineData = new OfflineData(populateOfflineData(cursor), Outbreak.class);

					offlineDatas.add(offlineData);
				} while (cursor.moveToNext());
				// The cursor and database are closed before the filled list is returned. When
				// there are no rows, the method falls through to the empty-list path below.
				cursor.close();
				db.close();

				return offlineDatas;
			}
		}
		
		if(cursor != null){
			cursor.close();
		}
		
		db.close();
		// Collections.emptyList() is immutable, unlike the ArrayList returned when rows exist, so
		// callers must not add to the result.
		return Collections.emptyList();
	}
	
	/**
	 * Matches rows by push record id rather than by Id. The status is written into PushComplete,
	 * where 1 is what deletePushedRecords removes and 0 is what ignorePendingRecords flags.
	 * Returns the number of rows updated.
	 */
	public int updatePushStatus(long pushRecordId, long serverRecordId, String json, int status) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_SERVER_RECORD_ID, serverRecordId);
		values.put(KEY_PUSH_COMPLETE, status);
		values.put(KEY_JSON, json);
		
		// update row and return result of its success
		return db.update(TABLE_OFFLINE, values, KEY_PUSH_RECORD_ID + " = ?", new String[] {String.valueOf(pushRecordId)});
	}
	
	/**
	 * Returns the local Id of the first row with this push record id, or 0 when none matches.
	 */
	public long getOfflineIdFromPush(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_OFFLINE, new String[]{KEY_ID, KEY_JSON, KEY_PUSH_RECORD_ID, KEY_SERVER_RECORD_ID, KEY_PUSH_COMPLETE, KEY_IGNORE, KEY_USERNAME, KEY_TYPE}, KEY_PUSH_RECORD_ID + "=?", new String[] {String.valueOf(id)}, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			long offlineId = populateOfflineData(cursor).getId();
			cursor.close();
			return offlineId;
		}
		if (cursor != null)
			cursor.close();
		return 0;
	}
	
	/**
	 * Looks up each column by name, so any query that selects these columns, in any order, can use
	 * this method.
	 */
	private OfflineData populateOfflineData(Cursor cursor) {
		OfflineData offlineData = new OfflineData();
		offlineData.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
		offlineData.setJson(cursor.getString(cursor.getColumnIndex(KEY_JSON)));
		offlineData.setPushRecordId(cursor.getInt(cursor.getColumnIndex(KEY_PUSH_RECORD_ID)));
		offlineData.setServerRecordId(cursor.getInt(cursor.getColumnIndex(KEY_SERVER_RECORD_ID)));
		offlineData.setPushCompleted(cursor.getInt(cursor.getColumnIndex(KEY_PUSH_COMPLETE)));
		offlineData.setIgnore(cursor.getInt(cursor.getColumnIndex(KEY_IGNORE)));
		offlineData.setUsername(cursor.getString(cursor.getColumnIndex(KEY_USERNAME)));
		offlineData.setType(cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
		// return offlineData
		return offlineData;
	}

	/**
	 * Limits the match to rows tagged CONSENTIMAGE for the server id and returns that row's push
	 * record id, or 0 if there is none.
	 */
	public long getConsentImagePushId(long serverId) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_OFFLINE, new String[]{KEY_ID, KEY_JSON, KEY_PUSH_RECORD_ID, KEY_SERVER_RECORD_ID, KEY_PUSH_COMPLETE, KEY_IGNORE, KEY_USERNAME, KEY_TYPE}, KEY_SERVER_RECORD_ID + " =? AND " + KEY_TYPE + " =? ", new String[] {String.valueOf(serverId), "CONSENTIMAGE"}, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			long pushRecordId = populateOfflineData(cursor).getPushRecordId();
			cursor.close();
			return pushRecordId;
		}
		if (cursor != null)
			cursor.close();
		return 0;
	}
}
