/*
 * Shows the patient list as swipeable tabs in a ViewPager, with a navigation drawer, a search box
 * and a date filter that both hand off to SearchListActivity. onCreate either redirects to
 * MergeListActivity while unresolved sync conflicts exist, or builds the pager and starts
 * background sync. Opening a record goes through moveToInputScreen, which stores the outbreak in
 * SyncUtils and opens PatientChartActivity. Creating a new record first runs a Google Play
 * services location-settings check unless the GPS flag on MyApp is already set. The static
 * tabPosition carries the chosen tab between instances: onPause and onDestroy save it, setup and
 * onRestart restore it, and logout clears it to -1.
 */
package com.melteto.activities.outbreak;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.activities.HomeActivity;
import com.melteto.activities.LoginActivity;
import com.melteto.activities.SecureActivity;
import com.melteto.activities.conflict_resolution.MergeListActivity;
import com.melteto.adapters.OutbreakListPagerAdapter;
import com.melteto.fragments.NavigationDrawerFragment;
import com.melteto.fragments.OutbreakPatientListFragment;
import com.melteto.listeners.FragmentLifecycle;
import com.melteto.models.OutbreakLocal;
import com.melteto.provider.dao.OutbreakProviderDao;
import com.melteto.receivers.SyncReceiver;
import com.melteto.services.ConnectivityReceiver;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SyncUtils;
import com.melteto.utils.net.SyncNetworkService;
import com.viewpagerindicator.TabPageIndicator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * List screen with swipeable patient tabs. Creating a record first passes a location-settings
 * check, and the chosen tab survives restarts through the static tabPosition.
 */
public class OutbreakListActivity extends SecureActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
                                                                    OutbreakPatientListFragment.OnFragmentInteractionListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener {


    private NavigationDrawerFragment mNavigationDrawerFragment;

    private ViewPager viewPager;

    private TabPageIndicator tabPageIndicator;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * Read from the FLAG_FILTER_TYPE extra in onCreate; stays null when the launching intent has
     * no extras.
     */
    OutbreakConstants.OutbreakFilterType filterType;

    /**
     * Static, so the value outlives this instance; -1 means no tab is recorded, and setup and
     * onRestart then leave the pager on its default page.
     */
    public static int tabPosition = -1;

    public OutbreakListPagerAdapter outAdapter;

    /**
     * Set only by logOut; tells onDestroy to clear tabPosition instead of saving the visible tab.
     */
    boolean logout = false;

    /**
     * True for three seconds after a first back press; a second press while it is true really
     * leaves the screen.
     */
    boolean exit = false;

    SyncReceiver syncReceiver = null;
    OutbreakConstants.SortingTechniques currentSortingTechnique = OutbreakConstants.SortingTechniques.ID_WISE;

    /**
     * Created once and reused: registered in each onResume and unregistered in each onPause.
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Created in setup; used for single-record lookups in moveToInputScreen and duplicate removal
     * in firstTimeLoginRefresh.
     */
    private OutbreakProviderDao outbreakProviderDao;

    /**
     * Listens for the OUTBREAK_LIST action registered in onCreate. IS_DELETED always rebuilds the
     * list with a toast, while DO_REFRESH rebuilds only while the auto-refresh setting is on; the
     * two checks are independent, so one intent can trigger both.
     */
    BroadcastReceiver autorefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                if (intent.getBooleanExtra("IS_DELETED", false)) {
                    Toast.makeText(OutbreakListActivity.this, "Some records have been deleted by the administrator", Toast.LENGTH_LONG).show();
                    firstTimeLoginRefresh();
                }
                boolean doRefresh = intent.getBooleanExtra("DO_REFRESH", false);
                if (doRefresh) {
                    if (LoginUtils.getAutoRefresh(OutbreakListActivity.this)) {
                        firstTimeLoginRefresh();
                    }
                }
            }
        }

    };

    /**
     * Kept from onCreateOptionsMenu so getMenu can hand it out.
     */
    private Menu menu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbreak_list);
        setTitle(getResources().getString(R.string.patient_list));
        // Registered before any early return, which matches the unconditional unregister in
        // onDestroy.
        registerReceiver(autorefreshBroadcastReceiver, new IntentFilter("OUTBREAK_LIST"));
        if (getActionBar() != null)
            getActionBar().hide();
        Bundle data = getIntent().getExtras();

        if (getIntent().getExtras() != null)
            filterType = (OutbreakConstants.OutbreakFilterType) getIntent().getExtras().get("FLAG_FILTER_TYPE");
        // IN_TREATMENT opens tab 0 and DISCHARGED opens tab 1. Any other filter keeps the previous
        // tabPosition.
        if (filterType == OutbreakConstants.OutbreakFilterType.IN_TREATMENT)
            tabPosition = 0;
        else if (filterType == OutbreakConstants.OutbreakFilterType.DISCHARGED)
            tabPosition = 1;
        // FLAG_SKIP_CONFLICTS lets a caller open the list while conflicts remain; without it any
        // positive conflict count redirects to the merge screen.
        boolean skipConflicts = false;
        if (data != null)
            skipConflicts = data.getBoolean("FLAG_SKIP_CONFLICTS", false);
        OutbreakPatientListFragment.resetSearchParams();
        // When loginRejected is true none of this block runs, so viewPager, outAdapter,
        // outbreakProviderDao and googleApiClient stay null.
        if (!loginRejected) {
            // Example: skipConflicts false with three conflicts starts MergeListActivity and
            // finishes this instance before setup runs.
            if (!skipConflicts & SyncUtils.getConflictsCount() > 0) {
                Intent intent = new Intent(this, MergeListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            }

            SyncUtils.savePendingInput(this);
            setup();
            if (getActionBar() != null)
                getActionBar().show();
            // Create an instance of GoogleAPIClient.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // Pairs with disableBackgroundSync in moveToInputScreen: coming back to the list turns
            // background sync on again and starts an account sync.
            SyncUtils.enableBackgroundSync();
            SyncUtils.syncAccount(this);
        }

    }

    /**
     * Undoes the registration made in onResume and records the visible tab in the static
     * tabPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);
        setTabPositionOnSyncTrigger();
    }

    /**
     * Setting the adapter again makes the ViewPager repopulate its pages after the stop; the saved
     * tab is then restored and the indicator redrawn.
     */
    @Override
    public void onRestart(){
        super.onRestart();
        viewPager.setAdapter(outAdapter);
        if (tabPosition != -1)
            viewPager.setCurrentItem(tabPosition);
        tabPageIndicator.notifyDataSetChanged();

    }
    /**
     * Reads viewPager, so it relies on setup having run.
     */
    public void setTabPositionOnSyncTrigger() {
        tabPosition = viewPager.getCurrentItem();
    }

    /**
     * Runs on every return to the front: re-registers for SYNC_RECORDS, clears search parameters
     * and drops the outbreaks SyncUtils saved.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }
        registerReceiver(connectivityReceiver,
                new IntentFilter("SYNC_RECORDS"));
        OutbreakPatientListFragment.resetSearchParams();
        SyncUtils.clearSavedOutbreaks();
    }

    /**
     * Called once from onCreate after the conflict check; wires the drawer, the new-record button,
     * the pager with its indicator, and restores the saved tab.
     */
    private void setup() {
        outbreakProviderDao = new OutbreakProviderDao();
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);

        getActionBar().setTitle(getResources().getString(R.string.patient_list));

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        TextView clicker = (TextView) findViewById(R.id.new_outbreak_clicker);

        // Without write permission the new-record button gets no listener and is greyed out. With
        // it, a tap opens a blank record directly when the GPS flag is set, otherwise it runs the
        // location-settings check first.
        if(LoginUtils.loggedInUser.isPermWrite()){
            clicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(MyApp.isGpsDialog()){
                        moveToInputScreen(OutbreakLocal.newInstance());
                    } else {
                        buildAlertMessageNoGps();
                    }

                }
            });
        }
        else{
            clicker.setEnabled(false);
            clicker.setBackgroundColor(getResources().getColor(R.color.grey_btn_disabled_background));
        }
        viewPager = (ViewPager) findViewById(R.id.outbreak_pager);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not recreate their fragments.
        viewPager.setOffscreenPageLimit(3);
        outAdapter = new OutbreakListPagerAdapter(getSupportFragmentManager(),this, null, null, false);
        viewPager.setAdapter(outAdapter);

        tabPageIndicator = (TabPageIndicator) findViewById(R.id.outbreak_page_indicator);
        tabPageIndicator.setViewPager(viewPager);
        // The saved tab is restored before the listener below is attached, so this jump does not
        // fire onPageSelected.
        if (tabPosition != -1)
            viewPager.setCurrentItem(tabPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Captured when the listener is built, after the restore above, so the first switch
            // pauses the page actually shown.
            private int shownPosition = viewPager.getCurrentItem();

            @Override
            public void onPageScrolled(final int currentPosition, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Every page must implement FragmentLifecycle or these casts throw. Example:
                // moving from tab 0 to tab 1 pauses page 0, resumes page 1 and stores 1 for the
                // next switch.
                FragmentLifecycle fragmentToHide = (FragmentLifecycle)outAdapter.getItem(shownPosition);
                fragmentToHide.onPauseFragment();

                FragmentLifecycle fragmentToShow = (FragmentLifecycle)outAdapter.getItem(position);
                fragmentToShow.onResumeFragment();
                shownPosition = position;
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }


        });
        tabPageIndicator.notifyDataSetChanged();

    }


    /**
     * Required by the fragment listener interface; this screen takes no action when a page reports
     * its data.
     */
    @Override
    public void fragmentDataLoaded(OutbreakConstants.OutbreakFilterType type, int yCoord) {

    }
    /**
     * Replaces the adapter with a fresh one so every page is recreated, rebinds the indicator,
     * starts a sync, removes duplicate outbreak rows and turns the auto-refresh setting off. Needs
     * setup to have run.
     */
    public void firstTimeLoginRefresh() {
        outAdapter = new OutbreakListPagerAdapter(getSupportFragmentManager(), this, null, null, false);
        viewPager.setAdapter(outAdapter);
        tabPageIndicator.setViewPager(viewPager);
        tabPageIndicator.notifyDataSetChanged();
        SyncUtils.syncAccount(this);
        outbreakProviderDao.eliminateDuplicates();
        LoginUtils.enableAutoRefresh(OutbreakListActivity.this, false);
    }

    @Override
    public void moveToInputScreen(OutbreakLocal model) {

        // While a sync is running, a record whose sync status equals 2 is not opened and only a
        // toast is shown.
        if(SyncNetworkService.isSyncing && model.getOutbreakSync()!= null && model.getOutbreakSync().getSyncStatus() == 2){
            Toast.makeText(this, R.string.syncing, Toast.LENGTH_SHORT).show();
            return;
        }
        // No logged-in user, or one without read permission, gets no response at all.
        if (LoginUtils.loggedInUser == null || !LoginUtils.loggedInUser.isPermRead())
            return;
        OutbreakLocal existingModel = null;
        // A record with a non-negative outbreak id is reloaded from the DAO so the chart gets the
        // stored copy; if the lookup returns null the passed model is kept.
        if (model.getOutbreakSync() != null) {
            if (model.getOutbreakSync().getOutbreakId() >= 0) {
                existingModel = outbreakProviderDao.getOutbreakById(model.getOutbreakSync().getOutbreakId());
            }
        }
        if (existingModel != null) {
            model = existingModel;
        }

        // Background sync stays off while the chart is open; the same model is saved as both the
        // current and the original outbreak.
        SyncUtils.disableBackgroundSync();
        SyncUtils.saveCurrentOutbreak(model);
        SyncUtils.saveOriginalOutbreak(model);
        Intent i = new Intent(this, PatientChartActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // Finishing plus a zero transition swaps this screen for the chart without animation.
        finish();
        overridePendingTransition(0,0);
    }

    /**
     * The date filter stays hidden until search expands. Opening search clears the title and sizes
     * the search view to 65% of the screen width, e.g. 702 pixels on a 1080-pixel screen; closing
     * restores the title, full width and hides the filter again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.outbreak_list, menu);
        this.menu = menu;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        menu.findItem(R.id.date_filter).setVisible(false);
        if (menu.findItem(R.id.search) != null) {
            final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActionBar().setTitle("");
                    ActionMenuView.LayoutParams params =
                            new ActionMenuView.LayoutParams((int) (width * 0.65), ActionMenuView.LayoutParams.MATCH_PARENT);
                    searchView.setLayoutParams(params);
                    menu.findItem(R.id.date_filter).setVisible(true);
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    getActionBar().setTitle(getResources().getString(R.string.patient_list));
                    ActionMenuView.LayoutParams params =
                            new ActionMenuView.LayoutParams(ActionMenuView.LayoutParams.MATCH_PARENT, ActionMenuView.LayoutParams.MATCH_PARENT);
                    searchView.setLayoutParams(params);
                    menu.findItem(R.id.date_filter).setVisible(false);
                    // Returning false lets SearchView carry out its default close behaviour.
                    return false;
                }
            });
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }
    /**
     * Null until onCreateOptionsMenu has run.
     */
    public Menu getMenu() {
        return menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_logout) {
            MyApp application = (MyApp) getApplication();
            // Clearing the GPS flag makes the next user's first new-record tap run the
            // location-settings check again.
            application.setGpsDialog(false);
            logOut();
            return true;
        }
        else if (id == R.id.date_filter) {
            // 999 is the id onCreateDialog answers with the date picker; the item then still falls
            // through to the superclass call.
            showDialog(999);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The picker opens on today and cannot go past the current time; any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Calendar c = Calendar.getInstance();
        int yearStart = c.get(Calendar.YEAR);
        int monthStart = c.get(Calendar.MONTH);
        int dayStart = c.get(Calendar.DAY_OF_MONTH);
        if (id == 999) {
            DatePickerDialog startDialog = new DatePickerDialog(this,
                    myDateListener, yearStart, monthStart,
                    dayStart);
            startDialog.getDatePicker().setMaxDate(new Date().getTime());
            return startDialog;
        }
        return null;
    }

    /**
     * Sends the picked day, with hour, minute and second set to zero, plus an empty search string
     * and the current tab to SearchListActivity; unlike a text search, this screen stays open.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, dayOfMonth, 0, 0, 0);
            Intent i = new Intent(OutbreakListActivity.this, SearchListActivity.class);
            i.putExtra("CALENDAR", calendar);
            String searchParam = "";
            i.putExtra("FROM_SEARCH", searchParam);
            i.putExtra("tab", viewPager.getCurrentItem());
            startActivity(i);
        }
    };

    private void logOut() {
        // Must be set before finish(), so onDestroy resets tabPosition to -1 instead of saving the tab.
        logout = true;
        LoginUtils.logout(this);
        LoginUtils.loggedInUser = null;
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }


    /**
     * Every drawer choice opens HomeActivity with the chosen position, then unchecks that item so
     * no entry stays selected here.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {

            Bundle data = new Bundle();
            data.putInt("drawerPosition", position);
            ActivityUtil.openNewActivityWithCallerClass(this, HomeActivity.class, data);

            mNavigationDrawerFragment.unCheckItem(position);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public CharSequence getActivityTitle() {
        return getString(R.string.patient_list);
    }

    /**
     * Drops every character other than letters, digits, spaces and @ , . _ -, trims, then turns
     * each whitespace run into %20. Example: "  john  doe!" becomes "john%20doe". If nothing
     * survives, a toast is shown and the screen stays; a blank query does nothing.
     */
    @Override
    public boolean onQueryTextSubmit(String searchString) {
        String searchParam = searchString;
        if (StringUtils.isNotBlank(searchString)) {
            searchParam = searchParam.replaceAll("[^ A-Za-z0-9@,._-]", "");
            searchParam = searchParam.trim();
            searchParam = searchParam.replaceAll("\\s+", "%20");
            if (searchParam.isEmpty()) {
                Toast.makeText(OutbreakListActivity.this, R.string.search_key_error, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                Intent i = new Intent(OutbreakListActivity.this, SearchListActivity.class);
                i.putExtra("FROM_SEARCH", searchParam);
                i.putExtra("tab", viewPager.getCurrentItem());
                // A text search finishes this screen, unlike the date filter.
                startActivity(i);
                finish();
            }
        }
        // Returns false on every path, so SearchView also applies its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String searchString) {
        return false;
    }

    /**
     * Only delegates to the location-settings check; no alert of its own is shown.
     */
    private void buildAlertMessageNoGps() {
        googleMapsDialogforLocation();
    }
    /**
     * Built in onCreate only when login was not rejected; while null the settings check does
     * nothing.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Connects the client, then asks Play services whether current settings allow high-accuracy
     * updates every 30 seconds, 5 seconds at the fastest; the answer arrives asynchronously in the
     * callback below.
     */
    private void googleMapsDialogforLocation(){
        if(googleApiClient != null)
        {
            googleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient,builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>(){
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    final LocationSettingsStates state = result.getLocationSettingsStates();
                    // SUCCESS sets the GPS flag and opens a new record. RESOLUTION_REQUIRED shows
                    // the system dialog under request code 1000, answered in onActivityResult.
                    // SETTINGS_CHANGE_UNAVAILABLE opens a new record without setting the flag, so
                    // the next tap checks again. Other codes do nothing.
                    switch (status.getStatusCode()){
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied.
                            Log.d("Success","Already present");
                            MyApp application = (MyApp) getApplication();
                            application.setGpsDialog(true);
                            moveToInputScreen(OutbreakLocal.newInstance());
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.d("Required","Showing Dialog");
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try
                            {
                                // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                                status.startResolutionForResult(OutbreakListActivity.this, 1000);
                            }
                            catch (IntentSender.SendIntentException e)
                            {
                                // Ignore the error.
                                Log.d("Error","Ignore");
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way
                            // to fix the settings so we won't show the dialog.
                            Log.d("UnAvailable","Can't fix.");
                            moveToInputScreen(OutbreakLocal.newInstance());
                            break;
                    }


                }
            });

        }
    }

    /**
     * The connection callbacks are registered but take no action; the settings check is issued
     * right after connect without waiting for onConnected.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Handles only request code 1000 from the settings dialog. Whether the user accepts, cancels
     * or anything else, the flag is set and a new record opens, so the dialog is not offered again
     * until logout clears the flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                {
                    // All required changes were successfully made
                    MyApp.setGpsDialog(true);
                    moveToInputScreen(OutbreakLocal.newInstance());
                    break;
                }
                case Activity.RESULT_CANCELED:
                {
                    // The user was asked to change settings, but chose not to
                    MyApp.setGpsDialog(true);
                    moveToInputScreen(OutbreakLocal.newInstance());
                    break;
                }
                default:
                {
                    MyApp.setGpsDialog(true);
                    moveToInputScreen(OutbreakLocal.newInstance());
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy(){

        // Saves the visible tab for the next instance unless this one ends through logout; a null
        // pager, when setup never ran, also resets it to -1.
        if (viewPager != null && !logout)
            tabPosition = viewPager.getCurrentItem();
        else
            tabPosition = -1;
        // Undoes the registration from onCreate and disconnects the location client before the
        // superclass tears down.
        unregisterReceiver(autorefreshBroadcastReceiver);
        if (googleApiClient != null)
            googleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * The first press shows a toast and arms exit; a Handler disarms it after 3000 ms. Example:
     * presses two seconds apart leave the screen, presses four seconds apart each only show the
     * toast.
     */
    @Override
    public void onBackPressed(){
        if (exit) {
            super.onBackPressed();
            finish();
        } else {
            Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }

    }

}
