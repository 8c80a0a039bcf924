/*
 * Keeps locally stored outbreak records in step with a remote reporting server, in both
 * directions. processSync runs one pass. First, postUpdates pushes pending local edits, after
 * checking that the server copy has not moved on. Then syncUserOutbreaks pulls changed records
 * page by page for each user that getSyncPermissions selects, and reconciles each record by
 * comparing versions: it replaces the local copy, runs a three-way merge, or stores a conflict
 * copy. The pass shares state through the static isSyncing flag, the singleton, mUserDb and
 * userMap. It ends by broadcasting its result with a "syncSuccess" extra.
 */
package com.melteto.utils.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melteto.MyApp;
import com.melteto.database.PermissionDb;
import com.melteto.database.UserDb;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.models.OutbreakSync;
import com.melteto.models.Permission;
import com.melteto.models.RecordPerm;
import com.melteto.models.RecordPermList;
import com.melteto.models.User;
import com.melteto.models.UserAuth;
import com.melteto.models.conflict_resolution.OutbreakMerger;
import com.melteto.provider.OutbreakItemsContract;
import com.melteto.provider.dao.OutbreakProviderDao;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.AsyncTaskUtil;
import com.melteto.utils.ConnectionUtils;
import com.melteto.utils.FetchAppDataUtils;
import com.melteto.utils.JacksonUtils;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class does the actual work of synchronizing the local database with the
 * server.
 *
 */
public class SyncNetworkService {

    private static final String TAG = "SyncNetworkService";

    /**
     * java.util.logging logger used for sync progress and for failures while pulling pages.
     */
    private static Logger logger = Logger.getLogger(SyncNetworkService.class.getSimpleName());

    /**
     * Jackson mapper shared by the pull code; syncUserOutbreaks fetches it again from JacksonUtils
     * for every page.
     */
    ObjectMapper mapper;
    /**
     * Set by every constructor call, so the most recently constructed instance is the one
     * getInstance returns.
     */
    public static SyncNetworkService myInstance;

    /**
     * Assigned only in processSync; postUpdates and syncUserOutbreaks read it, so they rely on
     * processSync having run first.
     */
    private UserDb mUserDb;

    /**
     * The page most recently parsed in syncUserOutbreaks; the next page URL is read from it.
     */
    private RecordPermList outList;


    /**
     * Context used for the database helpers, for the auto-refresh setting and for the soft-delete
     * broadcast.
     */
    Context mContext;
    /**
     * Taken from the application context rather than the context passed in, so queries do not
     * depend on the caller's lifetime.
     */
    ContentResolver mResolver;

    /**
     * Guards against overlapping passes. processSync sets it and clears it on each of its return
     * paths, and performSync and syncAsync also clear it. It is volatile so every thread sees the
     * latest value.
     */
    public static volatile boolean isSyncing = false;

	public static volatile boolean disableBackgroundSync = false;

    /**
     * When true, runAdditionalFixes also removes records flagged as soft deleted after each user's
     * pull.
     */
    public static boolean enableSoftDelete = true;

    // users by username, used to find who modified a local record
    Map<String, User> userMap = new HashMap<String, User>();

    /**
     * Volley tag for page requests. Each new page request first cancels queued requests carrying
     * this tag.
     */
    public static String SYNC_OUTBREAK_TAG = "SYNC_OUTBREAK_TAG";

    /**
     * Registers itself as the shared instance on construction, replacing any earlier one.
     */
    public SyncNetworkService(Context context) {
        this.mContext = context;
        this.mResolver = MyApp.getAppContext().getContentResolver();
        this.mapper = JacksonUtils.getMapper();
        SyncNetworkService.myInstance = this;
    }


    /**
     * Lazily creates the instance; the context is used only on first creation, and later calls
     * ignore it.
     */
    public static SyncNetworkService getInstance(Context context) {
        if (myInstance == null) {
            myInstance = new SyncNetworkService(context);
        }

        return myInstance;
    }

    /**
     * Runs one full pass on the calling thread: push local edits, pull for the token's user, then
     * pull for every other user found through permissions. Errors in any pull mark the pass as
     * failed but do not stop the remaining users.
     */
    public synchronized void processSync(final Bundle extras) {

    	if(isSyncing){
    		return;
    	}

        // Set before any work, so a second caller that arrives while this pass runs returns at the
        // check above.
        isSyncing = true;
        logger.log(Level.INFO, "Performing sync");

        Context context = MyApp.getAppContext();
        // Called with false at the start of a pass and with true only when a pass finishes without
        // a pull error or when no permissions exist.
        ActivityUtil.showSyncNotification(context, false);

        // A fresh UserDb for each pass; the push and pull methods read users through it.
        mUserDb = new UserDb(mContext);

        boolean mError = false;

        // This is for posting updates to server that
        // are new or outbreaks edited offline
        try {
            // Push failures are only logged. They neither set mError nor stop the pull below.
            postUpdates();
        } catch (Exception e) {
            Log.e("SYNC_ADAPTER", "Error while posting local changes", e);
        }

        User currMergeUser = null;

        // A "token" extra picks a user to pull for first. Its own errors mark the pass as failed.
        if (extras.getString("token") != null) {
            currMergeUser = mUserDb.getUser(extras.getString("token"));
            if (currMergeUser != null) {
                try{
                    syncUserOutbreaks(currMergeUser);
                }catch (Exception e){
                    e.printStackTrace();
                    mError = true;
                }
            }
        }


        // go through users
        Map<Long, User> userMergeMap = new HashMap<>();
        // Permissions decide which users are pulled for. An empty list ends the pass early.
        List<Permission> permissions = new PermissionDb(mContext).getAllPermissions();

        List<Permission> highestMergeLevel = new ArrayList<>();


        if (permissions.size() == 0) {
            // With no permissions the pass ends here: the flag is cleared and no completion
            // broadcast is sent.
            ActivityUtil.showSyncNotification(MyApp.getAppContext(), true);
            // todo show there are no accounts setup for user account
            isSyncing = false;
            return;
        } else {
            // The first permission seeds the reduced list that getSyncPermissions builds on.
            highestMergeLevel.add(permissions.get(0));
        }

        // The map is keyed by user id, so several surviving permissions of the same user lead to
        // one pull.
        for (Permission currPermission : getSyncPermissions(permissions, highestMergeLevel)) {
            userMergeMap.put(currPermission.getUser_id(), mUserDb.getUser(currPermission.getUser_id()));
        }

        if (currMergeUser != null) {
            // Drops the token's user, who was already pulled above, so that user is not synced
            // twice.
            userMergeMap.remove(currMergeUser.getUserId());
        }


        List<User> users = new ArrayList<>(userMergeMap.values());

        // Each user is pulled in turn. An exception from one user sets mError, and the loop moves
        // on to the next user.
        for (User user : users) {
            try {
                syncUserOutbreaks(user);
            }catch (IOException ioEx){
                ioEx.printStackTrace();
                mError = true;
            } catch (Exception e) {

                e.printStackTrace();
                mError = true;
            }
        }

        isSyncing = false;
        logger.log(Level.INFO, "End sync");
        // DO_REFRESH is added to the caller's bundle, and the broadcast carries syncSuccess =
        // !mError.
        extras.putBoolean("DO_REFRESH", true);
        broadcastSyncCompleteMessage(!mError, extras);

        if (!mError) {
            ActivityUtil.showSyncNotification(MyApp.getAppContext(), true);
        } else {
            // On failure the notification is removed instead of being shown as finished.
            ActivityUtil.removeSyncNotification();
        }
    }


    /**
     * Clears isSyncing, then starts an asynchronous pass if the device is connected; without a
     * connection only the notification is removed.
     */
    public void performSync(final Bundle extras) {
        isSyncing = false;
    	if (ConnectionUtils.isConnected(MyApp.getAppContext())
                && !isSyncing) {
            syncAsync(extras);
        }else  if (!isSyncing) {
            ActivityUtil.removeSyncNotification();
        }
    }


    /**
     * Queues two independent background tasks: one refreshes app data through FetchAppDataUtils,
     * and the other starts the sync pass.
     */
    public void syncAsync(final Bundle extras) {
        AsyncTaskUtil.newInstance(new AsyncTaskUtil.IAsyncCallbacks() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public Object doInBackground(String... params) {

                FetchAppDataUtils.fetchData();

                return null;
            }

            @Override
            public void onPostExecute(Object result) {

            }

            @Override
            public void onProgressUpdate(Object... values) {
            }
        });

        AsyncTaskUtil.newInstance(new AsyncTaskUtil.IAsyncCallbacks() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public Object doInBackground(String... params) {

                try {
                    // processSync runs on its own plain thread, so doInBackground returns as soon
                    // as the thread is started, without waiting for the pass.
                    Thread t = new Thread() {

                        public void run() {
                            processSync(extras);
                        }
                    };

                    t.start();
                } catch (Exception e) {
                    isSyncing =false;
                }

                isSyncing = false;

                return null;
            }

            @Override
            public void onPostExecute(Object result) {

            }

            @Override
            public void onProgressUpdate(Object... values) {
            }
        });
    }

    /**
     * Pushes pending local edits. It selects rows whose sync_status and conflict_status are both
     * "2", oldest modification first. For each row it checks the server copy's version before
     * posting, and it deletes the local rows after a successful post.
     */
    public void postUpdates() throws IOException {

        // See if they have outbreaks that have to be posted first
        StringBuilder where = new StringBuilder();
        where.append("sync_status");
        where.append(" = ? AND ");
        where.append("conflict_status");
        where.append(" = ?");

        Cursor c = mResolver.query(OutbreakItemsContract.Outbreak.CONTENT_URI,
                OutbreakItemsContract.Outbreak.PROJECTION_ALL, where.toString(),
                new String[]{"2", "2"}, "modified_date ASC");

        List<OutbreakSync> outbreaks = new ArrayList<OutbreakSync>();
        if (c != null && c.moveToFirst()) {

            do {
                OutbreakSync outSync = OutbreakSync.fromCursor(c);


                outbreaks.add(outSync);
            } while (c.moveToNext());
        }

        c.close();

        // With nothing pending, returns before loading users or opening any connection.
        if (0 == outbreaks.size()) {
            return;
        }

        // refresh the user info before looking up who modified each record
        for(User user : mUserDb.getAllUsers()){
            userMap.put(user.getUsername(), user);
        }

        // first check on the server to see if it has updated
        for (OutbreakSync outbreakSync : outbreaks) {

            // A record whose modifiedBy names no stored user is skipped and stays pending for a
            // later pass.
            User user = userMap.get(outbreakSync.getModifiedBy());

			/*
             * if we don't have the same user, it means that this user doesn't
			 * have permission to update
			 */
            if (null == user) {
                continue;
            }

            // check to see if they dont have the same version
            boolean hasConflict = false;
            // check with server first
            if (null != outbreakSync.getOutbreakId() && outbreakSync.getOutbreakId()  > 0) {
                HttpClient client = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(
                        "https://health-sync.example/reports/outbreak/" + outbreakSync.getOutbreakId());

                httpget.setHeader("Authorization",
                        "Token " + user.getSecretKey());
                httpget.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(httpget);

                // Any non-200 answer, or an empty body, counts as a conflict and skips the post.
                // For example, a local row read at server version 3 while the server now reports 4
                // is a conflict, and it stays pending until a pull reconciles it.
                if (response.getStatusLine().getStatusCode() == 200) {

                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String result = responseHandler.handleResponse(response);

                    // do the comparison here now
                    Outbreak outbreak = JacksonUtils.getMapper().readValue(
                            result, new TypeReference<Outbreak>() {
                            });

                    if (null != outbreak) {

                        // a different server version means the record changed on the server,
                        // so don't update
                        if (outbreak.getServerVersion() != outbreakSync
                                .getServerVersion()) {
                            hasConflict = true ;
                        }else{ // we already have the latest version on the server
                            hasConflict = false;
                        }
                    } else {
                        hasConflict = true;
                    }
                } else {
                    // a failed lookup is treated as a conflict
                    hasConflict = true;
                }
                // Each check opens its own client, which is shut down before the post.
                client.getConnectionManager().shutdown();
            }

            if (hasConflict) {
                continue;
            }

            // if we gotten here, we are not conflicted, then post updates back to server
            // get local changes
            Cursor c2 = mResolver.query(OutbreakItemsContract.Outbreak.CONTENT_URI.buildUpon()
                            .appendPath(outbreakSync.getOutbreakId() + "").build(),
                    OutbreakItemsContract.Outbreak.PROJECTION_ALL,
                    null, null, null);

            List<OutbreakSync> listCurr = new ArrayList<OutbreakSync>();
            JSONArray array = new JSONArray();
            if (c2 != null && c2.moveToFirst()) {

                do {
                    OutbreakSync outSync = OutbreakSync.fromCursor(c2);
                    listCurr.add(outSync);

                    Outbreak outbreak = outSync.getLocalOutbreak();

                    // fill in the outbreak id when the local copy lacks it
                    if (0 == outbreak.getOutbreakId()) {
                        outbreak.setOutbreakId(outSync.getOutbreakId());
                    }

                    // Each element is the outbreak's JSON as a string, so the posted body is an
                    // array of JSON strings rather than of objects.
                    array.put(JacksonUtils.getMapper().writeValueAsString(outbreak));
                } while (c2.moveToNext());
            }

            c2.close();

            // Posts only when at least one row was found for the id.
            if (listCurr.size() > 0) {
                HttpClient client = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://health-sync.example/reports/v2/updates/");
                httpPost.setHeader("Authorization",
                        "Token " + user.getSecretKey());
                httpPost.setHeader("Content-type", "application/json");

                StringEntity input = null;
                try {
                    input = new StringEntity(array.toString(), "UTF-8");
                } catch (Exception e1) {

                    // A failure building the body is only printed, and the post below still runs.
                    e1.printStackTrace();
                }

                httpPost.setEntity(input);

                HttpResponse httpResponse = client.execute(httpPost);

                // On 200, every local row for that id is deleted, so it is no longer pending.
                // Other statuses leave the rows in place for a later pass; a 500 is additionally
                // logged.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {

                    // delete the successfully posted local items
                    Uri uri = OutbreakItemsContract.Outbreak.CONTENT_URI.buildUpon()
                            .appendPath(outbreakSync.getOutbreakId() + "").build();
                    mResolver.delete(uri, null, null);
                } else if (httpResponse.getStatusLine().getStatusCode() == 500) {
                    Log.d("POST UPDATES: ", httpResponse.getStatusLine().getReasonPhrase());
                    // skip and try again
                }
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Pulls every page of server changes for one user and reconciles each record with the local
     * rows stored under its id. Records not yet stored locally are bulk inserted. Once the last
     * page is done, the user's last sync time is saved. Any exception abandons the remaining
     * pages, leaves the last sync unchanged and skips inserting the buffered new records.
     */
    public void  syncUserOutbreaks(User user) throws Exception {

        final String tokenString = user.getSecretKey();

        HttpClient client = new DefaultHttpClient();

        // Now minus 30*10000 ms (300,000 ms, five minutes). It is stored as the user's last sync
        // after the final page, so the next pull starts five minutes before this one began.
        long lastSyncSec = (Calendar.getInstance().getTimeInMillis() - (30*10000));

        String url = "https://health-sync.example/reports/outbreakbyuser/?from_date="
                + getSyncFromDate(user) + "&sync=1&projectId=" + SettingsUtils.getPreferenceProject();


        // The in and dis parameters carry the modification time of the oldest local non-discharged
        // and discharged record in the user's permission scope; a value of 0 means the parameter
        // is left out.
        long inTime = getFirstSyncTime(user, false);
        long disTime = getFirstSyncTime(user, true);

        if (inTime != 0) {
            url += "&in=" + inTime;
        }

        if (disTime != 0) {
            url += "&dis=" + disTime;
        }

        List<ContentValues> cvs = new ArrayList<ContentValues>();

        // Only the first full batch of 100 new records is inserted early. Later records stay
        // buffered until all pages are read.
        boolean isFirstBulkInsert = true;
        int conflicts = 0;

        // go through the url
        while (url != null) {
            // Headers are rebuilt for each page and returned by the getHeaders override, because
            // Volley reads request headers through that method.
            final Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Token " + tokenString);
            headers.put("Content-Type", "application/json");

            RequestFuture<JSONObject> future = RequestFuture.newFuture();

            try{
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                        future, future){

                    @Override
                    public Map<String, String> getHeaders() {
                        return headers;
                    }

                };

                // Volley's own timeout and retry settings; the wait is bounded separately by the
                // 20-second future.get below.
                request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

                VolleySingleton.getInstance().cancelAllRequest(SYNC_OUTBREAK_TAG);

                request.setTag(SYNC_OUTBREAK_TAG);

                VolleySingleton.getInstance().addToRequestQueue(request);

                // Blocks this thread for up to 20 seconds. A timeout or request failure surfaces
                // as an exception and goes to the handlers below.
                JSONObject response = future.get(20, TimeUnit.SECONDS);

                mapper = JacksonUtils.getMapper();
                outList = mapper.readValue(response.toString(), new TypeReference<RecordPermList>() {
                });

                // A page with no results list ends the loop, as if it were the last page.
                if(null != outList && null != outList.getResults()) {
                    logger.log(Level.INFO, "Results : " + outList.getResults().size());

                    // The server's link to the next page. A null value makes this the last
                    // iteration and triggers the last-sync update below.
                    url = outList.getNext();

                    for (RecordPerm outbreak : outList.getResults()) {

                        Cursor c = mResolver.query(
                                OutbreakItemsContract.Outbreak.CONTENT_URI
                                        .buildUpon()
                                        .appendPath(outbreak.getOutbreakId() + "")
                                        .build(),
                                OutbreakItemsContract.Outbreak.PROJECTION_ALL, null, null, null);

                        boolean hasConflict = false;
                        int oldVersion = 0;

                        int serverVersion = -1;
                        List<OutbreakSync> listCurr = new ArrayList<OutbreakSync>();
                        OutbreakSync oldSync = null;
                        // Keeps the row with the highest local version as the reference row.
                        // Because oldVersion starts at 0, rows whose local version is 0 or less
                        // are never chosen, and the record is then handled as new. For example,
                        // rows with local versions 2 and 3 make the version-3 row the reference.
                        if (c != null && c.moveToFirst()) {

                            // keep the local record with the highest local version
                            do {
                                OutbreakSync outSync = OutbreakSync.fromCursor(c);

                                if(oldVersion < outSync.getLocalVersion() ){
                                    oldVersion = outSync.getLocalVersion();
                                    oldSync = outSync;
                                }

                                listCurr.add(outSync);
                            } while (c.moveToNext());
                        }

                        if(null != c){
                            c.close();
                        }

                        if(null != oldSync){

                            int oldServerVersion = oldSync.getServerVersion();
                            int localVersion = oldSync.getLocalVersion();
                            serverVersion = outbreak.getServerVersion();

                            // Equal versions mean the local copy was never edited, for example 5
                            // and 5, so all its rows are replaced by the server copy.
                            if (oldServerVersion == localVersion) {

                                // no local changes, replace the local record with the server one
                                hasConflict = false;

                                Uri uri = OutbreakItemsContract.Outbreak.CONTENT_URI.buildUpon()
                                        .appendPath(oldSync.getOutbreakId() + "").build();
                                mResolver.delete(uri, null, null);

                                mResolver.insert(OutbreakItemsContract.Outbreak.CONTENT_URI,
                                        getOutbreakSync(outbreak, user).toContentValues());
                            } else {

                                // The record was edited locally and the server version moved. Each
                                // row's local version is shifted by the server's change: old
                                // server 5, local 6 and server now 7 give local 6 + 7 - 5 = 8, and
                                // the local JSON's serverVersion is also set to 8. The record is
                                // then merged below.
                                if (oldServerVersion != serverVersion) {

                                    // shift the local versions by the server's version change
                                    for (OutbreakSync currentOutbreak : listCurr) {
                                            Uri uri = OutbreakItemsContract.Outbreak.INTERNAL_CONTENT_URI.buildUpon()
                                                    .appendPath(currentOutbreak.getId() + "").build();

                                            currentOutbreak.setLocalVersion(
                                                    currentOutbreak.getLocalVersion() + serverVersion - oldServerVersion);
                                            Outbreak localOutbreak = currentOutbreak.getLocalOutbreak();

                                            localOutbreak.setServerVersion(
                                                    currentOutbreak.getLocalVersion());
                                            currentOutbreak.setDecryptedLocalJson(mapper
                                                    .writeValueAsString(localOutbreak));

                                            mResolver.update(uri, currentOutbreak.toContentValues(),
                                                    null, null);
                                    }

                                    hasConflict = true;
                                }
                                else {

                                    // Edited locally while the server is unchanged: the local
                                    // edits are kept and are left for postUpdates to push.
                                    hasConflict = false;
                                }

                            }
                        }


                        if (hasConflict) {

                            String outbreakString = mapper.writeValueAsString(outbreak);

                            // The three inputs of the merge: the local edit, the current server
                            // copy and the old server copy that both sides started from.
                            Outbreak localBreak = oldSync.getLocalOutbreak();

                            // The server record is round-tripped through JSON to obtain it as an
                            // Outbreak for the merger.
                            Outbreak remoteBreak = mapper.readValue(outbreakString,
                                    Outbreak.class);

                            Outbreak oldServerBreak = oldSync.getOldServerOutbreak();

                            OutbreakMerger outbreakMerger = new OutbreakMerger(localBreak, remoteBreak, oldServerBreak);

                            // try to merge the local and server changes automatically
                            if(outbreakMerger.merge()){

                                // A successful merge produces a new row that is inserted alongside
                                // the rows already stored for this id.
                                Outbreak mergedBreak = outbreakMerger.getMergedBreak();

                                // we need to create the new record

                                OutbreakSync newSync = new OutbreakSync();
                                newSync.setOutbreakId(outbreak.getOutbreakId());
                                // Both the server copy and the old server copy are set to the
                                // current server JSON, so the next merge uses this server state as
                                // its base.
                                newSync.setDecryptedServerJson(outbreakString);
                                newSync.setDecryptedLocalJson(mapper.writeValueAsString(mergedBreak));
                                newSync.setDecryptedOldServerJson(outbreakString);

                                newSync.setServerVersion(serverVersion);
                                newSync.setLocalVersion(mergedBreak.getServerVersion());   // we'll edit this when we've been synced

                                OutbreakSync autoMergedUser = OutbreakSync.populateOutbreak(
                                        mergedBreak, newSync);

                                // Sync status 2 is the value postUpdates filters on, so the merged
                                // result becomes a candidate for pushing.
                                autoMergedUser.setSyncStatus(2);
                                autoMergedUser.setConflictStatus(false);
                                autoMergedUser.setNationId(outbreak.getNationId());

                                if(0 != outbreak.getNationId()){
                                    autoMergedUser.setNationId(outbreak.getNationId());
                                }

                                autoMergedUser.setDistrictId(outbreak.getDistrictId());
                                autoMergedUser.setHospitalId(outbreak.getHospitalId());
                                autoMergedUser.setTeamId(outbreak.getTeamId());
                                autoMergedUser.setProjectId(outbreak.getProjectId());

                                // The deletion flag follows the server copy, not the merged one.
                                autoMergedUser.setIsDeleted(outbreak.getIsDeleted());



                                autoMergedUser.setScan(mergedBreak.getScan());
                                autoMergedUser.setName(mergedBreak.getName());
                                autoMergedUser.setPatientId(mergedBreak.getPatientId());

                                // insert the merged record
                                mResolver.insert(OutbreakItemsContract.Outbreak.CONTENT_URI,
                                        autoMergedUser.toContentValues());
                            }
                            else{   // the merge failed, store the record as a conflict



                                // When the merge fails, the server record is stored as a new row
                                // flagged as conflicted. Its local version is one above the
                                // reference row, and it keeps the old local outbreak as its local
                                // copy, with serverVersion set to that new version.
                                OutbreakSync conflictedUser = getOutbreakSync(outbreak, user);

                                conflictedUser.setConflictStatus(true);
                                conflictedUser.setSyncStatus(2);
                                conflictedUser.setLocalVersion(oldSync.getLocalVersion() + 1);

                                Outbreak newOutbreak = oldSync.getLocalOutbreak();
                                newOutbreak.setServerVersion(conflictedUser.getLocalVersion());
                                conflictedUser.setDecryptedLocalJson(mapper.writeValueAsString(newOutbreak));

                                // keep the previous old server copy
                                conflictedUser.setDecryptedOldServerJson(oldSync.getDecryptedOldServerJson());

                                conflictedUser = OutbreakSync.populateOutbreak(newOutbreak,
                                        conflictedUser);

                                mResolver
                                        .insert(OutbreakItemsContract.Outbreak.CONTENT_URI, conflictedUser.toContentValues());

                                // Counts conflicts for this user; the total is passed to SyncUtils
                                // after all pages are read.
                                conflicts++;
                            }

                            continue;
                        }

                        // records already stored locally have been handled above
                        if (null != oldSync) {
                            // Records already stored locally were fully handled by the version
                            // checks above and must not be bulk inserted as new.
                            continue;
                        }

                        // add to content values to be inserted
                        if (!outbreak.getIsDeleted()) {
                            OutbreakSync outSync = getOutbreakSync(outbreak, user);
                            ContentValues cv = outSync.toContentValues();
                            cvs.add(cv);
                        }

                        // The first batch of exactly 100 is inserted immediately and announced, so
                        // the screen can show data while later pages load. After the list is
                        // cleared, this check is never true again.
                        if (cvs.size() == 100 && isFirstBulkInsert) {

                            performBulkInsert(cvs);
                            cvs.clear();

                            // tell the UI to refresh since we've done the first insert
                            broadcastSyncCompleteMessage(true, new Bundle());

                            isFirstBulkInsert = false;
                        }
                    }

                }
                else{
                    url = null;
                }


                // Reached only after the final page, so an error on any page leaves the previous
                // last sync in place.
                if(null == url){
                    // all pages are done, remember when this sync started
                    user.setLastSync(lastSyncSec);
                    mUserDb.updateUser(user);
                }

            }catch (InterruptedIOException ioEx){
                // On any failure the pending request is cancelled and the exception is rethrown,
                // so processSync marks the pass as failed.
                logger.log(Level.SEVERE, "", ioEx);
                // kill the volley request here in the case the timeout is achieved
                future.cancel(true);

                throw ioEx;
            }
            catch (Exception ex){
                logger.log(Level.SEVERE, "", ex);
                // kill the volley request here in the case the timeout is achieved
                future.cancel(true);

                throw ex;
            }

        }

        // Inserts the records still buffered; the list is not cleared afterwards.
        if (cvs.size() > 0) {
            performBulkInsert(cvs);
        }

        // Announces a refresh only when fewer than 100 records remain buffered. With 30 new
        // records there is one insert and one broadcast. With 250, the first 100 are inserted
        // early with a broadcast, and the last 150 are inserted without a second broadcast here.
        if (cvs.size() < 100) {
            // tell the ui to refresh here
            broadcastSyncCompleteMessage(true, new Bundle());
        }

        // Cleanup runs after every user's pull, not once per pass.
        runAdditionalFixes(mContext);

        SyncUtils.incrementConflicts(conflicts);

    }

    /**
     * Removes duplicate outbreaks and, if enabled, soft deleted ones.
     */
    private void runAdditionalFixes(final Context context){

        // eliminate duplicate outbreaks
        OutbreakProviderDao dao = new OutbreakProviderDao();
        // Merge and conflict handling can leave several rows under one id; the DAO is asked to
        // remove duplicates.
        dao.eliminateDuplicates();

        if (enableSoftDelete) {
            // The message is shown only when the DAO reports that something was removed.
            if (dao.removeSoftDeleted()) {
                showDeletedMessage();
            }
        }

    }

    private void showDeletedMessage() {
        // Turns on auto refresh and sends the SyncReceiver action without extras, so receivers can
        // tell it apart from a completion broadcast.
        LoginUtils.enableAutoRefresh(mContext.getApplicationContext(), true);
        Intent intent = new Intent();
        intent.setAction("com.melteto.receivers.SyncReceiver");
        mContext.sendBroadcast(intent);
    }

    /**
     * Copies the list into an array and inserts it in one provider call; an empty list inserts
     * nothing.
     */
    public void performBulkInsert(List<ContentValues> cvs) {
        // WARNING: no support for null lists.
        ContentValues[] array = new ContentValues[cvs.size()];
        for (int i = 0; i < cvs.size(); i++)
            array[i] = cvs.get(i);

        if (cvs.size() > 0) {
            mResolver.bulkInsert(
                    OutbreakItemsContract.Outbreak.CONTENT_URI, array);
        }
    }

    /**
     * Returns, in milliseconds, the modification time of the oldest local record that matches the
     * discharge state and lies in the user's permission scope, or 0 when there is none. A user
     * without a permission gets their last sync time instead.
     */
    private long getFirstSyncTime(User user, boolean isDischarge) {
        long firstTime = 0;

        long userId = user.getUserId();

        PermissionDb permissionDb = new PermissionDb(mContext);
        Permission permission = permissionDb.getUserPermissions(userId);

        if (permission == null) {
            return user.getLastSync();
        }

        StringBuilder where = new StringBuilder();
        List<String> mPermissionLevelKey = new ArrayList<>();
        if (isDischarge) {
            where.append("discharged");
            where.append(" = ? AND ");

            // The discharged value is "1" when looking for discharged records and "2" otherwise.
            mPermissionLevelKey.add(1 + "");
        } else {
            where.append("discharged");
            where.append(" = ? AND ");

            mPermissionLevelKey.add(2 + "");
        }

        where.append(UserAuth.getPermissionLevelKey(permission.getType()));
        mPermissionLevelKey.add(permission.getType_id() + "");

        Cursor c = mResolver.query(OutbreakItemsContract.Outbreak.CONTENT_URI,
                OutbreakItemsContract.Outbreak.PROJECTION_ALL, where.toString(),
                mPermissionLevelKey.toArray(new String[]{}), "modified_date ASC");

        OutbreakLocal data = new OutbreakLocal();
        if (c != null && c.moveToFirst()) {

            OutbreakSync outSync = OutbreakSync.fromCursor(c);
            data.populateOutbreakSync(outSync);
        }

        if (c != null) {
            c.close();
        }

        if (data.getOutbreak() != null) {
            // Rows are sorted by modified_date ascending, so the first row gives the earliest
            // time.
            firstTime = data.getOutbreak().getModifiedDate().getTime();
        }

        return firstTime;
    }

    /**
     * Builds a local row from a server record in the never-edited state. All three JSON copies are
     * identical, and the local and server versions are equal, which is the equality
     * syncUserOutbreaks checks to detect unedited records. The danger signs, discharge and
     * modified date of the record must be non-null, since they are dereferenced.
     */
    private OutbreakSync getOutbreakSync(RecordPerm outbreak, User user) throws JsonProcessingException {

        String decryptedLocalJson = JacksonUtils.getMapper().writeValueAsString(outbreak);

        OutbreakSync outSync = new OutbreakSync();
        outSync.setOutbreakId(outbreak.getOutbreakId());
        outSync.setDecryptedLocalJson(decryptedLocalJson);
        outSync.setDecryptedOldServerJson(decryptedLocalJson);
        outSync.setDecryptedServerJson(decryptedLocalJson);

        outSync.setServerVersion(outbreak.getServerVersion());
        outSync.setLocalVersion(outbreak.getServerVersion());

        outSync.setDangerSigns(outbreak.getDangerSigns().atLeastOneDangerSign());
        outSync.setDehydrationStatus(outbreak.getDehydrationStatus());

        if(outbreak.getPatientAdmittedTime() != null) {
            outSync.setArrivalDate(outbreak.getPatientAdmittedTime().getTime());
        }

        outSync.setScan(outbreak.getScan());

        outSync.setName(outbreak.getName());
        outSync.setPatientId(outbreak.getPatientId());

        long dischargeDate = 0;

        // A leave time marks the record as discharged and supplies the discharge date; otherwise
        // the date stays 0.
        if(outbreak.getDischarge().getLeftTime() != null){
            dischargeDate = outbreak.getDischarge().getLeftTime().getTime();
            outSync.setDischarged(true);
        }else{
            outSync.setDischarged(false);
        }

        outSync.setDischargeDate(dischargeDate);

        outSync.setModifiedDate(outbreak.getModifiedDate().getTime());

        // records changed by the automatic merge are attributed to the syncing user
        if("AUTO_MERGE_USER".equals(outbreak.getModifiedBy())){
            outSync.setModifiedBy(user.getUsername());
        }else{
            outSync.setModifiedBy(outbreak.getModifiedBy());
        }

        // Sync status 0 keeps freshly pulled rows out of the pending set that postUpdates selects.
        outSync.setSyncStatus(0);
        outSync.setConflictStatus(false);

        outSync.setNationId(outbreak.getNationId());
        outSync.setDistrictId(outbreak.getDistrictId());
        outSync.setHospitalId(outbreak.getHospitalId());

        outSync.setTeamId(outbreak.getTeamId());
        outSync.setProjectId(outbreak.getProjectId());

        outSync.setIsDeleted(outbreak.getIsDeleted());
        return outSync;
    }

    /**
     * Reduces the permission list so that no user is pulled twice for the same area. The types are
     * 1 super user, 2 nation, 3 district, 4 hospital and 5 team. A super user permission returns
     * at once as the only entry. A nation replaces every entry at level 2 or below whose nation is
     * its type_id; for example, a hospital whose nation is 7 is dropped when nation 7 is seen.
     * Districts and hospitals are skipped when an entry at a level above them already covers them.
     * Other type values are ignored.
     */
    private List<Permission> getSyncPermissions(List<Permission> permissions, List<Permission> returnPermissions) {
        for (Permission currentPermission : permissions) {

            List<Permission> mTempPermissions = new ArrayList<>();
            boolean covered = false;

            switch (currentPermission.getType()) {
                case 1: // super user
                    mTempPermissions = new ArrayList<>();
                    mTempPermissions.add(currentPermission);
                    return mTempPermissions;

                case 2:    //nation
                    for (Permission outer : returnPermissions) {

                        // remove these levels if we see a nation as they are all covered under
                        // the nation
                        if (outer.getType() >= 2) {
                            if (currentPermission.getType_id() == outer.getNation()) {
                                continue;
                            }
                        }

                        mTempPermissions.add(outer);
                    }

                    // The nation is always appended after the entries it covers have been removed.
                    mTempPermissions.add(currentPermission);

                    returnPermissions = mTempPermissions;
                    break;

                case 3: // district
                    for (Permission outer : returnPermissions) {

                        if (outer.getType() == 2) {
                            if (currentPermission.getNation() == outer.getType_id()) {
                                covered = true;
                            }
                        }

                        // remove these levels if we see a district as they are all covered under
                        // the district
                        if (outer.getType() >= 3) {
                            if (currentPermission.getType_id() == outer.getDistrict()) {
                                continue;
                            }
                        }

                        mTempPermissions.add(outer);
                    }

                    if (!covered) {
                        mTempPermissions.add(currentPermission);
                    }
                    // The district or hospital cases build a new list, while the team case below
                    // appends to the current list in place.
                    returnPermissions = mTempPermissions;
                    break;

                case 4: // hospital
                    for (Permission outer : returnPermissions) {

                        if (outer.getType() == 2 &&
                                currentPermission.getNation() == outer.getType_id()) {
                            covered = true;
                        }

                        if (outer.getType() == 3 &&
                                currentPermission.getDistrict() == outer.getType_id()){
                            covered = true;
                        }

                        if (outer.getType() == 4 &&
                                currentPermission.getHospital() == outer.getType_id()){
                            covered = true;
                        }

                        // teams of this hospital are covered under the hospital
                        if(outer.getType() == 5 &&
                                currentPermission.getType_id() == outer.getHospital()){
                            continue;
                        }

                        mTempPermissions.add(outer);
                    }

                    if (!covered) {
                        mTempPermissions.add(currentPermission);
                    }

                    returnPermissions = mTempPermissions;
                    break;

                case 5: // team
                    // stops at the first permission sharing a level; the team is added either way
                    for (Permission outer : returnPermissions) {

                        if (currentPermission.getHospital() == outer.getHospital() ||
                                currentPermission.getDistrict() == outer.getDistrict() ||
                                currentPermission.getNation() == outer.getNation() ||
                                (outer.getType() == 5 &&
                                        currentPermission.getType() == outer.getType()) ||
                                (outer.getType() == 4 &&
                                        currentPermission.getHospital() == outer.getType_id()) ||
                                (outer.getType() == 3 &&
                                        currentPermission.getDistrict() == outer.getType_id()) ||
                                (outer.getType() == 2 &&
                                        currentPermission.getNation() == outer.getType_id())
                        ){
                            break;
                        }
                    }

                    returnPermissions.add(currentPermission);
                    break;
            }
        }

        return returnPermissions;
    }

    /**
     * Starts from the user's last sync but never earlier than the sync limit, so a long-idle user
     * pulls only the most recent window.
     */
    public long getSyncFromDate(User user){

        long fromDate = user.getLastSync();

        if(hasSyncLimitExceeded(user)){
            fromDate = getSyncLimitDateTime();
        }

        return  fromDate;
    }

    public boolean hasSyncLimitExceeded(User user){
        long minimumSync = getSyncLimitDateTime();

        // True when the last sync is older than the limit, which includes a user with a last sync
        // of 0.
        return user.getLastSync() < minimumSync;
    }

    /**
     * Gets the earliest date that we can sync dates back to
     *
     * @return the earliest date we can sync
     */
    public long getSyncLimitDateTime(){

        // Now minus 300,000 ms, converted to whole seconds. syncDays days of seconds are
        // subtracted, and the result is turned back into milliseconds. If syncDays were 7, that
        // would subtract 604,800 seconds.
        long lastSync = (Calendar.getInstance().getTimeInMillis() -  (30*10000));
        lastSync = lastSync / 1000;

        long result = (lastSync - (SyncUtils.syncDays * 24L * 60L * 60L)) * 1000L;

        return result;
    }

    public void broadcastSyncCompleteMessage(boolean syncSuccessful, Bundle extras) {
        Intent intent = new Intent();
        // Also reaches receivers in apps that are in the stopped state, which broadcasts skip by
        // default.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("com.melteto.receivers.SyncReceiver");
        // Writes syncSuccess into the caller's bundle before copying it into the intent.
        extras.putBoolean("syncSuccess", syncSuccessful);
        intent.putExtras(extras);
        MyApp.getAppContext().sendBroadcast(intent);
    }
}
