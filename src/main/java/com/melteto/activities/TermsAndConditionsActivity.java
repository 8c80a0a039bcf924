package com.melteto.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.melteto.R;
import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.database.CallingCodeDb;
import com.melteto.database.DistrictDb;
import com.melteto.database.WeightChartDb;
import com.melteto.database.WeightPercentileChartDb;
import com.melteto.fragments.CombinedTermsAndPrivacyFragment;
import com.melteto.models.CallingCode;
import com.melteto.models.GeoPosition;
import com.melteto.models.OfflineInputLocal;
import com.melteto.models.WeightChart;
import com.melteto.models.WeightPercentileChart;
import com.melteto.models.location.District;
import com.melteto.services.AlarmReceiver;
import com.melteto.utils.ConnectionUtils;
import com.melteto.utils.GPSUtils;
import com.melteto.utils.LocationTaskUtil;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TermsAndConditionsActivity extends Activity implements CombinedTermsAndPrivacyFragment.OnFragmentInteractionListener {

    /**
     * Each preference key carries a version suffix. Changing the string makes the stored flag read
     * as false, its default, so that step runs again on the next launch.
     */
    public static final String PREF_TERMS_AND_CONDITIONS_VERSION = "TERMS_AND_CONDITIONS_VERSION_7";
    private static final String PREF_CALLING_CODES_LOADED = "CALLING_CODES_LOADED_VERSION_6.0";
    private static final String PREF_REGIONS_LOADED = "REGION_LOADED_VERSION_11.0";
    private static final String PREF_SYNC_ACCOUNT = "SYNC_ACCOUNT_VERSION_1.0";
    public static final String PREF_WEIGHT_DISTRIBUTION_LOADED = "WEIGHT_DISTRIBUTION_LOADED_VERSION_4.0";

    private boolean termsAccepted;
    private boolean weightDistribution;
    private boolean callingcodes;
    private boolean regions;
    private boolean syncAccount;

    private Logger logger = Logger.getLogger(TermsAndConditionsActivity.class.toString());

    private int totalRows;
    /**
     * This counter is shared by every task and is never reset, which lets the progress bar
     * continue across steps.
     */
    private int completedRows = 0;

    /**
     * This is cleared on the first successful location text or when the screen is destroyed, and
     * ends the delayed retries of updateSettings.
     */
    private boolean TRY_LOCATION_AGAIN = true; // Stops retrying the location lookup once it has succeeded or the screen is destroyed.

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the app's chosen language before onCreate reads any
        // string resources, so titles follow the app setting instead of the device locale.
        Context context = com.melteto.utils.ContextWrapper.wrap(newBase, new Locale(SettingsUtils.getCurrentLanguage()));
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.title_activity_terms_and_conditions));

        setContentView(R.layout.activity_terms_and_conditions);

        // Get the status of what has been downloaded.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        termsAccepted = sharedPref.getBoolean(PREF_TERMS_AND_CONDITIONS_VERSION, false);
        weightDistribution = sharedPref.getBoolean(PREF_WEIGHT_DISTRIBUTION_LOADED, false);
        callingcodes = sharedPref.getBoolean(PREF_CALLING_CODES_LOADED, false);
        regions = sharedPref.getBoolean(PREF_REGIONS_LOADED, false);
        syncAccount = sharedPref.getBoolean(PREF_SYNC_ACCOUNT, false);

        checkPermissions();
        setLocationService();

        // This must run after the flags above are read, because it only counts the steps that are
        // still pending.
        setTotalRows();

        ((ImageView) findViewById(R.id.tree_blurred)).setImageDrawable(getResources().getDrawable(R.drawable.tree_blurred));

        updateSettings();

        // The steps run in a fixed order: terms, weight charts, calling codes, regions, sync
        // account, then home. Each task's onPostExecute starts the next pending step, so only one
        // task runs at a time. Each step runs only while its flag is still false.
        if (!termsAccepted) {
            showTermsAndConditions();
        } else if (!weightDistribution) {
            loadWeightDistribution();
        } else if (!callingcodes){
            loadCallingCodes();
        } else if (!regions) {
            loadRegions();
        } else if (!syncAccount) {
            loadSyncAccount();
        } else {
            gotToHome(false);
        }
    }

    private void checkPermissions() {
        // Only GET_ACCOUNTS is checked. All four permissions are requested together only when it
        // is missing, so if it is already granted the others are not requested here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission. Let's ask the user
            String[] permissions = new String[4];
            permissions[0] = Manifest.permission.GET_ACCOUNTS;
            permissions[1] = Manifest.permission.ACCESS_FINE_LOCATION;
            permissions[2] = Manifest.permission.CALL_PHONE;
            permissions[3] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            ActivityCompat.requestPermissions(this, permissions, 0);
        }
    }

    private void setLocationService() {
        // Set up a service to scan for location periodically.
        // Set the alarm to start at 10:00 a.m.
        Calendar calendar = Calendar.getInstance();
        // If it is already 10:00 or later, the first alarm moves to tomorrow so that the trigger
        // time is not in the past. For example, 14:30 becomes 10:00:00 the next day. Calendar
        // rolls the month over when the date passes the last day.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 10){
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Set a repeating alarm
        Intent intent = new Intent();
        intent.setClass(this, AlarmReceiver.class);
        // The request code and intent are the same on every launch, so the same PendingIntent is
        // reused and setRepeating replaces the existing alarm instead of adding another one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager pendingService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        pendingService.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    // This will calculate how many rows or items need to be calculated.
    private void setTotalRows() {
        totalRows = 0;

        if (!weightDistribution) {
            // Add weight rows
            totalRows += 4196;
        }

        // Download calling codes
        if (!callingcodes) {
            totalRows += 120;
        }

        // Download district information
        if (!regions) {
            // These fixed counts are the rows each step is expected to pass to updateProgress, and
            // the progress bar divides by their sum. With nothing loaded yet the total is 4196 +
            // 120 + 19 + 1 = 4336. If an asset file gains or loses rows, update the matching
            // count or the bar will stop short of or overshoot 100%.
            totalRows += 19;
        }

        // Sync account.
        if (!syncAccount) {
            totalRows += 1;
        }
    }

    /**
     * Show terms and conditions
     */
    private void showTermsAndConditions() {
        // Show the terms and conditions fragment.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, CombinedTermsAndPrivacyFragment.newInstance())
                .commit();

        // Set the terms and conditions
        setTitle(getResources().getString(R.string.title_activity_terms_and_conditions));
    }

    private void loadWeightDistribution() {
        // Show the progress screen
        setTitle(getResources().getString(R.string.outbreak_responder));
        findViewById(R.id.container).setVisibility(View.GONE);
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        // The thread pool executor is used where it exists, and plain execute is used on older
        // releases.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            new ProcessWeightTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ProcessWeightTask().execute();
        }
    }


    /**
     * Load Calling Codes
     */
    private void loadCallingCodes() {
        // Show the progress screen
        setTitle(getResources().getString(R.string.outbreak_responder));
        findViewById(R.id.container).setVisibility(View.GONE);
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        // Load on a background thread
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            new ProcessCallingCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ProcessCallingCodeTask().execute();
        }
    }

    /**
     * Load Regions
     */
    private void loadRegions() {
        // Show the progress screen
        setTitle(getResources().getString(R.string.outbreak_responder));
        findViewById(R.id.container).setVisibility(View.GONE);
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        // Load on a background thread
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            new ProcessRegionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ProcessRegionsTask().execute();
        }
    }

    /**
     * Load Sync Account
     */
    private void loadSyncAccount() {
        // Show the progress screen
        setTitle(getResources().getString(R.string.outbreak_responder));
        findViewById(R.id.container).setVisibility(View.GONE);
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        // Load on a background thread
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            new ProcessSyncAccount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ProcessSyncAccount().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.terms_and_conditions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Go to home
     */
    private void gotToHome(boolean animate) {
        Intent intent = new Intent(TermsAndConditionsActivity.this, OutbreakListActivity.class);
        // When purpose is 1 and custom settings are off, a new offline input is saved first and
        // the offline input screen opens instead of the outbreak list.
        if (SettingsUtils.getPurpose() == 1 && !SettingsUtils.showCustomSettings()) {
            // Save new item locally
            OfflineInputLocal offlineInput = OfflineInputLocal.newInstance();
            SyncUtils.saveCurrentInput(offlineInput);

            // Show the Offline Input Activity
            intent = new Intent(TermsAndConditionsActivity.this, OfflineInputActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("IGNORE_LOGIN_REDIRECT", true);
        startActivity(intent);
        // Finishing removes this screen, so back does not return to the setup flow.
        finish();

        // This must follow startActivity and finish. Passing 0, 0 suppresses the transition for
        // the direct jump from onCreate.
        if (!animate) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onAcceptTerms() {
        //Record if the user has accepted. If the user has, then we show the main screen. Otherwise we do not show the main screen.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_TERMS_AND_CONDITIONS_VERSION, true);
        editor.apply();

        // Move to the next screen.
        if (weightDistribution) {
            // After the terms are accepted, this continues with the first step that is still
            // pending among weights, calling codes, regions and the sync account. When all four
            // are done it goes straight home.
            if (callingcodes) {
                if (!regions) {
                    loadRegions();
                } else if (!syncAccount) {
                    loadSyncAccount();
                } else {
                    gotToHome(false);
                }
            } else {
                loadCallingCodes();
            }
        } else {
            loadWeightDistribution();
        }
    }

    private void updateSettings() {
        // Check for location permissions and enable location if we have it.
        GPSUtils.checkLocationPermission(this);

        // Try to fetch current location.
        boolean connected = ConnectionUtils.isConnected(this);
        // When offline this returns without scheduling any retry, so the defaults are left
        // unchanged for this launch.
        if (!connected) {
            // If we aren't connected, we don't do anything...
            return;
        }
        GPSUtils.fixCurrentLocationBackground(this, new GPSUtils.IGPSGeoPositionCallback() {
            @Override
            public void onResult(GeoPosition geoPosition) {
                // Let's fetch location text
                if (geoPosition != null) {
                    LocationTaskUtil.fetchLocationText(TermsAndConditionsActivity.this, geoPosition, new LocationTaskUtil.ILocationTaskCallback() {
                        @Override
                        public void onSuccess(String locationText) {
                            TRY_LOCATION_AGAIN = false;
                            // Update defaults from the location text
                            updateDefaultSettings(locationText);
                        }

                        @Override
                        public void onError(Exception e) {
                            // Failures retry updateSettings after a pause until a location text
                            // is obtained. The retries stop when a lookup succeeds, when the
                            // device is offline, when onNoInternet is reached, or when the screen
                            // is destroyed.
                            retryLocationLater();
                        }

                        @Override
                        public void onNoInternet() {

                        }
                    });
                } else {
                    // Location was not obtained. We try again...
                    retryLocationLater();
                }
            }
        });
    }

    private void retryLocationLater() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TRY_LOCATION_AGAIN) {
                    updateSettings();
                }
            }
        }, 10000);
    }

    @Override
    protected void onDestroy() {
        TRY_LOCATION_AGAIN = false;
        super.onDestroy();
    }

    private void updateDefaultSettings(String locationText) {
        // Update the default settings here.
        // If the user is in Haiti or Bangladesh, we set their appropriate
        // settings. Otherwise, we use the general defaults.

        if (locationText.length() > 5 && locationText.substring(locationText.length() - 5).equalsIgnoreCase("haiti")) {
            // We are in Haiti, so we set settings for Haiti.
            SettingsUtils.setSettingsDefaults(2);
        } else if (locationText.length() > 10 && locationText.substring(locationText.length() - 10).equalsIgnoreCase("bangladesh")) {
            // We are in Bangladesh, so we set Bangladesh settings.
            SettingsUtils.setSettingsDefaults(1);
        } else {
            // For all other locations, we set default settings.
            SettingsUtils.setSettingsDefaults(0);
        }
    }

    /**
     * Loads the weight charts from the bundled CSV assets into the local databases.
     */
    private class ProcessWeightTask extends AsyncTask<Void, Integer, Void> {

        private String BOYS_0_TO_5_PERCENTILE = "WHO Male Percentile 0-5 yrs.csv";
        private String GIRLS_0_TO_5_PERCENTILE = "WHO Female percentile 0-5 yrs.csv";

        private String BOYS_0_TO_5 = "Boys 0-5 yrs.csv";
        private String GIRLS_0_TO_5 = "Girls 0-5 yrs.csv";

        private String BOYS_5_TO_10 = "Boys 5-10 yrs.csv";
        private String GIRLS_5_TO_10 = "Girls 5-10 yrs.csv";

        private String BOYS_10_TO_20 = "Boys 10-20 yrs.csv";
        private String GIRLS_10_TO_20 = "Girls 10-20 yrs.csv";

        @Override
        protected void onPostExecute(final Void success) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TermsAndConditionsActivity.this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(PREF_WEIGHT_DISTRIBUTION_LOADED, true);
            editor.apply();
            if (!callingcodes) {
                loadCallingCodes();
            } else if (!regions) {
                loadRegions();
            } else if (!syncAccount) {
                loadSyncAccount();
            } else {
                gotToHome(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            BufferedReader reader = null;
            WeightPercentileChartDb db = null;
            WeightChartDb weightChartDb = null;
            // Save the retrieved results to the local data
            try {

                // Percentile charts
                db = new WeightPercentileChartDb(TermsAndConditionsActivity.this);
                // The tables are recreated before loading, so a rerun of this step replaces the
                // charts instead of adding duplicate rows.
                db.forceRecreate();
                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open(BOYS_0_TO_5_PERCENTILE)));
                readWeightPercentilesBelowFive(reader, WeightPercentileChart.MALE, db);
                reader.close();

                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open(GIRLS_0_TO_5_PERCENTILE)));
                readWeightPercentilesBelowFive(reader, WeightPercentileChart.FEMALE, db);
                reader.close();

                weightChartDb = new WeightChartDb(TermsAndConditionsActivity.this);
                weightChartDb.forceRecreate();
                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open(BOYS_0_TO_5)));
                readWeightsBelowFive(reader, WeightChart.MALE, weightChartDb);
                reader.close();

                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open(GIRLS_0_TO_5)));
                readWeightsBelowFive(reader, WeightChart.FEMALE, weightChartDb);
                reader.close();

                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open(BOYS_5_TO_10)));
                readWeightsBelowTen(reader, WeightChart.MALE, weightChartDb);
                reader.close();

                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open(GIRLS_5_TO_10)));
                readWeightsBelowTen(reader, WeightChart.FEMALE, weightChartDb);
                reader.close();

                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open(BOYS_10_TO_20)));
                readWeightsBelowTwenty(reader, WeightChart.MALE, weightChartDb);
                reader.close();

                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open(GIRLS_10_TO_20)));
                readWeightsBelowTwenty(reader, WeightChart.FEMALE, weightChartDb);
                reader.close();

                weightChartDb.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving db", e);
            } finally {
                if (db != null) {
                    db.close();
                }
                if (weightChartDb != null) {
                    weightChartDb.close();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ignore) {
                }
            }
            return null;
        }

        private void readWeightPercentilesBelowFive(BufferedReader reader, int gender, WeightPercentileChartDb db) throws IOException {
            // Define string parameters.
            String line;
            String[] row;

            // Read first line as a temporary line
            line = reader.readLine();

            // Read second line as the real first line
            if (line != null) {
                line = reader.readLine();
            }

            // Adding records requires a rewritable db connection, so we set that up first.
            SQLiteDatabase writeableConnection = db.getWritableDatabase();

            try {
                // Each file is written in a single transaction. An exception on any row skips
                // setTransactionSuccessful, so endTransaction discards every row of that file. The
                // exception is swallowed, and the task still marks the step as loaded.
                writeableConnection.beginTransaction();
                while (line != null) {
                    // Split the line
                    row = line.split(",");

                    WeightPercentileChart weightPercentileChart = WeightPercentileChart.newInstance(WeightPercentileChart.AGE_0_TO_5, gender);
                    // Columns 1 to 4 are not read. The percentiles run in order from column 5 (P1)
                    // to column 18 (P999).
                    weightPercentileChart.setDistributionUnit(Integer.parseInt(row[0]));
                    weightPercentileChart.setP1(Double.parseDouble(row[5]));
                    weightPercentileChart.setP3(Double.parseDouble(row[6]));
                    weightPercentileChart.setP5(Double.parseDouble(row[7]));
                    weightPercentileChart.setP10(Double.parseDouble(row[8]));
                    weightPercentileChart.setP15(Double.parseDouble(row[9]));
                    weightPercentileChart.setP25(Double.parseDouble(row[10]));
                    weightPercentileChart.setP50(Double.parseDouble(row[11]));
                    weightPercentileChart.setP75(Double.parseDouble(row[12]));
                    weightPercentileChart.setP85(Double.parseDouble(row[13]));
                    weightPercentileChart.setP90(Double.parseDouble(row[14]));
                    weightPercentileChart.setP95(Double.parseDouble(row[15]));
                    weightPercentileChart.setP97(Double.parseDouble(row[16]));
                    weightPercentileChart.setP99(Double.parseDouble(row[17]));
                    weightPercentileChart.setP999(Double.parseDouble(row[18]));
                    db.addRecord(weightPercentileChart);

                    line = reader.readLine();
                    updateProgress();
                }
                writeableConnection.setTransactionSuccessful();
            } catch (Exception e) {
                // do nothing
            } finally {
                writeableConnection.endTransaction();
            }
        }

        private void readWeightsBelowFive(BufferedReader reader, int gender, WeightChartDb db) throws IOException {
            // Define string parameters.
            String line;
            String[] row;

            // Read first line as a temporary line
            line = reader.readLine();

            // Read second line as the real first line
            if (line != null) {
                line = reader.readLine();
            }

            // Adding records requires a rewritable db connection, so we set that up first.
            SQLiteDatabase writeableConnection = db.getWritableDatabase();

            try {
                writeableConnection.beginTransaction();
                while (line != null) {
                    // Split the line
                    row = line.split(",");


                    WeightChart weightChart = WeightChart.newInstance(WeightChart.AGE_0_TO_5, gender);
                    weightChart.setDistributionUnit(Integer.parseInt(row[0]));
                    weightChart.setSd4neg(Double.parseDouble(row[1]));
                    weightChart.setSd3neg(Double.parseDouble(row[2]));
                    weightChart.setSd2neg(Double.parseDouble(row[3]));
                    weightChart.setSd1neg(Double.parseDouble(row[4]));
                    weightChart.setSd0(Double.parseDouble(row[5]));
                    weightChart.setSd1(Double.parseDouble(row[6]));
                    weightChart.setSd2(Double.parseDouble(row[7]));
                    weightChart.setSd3(Double.parseDouble(row[8]));
                    weightChart.setSd4(Double.parseDouble(row[9]));
                    db.addRecord(weightChart);

                    line = reader.readLine();
                    updateProgress();
                }
                writeableConnection.setTransactionSuccessful();
            } catch (Exception e) {
                // do nothing
            } finally {
                writeableConnection.endTransaction();
            }
        }

        private void readWeightsBelowTen(BufferedReader reader, int gender, WeightChartDb db) throws IOException {
            // Define string parameters.
            String line;
            String[] row;

            // Read first line as a temporary line
            line = reader.readLine();

            // Read second line as the real first line
            if (line != null) {
                line = reader.readLine();
            }

            // Adding records requires a rewritable db connection, so we set that up first.
            SQLiteDatabase writeableConnection = db.getWritableDatabase();

            try {
                writeableConnection.beginTransaction();
                while (line != null) {
                    // Split the line
                    row = line.split(",");


                    WeightChart weightChart = WeightChart.newInstance(WeightChart.AGE_5_TO_10, gender);
                    weightChart.setDistributionUnit(Integer.parseInt(row[0]));
                    // In the 5 to 10 file the SD columns start at index 4, not 1 as in the 0 to 5
                    // file.
                    weightChart.setSd4neg(Double.parseDouble(row[4]));
                    weightChart.setSd3neg(Double.parseDouble(row[5]));
                    weightChart.setSd2neg(Double.parseDouble(row[6]));
                    weightChart.setSd1neg(Double.parseDouble(row[7]));
                    weightChart.setSd0(Double.parseDouble(row[8]));
                    weightChart.setSd1(Double.parseDouble(row[9]));
                    weightChart.setSd2(Double.parseDouble(row[10]));
                    weightChart.setSd3(Double.parseDouble(row[11]));
                    weightChart.setSd4(Double.parseDouble(row[12]));
                    db.addRecord(weightChart);

                    line = reader.readLine();
                    updateProgress();
                }
                writeableConnection.setTransactionSuccessful();
            } catch (Exception e) {
                // do nothing
            } finally {
                writeableConnection.endTransaction();
            }
        }

        private void readWeightsBelowTwenty(BufferedReader reader, int gender, WeightChartDb db) throws IOException {
            // Define string parameters.
            String line;
            String[] row;

            // Read first line as a temporary line
            line = reader.readLine();

            // Read second line as the real first line
            if (line != null) {
                line = reader.readLine();
            }

            // Adding records requires a rewritable db connection, so we set that up first.
            SQLiteDatabase writeableConnection = db.getWritableDatabase();

            try {
                writeableConnection.beginTransaction();
                while (line != null) {
                    // Split the line
                    row = line.split(",");


                    // We only write rows whose distribution unit is a whole number.
                    bucket: {
                        // Only rows whose first column is a whole number are written. For example,
                        // 120.5 is skipped and 121 is kept. Skipped rows are not counted toward
                        // progress.
                        double val = Double.parseDouble(row[0]);
                        int bVal = (int) val;
                        if (bVal != val) {
                            // Non integer values
                            break bucket;
                        }

                        WeightChart weightChart = WeightChart.newInstance(WeightChart.AGE_10_TO_20, gender);
                        weightChart.setDistributionUnit(Integer.parseInt(row[0]));
                        // This file fills only the -2 to +2 SD bands, from the odd columns 1, 3,
                        // 5, 7 and 9. The other bands are left unset for ages 10 to 20.
                        weightChart.setSd2neg(Double.parseDouble(row[1]));
                        weightChart.setSd1neg(Double.parseDouble(row[3]));
                        weightChart.setSd0(Double.parseDouble(row[5]));
                        weightChart.setSd1(Double.parseDouble(row[7]));
                        weightChart.setSd2(Double.parseDouble(row[9]));
                        db.addRecord(weightChart);

                        // Progress is updated inside the block, so only the rows that are written
                        // are counted.
                        updateProgress();
                    }

                    line = reader.readLine();
                }
                writeableConnection.setTransactionSuccessful();
            } catch (Exception e) {
                // do nothing
            } finally {
                writeableConnection.endTransaction();
            }
        }

        private void updateProgress() {
            completedRows++;

            // Progress is published only on every tenth row, so a final count that is not a
            // multiple of ten is never shown.
            if (completedRows % 10 == 0) {
                publishProgress(completedRows);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (progress != null && progress.length == 1) {
                ((ProgressBar) findViewById(R.id.progress_load)).setProgress((progress[0] * 100) / totalRows);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Loads the calling codes from the bundled CSV asset into the local database.
     */
    private class ProcessCallingCodeTask extends AsyncTask<Void, Integer, Void> {

        private String CALLING_CODES = "wikipedia-iso-country-codes.csv";

        @Override
        protected void onPostExecute(final Void success) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TermsAndConditionsActivity.this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(PREF_CALLING_CODES_LOADED, true);
            editor.apply();
            if (!regions) {
                loadRegions();
            } else if (!syncAccount) {
                loadSyncAccount();
            } else {
                gotToHome(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            BufferedReader reader = null;
            // Save the retrieved results to the local data
            try {
                CallingCodeDb db;

                // Calling Codes file
                try {
                    reader = new BufferedReader(
                            new InputStreamReader(getAssets().open(CALLING_CODES)));
                    db = new CallingCodeDb(TermsAndConditionsActivity.this);
                    // The table is recreated before reading, so rerunning this step does not
                    // duplicate codes.
                    db.forceRecreate();
                    read_calling_codes(reader, db);
                    reader.close();
                    db.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while saving db", e);
                }
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ignore) {
                }
            }
            return null;
        }

        private void read_calling_codes(BufferedReader reader, CallingCodeDb db) throws IOException {
            // Define string parameters.
            String line;
            String[] row;
            CallingCode callingCode;

            // For each line, make a calling code instance.
            // Skip the first line
            line = reader.readLine();
            if (line != null) {
                // Read the second line only if the first line was not null.
                line = reader.readLine();
            }

            SQLiteDatabase writeableConnection = db.getWritableDatabase();

            try {
                writeableConnection.beginTransaction();
                while (line != null) {
                    // Split the line
                    row = line.split(",");

                    try {
                        // The line is split on every comma with no quote handling, so a field that
                        // contains a comma shifts the columns that follow it. Each of the three
                        // fields is trimmed before it is stored.
                        callingCode = new CallingCode(row[0].trim(), row[1].trim(), row[2].trim());
                        db.addRecord(callingCode);
                        updateProgress();
                        line = reader.readLine();
                    } catch (Exception e) {
                        Log.d("Calling Code Line: ", line);
                        line = reader.readLine();
                    }
                }
                writeableConnection.setTransactionSuccessful();
            } catch (Exception e) {
                // do nothing
            } finally {
                writeableConnection.endTransaction();
            }
        }

        private void updateProgress() {
            completedRows++;

            if (completedRows % 10 == 0) {
                publishProgress(completedRows);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (progress != null && progress.length == 1) {
                ((ProgressBar) findViewById(R.id.progress_load)).setProgress((progress[0] * 100) / totalRows);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Loads the districts from the bundled CSV assets into the local database.
     */
    private class ProcessRegionsTask extends AsyncTask<Void, Integer, Void> {

        private String BNG_DISTRICTS = "districts.csv";
        private String HAITI_DISTRICTS = "Haiti_CNIGS.csv";

        @Override
        protected void onPostExecute(final Void success) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TermsAndConditionsActivity.this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(PREF_REGIONS_LOADED, true);
            editor.apply();
            if (!syncAccount) {
                loadSyncAccount();
            } else {
                gotToHome(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            BufferedReader reader = null;
            // Save the retrieved results to the local data
            try {
                DistrictDb db;

                // Districts
                try {
                    db = new DistrictDb(TermsAndConditionsActivity.this);
                    // The table is recreated only once, before the first file. Both countries are
                    // then added to the same table, so recreating it again between the files would
                    // wipe the Bangladesh rows.
                    db.forceRecreate();
                    reader = new BufferedReader(
                            new InputStreamReader(getAssets().open(BNG_DISTRICTS)));
                    read_districts(reader, db, "Bangladesh");
                    reader.close();

                    reader = new BufferedReader(
                            new InputStreamReader(getAssets().open(HAITI_DISTRICTS)));
                    read_districts(reader, db, "Haiti");
                    reader.close();

                    db.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while saving db", e);
                }
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ignore) {
                }
            }
            return null;
        }

        private void read_districts(BufferedReader reader, DistrictDb db, String country) throws IOException {
            // Define string parameters.
            String line;
            String[] row;
            District district;

            // For each line, make a district instance.
            // Skip the first line
            line = reader.readLine();
            if (line != null) {
                // Read the second line only if the first line was not null.
                line = reader.readLine();
            }

            SQLiteDatabase writeableConnection = db.getWritableDatabase();

            try {
                writeableConnection.beginTransaction();
                while (line != null) {
                    // Split the line
                    row = line.split(",");

                    try {
                        if (country.equals("Bangladesh")) {
                            // Bangladesh rows use columns 1 to 4, and column 0 is ignored. Haiti
                            // rows below use columns 0 to 3.
                            district = new District(country, row[1], row[2], row[3], row[4]);
                            db.addRecord(district);
                            line = reader.readLine();
                        } else if (country.equals("Haiti")) {
                            // We skip any rows with empty values.
                            if (!row[0].isEmpty() && !row[1].isEmpty() && !row[2].isEmpty() && !row[3].isEmpty()) {
                                // Haiti rows that have an empty field are skipped but are still
                                // counted toward progress.
                                district = new District(country, row[0], row[1], row[2], row[3]);
                                db.addRecord(district);
                            }
                            line = reader.readLine();
                        }
                        updateProgress();
                    } catch (Exception e) {
                        Log.d("Line: ", country + line);
                        line = reader.readLine();
                    }
                }
                writeableConnection.setTransactionSuccessful();
            } catch (Exception e) {
                // do nothing
            } finally {
                writeableConnection.endTransaction();
            }
        }

        private void updateProgress() {
            completedRows++;

            if (completedRows % 10 == 0) {
                publishProgress(completedRows);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (progress != null && progress.length == 1) {
                ((ProgressBar) findViewById(R.id.progress_load)).setProgress((progress[0] * 100) / totalRows);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Creates the default sync account and enables automatic sync for it.
     */
    private class ProcessSyncAccount extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPostExecute(final Void success) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TermsAndConditionsActivity.this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(PREF_SYNC_ACCOUNT, true);
            editor.apply();
            gotToHome(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Create default sync account
            Account account = new Account("Sync Account", "com.melteto.provider.OutbreakItemsProvider.account");
            AccountManager accountManager = (AccountManager) getApplicationContext().getSystemService(ACCOUNT_SERVICE);
            // A null password and null user data are passed. AccountManager returns false without
            // error if the account already exists.
            accountManager.addAccountExplicitly(account, null, null);
            ContentResolver.setSyncAutomatically(account, "com.melteto.provider.OutbreakItemsProvider", true);
            // This single update matches the one row that setTotalRows reserves for this step.
            updateProgress();
            return null;
        }

        private void updateProgress() {
            completedRows++;

            if (completedRows % 10 == 0) {
                publishProgress(completedRows);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (progress != null && progress.length == 1) {
                ((ProgressBar) findViewById(R.id.progress_load)).setProgress((progress[0] * 100) / totalRows);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
