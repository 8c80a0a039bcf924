/*
 * Logs a user in against the backend in three stages and reports the outcome both through a
 * LoginCallback and through the returned Integer. It first offers offline entry when the
 * connection is slow or absent and a matching hashed record exists. Otherwise it posts the
 * credentials for a token, falling back to the token stored in UserDb when none comes back. With a
 * token it fetches the user's role, the user record and the nation name, stores them through
 * LoginUtils and SettingsUtils, and only then reports success. A static flag records whether
 * invalid credentials were already reported in the current attempt, so the local fallback does not
 * report them a second time.
 */
package com.melteto.utils.net;

import com.melteto.MyApp;
import com.melteto.activities.LoginActivity;
import com.melteto.database.UserDb;
import com.melteto.models.User;
import com.melteto.utils.ConnectionUtils;
import com.melteto.utils.HashUtils;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SettingsUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginNetworkService {
    /**
     * Set whenever invalidCredentials() is reported. It decides whether the local fallback reports
     * again and whether the offline path after a failed role or record fetch is allowed. Being
     * static, it is shared between calls.
     */
    private static boolean invalidCredentials = false;

    /**
     * Outcomes the caller reacts to. The two constants are also returned by login, alongside the
     * raw HTTP status codes it passes through.
     */
    public interface LoginCallback {
        void userNoPermission();
        void allowAccessWithSuccess();
        void allowAccessWithNoInternet();
        void invalidCredentials();
        void showWarning();
        int INVALID_CREDENTIALS = 400;
        int NO_PROJECT = 411;
    }

    /**
     * Returns null when offline entry was granted from stored details or when no token could be
     * obtained. Returns INVALID_CREDENTIALS when the token request is refused, NO_PROJECT when the
     * record yields an empty project list, and a non-200 status from the role or record request.
     * Otherwise it returns the status of the last request made, which after a full success is the
     * nation request's status (0 if that request threw).
     */
    public static Integer login(LoginActivity activity, String username, String password, LoginCallback callback) {
        /*when the app can't connect to the internet, check to see if there are login details for the user. If there are not
        * then show error, else, allow user to enter*/
        if (!ConnectionUtils.isConnectedFast(activity)) {
            // Offline entry needs both a missing fast connection and a stored record matching the
            // username and the SHA hash of the password. When either is missing, the code goes on
            // to try the network.
            if (LoginUtils.hasUserLoginDetails(activity, username, HashUtils.computeSHAHash(password))) {
                callback.allowAccessWithNoInternet();
                return null;
            }
        }

        // the flag only describes the current login attempt
        invalidCredentials = false;

        // One client serves every request of this attempt, and the finally block shuts down its
        // connection manager on each return path.
        HttpClient httpClient = new DefaultHttpClient();
        try {
        String loginToken = null;
        HttpResponse response = null;
        JSONObject roleData = new JSONObject();
        // Credentials are sent form-encoded. If encoding fails, the post goes out with no body and
        // the server's reply decides the outcome.
        HttpPost post = new HttpPost("https://backend.example/api-token-auth/login/");
        Integer statusCode = null;
        // add your data
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        try {
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpResponse response2 = null;
        try {
            response2 = httpClient.execute(post);
            // Any non-200 reply to the token request counts as refused credentials and ends the
            // attempt at once, without trying the local store.
            if(response2.getStatusLine().getStatusCode() != 200){
                callback.invalidCredentials();
                invalidCredentials = true;
                return LoginCallback.INVALID_CREDENTIALS;
            }

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseString = responseHandler.handleResponse(response2);
            JSONObject jsonObject = new JSONObject(responseString);
            // get throws JSONException when the token field is absent, and the generic catch below
            // turns that into an invalid-credentials report. An IOException instead only leaves
            // loginToken null, so the stored token is tried.
            loginToken = jsonObject.get("token").toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            callback.invalidCredentials();
            invalidCredentials = true;
        }

        /** If our login token is null here it means we couldn't connect to the server, let's try to get
         * it from our local database
         */
        if (loginToken == null) {
            // The stored user is matched on username plus the SHA hash of the password, the same
            // hash used for the offline check above.
            UserDb userDb = new UserDb(MyApp.getAppContext());
            User user = userDb.getUserToken(username, HashUtils.computeSHAHash(password));

            // Without a stored token the user is reported as having invalid credentials, unless
            // the generic catch above already did so.
            if (user != null) {
                loginToken = user.getSecretKey();
            } else if (!invalidCredentials) {
                callback.invalidCredentials();
                invalidCredentials = true;
            }
        }

        /** If our login token is still null here it means we don't have the user's login details
         * we can't let them in
         */

        if (loginToken != null) {
            try {
                // The token authenticates the role, record and nation requests through the
                // Authorization header, prefixed with "Token ".
                HttpGet get = new HttpGet("https://backend.example/reports/getcurrentuserrole/");
                get.setHeader("Authorization", "Token " + loginToken);
                response = httpClient.execute(get);
                statusCode = response.getStatusLine().getStatusCode();

                // A non-200 role or record reply returns that status without storing anything or
                // calling any callback.
                if (statusCode != 200) {
                    return statusCode;
                }

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String responseString = responseHandler.handleResponse(response);
                roleData = new JSONObject(responseString);

                get = new HttpGet("https://backend.example/reports/getcurrentuserrecord/");
                get.setHeader("Authorization", "Token " + loginToken);
                response = httpClient.execute(get);

                statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    return statusCode;
                }

                responseHandler = new BasicResponseHandler();
                responseString = responseHandler.handleResponse(response);


                JSONObject jsonObject1 = new JSONObject(responseString);
                // record_data is converted to a string and parsed again, so this works whether the
                // server sends it as a nested object or as a JSON string.
                JSONObject data = new JSONObject(jsonObject1.get("record_data").toString());

                // The whole record response, not only record_data, is handed to SettingsUtils,
                // which derives the project list from it. An empty list stops the login with
                // NO_PROJECT before anything is stored through LoginUtils.
                SettingsUtils.setProjectList(responseString);

                if(SettingsUtils.getProjectList().size() == 0){
                    return LoginCallback.NO_PROJECT;
                }

                int intNation = -1;
                // For a JSON null, org.json's NULL sentinel equals null, so intNation stays -1 and
                // that value still goes into the nation URL. An absent nation key throws
                // JSONException, which the outer catch only logs.
                if(!data.get("nation").equals(null)){
                    intNation = data.getInt("nation");
                }

                String url = "https://backend.example/reports/getNation/"+intNation;

                HttpGet nationGet = new HttpGet(url);
                nationGet.setHeader("Authorization", "Token " + loginToken);
                response2 = null;
                // A failed nation request does not stop the login: the status becomes 0, the
                // caller is warned, and the user is logged in with an empty nation name.
                try {
                    response2 = httpClient.execute(nationGet);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                statusCode = (response2 != null) ? response2.getStatusLine().getStatusCode() : 0;

                String nationName = "";
                if(statusCode == 200){
                    try {
                        responseHandler = new BasicResponseHandler();
                        String nationData = responseHandler.handleResponse(response2);
                        nationName = new JSONObject(nationData).getString("name");
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                } else{
                    callback.showWarning();
                }

                // Stores the password hash, token, role, record and nation name, so they are in
                // place by the time allowAccessWithSuccess runs.
                LoginUtils.userLoggedIn(activity, username, HashUtils.computeSHAHash(password), loginToken, roleData, data, nationName);
                callback.allowAccessWithSuccess();
            } catch (IOException e) {
                /*If we have the secret token but
                 * there is an exception fetching the user's role or set up then
                 * the user can still login in offline mode.
                 */

                if(loginToken != null && !invalidCredentials) {
                    // Offline login here stores the role data gathered so far, which is an empty
                    // JSONObject when the role request itself failed. It is skipped when invalid
                    // credentials were already reported, even if a stored token was found.
                    LoginUtils.userOffline(activity, username, HashUtils.computeSHAHash(password), loginToken, roleData);
                    callback.allowAccessWithNoInternet();
                    // statusCode is null here if the role request threw before any status was
                    // read.
                    return statusCode;
                }

                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached after a full success, after a JSONException, or with no token; in the last case
        // statusCode was never set and null is returned.
        return statusCode;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
