package com.melteto.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.melteto.R;
import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.fragments.LaunchMenuFragment;
import com.melteto.fragments.NavigationDrawerFragment;
import com.melteto.models.OfflineInputLocal;
import com.melteto.services.ConnectivityReceiver;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.AsyncTaskUtil;
import com.melteto.utils.ConnectionUtils;
import com.melteto.utils.ContextWrapper;
import com.melteto.utils.FetchAppDataUtils;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.utils.net.LoginNetworkService;
import com.melteto.widgets.FloatLabelLayout;

import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	private String username;
	private String password;

	private NavigationDrawerFragment mNavigationDrawerFragment;
	private FloatLabelLayout usernameFloat;
	private ConnectivityReceiver connectivityReceiver;
	private EditText usernameText;
	private EditText passwordText;
	private View calculatorLayout;
	private Button loginButton;
	private ScrollView scrollView;
	private LinearLayout loginlayout;
	private Context mContext;
	private TextView warning;
	private TextView signUp;
	private View connectingLayout;

	@Override
	protected void attachBaseContext(Context newBase) {
		// The locale wrapper must be applied here, before onCreate inflates any layout, so that
		// every string and resource resolves in the chosen language.
		super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(SettingsUtils.getCurrentLanguage())));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext = this;

		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
				.findFragmentById(R.id.navigation_drawer);

		getActionBar().setTitle(getResources().getString(R.string.outbreak_responder));

		// Fetch the app data
		FetchAppDataUtils.fetchData();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		// This binds every view field. It must run before onResume, because updateLoginLayout uses
		// loginlayout and calculatorLayout.
		userVerification();
		SyncUtils.savePendingInput(this);

		// Ask for the custom settings while they are still pending
		if (SettingsUtils.showCustomSettings()) {
			// The dialog is not cancelable. Until it finishes, moveToCalculator returns early, so
			// purpose 1 does not redirect. onFinish then reruns updateLoginLayout to apply the
			// redirect.
			askSettingsUpdate();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register receiver to listen for sync broadcasts
		if (connectivityReceiver == null) {
			connectivityReceiver = new ConnectivityReceiver();
		}
		// Registration here is paired with unregisterReceiver in onPause. Moving either call would
		// unbalance the pair, and unregistering a receiver that is not registered throws.
		registerReceiver(connectivityReceiver, new IntentFilter("SYNC_RECORDS"));

		updateLoginLayout();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregister the sync receiver
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
		}
	}

	public void userVerification() {
		connectingLayout = findViewById(R.id.layout_connecting);
		loginButton = (Button) findViewById(R.id.btn_login);
		scrollView = (ScrollView) findViewById(R.id.scroll_login);
		loginlayout = (LinearLayout) findViewById(R.id.login_layout);
		usernameText = (EditText) findViewById(R.id.set_username);
		usernameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("layout", String.valueOf(loginlayout.getTop()));
				ViewUtils.scrollToView(scrollView, loginlayout, 120);
			}
		});
		passwordText = (EditText) findViewById(R.id.set_password);
		warning = (TextView) findViewById(R.id.tv_warning);
		signUp = (TextView) findViewById(R.id.tv_signup);
		signUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ConnectionUtils.isConnected(LoginActivity.this)) {
					setSignUp();
				} else {
					Toast.makeText(LoginActivity.this,
							getResources().getString(R.string.signup_network_issue), Toast.LENGTH_SHORT).show();
				}
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewUtils.hide_keyboard_from(LoginActivity.this, loginButton);
				// The button is hidden before the task starts, so repeated taps cannot launch a
				// second login while one is running.
				disableLoginButton();
				// Only the username is trimmed. The password is passed as typed.
				username = StringUtils.trim(usernameText.getText().toString());
				// The text is copied at the moment of the click, so later edits to the field do not
				// reach the background task.
				password = passwordText.getText().toString();
				userVerificationTask();
			}
		});
		calculatorLayout = findViewById(R.id.calculator_layout);
		calculatorLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				moveToCalculator();
			}
		});
		usernameText.clearFocus();
	}

	// Update the login form according to device purpose
	public void updateLoginLayout() {

		loginlayout.setVisibility(View.VISIBLE);
		loginlayout.setEnabled(true);

		// Purpose 1 hides the login form
		if (SettingsUtils.getPurpose() == 1) {
			calculatorLayout.setVisibility(View.GONE);
			calculatorLayout.setEnabled(false);
			loginlayout.setVisibility(View.GONE);

			// Redirect to offline input
			moveToCalculator();
		} else if (SettingsUtils.getPurpose() == 2) {
			calculatorLayout.setVisibility(View.INVISIBLE);
			calculatorLayout.setEnabled(false);
		} else {
			calculatorLayout.setVisibility(View.VISIBLE);
			calculatorLayout.setEnabled(true);
		}
	}

	/**
	 * Shows the settings selection dialog; once it is finished the custom
	 * settings prompt is disabled and the login layout is refreshed
	 */
	private void askSettingsUpdate() {
		FragmentManager fm = getFragmentManager();
		LaunchMenuFragment fragment = LaunchMenuFragment.newInstance(new LaunchMenuFragment.ICallbackListener() {

			@Override
			public void onFinish() {
				SettingsUtils.disableShowCustomSettings();
				updateLoginLayout();
			}
		});
		fragment.setCancelable(false);
		fragment.show(fm, "fragment_setting_selection");
	}

	/**
	 * Opens the offline input screen unless the custom settings dialog is
	 * still pending
	 */
	private void moveToCalculator() {

		// Do not navigate to calculator if launch activity popup exists
		if (SettingsUtils.showCustomSettings())
			return;

		// Save any pending input
		SyncUtils.savePendingInput(LoginActivity.this);

		changeActivity();
	}

	/**
	 * Opens the offline input activity with a fresh input
	 */
	private void changeActivity() {
		// Pending input has already been saved by moveToCalculator. The next screen therefore
		// always starts from a new, empty input.
		SyncUtils.saveCurrentInput(OfflineInputLocal.newInstance());

		// Start the calculator
		ActivityUtil.openNewActivity(this, OfflineInputActivity.class);
	}

	/**
	 * Disable the login button
	 */
	private void disableLoginButton() {

		connectingLayout.setVisibility(View.VISIBLE);
		loginButton.setVisibility(View.GONE);

	}

	/**
	 * Enable the login button
	 */
	private void enableLoginButton() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loginButton.setText(R.string.connect);
				connectingLayout.setVisibility(View.GONE);
				loginButton.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Saves the login and launches the OutbreakListActivity, or the activity
	 * passed in the LAUNCH_ACTIVITY extra
	 */
	private void allowAccess() {

		// Save current logged in user
		LoginUtils.saveCurrentLoggedInUser(this, username);

		// Save last interaction time
		LoginUtils.saveLastInteractedTime(this, Calendar.getInstance().getTimeInMillis());

		// Load authentication
		LoginUtils.loadAuthentication(this);

		// Load user nation
		LoginUtils.loadUserNation(this, username);

		// Allow auto refreshing the data
		LoginUtils.enableAutoRefresh(this, true);

		Class<?> targetClass = OutbreakListActivity.class;
		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("LAUNCH_ACTIVITY")) {
				// The extra must hold a Class object. Any other value makes this cast throw.
				targetClass = (Class<?>) getIntent().getExtras().get("LAUNCH_ACTIVITY");
			}
		}

		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, targetClass);
		startActivity(intent);
		// Finishing removes the login screen, so Back from the target does not return here. The
		// zero transition suppresses the switch animation.
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Launches the SignUpActivity
	 */
	private void setSignUp() {

		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, SignUpActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the HomeActivity at the selected drawer position
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {

		Bundle bundle = new Bundle();
		bundle.putInt("drawerPosition", position);

		// The item is unchecked after navigating, so the drawer here never keeps a selection.
		ActivityUtil.openNewActivityWithCallerClass(this, HomeActivity.class, bundle);

		// Uncheck the selected drawer item
		mNavigationDrawerFragment.unCheckItem(position);
	}

	/**
	 * Set {Outbreak Responder} as the title of the activity
	 */
	@Override
	public CharSequence getActivityTitle() {
		return getString(R.string.outbreak_responder);
	}

	/**
	 * Verifies the Username and Password from the login form
	 */
	private void userVerificationTask() {

		AsyncTaskUtil.IAsyncCallbacks callbacks = new AsyncTaskUtil.IAsyncCallbacks() {

			@Override
			public void onProgressUpdate(Object... params) {}

			@Override
			public void onPreExecute() {}

			@Override
			public Object doInBackground(String... params) {

				return login(LoginActivity.this.username, LoginActivity.this.password);
			}

			@Override
			public void onPostExecute(Object result) {
				// The button is re-enabled only for a non-null code. Codes 411 and 500 show a
				// message first, and any other code just restores the button. With a null result
				// the connecting view stays up, unless a LoginCallback method restores it.
				if (result != null) {
					switch ((Integer) result) {
					case 411:
						Toast.makeText(LoginActivity.this, R.string.no_project_assigned, Toast.LENGTH_SHORT).show();
						break;
					case 500:
						Toast.makeText(LoginActivity.this, getResources().getString(R.string.role_not_assigned),
								Toast.LENGTH_LONG).show();
						break;
					}
					enableLoginButton();
				}
			}
		};

		AsyncTaskUtil.newInstance(callbacks);
	}

	/**
	 * Verifies the Username and Password of the login form according to the
	 * different response codes
	 * 
	 * @param userName the trimmed username
	 * @param password the password
	 * @return response code
	 */
	public Integer login(String userName, String password) {

		return LoginNetworkService.login(this, userName, password, new LoginNetworkService.LoginCallback() {

			@Override
			public void userNoPermission() {
				// enableLoginButton posts its work to the UI thread itself, so these callbacks may
				// call it directly.
				enableLoginButton();
			}

			@Override
			public void showWarning() {
				enableLoginButton();
			}

			@Override
			public void invalidCredentials() {

				// Toasts must be shown on the UI thread. Connectivity is checked so the message is
				// not blamed on the credentials when the device is offline.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ConnectionUtils.isConnected(LoginActivity.this)) {
							Toast.makeText(LoginActivity.this,
									getResources().getString(R.string.invalid_credentials), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(LoginActivity.this,
									getResources().getString(R.string.check_network_connection), Toast.LENGTH_SHORT)
									.show();
						}
						enableLoginButton();
					}
				});
			}

			@Override
			public void allowAccessWithSuccess() {
				allowAccess();
			}

			@Override
			public void allowAccessWithNoInternet() {
				// allowAccess starts the next activity and finishes this one. The default project
				// selection is set only after that has happened.
				allowAccessWithSuccess();
				SettingsUtils.setDefaultProjectSelection();
			}
		});

	}

}
