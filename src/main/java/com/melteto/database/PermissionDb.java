/*
 * Keeps each user's permission values, modified date and hospital, district and nation values in a
 * local SQLite table keyed by UserId. addPermission writes a Permission, getUserPermissions and
 * getAllPermissions read rows back through parsePermission, and deletePermission removes a user's
 * row. Each data method opens the database, runs one statement and closes the database before
 * returning.
 */
package com.melteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melteto.models.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Caches one permission row per user in the melteto_perm database.
 */
public class PermissionDb extends SQLiteOpenHelper {
	/**
	 * Raising this number runs onUpgrade, which drops the cached permissions; they must then be
	 * added again.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private static final String DATABASE_NAME = "melteto_perm";
	
	private static final String TABLE_PERMISSIONS = "permission_table";
	
	private static final String KEY_USER_ID = "UserId";
	private static final String KEY_TYPE = "Type";
	private static final String KEY_TYPE_ID = "TypeId";
	private static final String KEY_READ = "Read";
	private static final String KEY_WRITE = "Write";
	private static final String KEY_ROLEMANAGEMENT = "RoleManagement";
	private static final String KEY_RESEARCH = "Research";
	private static final String KEY_MODIFIED_DATE = "ModifiedDate";
	private static final String KEY_NATION = "nation";
	private static final String KEY_HOSPITAL = "hospital";
	private static final String KEY_DISTRICT = "district";
	
	public PermissionDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	private Logger logger = Logger.getLogger(PermissionDb.class.toString());
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// UserId is the INTEGER PRIMARY KEY, so a second insert for the same user fails instead of
		// adding a row. The hospital, district and nation columns default to 0, so an insert that
		// leaves them out reads back as 0.
		String CREATE_TABLE_PERMISSIONS = "CREATE TABLE " + TABLE_PERMISSIONS + "(" + KEY_USER_ID + " INTEGER PRIMARY KEY," + KEY_TYPE
                + " INTEGER," + KEY_TYPE_ID + " INTEGER," + KEY_READ + " INTEGER," + KEY_WRITE + " INTEGER," + KEY_ROLEMANAGEMENT + " INTEGER," + KEY_RESEARCH + " INTEGER," + KEY_MODIFIED_DATE + " INTEGER," + KEY_HOSPITAL + " INTEGER DEFAULT 0," + KEY_DISTRICT + " INTEGER DEFAULT 0," + KEY_NATION + " INTEGER DEFAULT 0" + ")";
		db.execSQL(CREATE_TABLE_PERMISSIONS);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PERMISSIONS);
		
		// Create new tables
		onCreate(db);
	}
	
	/**
	 * Returns the rowid, which equals the UserId because that column aliases the rowid, or -1 when
	 * the insert fails, for example when the user already has a row. To replace a user's
	 * permissions, call deletePermission first.
	 */
	public long addPermission(Permission permission) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_USER_ID, permission.getUser_id());
		values.put(KEY_TYPE, permission.getType());
		values.put(KEY_TYPE_ID, permission.getType_id());
		values.put(KEY_READ, permission.getRead());
		values.put(KEY_WRITE, permission.getWrite());
		values.put(KEY_ROLEMANAGEMENT, permission.getRole_management());
		values.put(KEY_RESEARCH, permission.getResearch());
		values.put(KEY_MODIFIED_DATE, permission.getModified_date());
		values.put(KEY_HOSPITAL, permission.getHospital());
		values.put(KEY_DISTRICT, permission.getDistrict());
		values.put(KEY_NATION, permission.getNation());

		long id = db.insert(TABLE_PERMISSIONS, null, values);
		db.close();
		
		return id;
	}
	
	/**
	 * Returns null when the user has no row. The database is closed on both paths.
	 */
	public Permission getUserPermissions(long userId) {
		Permission permission = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT "+ KEY_USER_ID +","+ KEY_TYPE +","+ KEY_TYPE_ID +","+ KEY_READ +","+ KEY_WRITE +","+ KEY_ROLEMANAGEMENT +","+ KEY_RESEARCH +","+ KEY_MODIFIED_DATE +","+ KEY_HOSPITAL +","+ KEY_DISTRICT +","+ KEY_NATION + " FROM " + TABLE_PERMISSIONS + " WHERE " + KEY_USER_ID + "=?", new String[]{String.valueOf(userId)});
		if(cursor!=null && cursor.moveToFirst()){
			permission = parsePermission(cursor);
			cursor.close();
			db.close();
		}
		else{
			if(cursor!=null)
				cursor.close();
			db.close();
		}
		return permission;
	}

	/**
	 * SELECT * also works with parsePermission because that method finds columns by name. An empty
	 * table yields an empty, mutable list.
	 */
	public List<Permission> getAllPermissions() {
		SQLiteDatabase db = this.getReadableDatabase();
		List<Permission> allPermissions = new ArrayList<>();
		Cursor cursor = db.rawQuery("SELECT * FROM "+ TABLE_PERMISSIONS, null);

		if(cursor!=null && cursor.moveToFirst()){
			do {
				Permission p = parsePermission(cursor);
				allPermissions.add(p);
			}while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return allPermissions;
			
	}

	public int deletePermission(long userId){
		SQLiteDatabase db = this.getWritableDatabase();
		// userId is a long, so concatenating it gives only digits in the WHERE clause. The result
		// is the number of rows removed, 0 or 1 given the primary key.
		int id = db.delete(TABLE_PERMISSIONS, KEY_USER_ID + " = " + userId, null);
		db.close();
		return id;
	}
	
	/**
	 * Reads UserId as a long and every other column as an int.
	 */
	private Permission parsePermission(Cursor cursor) {
		Permission permission = new Permission();
		permission.setUser_id(cursor.getLong(cursor.getColumnIndex(KEY_USER_ID)));
		permission.setType(cursor.getInt(cursor.getColumnIndex(KEY_TYPE)));
		permission.setType_id(cursor.getInt(cursor.getColumnIndex(KEY_TYPE_ID)));
		permission.setRead(cursor.getInt(cursor.getColumnIndex(KEY_READ)));
		permission.setWrite(cursor.getInt(cursor.getColumnIndex(KEY_WRITE)));
		permission.setRole_management(cursor.getInt(cursor.getColumnIndex(KEY_ROLEMANAGEMENT)));
		permission.setResearch(cursor.getInt(cursor.getColumnIndex(KEY_RESEARCH)));
		permission.setModified_date(cursor.getInt(cursor.getColumnIndex(KEY_MODIFIED_DATE)));
		permission.setHospital(cursor.getInt(cursor.getColumnIndex(KEY_HOSPITAL)));
		permission.setDistrict(cursor.getInt(cursor.getColumnIndex(KEY_DISTRICT)));
		permission.setNation(cursor.getInt(cursor.getColumnIndex(KEY_NATION)));
		
		return permission;
	}
}
