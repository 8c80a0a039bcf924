/*
 * Shows one filtered tab of outbreak records as an endlessly scrolling list, filling it first from
 * the local database and then, once local pages run out and the connection is fast, from the
 * server. Each load goes through loadNextOutbreak, which picks the local AsyncTask or the Volley
 * request by page number. Both paths merge rows into an id-keyed map, rebuild the list the adapter
 * holds, and report a possibly padded total to the host activity. Swipe-to-refresh,
 * content-provider changes, sync broadcasts and the host's resume callback all restart loading
 * through reloadOutbreak. The search word and date filter are static, so every instance shares
 * them.
 */
package com.melteto.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.activities.conflict_resolution.MergeListActivity;
import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.activities.outbreak.SearchListActivity;
import com.melteto.adapters.OutbreakRecyclerListAdapter;
import com.melteto.listeners.FragmentLifecycle;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakList;
import com.melteto.models.OutbreakLocal;
import com.melteto.provider.dao.OutbreakProviderDao;
import com.melteto.receivers.SyncReceiver;
import com.melteto.scrollers.EndlessRecyclerScrollListener;
import com.melteto.utils.ConnectionUtils;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;
import com.melteto.utils.URLUtils;
import com.melteto.utils.net.SyncNetworkService;
import com.melteto.utils.net.VolleyRestClientUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OutbreakPatientListFragment extends Fragment implements FragmentLifecycle {

    protected Logger logger = Logger.getLogger(OutbreakPatientListFragment.class.toString());
    /**
     * Only when true are the shared search word and date filter sent with server requests; local
     * queries always use them.
     */
    private Boolean isSearchable = false;

    protected static final String ARG_OUTBREAK_FILTER_TYPE = "ARG_OUTBREAK_TYPE";
    protected static final String ARG_SEARCH_WORD = "ARD_SEARCH_WORD";
    protected static final String ARG_IS_SEARCH_ON = "IS_SEARCH_ON";
    protected static final String ARG_CALENDAR_FILTER = "ARG_CALENDAR_FILTER";
    protected boolean inRefresh;
    protected boolean disRefresh;

    protected OutbreakConstants.OutbreakFilterType outbreakType;
    protected RecyclerView outbreakListView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected ProgressDialog progressDialog;

    /**
     * Set when a fetch starts and cleared when it ends, so the scroll listener cannot ask for a
     * second page while one is still loading.
     */
    protected volatile boolean loading = false;
    /**
     * The adapter holds this list, so it is cleared and refilled in place rather than replaced; a
     * new list object would not reach the adapter.
     */
    protected volatile List<OutbreakLocal> listItems = new ArrayList<>();
    /**
     * Keyed by outbreak id so a row from several pages or sources appears once; insertion order is
     * kept, so a row that is replaced keeps its first position.
     */
    protected volatile Map<Long,OutbreakLocal> listItemMap = new LinkedHashMap<>();

    /**
     * Row count handed to the adapter, padded by PAGE_COUNT while more pages are expected and set
     * to -1 when there is nothing to show.
     */
    protected volatile int totalCount = 0;
    protected volatile int currentCount = 0;
    protected int localTotalCount = 0;
    /**
     * Page size for both sources; a page returned with exactly this many rows is taken to mean
     * more pages may follow.
     */
    protected int PAGE_COUNT=10;
    /**
     * Stays false until local pages run out, then decides whether later scroll pages go to the
     * server.
     */
    protected boolean loadFromServer = false;
    protected boolean isFastInternet = false;
    /**
     * Number of scroll pages used by local data, subtracted from the listener's page to get the
     * server page. Example: local pages 1 to 3, the third partial, give localPage 3, so a scroll
     * request for page 4 becomes server page 1.
     */
    protected int localPage = 0;

    protected EndlessRecyclerScrollListener scrollListener;
    LinearLayoutManager linearLayoutManager;
    protected OutbreakRecyclerListAdapter outbreakListAdapter;
    private int lastVisibleItemPosition = 0;
    OutbreakProviderDao outbreakProviderDao;
    private OutbreakProviderDao.OutbreakProviderObserver outbreakObserver;
    /**
     * Static, so a value set by one instance stays in force for every other instance until
     * resetSearchParams runs.
     */
    public static String searchWord = "";
    public static Calendar calendarFilter ;
    protected View offlineCacheView;
    static OutbreakPatientListFragment fragment;

    SyncReceiver syncReceiver;

    public static OutbreakPatientListFragment newInstance(OutbreakConstants.OutbreakFilterType outbreakType){

        // The static field always points at the most recently created instance; getInstance
        // returns that one, or null before any is created or once it has been destroyed.
        fragment = new OutbreakPatientListFragment();

        // Only the filter type is stored here, so setupSearchParameters leaves the shared search
        // word and date filter unchanged.
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_OUTBREAK_FILTER_TYPE, outbreakType);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static OutbreakPatientListFragment newInstance(OutbreakConstants.OutbreakFilterType outbreakType, String searchableWord,
                                                          Calendar calendar, Boolean isSearchable){

        fragment = new OutbreakPatientListFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_OUTBREAK_FILTER_TYPE, outbreakType);
        bundle.putSerializable(ARG_SEARCH_WORD, searchableWord);
        bundle.putSerializable(ARG_CALENDAR_FILTER, calendar);
        // Null values are stored too; setupSearchParameters skips them, so a null argument leaves
        // the shared value as it was.
        bundle.putSerializable(ARG_IS_SEARCH_ON, isSearchable);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static OutbreakPatientListFragment getInstance(){
        return fragment;
    }

    /**
     * The two refresh flags default to true and are set back to false at once, so the blocking
     * dialog appears only on the first setup after the flags are set. The dialog shows only for
     * the tab whose type matches its flag, which needs outbreakType to be read already.
     */
    public void setup() {
        outbreakProviderDao = new OutbreakProviderDao(getActivity());
        registerContentObserver();

        if (ConnectionUtils.isConnected(getContext())){
            SharedPreferences preferences = MyApp.getDefaultSharedPreferences();
            inRefresh = preferences.getBoolean("IN_REFRESH", true);
            disRefresh = preferences.getBoolean("DIS_REFRESH", true);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IN_REFRESH", false);
            editor.putBoolean("DIS_REFRESH", false);
            editor.apply();

            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getContext().getString(R.string.loading_header));
            progressDialog.setCancelable(false);

            // This button only closes the dialog; loading and the observer's later reload go on.
            progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.run_in_background),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.dismiss();
                        }
                    }
            );
            if(inRefresh && outbreakType == OutbreakConstants.OutbreakFilterType.IN_TREATMENT){
                progressDialog.show();
            }

            if(disRefresh && outbreakType == OutbreakConstants.OutbreakFilterType.DISCHARGED){
                progressDialog.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Must run before setup, which compares outbreakType against the refresh flags.
        setupSearchParameters();
        setup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_outbreak_list,container,false);
        // Wires the list and scroll listener, then starts the first load.
        setup(view);
        return  view;
    }

    /**
     * The swipe spinner is hidden at once. While a sync runs nothing else happens. With unresolved
     * conflicts the host is replaced by the merge screen. Otherwise a sync starts, the host is
     * told, and the list reloads from page 1.
     */
    public void startRefresh(){
        swipeRefreshLayout.setRefreshing(false);
        // show refresh only when no synchronization process is running
        if(!SyncNetworkService.isSyncing) {
            if(SyncUtils.getConflictsCount()>0){
                Intent intent = new Intent();
                intent.setClass(getActivity(), MergeListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                // The host is finished, so this fragment is torn down after the merge screen
                // opens.
                getActivity().finish();
            }else {
                SyncUtils.syncAccount(getActivity());
                if (getActivity() instanceof OutbreakListActivity) {
                    ((OutbreakListActivity) getActivity()).setTabPositionOnSyncTrigger();
                }
                if (getActivity() instanceof SearchListActivity) {
                    ((SearchListActivity) getActivity()).setTabPositionOnSyncTrigger();
                }
                reloadOutbreak();
            }
        }
    }



    private void setup(View view){
        swipeRefreshLayout = view.findViewById(R.id.list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startRefresh();
            }
        });

        outbreakListView = view.findViewById(R.id.outbreakList);

        linearLayoutManager = new LinearLayoutManager(getContext());

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(outbreakListView.getContext(),
                linearLayoutManager.getOrientation());

        outbreakListView.addItemDecoration(mDividerItemDecoration);

        outbreakListView.setLayoutManager(linearLayoutManager);

        // The page number comes from the listener; the loading check drops requests made while a
        // fetch is in flight.
        scrollListener = new EndlessRecyclerScrollListener(linearLayoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                if(!loading) {
                    loadNextOutbreak(page);
                }
            }
        };
        // Adds the scroll listener to RecyclerView
        outbreakListView.setOnScrollListener(scrollListener);
        // Hidden by every successful local or server load.
        offlineCacheView = view.findViewById(R.id.offline_cache);
        // Called after outbreakListView is set, so reloadOutbreak does not stop early.
        reloadOutbreak();
    }

    /**
     * Returns the largest entry, or 0 for an empty array. Example: [3, 7, 5] gives 7, and [-1, -2]
     * gives -1, because the first entry seeds the maximum.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize=0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            }
            else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }





    /**
     * Clears both collections and binds a new adapter to listItems. Before the view exists it
     * stops after clearing, without resetting the counters. Otherwise it resets all paging state,
     * samples connection speed once for this whole pass, and loads page 1, which is always local
     * because loadFromServer was just cleared.
     */
    public void reloadOutbreak() {
        listItems.clear();
        listItemMap.clear();
        outbreakListAdapter = new OutbreakRecyclerListAdapter(getActivity(), R.layout.outbreak_list, listItems) {

            @Override
            public void onItemClick(int position) {
                // position indexes listItems, the same list the adapter draws.
                mListener.moveToInputScreen(listItems.get(position));
            }
        };

        // the view may not be created yet
        if (outbreakListView == null)
            return;
        outbreakListView.setAdapter(outbreakListAdapter);
        outbreakListAdapter.notifyDataSetChanged();

        loadFromServer = false;
        totalCount = 0;
        currentCount = 0;
        localPage = 0;
        localTotalCount = 0;

        isFastInternet = ConnectionUtils.isConnectedFast(getActivity());
        loadNextOutbreak(1);
    }

    /**
     * Example: with localPage 2 and server loading on, scroll page 3 fetches server page 1; with
     * server loading off, the page goes to the database unchanged.
     */
    protected void loadNextOutbreak(int page){
        if(isFastInternet && loadFromServer){
            fetchOutbreaksFromServer(page - localPage);  //if localData are already loaded we should do our page calculations
        }else{
            fetchOutbreaksFromLocalDB(page);
        }
    }

    /**
     * Without arguments nothing changes. With them the filter type is always read, and each shared
     * search value is overwritten only when its argument is non-null.
     */
    public void setupSearchParameters(){
        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            outbreakType = (OutbreakConstants.OutbreakFilterType) getArguments().getSerializable(ARG_OUTBREAK_FILTER_TYPE);
            if(bundle.getSerializable(ARG_SEARCH_WORD) != null)
                searchWord = getArguments().getSerializable(ARG_SEARCH_WORD).toString();
            if(bundle.getSerializable(ARG_CALENDAR_FILTER) != null)
                calendarFilter = (Calendar) getArguments().getSerializable(ARG_CALENDAR_FILTER);
            if(bundle.getSerializable(ARG_IS_SEARCH_ON) != null)
                isSearchable = (Boolean) getArguments().getSerializable(ARG_IS_SEARCH_ON);
        }
    }

    /**
     * Clears the shared filters for every instance; fragments already loaded keep their rows until
     * they reload.
     */
    public static void resetSearchParams() {
         searchWord = "";
        calendarFilter = null;
    }


    /**
     * page is relative to the server's own paging, not the scroll listener's count. The project id
     * is sent, and the results are filtered by project again on arrival.
     */
    protected void fetchOutbreaksFromServer(int page){
        URLUtils.FetchOutbreaksByUser.Params fetchParams = getFetchParamsByActivityType();
        fetchParams.page = page;
        fetchParams.projectId= SettingsUtils.getPreferenceProject();
        VolleyRestClientUtil.fetchOutbreaks(fetchParams, new VolleyRestClientUtil.IFetchOutbreakListener() {
            @Override
            public void onPreExecute() {
                loading = true;
                outbreakListAdapter.setProgressBarVisibility(android.view.View.VISIBLE);
            }

            @Override
            public void onSuccess(OutbreakList response) {
                loading = false;
                offlineCacheView.setVisibility(View.GONE);
                outbreakListAdapter.setProgressBarVisibility(android.view.View.GONE);
                List<OutbreakLocal> resultList = new ArrayList<>();

                // A null response or null results leaves resultList empty, which is handled below
                // as a short, final page.
                if (response != null && response.getResults() != null) {
                    for (Outbreak outbreak : response.getResults()) {
                        outbreak.makeEditValid();
                        OutbreakLocal outbreakLocal = new OutbreakLocal(outbreak);
                        resultList.add(outbreakLocal);
                    }
                }
                // A preference of 0 means no project filter; otherwise rows from other projects
                // are dropped.
                if(SettingsUtils.getPreferenceProject()!= 0) {
                    List<OutbreakLocal> filtered = new ArrayList<>();
                    for (OutbreakLocal outbreak : resultList) {
                        if (SettingsUtils.getPreferenceProject() == outbreak.getOutbreak().getProjectId()) {
                            filtered.add(outbreak);
                        }
                    }
                    resultList=new ArrayList<>(filtered);
                }
                // Same merge rule as the local load: the held row survives only if its modified
                // date is strictly later than the incoming one. Server rows carry no sync data, so
                // the outbreaks' own dates are compared.
                for (OutbreakLocal outbreak : resultList){
                    if(outbreak.getOutbreak() != null){
                        OutbreakLocal outbreakLocal = listItemMap.get(outbreak.getOutbreak().getOutbreakId());
                        if((outbreakLocal != null) &&
                                (outbreak.getOutbreak().getModifiedDate().getTime() < outbreakLocal.getOutbreak().getModifiedDate().getTime())){
                            listItemMap.put(outbreak.getOutbreak().getOutbreakId(),outbreakLocal);
                        }else{
                            listItemMap.put(outbreak.getOutbreak().getOutbreakId(),outbreak);
                        }
                    }
                }

                // Rebuilt in map order, so rows that were already shown keep their places and new
                // ids follow.
                listItems.clear();
                for (Map.Entry<Long,OutbreakLocal> entry : listItemMap.entrySet()) {
                    listItems.add(entry.getValue());
                }

                // The full-page test uses the size after project filtering, so a server page
                // shortened by filtering is treated as the last one. Example: 25 rows held and a
                // full page of 10 give totalCount 35.
                currentCount += resultList.size();
                totalCount = listItems.size();
                // server pagination returns 10 outbreaks per page,
                // so we assume that there are more pages to load if a full page has been loaded

                if(resultList.size() == PAGE_COUNT)
                    totalCount += PAGE_COUNT;
                else
                    // no more server pages to load
                    localTotalCount = totalCount;

                // The adapter gets the padded total, while listItems holds only real rows.
                outbreakListAdapter.setServerListSize(totalCount);
                outbreakListAdapter.notifyDataSetChanged();

                if(mListener != null)
                    mListener.fragmentDataLoaded(outbreakType,totalCount);
            }

            // With no network response only the spinner is hidden and the rows stay. With one, the
            // server size drops to 0, and status 500 also flags a network error on the adapter.
            @Override
            public void onError(VolleyError error) {
                loading = false;
                outbreakListAdapter.setProgressBarVisibility(android.view.View.GONE);
                logger.log(Level.SEVERE, "Error While retrieving records", error);
                if(error.networkResponse == null)
                    return;

                outbreakListAdapter.setServerListSize(0);
                if (error.networkResponse.statusCode==500){
                    outbreakListAdapter.setNetworkError();
                }
                outbreakListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Ordering is by danger level for in-treatment and by leave time for discharged; other types
     * send no order. tillDate is now minus syncDays whole days in milliseconds, with the current
     * time cut to whole seconds first. Example: syncDays 7 subtracts 604800 seconds.
     */
    protected URLUtils.FetchOutbreaksByUser.Params getFetchParamsByActivityType() {

        URLUtils.FetchOutbreaksByUser.Params params = new URLUtils.FetchOutbreaksByUser.Params();
        params.outbreakType = this.outbreakType;
        if(isSearchable) {
            params.searchText = searchWord;
            params.calendarFilter = calendarFilter;
        }
        if (params.outbreakType == OutbreakConstants.OutbreakFilterType.IN_TREATMENT)
            params.orderBy = "orderBy=dehydration_danger";
        else if (params.outbreakType == OutbreakConstants.OutbreakFilterType.DISCHARGED)
            params.orderBy = "orderBy=discharge__left_time";


        params.tillDate = (Calendar.getInstance().getTimeInMillis()/1000L
                - SyncUtils.syncDays * 24L * 60L * 60L)
                *1000L;

        return params;
    }


    /**
     * The thread pool lets this task run alongside other AsyncTasks instead of waiting in the
     * serial queue.
     */
    protected void fetchOutbreaksFromLocalDB(int nextPage){
        new FetchOutbreakListFromLocalDBTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextPage);
    }

    private class FetchOutbreakListFromLocalDBTask extends AsyncTask<Integer, Void, List<OutbreakLocal>> {
        private List<OutbreakLocal> outbreakLocalList;

        private int currentPage;

        @Override
        protected List<OutbreakLocal> doInBackground(Integer... params) {
            // Reset so a missing user or role 0 ends with a null result and no leftovers.
            outbreakLocalList = null;
            if(LoginUtils.loggedInUser == null)
                return null;
            if(LoginUtils.loggedInUser.getRole() == 0)
                return null;
            Integer page = null;
            if(params.length > 0 )
                page = params[0];
            // currentPage defaults to 1 when no page is passed, while the DAO gets the page
            // exactly as passed.
            currentPage = page == null ? 1 : page;
            outbreakLocalList = outbreakProviderDao.getOutbreakLocalByPage(page, PAGE_COUNT, outbreakType, searchWord, calendarFilter);
            return outbreakLocalList;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query, so the spinner shows and the scroll guard
            // is set right away.
            loading = true;
            outbreakListAdapter.setProgressBarVisibility(android.view.View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<OutbreakLocal> outbreakLocals) {
            loading = false;

            offlineCacheView.setVisibility(View.GONE);
            outbreakListAdapter.setProgressBarVisibility(android.view.View.GONE);

            // Taken before project filtering, so the full-page test below reflects what the
            // database returned.
            int rawSize = outbreakLocals != null ? outbreakLocals.size() : 0;
            if(SettingsUtils.getPreferenceProject()!= 0 && outbreakLocals != null) {
                List<OutbreakLocal> filtered = new ArrayList<>();
                for (OutbreakLocal outbreak : outbreakLocals) {
                    if (SettingsUtils.getPreferenceProject() == outbreak.getOutbreak().getProjectId()) {
                        filtered.add(outbreak);
                    }
                }
                outbreakLocals=new ArrayList<>(filtered);
            }

            // A page that is empty after project filtering, while nothing is loaded yet and the
            // unfiltered page was not full, ends loading with totalCount -1, which
            // the listener receives as the "nothing to show" signal. A null result, from a missing
            // user or role 0, skips every list update and only reports the current totalCount
            // below.
            if (outbreakLocals != null && outbreakLocals.size() == 0 && listItemMap.isEmpty() && rawSize < PAGE_COUNT){
                //No outbreaks are present

                totalCount = -1;
                currentCount = 0;
                outbreakListAdapter.setServerListSize(0);
                outbreakListAdapter.notifyDataSetChanged();
                if(mListener != null)
                    mListener.fragmentDataLoaded(outbreakType,totalCount);
                return;
            }

            if(outbreakLocals != null) {

                // Rows without sync data are skipped. Otherwise the row already held stays only if
                // its sync modified date is strictly later.
                for (OutbreakLocal outbreak : outbreakLocals){
                    if(outbreak.getOutbreakSync() != null){
                        OutbreakLocal outbreakLocal = listItemMap.get(outbreak.getOutbreakSync().getOutbreakId());
                        if((outbreakLocal != null) && (outbreak.getOutbreakSync().getModifiedDate() < outbreakLocal.getOutbreakSync().getModifiedDate())){
                            listItemMap.put(outbreak.getOutbreakSync().getOutbreakId(),outbreakLocal);
                        }else{
                            listItemMap.put(outbreak.getOutbreakSync().getOutbreakId(),outbreak);
                        }
                    }
                }

                listItems.clear();
                for (Map.Entry<Long,OutbreakLocal> entry : listItemMap.entrySet()) {
                    listItems.add(entry.getValue());
                }
                // Counts rows after project filtering, so it can be less than rawSize.
                currentCount += outbreakLocals.size();
                totalCount = listItems.size();

                // there are local outbreaks, try to see if there are more outbreaks on local db
                // local db returns 10 outbreaks per page, so we assume that there are more pages if full page was obtained
                if(rawSize == PAGE_COUNT)
                    totalCount += PAGE_COUNT;
                else if(!loadFromServer){
                    // no more local outbreaks to load now on local db now, let's switch to server
                    // we have to do this only one time
                    localPage = currentPage;
                    localTotalCount = totalCount;
                    if (ConnectionUtils.isConnected(getContext())) {
                        // Padding is added only when connected, which leaves room for the scroll
                        // listener to ask for a server page.
                        totalCount += PAGE_COUNT;
                        // && binds tighter than ||: server paging is used with no search filters
                        // at all, or with filters but a fast connection. loadNextOutbreak also
                        // requires the fast flag sampled at reload.
                        loadFromServer = searchWord.isEmpty() && calendarFilter == null || ConnectionUtils.isConnectedFast(getActivity());
                        // An empty page adds no row, so the scroll listener asks for no further
                        // page; the server's first page is fetched here instead.
                        if (loadFromServer && isFastInternet && outbreakLocals.isEmpty()) {
                            // A later scroll request for page currentPage + 1 then maps to server
                            // page 2, after the page 1 fetched here.
                            localPage = currentPage - 1;
                            fetchOutbreaksFromServer(1);
                        }
                    }


                }
                // The host is told the new total before the adapter is resized.
                if(mListener != null)
                    mListener.fragmentDataLoaded(outbreakType, totalCount);
                outbreakListAdapter.setServerListSize(totalCount);
                outbreakListAdapter.notifyDataSetChanged();
            }
            if(mListener != null)
                mListener.fragmentDataLoaded(outbreakType,totalCount);
        }
    }


    /**
     * Does nothing until setup has created the DAO. The observer's Handler is bound to the calling
     * thread's looper, so the main thread should call this.
     */
    public void registerContentObserver() {
        if (outbreakProviderDao == null)
            return;
        // OutbreakProviderListFragment calls this again after setup; only the last one stays.
        if (outbreakObserver != null)
            outbreakProviderDao.mResolver.unregisterContentObserver(outbreakObserver);
        outbreakProviderDao.registerContentObserver(outbreakObserver =
                new OutbreakProviderDao.OutbreakProviderObserver(new android.os.Handler()){
                    public void onDataChange() {
                        // On the first change after an in-treatment refresh, the dialog closes and
                        // the list reloads 2000 ms later. The flag is cleared at once, so later
                        // changes in that window schedule nothing more.
                        if(inRefresh && outbreakType == OutbreakConstants.OutbreakFilterType.IN_TREATMENT) {
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            try {
                                                // Any exception from dismiss is swallowed so the
                                                // reload below still runs.
                                                progressDialog.dismiss();
                                            } catch (Exception e) {
                                                //simply catch error
                                            }
                                            reloadOutbreak();
                                        }
                                    },
                                    2000);
                            inRefresh = false;
                        }

                        // For the discharged tab the list reloads at once and again 2000 ms later,
                        // when the dialog is closed.
                        if(disRefresh && outbreakType == OutbreakConstants.OutbreakFilterType.DISCHARGED) {
                            reloadOutbreak();
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            try {
                                                progressDialog.dismiss();
                                            } catch (Exception e) {
                                                //simply catch error
                                            }
                                            reloadOutbreak();
                                        }
                                    },
                                    2000);

                            disRefresh = false;
                        }
                    }
                }
         );
    }


    /**
     * Set in onAttach and cleared in onDetach; the data-loaded calls check it for null first.
     */
    protected OnFragmentInteractionListener mListener;

    @Override
    public void onResumeFragment() {
        // Each time the host resumes this tab the list reloads from page 1, dropping the rows
        // already shown.
        reloadOutbreak();
    }


    public interface OnFragmentInteractionListener {
        void moveToInputScreen(OutbreakLocal outbreakLocal);
        /**
         * total is the padded row count, or -1 when the local load found nothing to show.
         */
        void fragmentDataLoaded(OutbreakConstants.OutbreakFilterType outbreakType, int total);
    }

    @Override
    public void onPauseFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interface; otherwise attaching fails with a
            // ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the observer registered last, so data changes stop reaching a destroyed
        // fragment.
        if (outbreakObserver != null)
            outbreakProviderDao.mResolver.unregisterContentObserver(outbreakObserver);
        // Cleared only while it still points here, so a newer instance from newInstance stays
        // reachable.
        if (fragment == this)
            fragment = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The receiver is created once and reused; each resume registers it and each pause
        // unregisters it, so the two calls stay paired.
        if (syncReceiver == null) {
            syncReceiver = new SyncReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    super.onReceive(context, intent);
                    // Reloads only while the list is still empty and the broadcast carries the
                    // logged-in user's auth token; a deletion notice carries no extras.
                    if (listItems.size() == 0 && intent.getExtras() != null &&
                            LoginUtils.getLoggedInUser().getAuthToken().equals(intent.getExtras().get("token"))) {
                        // An open refresh dialog is closed before the reload, since the sync it
                        // waited for has reported back.
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        reloadOutbreak();
                    }
                }
            };
        }

        getActivity().registerReceiver(syncReceiver, new IntentFilter("com.melteto.receivers.SyncReceiver"));


    }

    @Override
    public void onPause() {
        super.onPause();
        if(syncReceiver!=null) {
            // Pairs with the registration in onResume; broadcasts sent while paused are not
            // received.
            getActivity().unregisterReceiver(syncReceiver);
        }
    }


}
