/*
 * Sign-up screen. userSignUp binds the form views and sets the listeners. Losing focus on the
 * username field starts a background availability check, and the register button runs the field
 * checks in order and starts signupTask only when all of them pass. Both tasks run through
 * AsyncTaskUtil, post a request and hand the response body to onPostExecute. The request data
 * comes from shared fields (username, password, email, name, secretKey) that the listeners fill
 * before the tasks read them. The result handlers mark the username field with a taken drawable,
 * show field errors, or show a toast and finish the activity.
 */
package com.melteto.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melteto.R;
import com.melteto.models.User;
import com.melteto.utils.AsyncTaskUtil;
import com.melteto.utils.OutbreakConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SignUpActivity extends Activity {

	private EditText nameText, emailText, passwordText, confirmPasswordText, secretKeyText, usernameText;
	private String name, email, password, confirmPassword, secretKey, username;	
	private TextView nameError, emailError, passwordError, loginButton, secretKeyError, usernameError;
	private Button signUpButton;
    /**
     * Drawable shown at the right of the username field to mark the name as taken; it is chosen by
     * the display language in onCreate.
     */
    private Drawable right;
    private int flag;
    /**
     * Built in signupTask from the shared form fields and serialized to JSON as the request body.
     */
    private User myUser;
    private Logger logger = Logger.getLogger(SignUpActivity.class.toString());
	// Email Pattern
	private static final String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);

        // Set action bar title
        setTitle(getResources().getString(R.string.sign_up));

		// The device's display language name is compared with the French constant to pick the
		// French taken image; any other language gets the default one.
		if(Locale.getDefault().getDisplayLanguage().equalsIgnoreCase(OutbreakConstants.APP_LANGUAGES.FRENCH)) {
			right = getResources().getDrawable(R.drawable.alreadytakenfr);
		} else {
			right = getResources().getDrawable(R.drawable.alreadytaken);
		}
		// getActionBar returns null when the theme has no action bar, so both calls are guarded.
		if(getActionBar()!=null)  {
			getActionBar().hide();
		}
	    userSignUp();
		if(getActionBar()!=null) {
			getActionBar().show();
		}

	}

		@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	public void userSignUp() {
			signUpButton    = (Button) findViewById(R.id.btn_register);
			loginButton    = (TextView) findViewById(R.id.tv_login);
			usernameText = (EditText) findViewById(R.id.set_username);
			nameText    = (EditText) findViewById(R.id.set_name);
			emailText   = (EditText) findViewById(R.id.set_email);
			passwordText    = (EditText) findViewById(R.id.set_password);
			confirmPasswordText    = (EditText) findViewById(R.id.set_confirm_password);
			secretKeyText    = (EditText) findViewById(R.id.secret_key);
			usernameError    = (TextView) findViewById(R.id.set_username_error);
			nameError    = (TextView) findViewById(R.id.set_name_error);
			emailError   = (TextView) findViewById(R.id.set_email_error);
			passwordError    = (TextView) findViewById(R.id.set_password_error);
			secretKeyError = (TextView) findViewById(R.id.set_secret_key_error);

			// Starts with no taken marker until an availability check reports one.
			usernameText.setCompoundDrawables(null, null,
					null, null);

		 	usernameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Runs only when focus leaves the field. An empty name shows the username
					// error alone, a whitespace-only name does nothing, and any other name is
					// checked with the server.
					if (!hasFocus) {
						usernameError.setVisibility(View.GONE);
						username = usernameText.getText().toString();
						if(StringUtils.isEmpty(username)){
							usernameError.setVisibility(View.VISIBLE);
							nameError.setVisibility(View.GONE);
							emailError.setVisibility(View.GONE);
							passwordError.setVisibility(View.GONE);
							secretKeyError.setVisibility(View.GONE);
						} else if(username.replaceAll("\\s+", "").length() > 0){
							usernameAvailibilityTask();
						}
					}
				}
			});

			signUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Name and email are trimmed; password and confirmation are read as typed.
					name = StringUtils.trim(nameText.getText().toString());
					email = StringUtils.trim(emailText.getText().toString());
					password = passwordText
							.getText().toString();
					confirmPassword = confirmPasswordText
							.getText().toString();
					
					// All errors are hidden first so only the first failing check below stays
					// visible.
					usernameError.setVisibility(View.GONE);
					nameError.setVisibility(View.GONE);
					emailError.setVisibility(View.GONE);
					passwordError.setVisibility(View.GONE);
					secretKeyError.setVisibility(View.GONE);
					// at least 6 characters with a digit, a lower case and an upper case letter
					Pattern password_regex=Pattern.compile("^.*(?=.{6,})(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).*$");
					Matcher matcher=password_regex.matcher(password);

					flag=0;
					username = usernameText.getText().toString();
					// The checks form one chain, so a single error is shown per click: username,
					// name, email, blank passwords, password equal to or containing the username,
					// strength, then confirmation.
					if (StringUtils.isEmpty(username)) {
						usernameError.setVisibility(View.VISIBLE);
					} else if (name.replaceAll("\\s+","").length()<1) {

						nameError.setVisibility(View.VISIBLE);
						flag = 1;
					}
					else if (StringUtils.isNotEmpty(email) && (!email.matches(emailPattern))) {
							emailError.setVisibility(View.VISIBLE);
							flag = 1;
					}
					else if (password.replaceAll("\\s+","").length()==0 || confirmPassword.replaceAll("\\s+","").length()==0)
					{
							passwordError.setVisibility(View.VISIBLE);
							passwordError.setText(R.string.error_password_cannot_be_empty);
							flag = 1;
					}
					else if (username.replaceAll("\\s+","").equals(password.replaceAll("\\s+",""))) {
							passwordError.setVisibility(View.VISIBLE);
							passwordError.setText(R.string.error_username_and_password_match);
							flag = 1;
					}
					else if(password.replaceAll("\\s+", "").contains(username.replaceAll("\\s+",""))){
							passwordError.setVisibility(View.VISIBLE);
							passwordError.setText(R.string.error_username_and_password_contain);
							flag = 1;
					}
					else if (!matcher.find()) {
						passwordError.setVisibility(View.VISIBLE);
						passwordError.setText(R.string.error_password_regex_fail);
						flag = 1;
					}
					else if (password.replaceAll("\\s+","").length() < 1 || (!password.equals(confirmPassword))) {
							passwordError.setVisibility(View.VISIBLE);
							passwordError.setText(getString(R.string.pwd_missmatch));
							flag = 1;
					} else {
						// The secret key is read only at this point and passed to signupTask as
						// its first argument.
						if (username.replaceAll("\\s+", "").length() > 0) {
							secretKey = secretKeyText.getText().toString();
							signupTask(secretKey);
						}
					}

				}
			});
            // Opens LoginActivity on top of this screen without finishing it.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent login = new Intent(v.getContext(), LoginActivity.class);
                    v.getContext().startActivity(login);
                }
            });
	}
	/**
	 * Any body containing the text true is read as taken and shows the marker; anything else
	 * clears it.
	 */
	private void postUsernameCheck(String resultLine) {
        if (resultLine.contains("true")) {
            usernameText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    right, null);
        } else {
            usernameText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, null);
        }
    }

    /**
     * Both messages are checked separately, so a reply naming both marks the username and shows
     * the secret key error together. Text with neither message gets the generic toast.
     */
    private void postSignUp(String resultLine) {
		boolean usernameAlreadyExists = resultLine.contains("Username already exists");
		boolean invalidSecretKey = resultLine.contains("Invalid Secret Key");

        // Parse the result and set the error to be displayed
        if(usernameAlreadyExists || invalidSecretKey){
			if(usernameAlreadyExists){
				usernameText.setCompoundDrawablesWithIntrinsicBounds(null, null,
						right, null);
			}
			if(resultLine.contains("Invalid Secret Key")) {
				secretKeyError.setVisibility(View.VISIBLE);
			}

        } else {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Finishing returns to whichever activity lies beneath in the back stack.
	 */
	private void takeToLogin() {
		finish();
	}

    private void successSignUp() {
        Toast.makeText(this, R.string.successful_login_message, Toast.LENGTH_LONG).show();
        takeToLogin();
    }

    private void failureSignUp() {
        Toast.makeText(this, R.string.http_connection_error, Toast.LENGTH_LONG).show();
        takeToLogin();
    }
	private void usernameAvailibilityTask() {
		AsyncTaskUtil.newInstance(new AsyncTaskUtil.IAsyncCallbacks() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onProgressUpdate(Object... object) {
			}

			@Override
			public Object doInBackground(String... arg0) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response;
                // The username is sent form-encoded from the shared field set by the focus
                // listener.
                HttpPost httpPostWS = new HttpPost("https://api.example/reports/checkUsername/");
                String responseString = null;
                ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
                parameters.add(new BasicNameValuePair("username", username));
                try {
                    httpPostWS.setEntity(new UrlEncodedFormEntity(parameters));
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    response = httpclient.execute(httpPostWS);
                    // Only a 200 reply yields a body. Otherwise null is returned and onPostExecute
                    // leaves the marker unchanged.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        responseString = EntityUtils.toString(response.getEntity());
                    }
                } catch (IOException e) {
					// runOnUiThread posts the toast and finish to the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							failureSignUp();
						}
					});
                    e.printStackTrace();
                }
                return responseString;
            }
            @Override
			public void onPostExecute(Object object) {

                if(object!=null){
                    String response = (String) object;
					postUsernameCheck(response);
                }
			}

		});
	}

	private void signupTask(String... params) {
		// params reach doInBackground as arg0, so the secret key from the click handler becomes
		// arg0[0].
		AsyncTaskUtil.newInstance(new AsyncTaskUtil.IAsyncCallbacks() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onProgressUpdate(Object... object) {
			}

			@Override
			public Object doInBackground(String... arg0) {
				String responseString = null;

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPostWS = null;
				ObjectMapper objectMapper = new ObjectMapper();
				// With no argument, the secret key falls back to an empty string.
				if(arg0.length > 0) {
					secretKey = arg0[0];
				}
				else {
					secretKey = "";
				}
                myUser = new User(username, password, email, name, secretKey);
				httpPostWS = new HttpPost("https://api.example/reports/myuser/");
				try {
					String myUserJson = objectMapper.writeValueAsString(myUser);
					logger.log(Level.INFO, "Sending sign up request");
					StringEntity input = new StringEntity(myUserJson, "UTF-8");
					httpPostWS.setEntity(input);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				httpPostWS.setHeader("Content-Type", "application/json");
				HttpResponse response;

				try {
					response = httpclient.execute(httpPostWS);

					// 201 leaves responseString null, which onPostExecute treats as success. 400
					// returns the body for postSignUp to parse. Any other status returns the body
					// and also posts failureSignUp.
					if(response.getStatusLine().getStatusCode() != 201){
						if(response.getStatusLine().getStatusCode() == 400){
							responseString = EntityUtils.toString(response.getEntity());
						} else {
							responseString = EntityUtils.toString(response.getEntity());
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									failureSignUp();
								}
							});
						}
					}
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							failureSignUp();
						}
					});
					// The empty string is not null, so onPostExecute goes to postSignUp rather
					// than successSignUp.
					responseString = "";
					logger.log(Level.SEVERE, "Error while sign up", e);
				}
				return responseString;
			}

			@Override
			public void onPostExecute(Object object) {
				// null is returned only after a 201 reply, so it marks success; any text goes to
				// postSignUp.
				if(object != null){
					postSignUp((String) object);
				} else {
					successSignUp();
				}
			}
		}, params);
	}

	
}
