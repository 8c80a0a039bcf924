package com.melteto.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Provider for outbreak items stored in the local database.
 */
public class OutbreakItemsProvider extends ContentProvider {
    /* Creates a UriMatcher object. */
    private static final UriMatcher URI_MATCHER;

    // Integer constants for the integers returned by the UriMatcher.
    private static final int OUTBREAK_LIST  = 1;
    private static final int OUTBREAK_ID = 2;
    private static final int OUTBREAK_INTERNAL_LIST  = 3;
    private static final int OUTBREAK_INTERNAL_ID = 4;

    private static final int ANTIBIOTIC_CONDITIONS = 5;
    private static final int ANTIBIOTIC_CONDITIONS_ID = 6;


    // Static initializer.
    static {
	// With NO_MATCH, any URI not registered below returns -1, reaches a default branch and throws.
	URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	// Add URI patterns for outbreak and antibiotic data.
	URI_MATCHER.addURI(OutbreakItemsContract.AUTHORITY,
		OutbreakItemsContract.Outbreak.URI_PATH, OUTBREAK_LIST);
	URI_MATCHER.addURI(OutbreakItemsContract.AUTHORITY,
		OutbreakItemsContract.Outbreak.URI_PATH + "/*", OUTBREAK_ID);
    URI_MATCHER.addURI(OutbreakItemsContract.AUTHORITY,
            OutbreakItemsContract.Outbreak.INTERNAL_URI_PATH, OUTBREAK_INTERNAL_LIST);
    URI_MATCHER.addURI(OutbreakItemsContract.AUTHORITY,
            OutbreakItemsContract.Outbreak.INTERNAL_URI_PATH + "/*", OUTBREAK_INTERNAL_ID);

    URI_MATCHER.addURI(OutbreakItemsContract.AUTHORITY,
            OutbreakItemsContract.Antibiotic.URI_PATH,  ANTIBIOTIC_CONDITIONS);
    URI_MATCHER.addURI(OutbreakItemsContract.AUTHORITY,
            OutbreakItemsContract.Antibiotic.URI_PATH + "/*",  ANTIBIOTIC_CONDITIONS_ID);
    }

    // The database opener.
    private OutbreakItemsOpenHelper mHelper = null;

    // The default constructor.
    public OutbreakItemsProvider() {
    }



    @Override
    public boolean onCreate() {
        // No database is opened here. The helper opens or creates it on the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new OutbreakItemsOpenHelper(getContext());

	    return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
        String id;
        // A null or empty projection means every outbreak column, whatever the URI.
        if (projection == null || projection.length == 0) {
            projection = OutbreakItemsContract.Outbreak.PROJECTION_ALL;
        }

        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Kept so that, after the switch, the list URI can take the raw query path instead of qb.
        final int match  = URI_MATCHER.match(uri);

        // Choose the table to query and a sort order
        switch (URI_MATCHER.match(uri)) {
        case OUTBREAK_LIST:
            // Handled by the raw query below.
        break;

        case OUTBREAK_ID:
            qb.setTables("outbreak_sync");
            id = uri.getLastPathSegment();
            // The escaped id becomes a quoted literal, such as '5'. Because the column has INTEGER
            // affinity, SQLite compares it as the number 5.
            qb.appendWhere("_outbreak_id = ");
            qb.appendWhereEscapeString(id);
            if (TextUtils.isEmpty(sortOrder)) {
                // One outbreak can have several rows, one per local version. The default sort
                // lists the newest version first.
                sortOrder = "local_version DESC";
            }
        break;

        case OUTBREAK_INTERNAL_ID:
            qb.setTables("outbreak_sync");
            id = uri.getLastPathSegment();
            qb.appendWhere("_id = ");
            qb.appendWhereEscapeString(id);
        break;

        case OUTBREAK_INTERNAL_LIST:
            qb.setTables("outbreak_sync");
            if (TextUtils.isEmpty(sortOrder)) {
                // Newest modified rows come first unless the caller gives a sort.
                sortOrder = "modified_date DESC";
            }
            break;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

	// Execute the query.
        Cursor result;
        if(match == OUTBREAK_LIST){
            // Only the row with the highest local version of each outbreak.
            StringBuilder args = new StringBuilder();
            SQLiteQueryBuilder.appendColumns(args, projection);
            // appendColumns ends with a space, so "FROM" joins cleanly. Projection columns are
            // unqualified, so they resolve only against ob1, because ob2 exposes just inner_oid
            // and inner_lv. If two rows share the highest local_version for an outbreak, both are
            // returned. A non-empty selection is pasted after WHERE as it is.
            String sql = "SELECT "+args+"FROM outbreak_sync AS ob1 " +
                " INNER JOIN ( " +
                "SELECT _outbreak_id AS inner_oid, max(local_version) AS inner_lv" +
                " FROM outbreak_sync GROUP BY _outbreak_id) AS ob2 " +
                "ON ob1._outbreak_id = ob2.inner_oid AND ob1.local_version = ob2.inner_lv";
            if(!TextUtils.isEmpty(selection)){
                sql = sql + " WHERE " + selection;
            }
            if(!TextUtils.isEmpty(sortOrder)){
                sql = sql + " ORDER BY " + sortOrder;
            }
            // selectionArgs bind to the ? placeholders inside selection.
            result = db.rawQuery(sql, selectionArgs);
        } else{
            result = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }

	return result;
    }

    @Override
    public String getType(Uri uri) {
	// Return a string that identifies the MIME type.
        switch (URI_MATCHER.match(uri)) {
            // An internal id names one row by _id. An outbreak id URI can match several version
            // rows, so it gets the directory type.
            case OUTBREAK_INTERNAL_ID:
                return OutbreakItemsContract.Outbreak.CONTENT_ITEM_TYPE;

            case OUTBREAK_LIST:
            case OUTBREAK_ID:
            case OUTBREAK_INTERNAL_LIST:
                return OutbreakItemsContract.Outbreak.CONTENT_TYPE;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Get a database to insert into.
        SQLiteDatabase sqlDB;

        // Get the URI code, which tells us what to do.
        int URICode = URI_MATCHER.match(uri);

        // Depending on the URI code, choose what to do.
        switch (URICode) {
            // Inserting an outbreak record.
            case OUTBREAK_LIST:

                // Get a database we can insert into.
                sqlDB = mHelper.getWritableDatabase();

                // Do the insertion.
                long savedId = sqlDB.insert("outbreak_sync", "", values);

                // Read before the success check. A missing or 0 value marks a record created
                // locally.
                Long _outbreak = values.getAsLong("_outbreak_id");
                // Did the operation succeed?
                if (savedId > 0) {
                    Long outbreak_id;

                    // For example, row 42 gets _outbreak_id -42 and keeps _id 42, which the
                    // returned URI ends in.
                    if (_outbreak == null || _outbreak == 0) {
                        // New local record: use the negated row id as its id.
                        outbreak_id = -savedId;
                        ContentValues mapping = new ContentValues();

                        mapping.put(OutbreakItemsContract.Outbreak._OUTBREAK_ID, outbreak_id);

                        String whereClause = OutbreakItemsContract.Outbreak._ID + " = " + savedId;

                        sqlDB.update("outbreak_sync", mapping, whereClause, null);
                    } else {
                        outbreak_id = _outbreak;
                    }
                    // Construct a new URI based on the old one, appending
                    // the saved item's ID onto it.
                    Uri result = ContentUris.withAppendedId(uri, savedId);

                    // Have there been changes? If so, notify the content
                    // resolver.
                    if (!isInBatchMode()) {
                        // Observers are told about the outbreak id, for example
                        // .../outbreak/original/-42, not the row id.
                        Uri otheruri = ContentUris.withAppendedId(uri, outbreak_id);
                        getContext().getContentResolver().notifyChange(otheruri, null);
                    }
                    return result;
                }
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
        }
        // Reached when the insert returns -1, or when it returns 0.
        throw new SQLException("Failed to add a record into " + uri);
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Get a SQLite database object.
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // Declare a variable that will hold the number of deleted rows.
        int rows = 0;

        // Get the item ID, if there is one.
        String id = uri.getLastPathSegment();

        String idSelection;
        // Choose the table to modify and the select clause
        switch (URI_MATCHER.match(uri)) {
            case OUTBREAK_ID:
                // Deletes every version row of that outbreak.
                idSelection = OutbreakItemsContract.Outbreak._OUTBREAK_ID + " = " + DatabaseUtils.sqlEscapeString(id);
                // The extra selection is joined with AND without parentheses. A selection that
                // contains OR must bring its own parentheses, or it will widen the delete.
                rows = db.delete("outbreak_sync", TextUtils.isEmpty(selection) ? idSelection : idSelection +
                        " AND " + selection, selectionArgs);
                break;
            case OUTBREAK_INTERNAL_ID:
                // Deletes the single row with that _id.
                idSelection = OutbreakItemsContract.Outbreak._ID + " = " + DatabaseUtils.sqlEscapeString(id);
                rows = db.delete("outbreak_sync", TextUtils.isEmpty(selection) ? idSelection : idSelection +
                        " AND " + selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // If we deleted one or more rows, notify the data change listeners.
        if ((rows > 0) && !isInBatchMode()) {
            Context context = getContext();
            ContentResolver resolver = context.getContentResolver();
            resolver.notifyChange(uri, null);
        }

        // Finally, return the number of deleted rows.
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
	    String[] selectionArgs) {
	// Get a SQLite database object.
	SQLiteDatabase db  = mHelper.getWritableDatabase();

	// Get the item ID, if there is one (not always).
	String id = uri.getLastPathSegment();

	String idSelection;
	// Choose the table to modify and the select clause
	switch (URI_MATCHER.match(uri)) {
	    // Updates by outbreak id are rejected. A caller must target one row through its internal
	    // _id URI.
	    case OUTBREAK_ID:
		throw new IllegalArgumentException("Unsupported URI: " + uri);

        case OUTBREAK_INTERNAL_ID:
            idSelection = OutbreakItemsContract.Outbreak._ID + " = " + DatabaseUtils.sqlEscapeString(id);
            break;

	    default:
		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}

	// Update the matching rows.
    String tableName = "outbreak_sync";
    // The same AND rule as delete applies: a selection with OR needs its own parentheses.
    int rows = db.update(tableName, values, TextUtils.isEmpty(selection) ? idSelection : idSelection +
            " AND " + selection, selectionArgs);

    // If we updated one or more rows, notify the data change listeners.
    if ((rows > 0) && !isInBatchMode()) {
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(uri, null);
    }

    // Finally, return the number of updated rows.
    return rows;
    }

    /**
     * Boolean that indicates whether or not this ContentProvider is running in
     * batch mode.
     */
    private final ThreadLocal<Boolean> mIsInBatchMode = new ThreadLocal<Boolean>();

    /**
     * Returns whether or not the provider is currently executing a batch
     * operation.
     */
    private boolean isInBatchMode() {
        // The ThreadLocal is null on threads that never entered a batch, which counts as not in
        // batch mode.
        return mIsInBatchMode.get() != null && mIsInBatchMode.get();
    }

    /**
     * {@inheritDoc}
     *
     * This method was overridden to wrap any batch calls into a database
     * transaction, thereby both optimising the batch call, and also making
     * the batch call atomic.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Get the database and begin a transaction.
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // The flag is per thread, so a batch on one thread does not silence notifications from
        // inserts, updates or deletes on another thread.
        mIsInBatchMode.set(true);
        // If any operation throws, setTransactionSuccessful is never reached and endTransaction
        // rolls the whole batch back.
        db.beginTransaction();
        try {
            // Call the superclass to process the batch.
            final ContentProviderResult[] results = super.applyBatch(operations);

            // We can commit now.
            db.setTransactionSuccessful();
            // Notify changed.
            final Context context = getContext();
            ContentResolver resolver = context.getContentResolver();
            // One notification for the base URI replaces the per-operation notifications
            // suppressed during the batch.
            resolver.notifyChange(OutbreakItemsContract.CONTENT_URI, null);

            return results;
        } finally {
            // Finally and always, leave batch mode and end the transaction.
            mIsInBatchMode.remove();
            db.endTransaction();
        }
    }
}
