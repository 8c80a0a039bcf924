/*
 * Keeps app users in one SQLite table of the "melteto_user" database and maps rows to and from
 * User objects. Each public method gets the database from the helper, runs one insert, update,
 * delete or query, and closes the database before returning. Every read builds its User through
 * parseUser, which finds columns by the same name constants onCreate uses. Single-user lookups
 * return the first matching row or null, and getAllUsers returns an empty list when no rows exist.
 */
package com.melteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melteto.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class UserDb extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "melteto_user";

    // User table name
    private static final String TABLE_USERS = "user_table";

    // User Table Columns names
    private static final String KEY_USER_ID = "UserId";
    private static final String KEY_NAME = "Name";
    private static final String KEY_USERNAME = "Username";
    private static final String KEY_PASSWORD = "Password";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NATION_NAME = "nation_name";
    private static final String KEY_SECRETKEY = "SecretKey";
    private static final String KEY_LAST_SYNC = "last_sync";
    private Logger logger = Logger.getLogger(UserDb.class.toString());

    public UserDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // UserId is INTEGER PRIMARY KEY, so SQLite treats it as the rowid: its values must be
        // unique, and the id addUser writes is the row id that insert returns. The last_sync
        // default of 0 applies only to inserts that leave that column out.
        String CREATE_USERS_TABLE = "CREATE TABLE " + TABLE_USERS + "("
                + KEY_USER_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_USERNAME + " TEXT,"
                + KEY_PASSWORD + " TEXT," + KEY_SECRETKEY + " TEXT," + KEY_EMAIL + " TEXT,"
                + KEY_LAST_SYNC + " INTEGER DEFAULT 0," + KEY_NATION_NAME + " TEXT"
                + ")";
        db.execSQL(CREATE_USERS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);

        // Create tables again
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new user
    public long addUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The id comes from the caller rather than from SQLite, so adding a user whose id already
        // exists breaks the primary key and insert returns -1.
        values.put(KEY_USER_ID, user.getUserId()); // ID
        values.put(KEY_NAME, user.getName()); // Name
        values.put(KEY_USERNAME, user.getUsername()); // Username
        values.put(KEY_PASSWORD, user.getPassword()); // Password
        values.put(KEY_EMAIL, user.getEmail()); // Email
        values.put(KEY_SECRETKEY, user.getSecretKey()); // Secretkey
        values.put(KEY_LAST_SYNC, user.getLastSync()); // Last Sync
        values.put(KEY_NATION_NAME, user.getNationName()); // Nation name

        // Inserting Row
        long result = db.insert(TABLE_USERS, null, values);
        db.close(); // Closing database connection
        return result;
    }

    /**
     * Rewrites every column except UserId on the row with the user's id and returns how many rows
     * changed, so 0 means no such user exists.
     */
    public long updateUser(User user) {
        // updating row
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_NAME, user.getName());
        values.put(KEY_USERNAME, user.getUsername());
        values.put(KEY_PASSWORD, user.getPassword());
        values.put(KEY_EMAIL, user.getEmail());
        values.put(KEY_SECRETKEY, user.getSecretKey());
        values.put(KEY_LAST_SYNC, user.getLastSync());
        values.put(KEY_NATION_NAME, user.getNationName());

        // The id goes straight into the where clause, e.g. UserId=42 for id 42, so no selection
        // arguments are passed.
        long result = db.update(TABLE_USERS, values, KEY_USER_ID + "=" + user.getUserId(),
                null);
        db.close();
        return result;
    }

    // Getting user token
    public User getUserToken(String username, String password) {
        // Returns the user whose stored username and password both equal the arguments. TEXT
        // comparison uses SQLite's default case-sensitive collation, so "Ann" does not match
        // "ann".
        SQLiteDatabase db = this.getReadableDatabase();

        // Select by username and password
        String selectQuery = "SELECT * FROM " + TABLE_USERS + " WHERE "
                + KEY_USERNAME + " = ?" + " AND " + KEY_PASSWORD + " = ?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{username, password});

        User user = null;

        // moveToFirst is false on an empty result, which leaves user null; if several rows match,
        // only the first is parsed.
        if (cursor != null && cursor.moveToFirst()) {
            user = parseUser(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();

        return user;
    }

    /**
     * Uses the same first-row-or-null rule, matched on the SecretKey column alone.
     */
    public User getUser(String secretKey) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Select by secret key
        String selectQuery = "SELECT * FROM " + TABLE_USERS + " WHERE "
                + KEY_SECRETKEY + " = ?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{secretKey});

        User user = null;

        if (cursor != null && cursor.moveToFirst()) {
            user = parseUser(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();

        return user;
    }

    // Get an user
    public User getUser(long userId) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_USERS + " WHERE "
                + KEY_USER_ID + "=?";

        // The id is bound as text, but UserId has integer affinity, so SQLite turns "42" into 42
        // before comparing and the row is still found.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(userId)});

        User user = null;

        if (cursor != null && cursor.moveToFirst()) {
            user = parseUser(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return user;
    }

    // Get an user by user name
    public User getUserByName(String username) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_USERS + " WHERE "
                + KEY_USERNAME + "=?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{(username)});

        User user = null;

        if (cursor != null && cursor.moveToFirst()) {
            user = parseUser(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return user;
    }

    // Getting All user
    public List<User> getAllUsers() {
        List<User> userList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_USERS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {
                User user = parseUser(cursor);
                // Adding user to list
                userList.add(user);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return userList;
    }

    /**
     * Reads the row the cursor points at without moving it, so callers must position the cursor
     * first. Columns are found by name, so their order in onCreate does not matter.
     */
    private User parseUser(Cursor cursor) {
        User user = new User();
        user.setUserId(cursor.getInt(cursor.getColumnIndex(KEY_USER_ID)));
        user.setUsername(cursor.getString(cursor.getColumnIndex(KEY_USERNAME)));
        user.setPassword(cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)));
        user.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
        user.setEmail(cursor.getString(cursor.getColumnIndex(KEY_EMAIL)));
        user.setSecretKey(cursor.getString(cursor.getColumnIndex(KEY_SECRETKEY)));
        user.setLastSync(cursor.getLong(cursor.getColumnIndex(KEY_LAST_SYNC)));
        user.setNationName(cursor.getString(cursor.getColumnIndex(KEY_NATION_NAME)));
        return user;
    }

    // Deleting single user
    public int deleteUser(long userId) {
        // UserId is unique, so the returned count is 1 when the user existed and 0 otherwise.
        SQLiteDatabase db = this.getWritableDatabase();
        int result = db.delete(TABLE_USERS, KEY_USER_ID + " = " + userId, null);
        db.close();
        return result;
    }
}
