/*
 * Keeps local storage, the sync account and the background sync service in step for outbreak
 * records and offline input records. Each kind of record being edited is kept as JSON in the
 * default shared preferences under a "current" key and an "original" key. Comparing the two tells
 * whether there are unsaved changes. Persisting writes the current copy either to the outbreak
 * content provider or to the offline and push databases, then stores it under both keys. The
 * account methods find or create the account of the provider's account type and pass the logged-in
 * user's token to SyncNetworkService or to ContentResolver periodic sync. Most write paths read
 * LoginUtils.loggedInUser, so they expect a user to be logged in.
 */
package com.melteto.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melteto.MyApp;
import com.melteto.database.DatabaseHandler;
import com.melteto.database.OfflineDataDb;
import com.melteto.models.OfflineData;
import com.melteto.models.OfflineInput;
import com.melteto.models.OfflineInputLocal;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.models.OutbreakSync;
import com.melteto.models.PushData;
import com.melteto.provider.OutbreakItemsContract;
import com.melteto.utils.net.SyncNetworkService;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("UnusedDeclaration")
public class SyncUtils {

    /**
     * Preference key that ProcessSyncAccount sets to true after its background step has run.
     */
    private static final String PREF_SYNC_ACCOUNT = "SYNC_ACCOUNT_VERSION_1.0";
    /**
     * Preference keys for the JSON of the outbreak being edited and of the snapshot it is compared
     * against in hasChangedRecords.
     */
    private static final String CURRENT_OUTBREAK = "CURRENT_OUTBREAK";
    private static final String ORIGINAL_OUTBREAK = "ORIGINAL_OUTBREAK";

    /**
     * Broadcast action that syncInput sends after an input record has been written to the offline
     * and push databases.
     */
    public static final String SYNC_RECORDS = "SYNC_RECORDS";
    /**
     * Preference key holding a running conflict count; only the increment, decrement and reset
     * methods below write it.
     */
    private static final String CONFLICT_KEY = "CONFLICT_KEY";

    public static long syncDays = 28;
    /**
     * Period in seconds passed to ContentResolver.addPeriodicSync: 5 * 60 = 300 seconds, so five
     * minutes.
     */
    private static final long SYNC_INTERVAL = 5 * 60;

    public static Logger logger = Logger.getLogger(SyncUtils.class.toString());

    public static final String IN_REFRESH = "IN_REFRESH";
    public static final String DIS_REFRESH = "DIS_REFRESH";
    /**
     * Preference keys for the current and original JSON of an offline input, used in the same way
     * as the outbreak keys.
     */
    private static final String CURRENT_INPUT = "CURRENT_INPUT";
    private static final String ORIGINAL_INPUT = "ORIGINAL_INPUT";

    /**
     * Creates the sync account on a background thread and turns on automatic sync for the provider
     * authority, then records the preference flag back on the main thread.
     */
    private static class ProcessSyncAccount extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPostExecute(Void result) {
            // Runs after doInBackground finishes, whatever the account manager reported, and
            // apply() writes the flag asynchronously.
            MyApp.getDefaultSharedPreferences().edit().putBoolean(PREF_SYNC_ACCOUNT, true).apply();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Account account = new Account("Sync Account", "com.melteto.provider.OutbreakItemsProvider.account");
            AccountManager accountManager = (AccountManager) MyApp.getAppContext().getSystemService(Context.ACCOUNT_SERVICE);
            // Passes no password and no user data; the boolean result is not checked.
            accountManager.addAccountExplicitly(account, null, null);
            // Lets the system start syncs for this account and authority by itself, for example on
            // network tickles.
            ContentResolver.setSyncAutomatically(account, "com.melteto.provider.OutbreakItemsProvider", true);
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }


    public static void syncAccount(Activity activity) {
        syncAccount(activity, null);
    }

    /**
     * Returns at once while background sync is switched off or a sync is already running.
     * Otherwise it looks up accounts of the provider's type. The permission request it may make is
     * asynchronous, so the lookup goes ahead in the same call whatever the user later answers.
     */
    public static void syncAccount(Activity activity, Bundle extras) {
        if (SyncNetworkService.disableBackgroundSync || SyncNetworkService.isSyncing) {
            return;
        }
        AccountManager accountManager = (AccountManager) MyApp.getAppContext().getSystemService(Context.ACCOUNT_SERVICE);

        if(activity != null && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                new String[] { Manifest.permission.GET_ACCOUNTS }, 0);
        }

        // When no account exists, this call only starts creating one and sends no sync request. A
        // later call then finds the single account and syncs. With two or more accounts, neither
        // branch runs.
        Account[] accounts = accountManager.getAccountsByType("com.melteto.provider.OutbreakItemsProvider.account");
        if (accounts.length == 0) {
            // From Honeycomb on, execute() uses a serial executor, so the thread pool is named
            // explicitly to run the task in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessSyncAccount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                new ProcessSyncAccount().execute((Void[]) null);
            }
        }
        // Syncs only when exactly one account exists and a user is logged in, because the user's
        // auth token goes into the extras.
        if (accounts.length == 1 && (LoginUtils.loggedInUser != null)) {
            String token = LoginUtils.loggedInUser.getAuthToken();
                Bundle bundle = new Bundle();
                // Caller extras are copied first, so the manual, expedited and token values below
                // override any keys with the same names.
                if (extras != null) {
                    bundle.putAll(extras);
                }
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                bundle.putString("token", token);
               // Hands the bundle straight to SyncNetworkService instead of going through
               // ContentResolver.requestSync.
               SyncNetworkService.getInstance(MyApp.getAppContext()).performSync(bundle);

        }

    }

    /**
     * Schedules a repeating provider sync every SYNC_INTERVAL seconds, carrying the user's token
     * in the extras. It needs exactly one account of the provider's type and reads loggedInUser
     * without a null check. ContentResolver treats a second registration with the same account,
     * authority and extras as a frequency update, not a new entry.
     */
    public static void registerPeriodicSync(Activity activity) {
        AccountManager accountManager = (AccountManager) MyApp.getAppContext().getSystemService(Context.ACCOUNT_SERVICE);

        if(activity != null && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(activity,
                new String[] { Manifest.permission.GET_ACCOUNTS }, 0);
        }

        // Check if the account exists
        Account[] accounts = accountManager.getAccountsByType("com.melteto.provider.OutbreakItemsProvider.account");
        if (accounts != null && accounts.length == 1) {
            String token = LoginUtils.loggedInUser.getAuthToken();
                Bundle bundle = new Bundle();
                bundle.putString("token", token);
                // Register a periodic sync for the account with the given extras
                ContentResolver.addPeriodicSync(accounts[0], "com.melteto.provider.OutbreakItemsProvider",
                        bundle, SYNC_INTERVAL);

        }
    }

    /**
     * Only checks the permission against the application context and never asks for it, unlike the
     * public account methods.
     */
    private static boolean checkSyncPermissions() {
        int permission = ActivityCompat.checkSelfPermission(MyApp.getAppContext(),
                Manifest.permission.GET_ACCOUNTS);

        return permission == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Public entry point; it allows one retry on the constraint-style failure handled in the catch
     * block below.
     */
    public static boolean syncOutbreak(Context context, OutbreakLocal outbreakLocal) {
        return syncOutbreak(context, outbreakLocal, true);
    }

    /**
     * Writes the outbreak in outbreakLocal to the content provider and returns false if anything
     * throws. It takes one of three paths: the record already has a sync row; the record is brand
     * new (id 0); or the record exists but has no sync row yet. It changes outbreakLocal in place
     * by bumping versions and attaching the sync row.
     */
    private static boolean syncOutbreak(Context context, OutbreakLocal outbreakLocal, boolean retryOnConstraint) {

        try {
            OutbreakSync outbreakSync = outbreakLocal.getOutbreakSync();
            if (outbreakSync != null) {
                outbreakSync = outbreakLocal.getOutbreakSync();
                Outbreak outbreak = outbreakLocal.getOutbreak();
                // Modification stamps are refreshed on every save that goes through an existing
                // sync row.
                outbreak.setModifiedDate(Calendar.getInstance().getTime());
                outbreak.setModifiedBy(LoginUtils.loggedInUser.getUsername());
                // Equal sync versions mean no local edit is waiting, so the row is replaced: it is
                // deleted by outbreak id and inserted again. For example, an outbreak at server
                // version 4 becomes 5, the sync's local version becomes 5, and the row is written
                // with status 2.
                if (outbreakSync.getLocalVersion() == outbreakSync.getServerVersion()) {

                    outbreak.setServerVersion(outbreak.getServerVersion() + 1);
                    outbreakSync.setLocalVersion(outbreak.getServerVersion());
                    outbreakSync.setPatientId(outbreak.getPatientId());
                    outbreakSync.setDecryptedLocalJson(JacksonUtils.getMapper().
                            writeValueAsString(outbreak));

                    outbreakSync = OutbreakSync.populateOutbreak(outbreak, outbreakSync);
                    // Status 2 is the value given to rows written from local edits; the baseline
                    // copy built from an existing record further down gets 0.
                    outbreakSync.setSyncStatus(2);
                    long syncId = outbreakSync.getId();

                    Uri uriSync = OutbreakItemsContract.Outbreak.INTERNAL_CONTENT_URI.
                            buildUpon().appendPath(syncId + "").build();
                    context.getContentResolver().delete(OutbreakItemsContract.Outbreak.CONTENT_URI.
                            buildUpon().appendPath(outbreakSync.getOutbreakId() + "").build(), null, null);
                    context.getContentResolver().insert(OutbreakItemsContract.Outbreak.CONTENT_URI,
                            outbreakSync.toContentValues());
                } else {
                    outbreak.setServerVersion(outbreak.getServerVersion() + 1);
                    outbreakSync.setLocalVersion(outbreak.getServerVersion());
                    outbreakSync.setPatientId(outbreak.getPatientId());
                    outbreakSync.setDecryptedLocalJson(JacksonUtils.getMapper().
                            writeValueAsString(outbreak));

                    outbreakSync = OutbreakSync.populateOutbreak(outbreak, outbreakSync);
                    outbreakSync.setSyncStatus(2);
                    // The id is reset before the insert and then replaced with the id the provider
                    // returns as the last path segment of the new Uri.
                    outbreakSync.setId(0);

                    long id = Long.parseLong(context.getContentResolver().insert(OutbreakItemsContract.Outbreak.CONTENT_URI,
                            outbreakSync.toContentValues()).getLastPathSegment());
                    outbreakSync.setId(id);

                }

            } else {
                // No sync row is attached yet, so the code decides whether this is a new record or
                // one to mirror first.
                Outbreak outbreak = outbreakLocal.getOutbreak();
                boolean outbreakExists = true;
                // A negative outbreak id is the negated provider row id given to locally created
                // records. If the provider no longer has that row, outbreakExists turns false,
                // nothing is written, and the method still returns true.
                if (outbreak.getOutbreakId() < 0) {
                    Cursor cursor = context.getContentResolver().query(
                            OutbreakItemsContract.Outbreak.CONTENT_URI.buildUpon()
                                    .appendPath(outbreak.getOutbreakId()
                                            + "").build(), OutbreakItemsContract.Outbreak.PROJECTION_ALL,
                            null, null, null);
                    if (cursor == null || cursor.getCount() == 0) {
                        outbreakExists = false;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // New record: the outbreak, the server version and the local version all start at
                // 1, and the same serialized JSON fills the local, server and old-server copies so
                // they agree from the start.
                if (outbreak.getOutbreakId() == 0 && outbreakExists) {
                    OutbreakSync sync = new OutbreakSync();

                    outbreak.setModifiedBy(LoginUtils.loggedInUser.getUsername());
                    outbreak.setModifiedDate(Calendar.getInstance().getTime());
                    outbreak.setCreatedDate(Calendar.getInstance().getTime());
                    outbreak.setCreatedBy(LoginUtils.loggedInUser.getUsername());
                    outbreak.setServerVersion(1);
                    String serializeAdd = JacksonUtils.getMapper().writeValueAsString(outbreak);

                    sync.setServerVersion(1);
                    sync.setLocalVersion(1);
                    // The admission time must be set here; discharge is optional on this path and
                    // is copied only when it has a left time.
                    sync.setArrivalDate(outbreak.getPatientAdmittedTime().getTime());
                    if (outbreak.getDischarge() != null && outbreak.getDischarge().getLeftTime() != null) {
                        sync.setDischargeDate(outbreak.getDischarge().getLeftTime().getTime());
                    }
                    sync.setModifiedBy(LoginUtils.loggedInUser.getUsername());
                    sync.setModifiedDate(Calendar.getInstance().getTime().getTime());
                    sync.setDangerSigns(outbreak.getDangerSigns().atLeastOneDangerSign());
                    sync.setDehydrationStatus(outbreak.getDehydrationStatus());
                    sync.setDecryptedLocalJson(serializeAdd);
                    sync.setDecryptedServerJson(serializeAdd);
                    sync.setDecryptedOldServerJson(serializeAdd);

                    sync.setSyncStatus(2);
                    sync.setConflictStatus(false);
                    sync.setPatientId(outbreak.getPatientId());
                    sync.setName(outbreak.getName());
                    sync.setScan(outbreak.getScan());
                    // Stamps the row with the user's scope id and the project before it is
                    // inserted.
                    sync = addRecordPerm(sync);
                    Uri uri = context.getContentResolver().insert(OutbreakItemsContract.Outbreak.CONTENT_URI,
                            sync.toContentValues());
                    long id = Long.parseLong(uri.getLastPathSegment());

                    sync.setId(id);
                    // A provider row id of 17, for example, gives outbreak id -17. That is the id
                    // the negative-id lookup above checks on later saves. Attaching the sync row
                    // sends the next save down the sync-row path.
                    sync.setOutbreakId(-id);
                    outbreakLocal.populateOutbreakSync(sync);
                } else if (outbreakExists) {
                    String serializeEdit = JacksonUtils.getMapper().writeValueAsString(outbreak);
                    OutbreakSync sync = new OutbreakSync();
                    sync.setOutbreakId(outbreak.getOutbreakId());
                    sync.setDecryptedLocalJson(serializeEdit);
                    sync.setDecryptedOldServerJson(serializeEdit);
                    sync.setDecryptedServerJson(serializeEdit);
                    sync.setServerVersion(outbreak.getServerVersion());
                    sync.setLocalVersion(outbreak.getServerVersion());
                    sync.setDangerSigns(outbreak.getDangerSigns().atLeastOneDangerSign());
                    sync.setDehydrationStatus(outbreak.getDehydrationStatus());
                    sync.setArrivalDate(outbreak.getPatientAdmittedTime().getTime());

                    sync.setPatientId(outbreak.getPatientId());
                    sync.setName(outbreak.getName());
                    sync.setScan(outbreak.getScan());

                    long dischareTime = 0;
                    // Unlike the new-record branch, getDischarge() is dereferenced directly here,
                    // so it must be non-null; a missing left time stores 0 and discharged false.
                    if (outbreak.getDischarge().getLeftTime() != null) {
                        dischareTime = outbreak.getDischarge().getLeftTime().getTime();
                        sync.setDischarged(true);
                    } else {
                        sync.setDischarged(false);
                    }
                    sync.setDischargeDate(dischareTime);
                    sync.setModifiedDate(outbreak.getModifiedDate().getTime());

                    // A record last changed by the automatic-merge marker name is attributed to
                    // the current user instead.
                    if ("AUTO_MERGE_USER".equals(outbreak.getModifiedBy())) {
                        sync.setModifiedBy(LoginUtils.loggedInUser.getUsername());
                    } else {
                        sync.setModifiedBy(outbreak.getModifiedBy());
                    }
                    sync.setSyncStatus(0);
                    sync.setConflictStatus(false);
                    sync = addRecordPerm(sync);
                    Cursor cursor = context.getContentResolver().query(
                            OutbreakItemsContract.Outbreak.CONTENT_URI.buildUpon().
                                    appendPath(outbreak.getOutbreakId() + "").build(),
                            OutbreakItemsContract.Outbreak.PROJECTION_ALL, null, null,
                            null);
                    long id;
                    // Exactly one matching provider row is reused by its _id; zero or several rows
                    // lead to a fresh insert.
                    if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                        id = cursor.getLong(cursor.getColumnIndex("_id"));
                        cursor.close();
                    } else {
                        cursor.close();
                        id = Long.parseLong(context.getContentResolver().insert(OutbreakItemsContract.Outbreak.CONTENT_URI,
                                sync.toContentValues()).getLastPathSegment());
                    }
                    sync.setId(id);

                    outbreakLocal.populateOutbreakSync(sync);
                    // Goes back through the public overload, so the nested call starts with the
                    // retry allowed again and catches its own exceptions.
                    syncOutbreak(context, outbreakLocal);
                }
            }

            return true;
        } catch (Exception e) {
            // An exception whose message contains "1555" makes the whole call start over once from
            // the top with the same outbreakLocal; any other failure returns false.
            if (retryOnConstraint && e.getMessage() != null && e.getMessage().contains("1555")) {
                return syncOutbreak(context, outbreakLocal, false);
            }
            return false;
        }
    }

    /**
     * Sets one scope field from the user's role id: nation for role 2, district for 3, hospital
     * for 4, team for 5. Any other role sets none of them. The project id from settings is set in
     * every case. The same object is changed and returned.
     */
    public static OutbreakSync addRecordPerm(OutbreakSync records) {
        switch (LoginUtils.loggedInUser.getRole()) {
            case 2:
                records.setNationId(LoginUtils.loggedInUser.getRoleId());
                break;
            case 3:
                records.setDistrictId(LoginUtils.loggedInUser.getRoleId());
                break;
            case 4:
                records.setHospitalId(LoginUtils.loggedInUser.getRoleId());
                break;
            case 5:
                records.setTeamId(LoginUtils.loggedInUser.getRoleId());
                break;
        }
        records.setProjectId(SettingsUtils.getPreferenceProject());
        return records;
    }

    /**
     * The current and original slots are filled separately by callers; hasChangedRecords needs
     * both before it reports a change.
     */
    public static void saveCurrentOutbreak(OutbreakLocal outbreakLocal) {
        SyncUtils.saveOutbreak(outbreakLocal, SyncUtils.CURRENT_OUTBREAK);
    }

    public static OutbreakLocal getCurrentOutbreak() {
        return SyncUtils.getOutbreak(SyncUtils.CURRENT_OUTBREAK);
    }

    public static void saveOriginalOutbreak(OutbreakLocal outbreakLocal) {
        SyncUtils.saveOutbreak(outbreakLocal, SyncUtils.ORIGINAL_OUTBREAK);
    }

    public static OutbreakLocal getOriginalOutbreak() {
        return SyncUtils.getOutbreak(SyncUtils.ORIGINAL_OUTBREAK);
    }

    /**
     * These toggle the static flag that makes syncAccount return at once.
     */
    public static void enableBackgroundSync() {
        SyncNetworkService.disableBackgroundSync = false;
    }

    public static void disableBackgroundSync() {
        SyncNetworkService.disableBackgroundSync = true;
    }

    /**
     * A null outbreak is ignored. commit() writes synchronously, so a read right after sees the
     * new JSON. Serialization errors are logged and not rethrown.
     */
    private static void saveOutbreak(OutbreakLocal outbreakLocal, String key) {
        if (outbreakLocal == null) {
            return;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(outbreakLocal);
            SharedPreferences sharedPreferences = MyApp.getDefaultSharedPreferences();
            sharedPreferences.edit().putString(key, json).commit();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Outbreak Save Exception", e);
        }
    }

    /**
     * Returns null when the key is missing, when it holds blank text as left by the clear methods,
     * or when the JSON cannot be read back.
     */
    private static OutbreakLocal getOutbreak(String key) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            SharedPreferences sharedPreferences = MyApp.getDefaultSharedPreferences();
            String json = sharedPreferences.getString(key, "");
            if (StringUtils.isNotBlank(json)) {
                OutbreakLocal outbreakLocal = mapper.readValue(json, OutbreakLocal.class);
                return outbreakLocal;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Outbreak Retrieve Exception", e);
        }
        return null;
    }

    /**
     * Blank strings are written instead of removing the keys; getOutbreak treats blank as absent.
     */
    public static void clearSavedOutbreaks() {
        SharedPreferences sharedPreferences = MyApp.getDefaultSharedPreferences();
        sharedPreferences.edit().putString(CURRENT_OUTBREAK, "").putString(ORIGINAL_OUTBREAK, "").commit();
    }

    public static void clearOriginalOutbreak() {
        SharedPreferences sharedPreferences = MyApp.getDefaultSharedPreferences();
        sharedPreferences.edit().putString(ORIGINAL_OUTBREAK, "").commit();
    }


    /**
     * Loads the current outbreak, writes it through syncOutbreak and, only on success, stores the
     * changed object under both keys so hasChangedRecords then reports no change. With no saved
     * current outbreak, syncOutbreak hits a null inside its try and returns false, and null is
     * returned.
     */
    public static OutbreakLocal persistRecords(Context context) {
        OutbreakLocal outbreakCurrent = SyncUtils.getCurrentOutbreak();
        boolean result = SyncUtils.syncOutbreak(context, outbreakCurrent);
        if (result) {
            SyncUtils.saveCurrentOutbreak(outbreakCurrent);
            SyncUtils.saveOriginalOutbreak(outbreakCurrent);
        }
        return outbreakCurrent;
    }

    /**
     * Both slots are cleared afterwards whether or not persisting worked, so a failed save is not
     * tried again from the preferences.
     */
    public static void handleUnsavedRecords(Context context) {
        if (SyncUtils.hasChangedRecords()) {
            persistRecords(context);
            clearSavedOutbreaks();
        } else {
            clearSavedOutbreaks();
        }
    }

    /**
     * Needs both snapshots; if either is missing or unreadable it reports no change. Otherwise it
     * compares only the wrapped Outbreak objects with equals.
     */
    public static boolean hasChangedRecords() {
        OutbreakLocal currentOutbreak = SyncUtils.getCurrentOutbreak();
        if (currentOutbreak == null) {
            return false;
        }
        OutbreakLocal originalOutbreak = SyncUtils.getOriginalOutbreak();
        if (originalOutbreak == null) {
            return false;
        }
        return !currentOutbreak.getOutbreak().equals(originalOutbreak.getOutbreak());
    }

    /**
     * Same comparison for inputs, but a current input that fails inputValid() never counts as
     * changed.
     */
    public static boolean hasChangedInputRecords() {
        OfflineInputLocal currentInput = SyncUtils.getCurrentInput();
        if(currentInput == null || !currentInput.getInput().inputValid()) {
            return false;
        }
        OfflineInputLocal originalInput = SyncUtils.getOriginalInput();
        if (originalInput == null) {
            return false;
        }
        return !currentInput.getInput().equals(originalInput.getInput());
    }

    public static OfflineInputLocal getCurrentInput() {
        return SyncUtils.getInput(SyncUtils.CURRENT_INPUT);
    }

    public static OfflineInputLocal getOriginalInput() {
        return SyncUtils.getInput(SyncUtils.ORIGINAL_INPUT);
    }

    /**
     * Returns null for a missing, blank or unreadable entry, and logs only in the unreadable case.
     */
    private static OfflineInputLocal getInput(String key) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            SharedPreferences sharedPreferences = MyApp.getDefaultSharedPreferences();
            String json = sharedPreferences.getString(key, "");
            if (StringUtils.isNotBlank(json)) {
                OfflineInputLocal outbreakState = mapper.readValue(json, OfflineInputLocal.class);
                return outbreakState;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Input Retrieve Exception", e);
        }
        return null;
    }

    public static void saveCurrentInput(OfflineInputLocal offlineInputLocal) {
        SyncUtils.saveInput(offlineInputLocal, SyncUtils.CURRENT_INPUT);
    }

    private static void saveInput(OfflineInputLocal offlineInputLocal, String key) {
        if (offlineInputLocal == null) {
            return;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(offlineInputLocal);
            SharedPreferences sharedPreferences = MyApp.getDefaultSharedPreferences();
            sharedPreferences.edit().putString(key, json).commit();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Input Save Exception", e);
        }
    }


    /**
     * Same pattern as persistRecords: the input is written to the databases, and only on success
     * are both preference slots overwritten with it.
     */
    public static OfflineInputLocal persistRecordsforInput(Context context) {
        OfflineInputLocal inputCurrent = SyncUtils.getCurrentInput();
        boolean result = SyncUtils.syncInput(context, inputCurrent);
        if (result) {
            SyncUtils.saveCurrentInput(inputCurrent);
            SyncUtils.saveOriginalInput(inputCurrent);
        }
        return inputCurrent;
    }

    public static void saveOriginalInput(OfflineInputLocal offlineInputLocal) {
        SyncUtils.saveInput(offlineInputLocal, SyncUtils.ORIGINAL_INPUT);
    }

    /**
     * Listeners receive SYNC_RECORDS only after a successful database write.
     */
    private static boolean syncInput(Context context, OfflineInputLocal offlineInputLocal) {
        boolean result = syncInputtoDB(context, offlineInputLocal);
        if (result) {
            Intent intent = new Intent().setAction(SyncUtils.SYNC_RECORDS);
            context.sendBroadcast(intent);
        }
        return result;
    }


    /**
     * Keeps a pair of rows per input: an offline row in OfflineDataDb and a push row in
     * DatabaseHandler that it points to through pushRecordId. When the pair is missing, already
     * pushed or broken, the offline id is reset to 0 and the method calls itself to build a fresh
     * pair. Each call opens and closes its own database handles in finally.
     */
    private static boolean syncInputtoDB(Context context, OfflineInputLocal offlineInputLocal) {
        OfflineDataDb offlineDataDb = new OfflineDataDb(context);
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        try {
            if (offlineInputLocal.getOfflineRecordId() != 0) {
                OfflineData offlineData = offlineDataDb.getRecord((int) offlineInputLocal.getOfflineRecordId());
                if (offlineData != null) {
                    offlineData.setDeSerializeClass(OfflineInput.class);
                }
                // An offline id with no stored row is treated as a new input.
                if (offlineData == null) {
                    offlineInputLocal.setOfflineRecordId(0);
                    return syncInputtoDB(context, offlineInputLocal);
                }
                // Already pushed: the server id is carried over and the old offline row is
                // dropped. The fresh pair built next then clears older records for that server id.
                if (offlineData.isPushCompleted()) {

                    offlineInputLocal.setServerRecordId(offlineData.getServerRecordId());
                    offlineInputLocal.setOfflineRecordId(0);
                    offlineDataDb.deleteRecord(offlineData.getId());
                    return syncInputtoDB(context, offlineInputLocal);
                }

                PushData pushData = databaseHandler.getRecord(offlineData.getPushRecordId());

                // The offline row points at a push row that is gone, so both are dropped and
                // recreated.
                if (pushData == null) {
                    offlineDataDb.deleteRecord(offlineData.getId());
                    offlineInputLocal.setOfflineRecordId(0);
                    return syncInputtoDB(context, offlineInputLocal);
                }

                // A push row that is not marked bad and not enabled as 1 gets enabled value 3. A
                // bad row, or one already at 1, is cleared of bad and set to 1. For example, isBad
                // 0 with enabled 0 gives 3, and isBad 1 gives 1.
                if (pushData.getIsBad() == 0 && pushData.getPushEnabled() != 1) {
                    pushData.setIsBad(0);
                    pushData.setDecryptedJson(offlineInputLocal.getInput());
                    pushData.setPushEnabled(3);
                    databaseHandler.updateRecord(pushData);
                    offlineData.setObject(offlineInputLocal.getInput());
                    offlineDataDb.updateRecord(offlineData);
                } else {
                    pushData.setIsBad(0);
                    pushData.setPushEnabled(1);
                    pushData.setDecryptedJson(offlineInputLocal.getInput());
                    databaseHandler.updateRecord(pushData);
                    offlineData.setObject(offlineInputLocal.getInput());
                    offlineDataDb.updateRecord(offlineData);
                }
            } else {

                // Both branches build an add-type push row; with a known server id, earlier pushed
                // and pending offline records for it are dealt with first.
                PushData pushData;
                if (offlineInputLocal.getServerRecordId() == 0) {
                    pushData = PushData.newPushInputAddInstance(offlineInputLocal.getInput());
                } else {
                    offlineDataDb.deletePushedRecords(offlineInputLocal.getServerRecordId());
                    offlineDataDb.ignorePendingRecords(offlineInputLocal.getServerRecordId());
                    pushData = PushData.newPushInputAddInstance(offlineInputLocal.getInput());
                }
                // The push row is inserted first so its id can be stored in the offline row. The
                // push row is marked enabled (1) only after both rows exist.
                long id = databaseHandler.addRecord(pushData);
                pushData.setId(id);
                OfflineData offlineData = new OfflineData<>(offlineInputLocal.getInput(), OfflineInput.class);
                offlineData.setServerRecordId(offlineInputLocal.getServerRecordId());
                offlineData.setPushRecordId((int) id);
                offlineData.setType("INPUT");
                offlineInputLocal.setOfflineRecordId(offlineDataDb.addRecord(offlineData));
                pushData.setPushEnabled(1);
                databaseHandler.updateRecord(pushData);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Sync Exception", e);
            return false;
        } finally {
            offlineDataDb.close();
            databaseHandler.close();
        }

        return true;
    }


    /**
     * Blanks both input slots, which getInput then treats as absent.
     */
    public static void clearSavedInputs() {
        SharedPreferences sharedPreferences = MyApp.getDefaultSharedPreferences();
        sharedPreferences.edit().putString(CURRENT_INPUT, "").putString(ORIGINAL_INPUT, "").commit();
    }

    public static void clearOriginalInputs() {
        SharedPreferences sharedPreferences = MyApp.getDefaultSharedPreferences();
        sharedPreferences.edit().putString(ORIGINAL_INPUT, "").commit();
    }


    /**
     * Runs the compare, persist and clear sequence on a background task and returns at once. Both
     * input slots are cleared whether or not anything was written.
     */
    public static void handleUnsavedInputRecords(final Context context) {

        AsyncTaskUtil.newInstance(new AsyncTaskUtil.IAsyncCallbacks() {
            @Override
            public void onProgressUpdate(Object... values) {

            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public Object doInBackground(String... params) {
                if (SyncUtils.hasChangedInputRecords()) {
                    persistRecordsforInput(context);
                    clearSavedInputs();
                } else {
                    clearSavedInputs();
                }
                return null;
            }

            @Override
            public void onPostExecute(Object result) {

            }
        });


    }

    /**
     * Starts the background save only when a current input exists and has a non-blank input UID;
     * each check reads and parses the preference again.
     */
    public static void savePendingInput(final Context context) {
        if (SyncUtils.getCurrentInput() != null
                && SyncUtils.getCurrentInput().getInput() != null
                && StringUtils.isNotBlank(SyncUtils.getCurrentInput().getInput().getInputUID())) {
            handleUnsavedInputRecords(context);
        }

    }

    /**
     * Returns 0 when no count has been stored yet.
     */
    public static int getConflictsCount() {
        SharedPreferences defaultSharedPreferences = MyApp.getDefaultSharedPreferences();
        int counts = defaultSharedPreferences.getInt(SyncUtils.CONFLICT_KEY, 0);
        return counts;
    }


    /**
     * Adds to the stored count with an asynchronous apply(); for example, 2 + 3 stores 5.
     */
    public static void incrementConflicts(int counts) {
        SharedPreferences defaultSharedPreferences = MyApp.getDefaultSharedPreferences();
        int shared = defaultSharedPreferences.getInt(SyncUtils.CONFLICT_KEY, 0);
        defaultSharedPreferences.edit().putInt(SyncUtils.CONFLICT_KEY, shared + counts).apply();
    }

    /**
     * Subtracts without a lower bound, so a stored 1 minus 3 gives -2.
     */
    public static void decrementConflicts(int counts) {
        SharedPreferences defaultSharedPreferences = MyApp.getDefaultSharedPreferences();
        int shared = defaultSharedPreferences.getInt(SyncUtils.CONFLICT_KEY, 0);
        defaultSharedPreferences.edit().putInt(SyncUtils.CONFLICT_KEY, shared - counts).apply();
    }

    public static void resetConflictsCount() {
        SharedPreferences defaultSharedPreferences = MyApp.getDefaultSharedPreferences();
        defaultSharedPreferences.edit().putInt(SyncUtils.CONFLICT_KEY, 0).apply();
    }

}
