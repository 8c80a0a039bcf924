/*
 * Hosts a navigation drawer and swaps one content fragment into the container for each drawer
 * position, keeping the action bar title in step. onCreate reads the launching class and the
 * starting drawer position from the intent extras, then sets up the drawer. The drawerInitComplete
 * flag lets the drawer's own first selection be replaced by the requested position. The flag is
 * saved across configuration changes, so a rotation keeps the current screen. The options menu
 * adds a lock item on the settings screen, and back navigation depends on the purpose setting and
 * the launching class.
 */
package com.melteto.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.melteto.R;
import com.melteto.fragments.AboutFragment;
import com.melteto.fragments.DangerSignResourseFragment;
import com.melteto.fragments.DefaultWebView;
import com.melteto.fragments.NavigationDrawerFragment;
import com.melteto.fragments.PrivacyPolicyFragment;
import com.melteto.fragments.ResourcesFragment;
import com.melteto.fragments.TermsOfUseFragment;
import com.melteto.fragments.input.SettingsFragment;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.ContextWrapper;
import com.melteto.utils.SettingsUtils;

import java.util.Locale;
import java.util.logging.Logger;

public class HomeActivity extends Activity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks, DefaultWebView.OnFragmentInteractionListener,
		ResourcesFragment.OnFragmentInteractionListener, DangerSignResourseFragment.OnFragmentInteractionListener,
		PrivacyPolicyFragment.OnFragmentInteractionListener, TermsOfUseFragment.OnFragmentInteractionListener,
		SettingsFragment.OnFragmentInteractionListener, AboutFragment.OnFragmentInteractionListener {

	private Logger logger = Logger.getLogger(HomeActivity.class.toString());
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private CharSequence mTitle;
	private int currentPosition = 0;
	private boolean drawerInitComplete = false;
	public Class caller;
	private Menu lMenu;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(SettingsUtils.getCurrentLanguage())));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);
		if (savedInstanceState != null) {
			// A restored true flag skips reselecting the intent position, so the screen chosen
			// before the configuration change stays in place.
			drawerInitComplete = savedInstanceState.getBoolean("drawerInitComplete", false);
		}
		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();
		// The intent must carry extras; getExtras() returns null otherwise and this line throws.
		caller = (Class) this.getIntent().getExtras().getSerializable("LAUNCH_ACTIVITY");
		// Set up the drawer.
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		if (!drawerInitComplete) {
			// Defaults to 1, the settings screen, when the extra is absent.
			currentPosition = getIntent().getExtras().getInt("drawerPosition", 1);
			mNavigationDrawerFragment.selectItem(currentPosition);
		}
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setIcon(R.drawable.left_margin_woodblock_tree);
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		// Drawer changes position on initialization and we may want to use the position we set on the EXTRA.
		// We only want to do this when we first run the app, not when we return from an orientation change.
		// So, use a flag to track what has happened.
		if (!drawerInitComplete) {
			// On the first callback, which the drawer raises during setup, the flag is set before
			// selectItem. The re-entrant callback then takes the else branch and shows
			// currentPosition. For example, with drawerPosition 3 the privacy policy appears, not
			// the drawer's default item.
			if (mNavigationDrawerFragment != null) {
				drawerInitComplete = true;
				mNavigationDrawerFragment.selectItem(currentPosition);
			}
		} else {
			FragmentManager fragmentManager = getFragmentManager();
			// Positions outside 0 to 4 still update currentPosition but change neither the
			// fragment nor the title.
			currentPosition = position;
			switch (position) {
				case 0:
					mTitle = getString(R.string.team);
					fragmentManager.beginTransaction()
							.replace(R.id.container, AboutFragment.newInstance())
							.commit();
					getActionBar().setTitle(mTitle);
					break;
				case 1:
					mTitle = getString(R.string.settings);
					fragmentManager.beginTransaction()
							.replace(R.id.container, SettingsFragment.newInstance())
							.commit();
					getActionBar().setTitle(mTitle);
					break;
					
				case 2:
					mTitle = getString(R.string.resources);
					fragmentManager.beginTransaction()
							.replace(R.id.container, DangerSignResourseFragment.newInstance(null))
							.commit();
					getActionBar().setTitle(mTitle);
					break;
					
				case 3:
					mTitle = getString(R.string.privacy_policy);
					fragmentManager.beginTransaction()
							.replace(R.id.container, PrivacyPolicyFragment.newInstance())
							.commit();
					getActionBar().setTitle(mTitle);
					break;
					
				case 4:
					mTitle = getString(R.string.terms_of_use);
					fragmentManager.beginTransaction()
							.replace(R.id.container, TermsOfUseFragment.newInstance())
							.commit();
					getActionBar().setTitle(mTitle);
					break;
			}
		}
	}

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Persists the flag so onCreate can tell a fresh launch from a recreation.
		outState.putBoolean("drawerInitComplete", drawerInitComplete);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The lock item is added only while the drawer is closed and the settings screen (position
		// 1) is showing.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			lMenu = menu;
			restoreActionBar();
			if (currentPosition == 1) {
				// Menu.add with only a title gives the item id 0, which is the id that case 0 in
				// onOptionsItemSelected matches.
				menu.add("lock");
				menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.locked));
			}
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()){
		case 0 :
			// The container is expected to hold a SettingsFragment here; that holds while position
			// 1 is shown, because only then is the item with id 0 added.
			SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.container);
		
			settingsFragment.unlockSettings();	
			if(this.lMenu!=null)
			{
				// Refreshes the icon from getAllow() after unlockSettings(), so the icon reflects
				// the lock state the fragment now reports.
				if(settingsFragment.getAllow())
					this.lMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.unlocked_svg));
				else
					this.lMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.locked_svg));
			}
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onBackPressed() {
		// With purpose 1 and a launch from a class whose name contains LoginActivity, back opens
		// OfflineInputActivity and finishes this activity instead of returning to the caller.
		if (SettingsUtils.getPurpose() == 1){
            if (caller != null && caller.getName().contains("LoginActivity")){
				ActivityUtil.openNewActivity(this, OfflineInputActivity.class);
				finish();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
    }

	@Override
	public CharSequence getActivityTitle() {
		// Returns the title last set by a drawer selection, or the activity title before any
		// selection.
		return mTitle;
	}
}
