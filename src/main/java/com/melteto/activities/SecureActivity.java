/*
 * Base activity that applies the app's configured language to its context and puts each screen
 * behind a session check. onCreate, and each later onResume, reloads the stored last-interaction
 * time and authentication through LoginUtils, then handleLogin asks isLoggedIn. A failed check
 * clears the stored time and user, opens LoginActivity and finishes this activity. onPause stores
 * the current time, which later checks measure the 30-minute window against.
 */
package com.melteto.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.melteto.R;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SettingsUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Inheriting from this activity will:
 * 	 1. ensure the user is logged in and was active within the last 30 minutes, if not redirect to the LoginActivity
 * 	 2. set the language based on the app settings
 *
 */
public class SecureActivity extends HelperActivity {
	
	/**
	 * Loaded from LoginUtils; a stored value of 0 means no interaction and becomes null, which
	 * makes isLoggedIn false.
	 */
	private Date lastInteracted;
	
	/**
	 * When this intent extra is true, handleLogin skips only the logged-out toast; the redirect
	 * still happens.
	 */
	public static final String IGNORE_LOGIN_REDIRECT = "IGNORE_LOGIN_REDIRECT";
	
	/**
	 * The first onResume follows onCreate, which has already run the check, so it is skipped once.
	 */
	private boolean isCreate = true;
	/**
	 * Set once login is rejected so onPause does not overwrite the cleared time of 0 with the
	 * current time.
	 */
	private boolean ignoreSaveLastInteracted;
    protected boolean loginRejected;
	
	private void loadLastInteracted(){
		long lastInteractedTime = LoginUtils.getLastInteractedTime(this);
		if(lastInteractedTime != 0){
			this.lastInteracted = new Date(lastInteractedTime);
		} else {
			this.lastInteracted = null;
		}
	}
	
	@Override
	public void attachBaseContext(Context newBase) {
		// The locale is set before super.attachBaseContext so resources load in the chosen
		// language.
		Locale locale = new Locale(SettingsUtils.getCurrentLanguage());
		Locale.setDefault(locale);

		Resources resources = newBase.getResources();
		Configuration config = new Configuration(resources.getConfiguration());

		// API 17 and above build a new configuration context; older versions update the shared
		// resources in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    config.setLocale(locale);
		    newBase = newBase.createConfigurationContext(config);
		} else {
		    config.locale = locale;
		    resources.updateConfiguration(config, resources.getDisplayMetrics());
		}

		super.attachBaseContext(newBase);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadLastInteracted();
		LoginUtils.loadAuthentication(this);
		
		handleLogin();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		if(isCreate){
			isCreate = false;
			return;
		}
		loadLastInteracted();
		LoginUtils.loadAuthentication(this);
		
		handleLogin();
	}
	
	
	@Override
	protected void onPause(){
		super.onPause();
		if(!ignoreSaveLastInteracted){
			LoginUtils.saveLastInteractedTime(this, Calendar.getInstance().getTimeInMillis());
		}
	}	
	
	public void handleLogin(){
		boolean loggedIn = isLoggedIn(); 
		loginRejected = false;
		if(!loggedIn){
			boolean ignoreRedirect = getIntent() == null ? false : getIntent().getBooleanExtra(IGNORE_LOGIN_REDIRECT, false);
			if(!ignoreRedirect){
				Toast.makeText(this, R.string.logged_out, Toast.LENGTH_SHORT).show();
			}
			loginRejected = true;
			ignoreSaveLastInteracted = true;
			
			LoginUtils.saveLastInteractedTime(this, 0);
			LoginUtils.loggedInUser = null;
			Intent intent = new Intent(this, LoginActivity.class); 
			intent.putExtra("LAUNCH_ACTIVITY", this.getClass());
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}
	
	public boolean isLoggedIn(){
		if (lastInteracted != null) {
			Calendar lastInteractedCalendar = Calendar.getInstance();
			lastInteractedCalendar.setTime(lastInteracted);
			
			// session times out after 30 minutes without interaction
			Calendar timeOutCal = Calendar.getInstance();
			// Example: last interaction at 10:00 and now 10:29 gives a cutoff of 9:59, which is
			// before 10:00, so the session is kept; at 10:31 the cutoff is 10:01 and the check
			// fails.
			timeOutCal.add(Calendar.MINUTE, -30);
			
			if (LoginUtils.loggedInUser != null && timeOutCal.before(lastInteractedCalendar)) {
				return true;
			}
		}
		return false;
	}
}
