/*
 * Shows search results in a tabbed pager filtered by sanitized search text, a chosen date, or
 * both. Each new search relaunches the activity with "FROM_SEARCH", "CALENDAR" and "tab" extras,
 * which onCreate copies into the static fields fromSearch, filterCal and tabPosition. setup and
 * onRestart hand those statics to OutbreakListPagerAdapter. The list fragments report their counts
 * through fragmentDataLoaded, which then picks the tab to show. Back navigation clears the static
 * filters and opens OutbreakListActivity in a fresh task.
 */
package com.melteto.activities.outbreak;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.viewpager.widget.ViewPager;

import com.melteto.R;
import com.melteto.activities.SecureActivity;
import com.melteto.adapters.OutbreakListPagerAdapter;
import com.melteto.fragments.OutbreakPatientListFragment;
import com.melteto.models.OutbreakLocal;
import com.melteto.services.ConnectivityReceiver;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SyncUtils;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Search Activity lists the patients matching the text searched
 * in the search bar and/or the chosen date filter
 */
public class SearchListActivity extends SecureActivity implements OutbreakPatientListFragment.OnFragmentInteractionListener,SearchView.OnQueryTextListener{

    /**
     * Sanitized query with each run of whitespace turned into "%20". It is static, so it outlives
     * this instance; it stays null when no text search has been given.
     */
    private static String fromSearch;
    private Menu menu;
    /**
     * Date filter, or null when none is set. onCreate only overwrites it when a "CALENDAR" extra
     * is present, so a text-only search keeps the earlier date until onBackPressed clears it.
     */
    public static Calendar filterCal;

    /**
     * Page to reopen, saved in onDestroy and setTabPositionOnSyncTrigger and read in onResume and
     * onRestart. A value of -1 skips the restore; a static int starts at 0.
     */
    public static int tabPosition;
    private Button patientListBtn;
    private ConnectivityReceiver connectivityReceiver;

    public ViewPager viewPager;
    public TabPageIndicator tabPageIndicator;

    /**
     * Index 0 holds the in-treatment count and index 1 the discharged count. fragmentDataLoaded
     * never writes index 2.
     */
    private int[] fragmentDataCountArray = new int[3];
    private boolean[] fragmentDataLoadedArray = new boolean[3];
    /**
     * Makes the automatic jump to page 2 happen at most once per instance.
     */
    private boolean autoFocusOnFragment_Both = true;


    private DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker,
                                      int year, int month, int day) {

                    Calendar cal = Calendar.getInstance();
                    // Sets the clock fields to 00:00:00 of the picked day; Calendar.set leaves the
                    // milliseconds as they were.
                    cal.set(year, month, day, 0, 0, 0);
                    filterCal = cal;

                    SearchView sView = (SearchView)findViewById(R.id.search);
                    // Uses the same cleanup as onQueryTextSubmit, so "John  Doe!" becomes
                    // "John%20Doe".
                    fromSearch = sView.getQuery().toString().replaceAll("[^ A-Za-z0-9@,._-]","").trim().replaceAll("\\s+", "%20");
                    String searchExtra = fromSearch;
                    // An empty query still sends an empty extra, so the new instance sets
                    // fromSearch to "" and drops the earlier text.
                    if (StringUtils.isBlank(fromSearch)){
                        searchExtra = "";
                    }
                    // restart the search with the chosen date filter
                    Intent intent = new Intent(getApplicationContext(), SearchListActivity.class);
                    intent.putExtra("CALENDAR", filterCal);
                    intent.putExtra("FROM_SEARCH", searchExtra);
                    // With the default launch mode, CLEAR_TOP finishes an existing instance and
                    // creates a new one, so onCreate reads the new extras.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);

        this.setTitle(getResources().getString(R.string.search_results));

        // Extras are read only on a fresh start. After recreation the statics keep whatever values
        // they last held.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("FROM_SEARCH")) {
                    // from search bar
                    fromSearch = extras.getString("FROM_SEARCH");
                }
                // from calendar
                if (extras.containsKey("CALENDAR")) {
                    filterCal = (Calendar) extras.getSerializable("CALENDAR");
                }
                if (extras.containsKey("tab")) {
                    tabPosition = extras.getInt("tab");
                }
            }
        }

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setIcon(R.drawable.woodblock_tree);

            // keep the action bar hidden while the views are set up
            getActionBar().hide();
        }

        // Must run after the extras are read, because the pager adapter is built from fromSearch
        // and filterCal.
        setup();

        if (getActionBar() != null) {
            getActionBar().show();
        }

    }

    /**
     * Function to assign the patient list tab index to tabPosition to
     * remain on the same tab.
     */
    public void setTabPositionOnSyncTrigger()
    {
        // Saves the visible page so the page restore in onResume or onRestart returns to it after
        // a sync.
        tabPosition=viewPager.getCurrentItem();

    }

    /**
     * Unregisters the sync receiver while paused
     */
    @Override
    public void onPause(){
        super.onPause();
        // The receiver is registered in onResume, so each pause undoes exactly one registration.
        if(connectivityReceiver!=null)
            unregisterReceiver(connectivityReceiver);
    }

    /**
     * Rebuilds the pager and restores the selected tab
     */
    @Override
    public void onRestart(){
        super.onRestart();
        // Builds a new adapter so the pages reload with the current static filters after the
        // activity comes back from the stop state.
        viewPager.setAdapter(new OutbreakListPagerAdapter(getSupportFragmentManager(), this, fromSearch,filterCal,true));
        if(tabPosition!=-1){
            viewPager.setCurrentItem(tabPosition);
        }
        tabPageIndicator.notifyDataSetChanged();
    }

    /**
     * Restores the selected tab and registers the sync receiver
     */
    @Override
    public void onResume(){
        super.onResume();
        // Created once per instance and reused on every later resume.
        if(connectivityReceiver==null)
            connectivityReceiver = new ConnectivityReceiver();
        if(tabPosition!=-1){
            viewPager.setCurrentItem(tabPosition);
        }
        // Listens for the "SYNC_RECORDS" broadcast only while the activity is in the foreground.
        registerReceiver(connectivityReceiver, new IntentFilter("SYNC_RECORDS"));
    }

    private void setup() {

        this.patientListBtn = (Button) findViewById(R.id.patient_list);
        this.viewPager = (ViewPager) findViewById(R.id.outbreak_pager);
        // Keeps up to three pages on each side of the current one alive, so off-screen list
        // fragments are also created and can report their counts.
        this.viewPager.setOffscreenPageLimit(3);
        this.viewPager.setAdapter(new OutbreakListPagerAdapter(getSupportFragmentManager(), this, fromSearch, filterCal,true));

        this.tabPageIndicator = (TabPageIndicator) findViewById(R.id.outbreak_page_indicator);
        this.tabPageIndicator.setViewPager(this.viewPager);
        this.tabPageIndicator.notifyDataSetChanged();

        this.patientListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), OutbreakListActivity.class);
                // NEW_TASK together with CLEAR_TASK clears this task, so the unfiltered list
                // becomes the only screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * The method creates a new intent for Patient Chart Activity
     * @param patient the selected patient record
     */
    @Override
    public void moveToInputScreen(OutbreakLocal patient) {
        // Stores the chosen record as both the current and the original outbreak before the chart
        // opens.
        SyncUtils.saveCurrentOutbreak(patient);
        SyncUtils.saveOriginalOutbreak(patient);

        Intent intent = new Intent(this, PatientChartActivity.class);
        startActivity(intent);
        finish();
        // A 0,0 transition removes the animation when switching to the chart.
        overridePendingTransition(0,0);
    }

    /**
     * The method fragmentDataLoaded is an interface to retrieve the data
     * from the fragments for OutBreakPatientListFragment
     * @param type the list the data was loaded for
     * @param count number of records loaded
     */
    @Override
    public void fragmentDataLoaded(OutbreakConstants.OutbreakFilterType type, int count) {

        // Records both the count and the fact that the list has loaded. A type other than these
        // two leaves the arrays unchanged.
        if (type.equals(OutbreakConstants.OutbreakFilterType.DISCHARGED)) {
            fragmentDataCountArray[1] = count;
            fragmentDataLoadedArray[1] = true;
        } else if (type.equals(OutbreakConstants.OutbreakFilterType.IN_TREATMENT)) {
            fragmentDataLoadedArray[0] = true;
            fragmentDataCountArray[0] = count;
        }

        // Tabs switch automatically only while a text filter (non-empty fromSearch) or a date
        // filter is active.
        if ((fromSearch != null && fromSearch.length() > 0) || filterCal != null) {
            boolean atLeastOneFragmentIsEmpty = false;
            // A list that has not reported yet still counts 0. So page 2 opens only after both
            // lists report results, for example counts 3 and 5.
            for (int i = 0; i < 2; i++) {
                if (fragmentDataCountArray[i] <= 0) {
                    atLeastOneFragmentIsEmpty = true;
                }
            }
            if (!atLeastOneFragmentIsEmpty && autoFocusOnFragment_Both) {
                viewPager.setCurrentItem(2);
                autoFocusOnFragment_Both = false;
            }
            // Waits for both lists before choosing. With counts 3 and 0 it shows page 0, with 0
            // and 4 it shows page 1, and with 0 and 0 it leaves the page as it is.
            if (fragmentDataLoadedArray[0] && fragmentDataLoadedArray[1]) {
                if (fragmentDataCountArray[0] > 0 && fragmentDataCountArray[1] <= 0) {
                    viewPager.setCurrentItem(0);
                } else if(fragmentDataCountArray[1] > 0 && fragmentDataCountArray[0] <= 0) {
                    viewPager.setCurrentItem(1);
                }
            }
        }
    }

    /**
     * The method handles the onCreateOptionsMenu()
     * @param menu

     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.menu_search, menu);

        this.menu=menu;
        // Measures the screen width so the expanded search box can be sized from it.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int width = displaymetrics.widthPixels;

        // Set up the listeners of the SearchView
        if (menu.findItem(R.id.search) != null) {

            final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

            searchView.setOnSearchClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    getActionBar().setTitle("");
                    // Gives the open search box 65% of the screen width; a 1080 px screen gives
                    // 702 px.
                    ActionMenuView.LayoutParams params =
                            new ActionMenuView.LayoutParams(((int) ((double)width * 0.65)), ActionMenuView.LayoutParams.MATCH_PARENT);
                    searchView.setLayoutParams(params);

                    // The date filter item is shown only while the search box is expanded; onClose
                    // hides it again.
                    MenuItem item = menu.findItem(R.id.date_filter);
                    item.setVisible(true);
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    if (fromSearch != null) {
                        // Turns "%20" back into spaces so the title shows the search as it was
                        // typed.
                        String query = fromSearch.replace("%20", " ");

                        getActionBar().setTitle(getResources().getString(R.string.search)+query);
                    }
                    ActionMenuView.LayoutParams params =
                            new ActionMenuView.LayoutParams(ActionMenuView.LayoutParams.MATCH_PARENT, ActionMenuView.LayoutParams.MATCH_PARENT);
                    searchView.setLayoutParams(params);
                    MenuItem item = menu.findItem(R.id.date_filter);
                    item.setVisible(false);
                    // Returning false keeps the SearchView's default close behaviour.
                    return false;
                }
            });

            searchView.setOnQueryTextListener(this);

            if(fromSearch != null){

                String query = fromSearch.replace("%20", " ");

                getActionBar().setTitle(getResources().getString(R.string.search)+query);
                // Passing false fills the box without submitting, so onQueryTextSubmit does not
                // relaunch the activity.
                searchView.setQuery(query, false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }else if(id == R.id.date_filter){
            // Opens the managed dialog built by onCreateDialog with id 999.
            showDialog(999);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The method onCreateDialog() sets the max date to current date
     * @param id
     * @return DatePickerDialog
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Calendar cal = Calendar.getInstance();
        if (filterCal != null) {
            // The picker opens on the current filter date, or on today when there is none.
            cal = filterCal;
        }
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        if (id == 999) {
            DatePickerDialog dialog = new DatePickerDialog(this,
                    myDateListener, year, month, day);
            // Limits the picker to today at the latest, so no future date can be chosen.
            dialog.getDatePicker().setMaxDate(new Date().getTime());
            return dialog;
        }
        return null;
    }

    /**
     * The method handles the onBackPressed() and go ahead with patient list
     * filtering and the filter queries are reset to null
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, OutbreakListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Clears the static filters, so the list opens unfiltered and a new search starts afresh.
        OutbreakPatientListFragment.searchWord="";
        OutbreakPatientListFragment.calendarFilter=null;
        filterCal=null;
        startActivity(intent);
        // Finishes this screen after the list activity has started.
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The method handles the search the user
     * has entered in the search bar and shows the matching
     * results in a tabbed view
     * @param query
     * @return
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        // An exactly empty query shows an error toast. A whitespace-only query skips the block
        // below and returns without a toast.
        if (query.equals("")) {

            Toast.makeText(this, getString(R.string.search_key_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (StringUtils.isNotBlank(query)) {

            // Keeps only letters, digits, spaces and @ , . _ - then trims and encodes the spaces,
            // so "flu #2" becomes "flu%202".
            String out = query.replaceAll("[^ A-Za-z0-9@,._-]","");
            out = out.trim();
            out = out.replaceAll("\\s+", "%20");

            // Input made only of removed characters, such as "###", ends up empty and is rejected
            // here.
            if(out.equals("")){

                Toast.makeText(this, getString(R.string.search_key_error), Toast.LENGTH_SHORT).show();
                return false;
            }

            Intent intent = new Intent(this, SearchListActivity.class);
            intent.putExtra("FROM_SEARCH", out);
            // Passes the current page on so the new instance opens the same tab.
            intent.putExtra("tab",this.viewPager.getCurrentItem());
            startActivity(intent);
            // The new instance gets no "CALENDAR" extra, so any earlier filterCal still applies
            // there.
            finish();
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning true marks the change as handled; nothing is filtered while the user types.
        return true;
    }

    /**
     * The method handles the onDestroy() and sets the patient list
     * to the appropriate tab.
     */
    @Override
    public void onDestroy(){
        if(viewPager!=null){
            // Stored in the static tabPosition so the next instance can reopen this tab.
            tabPosition=viewPager.getCurrentItem();
        }
        super.onDestroy();
    }
}
