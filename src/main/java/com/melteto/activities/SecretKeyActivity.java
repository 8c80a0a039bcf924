/*
 * Checks an app key against a server before letting the user continue. If the key was accepted
 * earlier and the language was set manually, it goes straight to TermsAndConditionsActivity.
 * Otherwise it shows its layout, registers with BroadcastObserver and, when connected, posts the
 * key check after a delay. A reason phrase of "OK" marks the key accepted and opens a
 * non-cancelable language picker, whose dismissal moves on and records the manual language flag;
 * any other outcome shows a toast. Each BroadcastObserver update runs the check again.
 */
package com.melteto.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melteto.R;
import com.melteto.fragments.SelectLanguageFragment;
import com.melteto.services.BroadcastObserver;
import com.melteto.utils.AsyncTaskUtil;
import com.melteto.utils.ConnectionUtils;
import com.melteto.utils.ContextWrapper;
import com.melteto.utils.FetchAppDataUtils;
import com.melteto.utils.SettingsUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Secret Key Activity
 */
public class SecretKeyActivity extends FragmentActivity implements Observer {
	/**
	 * Runs the delayed toast and the delayed key check on the thread that created the activity.
	 */
	final Handler handler = new Handler();
	/**
	 * Observes broadcast messages; triggers a new key confirmation on update.
	 */
	BroadcastObserver broadcastObserver = BroadcastObserver.getInstance();

	private boolean installed;
	private View progressBar;


	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the stored language's locale so resources load in that
		// language.
		super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(SettingsUtils.getCurrentLanguage())));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both the accepted key and the manual language flag are required to skip the setup
		// screen.
		installed = SettingsUtils.getAppKeyCheck() && (SettingsUtils.getIsLanguageManuallySet() == 1);
		if (installed) {
			goToTermsAndConditions();
		} else {
			setTitle(getResources().getString(R.string.app_name));
			setContentView(R.layout.activity_secret_key);
			broadcastObserver.addObserver(this);
			setUp();
		}
	}

	private void setUp() {
		progressBar = findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);
		// When offline, only a toast is shown after 500 ms, and no check runs until an observer
		// update arrives.
		if (!ConnectionUtils.isConnected(this)) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SecretKeyActivity.this, R.string.check_network_connection, Toast.LENGTH_LONG).show();
				}
			}, 500);
		} else {
			confirmKey();
		}
	}

	private void confirmKey() {
		progressBar.setVisibility(View.VISIBLE);
		// After 1200 ms, an async task posts the key given as its parameter as a form field, while
		// the progress bar stays visible until onPostExecute.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AsyncTaskUtil.newInstance(new AsyncTaskUtil.IAsyncCallbacks() {
					HttpClient httpclient;
					HttpPost httppost;

					public Object doInBackground(String... params) {

						try {
							httpclient = new DefaultHttpClient();
							String key = params[0];
							httppost = new HttpPost("https://server.example/secretkey/app-key/");

							// Add the key to the request
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(new BasicNameValuePair("key", key));
							httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

							// Execute HTTP Post Request
							HttpResponse response = httpclient.execute(httppost);
							// Every status returns its reason phrase, and the caller treats only
							// "OK" as success. For example, 200 OK passes, while 400 Bad Request
							// shows "Bad Request" as a toast.
							if (response.getStatusLine().getStatusCode() == 200) {

								return response.getStatusLine().getReasonPhrase();

							} else if (response.getStatusLine().getStatusCode() == 400) {

								return response.getStatusLine().getReasonPhrase();
							} else {
								return response.getStatusLine().getReasonPhrase();
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (HttpHostConnectException e) {
							Logger.getLogger(SecretKeyActivity.class.toString()).log(Level.SEVERE, "Error while sign up", e);
							// A refused connection returns a readable message for the toast; the
							// other failures fall through to "", which failedConfirmation replaces
							// with a string resource.
							return "Couldn't connect to server, Please check your internet connection.";
						} catch (IOException e) {
							Logger.getLogger(SecretKeyActivity.class.toString()).log(Level.SEVERE, "Error while sign up", e);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return "";
					}

					public void onPreExecute() {
					}

					public void onProgressUpdate(Object... values) {
					}

					public void onPostExecute(Object result) {
						String errortext = (String) result;
						progressBar.setVisibility(View.GONE);
						if (!errortext.equals("OK")) {
							failedConfirmation(errortext);
						} else {
							SettingsUtils.setAppKeyCheck(true);
							proceedToInstallation();
						}
					}

				}, "key2");

				// Started right after the task is launched, independent of the key result.
				FetchAppDataUtils.fetchData();

			}
		}, 1200);
	}

	private void goToTermsAndConditions() {
		Intent intent = new Intent(this, TermsAndConditionsActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public void update(Observable observable, Object data) {
		confirmKey();
	}

	private void proceedToInstallation() {
		SelectLanguageFragment selectLanguageFragment = new SelectLanguageFragment();
		// Not cancelable, so the user moves on only through the dismissal callback, which opens
		// the terms screen and stores the manual language flag.
		selectLanguageFragment.setCancelable(false);
		selectLanguageFragment.setOnDismiss(new SelectLanguageFragment.ICallback() {
			@Override
			public void onDismiss() {
				goToTermsAndConditions();
				SettingsUtils.setIsLanguageManuallySet(1);
			}
		});
		try {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(selectLanguageFragment, "select_language_fragment");
			// Allowing state loss lets the picker be added even if the result arrives after the
			// state was saved; an IllegalStateException is only logged.
			transaction.commitAllowingStateLoss();
		} catch (IllegalStateException ex) {
			Log.e("SecretKey", "Illegal state found " + ex.getMessage());
		}
	}

	private void failedConfirmation(String errorText) {
		if (StringUtils.isNotBlank(errorText)) {
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.failure_to_load_reinstall_when_online, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered so broadcasts no longer trigger key checks once the activity is destroyed.
		broadcastObserver.deleteObserver(this);
		super.onDestroy();
	}
}
