/*
 * Reads and deletes outbreak case rows through a ContentResolver at the outbreak content URI and
 * turns the returned cursors into model lists. Query methods build a selection string with
 * positional arguments and send it through query, and each cursor then goes to one of the two
 * static converters, which close it. The paged list query stacks project, soft-delete, status,
 * search, date and permission clauses and puts its paging into the sort order. Duplicate cleanup
 * runs through AsyncTaskUtil, and the nested observer forwards provider changes to onDataChange.
 */
package com.melteto.provider.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.melteto.MyApp;
import com.melteto.models.OutbreakLocal;
import com.melteto.models.OutbreakSync;
import com.melteto.models.UserAuth;
import com.melteto.provider.OutbreakItemsContract;
import com.melteto.utils.AsyncTaskUtil;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.net.SyncNetworkService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OutbreakProviderDao {
    /**
     * Target of every query here; the delete calls build their own per-id URIs from the same
     * contract constant.
     */
    private static Uri uri = OutbreakItemsContract.Outbreak.CONTENT_URI;
    public ContentResolver mResolver;


    public OutbreakProviderDao(Context context) {
        mResolver = context.getContentResolver();
    }

    public OutbreakProviderDao() {
        mResolver = MyApp.getAppContext().getContentResolver();
    }

    /**
     * return all outbreak cases (WITH OUT ANY FILTER)
     */

    public List<OutbreakLocal> getAll() {
        // No selection or sort, so project, soft-deleted and permission rows all come back; only
        // rows the converter drops are left out.
        Cursor cursor = query(uri, OutbreakItemsContract.Outbreak.PROJECTION_ALL, null, null, null);
        List<OutbreakLocal> mOutbreakLocals = fromCursorListToOutbreakLocal(cursor);
        return mOutbreakLocals;
    }

    /**
     * return outbreak case from database in pages
     *
     * @param page         Define which page to populate
     * @param pageLimit    Define how many records to limit for particular page
     * @param filterType   Filter type (`IN_TREATMENT` | `DISCHARGED` | `ALL`)
     * @param searchFilter Search filter (`name` | `patientId`)
     * @param mDate        Search by admitted or discharged date
     * @return the outbreak cases of the requested page
     */


    public List<OutbreakLocal> getOutbreakLocalByPage(Integer page, int pageLimit,
                                                      OutbreakConstants.OutbreakFilterType filterType, String searchFilter, Calendar mDate) {
        // Every clause ends in " AND " so the next can follow; the permission clause appended last
        // closes the chain, and its role id is the last argument, so it must stay at the end.
        StringBuilder selectionBuilder = new StringBuilder();
        // The project id is written into the SQL text itself rather than bound as an argument.
        selectionBuilder.append("project_id" + " = " + SettingsUtils.getPreferenceProject() + " AND ");
        if (SyncNetworkService.enableSoftDelete) {
            selectionBuilder.append("is_deleted" + " = 0 AND ");
        }
        // Default sort, kept only for DISCHARGED; the other branches and the sorting setting below
        // replace it.
        String sortBy = "discharge_date" + " DESC," +
                "danger_signs" + " ASC, " +
                "modified_date" + " DESC";

        List<String> selectionArgsList = new ArrayList<String>();

        // The discharged column holds 1 for discharged and 2 for in treatment; ALL adds no status
        // clause and sorts by modified date alone.
        if (filterType == OutbreakConstants.OutbreakFilterType.DISCHARGED) {
            selectionBuilder.append("discharged" + " = ? AND ");
            selectionArgsList.add("1");
        } else if (filterType == OutbreakConstants.OutbreakFilterType.IN_TREATMENT) {
            selectionBuilder.append("discharged" + " = ? AND ");
            selectionArgsList.add("2");
            sortBy = "arrival_date" + " DESC," +
                    "danger_signs" + " ASC, " +
                    "modified_date" + " DESC";
        } else {
            sortBy = "modified_date" + " DESC";
        }
        // The sorting setting is checked after the filter, so ID_WISE or SEVERITY overrides any
        // filter-based sort.
        if (SettingsUtils.getCurrentSortingTechnique() == OutbreakConstants.SortingTechniques.ID_WISE) {
            sortBy = "patient_id" + " DESC," +
                    "modified_date" + " DESC";
        }
        if (SettingsUtils.getCurrentSortingTechnique() == OutbreakConstants.SortingTechniques.SEVERITY) {
            sortBy =
                            "dehydration_status" + " DESC," +
                            "danger_signs" + " ASC, " +
                            "modified_date" + " DESC";
        }
        // searchFilter must not be null, since equals is called on it; an empty string skips the
        // search. The term is wrapped in % for a substring match and bound twice, once for name
        // and once for patient id.
        if (!searchFilter.equals("")) {
            String sqlSafeSearch = searchFilter.replace("%20", " ");
            selectionBuilder.append("(" + "name" + " LIKE ? OR " + "patient_id" + " LIKE ? ) AND ");
            selectionArgsList.add("%" + sqlSafeSearch + "%");
            selectionArgsList.add("%" + sqlSafeSearch + "%");
        }
        if (mDate != null) {
            // The window runs from the calendar's instant to 86400 seconds later, with the upper
            // bound cut to whole seconds: dateFrom 1500 gives 1500/1000 = 1, then (1 + 86400) *
            // 1000 = 86401000.
            long dateFrom = mDate.getTime().getTime();
            long dateto = ((long) (dateFrom / 1000 + 86400) * 1000L);
            if (filterType == OutbreakConstants.OutbreakFilterType.IN_TREATMENT) {
                selectionBuilder.append("arrival_date" + " BETWEEN ? AND ? AND ");
                selectionArgsList.add("" + dateFrom);
                selectionArgsList.add("" + dateto);
            } else if (filterType == OutbreakConstants.OutbreakFilterType.DISCHARGED) {
                selectionBuilder.append("discharge_date" + " BETWEEN ? AND ? AND ");
                selectionArgsList.add("" + dateFrom);
                selectionArgsList.add("" + dateto);
            } else {
                // ALL matches on either date column, so the same bounds are bound twice, in
                // placeholder order.
                selectionBuilder.append("(" + "discharge_date" + " BETWEEN ? AND ? " +
                        "OR " + "arrival_date" + " BETWEEN ? AND ? ) AND ");
                selectionArgsList.add("" + dateFrom);
                selectionArgsList.add("" + dateto);
                selectionArgsList.add("" + dateFrom);
                selectionArgsList.add("" + dateto);
            }

        }
        selectionBuilder.append(UserAuth.getPermissionLevelKey(LoginUtils.loggedInUser.getRole()));
        selectionArgsList.add("" + LoginUtils.loggedInUser.getRoleId());
        // Pages count from 1 and null means page 1: page 3 with pageLimit 20 gives offset 2 * 20 =
        // 40.
        int offSet = (page == null ? 1 : page) - 1;
        // The LIMIT and OFFSET are passed inside the sort-order argument.
        String sortByWthLimit = sortBy + " LIMIT " + pageLimit + " OFFSET " + (offSet * pageLimit);

        Cursor cursor = query(uri, OutbreakItemsContract.Outbreak.PROJECTION_ALL, selectionBuilder.toString(), selectionArgsList.toArray(new String[selectionArgsList.size()]), sortByWthLimit);
        List<OutbreakLocal> mOutbreakLocals = fromCursorListToOutbreakLocal(cursor);
        return mOutbreakLocals;
    }


    /**
     * Every read in this class goes through this call; the cursor it returns may be null, and both
     * converters accept that.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public List<OutbreakSync> getOutbreakWithConflicts(UserAuth user) {
        String permissionKey = UserAuth.getPermissionLevelKey(user.getRole());
        // Selects rows with conflict_status 1 that the user's role may see; the role id fills the
        // permission clause's placeholder. These sync models are not filtered on a null outbreak.
        Cursor cursor = query(uri, OutbreakItemsContract.Outbreak.PROJECTION_ALL, "conflict_status" + " = ? AND " + permissionKey, new String[]{"1", "" + user.getRoleId()}, "modified_date" + " DESC");
        List<OutbreakSync> mOutbreakSyncs = fromCursorListToOutbreakSync(cursor);
        return mOutbreakSyncs;
    }


    /**
     * Matches patient id case-insensitively by lowering both sides; the query has no project
     * filter, so the project check happens in the loop. Example: own id -5 against another row
     * with id -3 gives 15 ≥ 0 and counts, while id 7 gives -35 and is skipped. With _outbreak_id 0
     * the product is always 0, so any other nonzero id counts.
     */
    public boolean patientIDAlreadyExists(String patientId, long _outbreak_id) {
        List<String> selectionArgsList = new ArrayList<String>();
        selectionArgsList.add(patientId.toLowerCase().trim());
        Cursor cursor = query(uri, OutbreakItemsContract.Outbreak.PROJECTION_ALL, "lower(" + "patient_id" + ") =?",
                selectionArgsList.toArray(new String[selectionArgsList.size()]), null);
        List<OutbreakLocal> mOutbreakLocals = fromCursorListToOutbreakLocal(cursor);
        if (mOutbreakLocals != null) {
            for (OutbreakLocal mOutbreakLocal : mOutbreakLocals) {
                if (mOutbreakLocal.getOutbreakSync() != null) {
                    // Another record of the same sign (local or server) with this patient id in the current project
                    if (mOutbreakLocal.getOutbreakSync().getOutbreakId().longValue() != _outbreak_id &&
                            mOutbreakLocal.getOutbreakSync().getOutbreakId().longValue() != 0L
                            && mOutbreakLocal.getOutbreakSync().getOutbreakId() * _outbreak_id >= 0L &&
                            SettingsUtils.getPreferenceProject() == mOutbreakLocal.getOutbreakSync().getProjectId()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns rows with sync_status 2, the status that deleteUnsyncedDuplicates removes when it
     * finds a matching row with status 0.
     */
    private List<OutbreakLocal> getUnsyncedRecords() {
        List<String> selectionArgsList = new ArrayList<String>();
        selectionArgsList.add(String.valueOf(2));
        Cursor cursor = query(uri, OutbreakItemsContract.Outbreak.PROJECTION_ALL, "sync_status" + " =?", selectionArgsList.toArray(new String[selectionArgsList.size()]), null);
        List<OutbreakLocal> mOutbreakLocals = fromCursorListToOutbreakLocal(cursor);
        return mOutbreakLocals;
    }

    /**
     * Finds rows with is_deleted 1 and deletes each through its id URI with the same selection.
     * The result says whether any were found, not whether the deletes removed anything. There is
     * no project or permission filter.
     */
    public boolean removeSoftDeleted() {
        StringBuilder selectionBuilder = new StringBuilder();

        selectionBuilder.append("is_deleted" + " =1");
        Cursor cursor = query(uri, OutbreakItemsContract.Outbreak.PROJECTION_ALL, selectionBuilder.toString(), null, null);
        List<OutbreakLocal> taskList = fromCursorListToOutbreakLocal(cursor);
        for (OutbreakLocal mOutbreakLocal : taskList) {
            mResolver.delete(OutbreakItemsContract.Outbreak.CONTENT_URI.buildUpon().appendPath(mOutbreakLocal.getOutbreakSync().getOutbreakId() + "").build(),
                    selectionBuilder.toString(), null);
        }
        if (taskList.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * The work sits in doInBackground of the callbacks passed to AsyncTaskUtil.newInstance; the
     * other callbacks are empty, so the caller gets no signal when it ends.
     */
    public void eliminateDuplicates() {
        AsyncTaskUtil.IAsyncCallbacks mIAsyncCallbacks = new AsyncTaskUtil.IAsyncCallbacks() {


            @Override
            public Object doInBackground(String... args) {
                List<OutbreakLocal> mOutbreakLocals = getUnsyncedRecords();
                for (OutbreakLocal mOutbreakLocal : mOutbreakLocals) {
                    deleteUnsyncedDuplicates(mOutbreakLocal);
                }
                return null;
            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Object result) {

            }

            @Override
            public void onProgressUpdate(Object... values) {

            }

        };
        AsyncTaskUtil.newInstance(mIAsyncCallbacks);
    }

    /**
     * Looks for rows with the same patient, team and project and sync_status 0. For each one
     * created at the same millisecond by the same creator, it deletes the given record through its
     * id URI.
     */
    private void deleteUnsyncedDuplicates(OutbreakLocal mOutbreakLocal) {
        List<String> selectionArgsList = new ArrayList<String>();
        selectionArgsList.add(String.valueOf(mOutbreakLocal.getOutbreak().getPatientId()));
        selectionArgsList.add(String.valueOf(mOutbreakLocal.getOutbreak().getTeamId()));
        selectionArgsList.add(String.valueOf(mOutbreakLocal.getOutbreak().getProjectId()));
        selectionArgsList.add(String.valueOf(0));
        Cursor cursor = query(uri, OutbreakItemsContract.Outbreak.PROJECTION_ALL, "patient_id" + " =? AND " + "team_id" + " =? AND " + "project_id" + " =? AND " + "sync_status" + " =? ", selectionArgsList.toArray(new String[selectionArgsList.size()]), null);
        List<OutbreakLocal> outbreakDuplicateList = fromCursorListToOutbreakLocal(cursor);
        // Delete the unsynced copy of a record that already exists with sync status 0
        selectionArgsList.remove(selectionArgsList.size() - 1);
        // The last argument changes from 0 to 2, so the delete selection hits the given record's
        // status-2 row and not the status-0 match.
        selectionArgsList.add(String.valueOf(2));
        for (OutbreakLocal mOutbreakLocalHelper : outbreakDuplicateList) {
            // Both records need a non-null created date, and the given one a non-null creator.
            // Several matches repeat the same delete, and after the first there is nothing left to
            // match.
            if ((mOutbreakLocal.getOutbreak().getCreatedDate().getTime() == mOutbreakLocalHelper.getOutbreak().getCreatedDate().getTime()) &&
                    (mOutbreakLocal.getOutbreak().getCreatedBy().equals(mOutbreakLocalHelper.getOutbreak().getCreatedBy()))) {
                mResolver.delete(OutbreakItemsContract.Outbreak.CONTENT_URI.buildUpon().appendPath(mOutbreakLocal.getOutbreakSync().getOutbreakId() + "").build(),
                        "patient_id" + " =? AND " + "team_id" + " =? AND " + "project_id" + " =? AND " + "sync_status" + " =? ", selectionArgsList.toArray(new String[selectionArgsList.size()]));
            }
        }
    }

    /**
     * Returns null when no row has this id, or when the converter dropped the row because its
     * outbreak was null.
     */
    public OutbreakLocal getOutbreakById(long outbreakId) {
        List<String> selectionArgsList = new ArrayList<String>();
        selectionArgsList.add(String.valueOf(outbreakId));
        Cursor cursor = query(uri, OutbreakItemsContract.Outbreak.PROJECTION_ALL, "_outbreak_id" + " =?", selectionArgsList.toArray(new String[selectionArgsList.size()]), null);
        List<OutbreakLocal> mOutbreakLocals = fromCursorListToOutbreakLocal(cursor);
        if (mOutbreakLocals.size() == 0) {
            return null;
        }
        return mOutbreakLocals.get(0);
    }

    /**
     * A null or empty cursor gives an empty list. Rows whose populated outbreak is null are
     * skipped, and the cursor is always closed, so callers must not reuse it.
     */
    public static List<OutbreakLocal> fromCursorListToOutbreakLocal(Cursor cursor) {
        List<OutbreakLocal> mTasks = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                OutbreakLocal mOutbreakLocal = new OutbreakLocal();
                mOutbreakLocal.populateOutbreakSync(OutbreakSync.fromCursor(cursor));
                if (mOutbreakLocal.getOutbreak() != null) {
                    mTasks.add(mOutbreakLocal);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return mTasks;
    }

    /**
     * Same walk as above, but keeps every row without a null check, then closes the cursor.
     */
    public static List<OutbreakSync> fromCursorListToOutbreakSync(Cursor cursor) {
        List<OutbreakSync> mOutbreakSyncs = new ArrayList<OutbreakSync>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                OutbreakSync mOutbreakSync = OutbreakSync.fromCursor(cursor);
                mOutbreakSyncs.add(mOutbreakSync);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return mOutbreakSyncs;
    }

    /**
     * notifyForDescendants is true, so changes to per-id child URIs, like those the delete calls
     * use, also reach the observer.
     */
    public void registerContentObserver(OutbreakProviderObserver mOutbreakProviderObserver) {
        mResolver.registerContentObserver(
                OutbreakItemsContract.Outbreak.CONTENT_URI,
                true,
                mOutbreakProviderObserver);
    }

    /**
     * Adapts ContentObserver to a no-argument onDataChange and discards selfChange; the Handler
     * given to the constructor sets the thread that callbacks run on.
     */
    public static abstract class OutbreakProviderObserver extends ContentObserver {
        public OutbreakProviderObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            onDataChange();
        }

        public abstract void onDataChange();
    }
}
