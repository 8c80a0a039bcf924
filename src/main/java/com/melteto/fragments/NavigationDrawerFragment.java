/*
 * Fills a ListView with five fixed titles and reports the tapped position to the host through
 * NavigationDrawerCallbacks. setUp must be called after the view exists, so the drawer layout and
 * container are known. Until then, selecting an item only checks it and informs the host, and the
 * home button falls through to the default handling. Opening the drawer sets the app name as
 * title; closing it asks the host for its title.
 */
package com.melteto.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.melteto.R;

/**
 * The side drawer with the info pages: team, settings, resources, privacy policy and terms of use.
 * The host activity is told of each chosen item by its position.
 */
public class NavigationDrawerFragment extends Fragment {

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement NavigationDrawerCallbacks, or this cast throws on attach.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.a_fragment_navigation_drawer, container, false);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Positions follow this array: 0 team, 1 settings, 2 resources, 3 privacy policy, 4 terms
        // of use. The host's onNavigationDrawerItemSelected must use the same order.
        mDrawerListView.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_activated_1, new String[]{
                getString(R.string.team),
                getString(R.string.settings),
                getString(R.string.resources),
                getString(R.string.privacy_policy),
                getString(R.string.terms_of_use)}));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * Ties the drawer to the host's DrawerLayout; the action bar's home button opens and closes it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // Needed so onOptionsItemSelected below receives the home button.
        setHasOptionsMenu(true);
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                setTitle(getString(R.string.app_name));
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (mCallbacks != null) {
                    // Skipped after detach, when there is no host to ask for a title.
                    setTitle(mCallbacks.getActivityTitle());
                }
            }
        });
    }

    private void setTitle(CharSequence title) {
        if (getActivity() == null) {
            return;
        }
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(title);
        }
        // Makes the host rebuild its options menu on every open and close.
        getActivity().invalidateOptionsMenu();
    }

    public void selectItem(int position) {
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            // Closes the drawer before the host is told, so the new page is not left covered.
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Clears the check mark of one position, for example when the host shows a page that did not
     * come from the drawer.
     */
    public void unCheckItem(int position) {
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, false);
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button with a drawer set up is handled here; every other item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (isDrawerOpen()) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);

        CharSequence getActivityTitle();
    }
}
