/*
 * Builds Volley GET requests for the outbreak list and the antibiotics data and puts them on the
 * shared VolleySingleton queue, reporting progress through small listener interfaces. Both methods
 * call onPreExecute first and then hand the request off, after which Volley invokes either the
 * success or the error callback. The outbreak request is rejected locally when no user is logged
 * in, reads its auth token at send time, and turns the body into an OutbreakList with Jackson. The
 * antibiotics request passes the raw body through.
 */
package com.melteto.utils.net;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melteto.models.OutbreakList;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.URLUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley specific client performing fetch requests to the server.
 */
public class VolleyRestClientUtil {

    public interface IFetchOutbreakListener{
        void onPreExecute();
        void onSuccess(OutbreakList outbreakList);
        void onError(VolleyError volleyError);
    }

    public interface IFetchAntibioticsListener {
        void onPreExecute();
        void onSuccess(String jsonData);
        void onError(VolleyError volleyError);
        void onPostExecute();
    }
    /**
     * Fetch outbreaks for the logged-in user from the server.
     */
    public static void fetchOutbreaks(URLUtils.FetchOutbreaksByUser.Params params,
                                      final IFetchOutbreakListener mListener) {

        // onPreExecute runs before the login check, so a caller that is not logged in still gets
        // onPreExecute followed by onError.
        if (mListener != null) {
            mListener.onPreExecute();
        }

        if (!LoginUtils.isLoggedIn()) {
            if (mListener != null) {
                mListener.onError(new VolleyError("User is not logged in"));
            }
            return;
        }

        String url = URLUtils.FetchOutbreaksByUser.getUrl(params);
        // Only the DISCHARGED and IN_TREATMENT filters add a discharge parameter; any other filter
        // type sends the URL as built by URLUtils.
        if (params.outbreakType == OutbreakConstants.OutbreakFilterType.DISCHARGED) {
            url += "&discharge=true";
        } else if (params.outbreakType == OutbreakConstants.OutbreakFilterType.IN_TREATMENT) {
            url += "&discharge=false";
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The outer try catches exceptions thrown by the listener's onSuccess as
                        // well as other runtime failures, logging them instead of letting them
                        // escape the response callback.
                        try {
                            ObjectMapper mapper = new ObjectMapper();

                            OutbreakList outbreakList = null;

                            try {
                                // A body that Jackson cannot map to OutbreakList is reported as a
                                // ParseError wrapping the IOException, and onSuccess is then not
                                // called.
                                outbreakList = mapper.readValue(response, new TypeReference<OutbreakList>() {});
                            } catch (IOException e) {
                                e.printStackTrace();
                                if (mListener != null) {
                                    mListener.onError(new ParseError(e));
                                }
                                return;
                            }
                            if (mListener != null) {
                                mListener.onSuccess(outbreakList);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mListener != null) {
                            mListener.onError(error);
                        }
                    }
                }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Logs the response headers, then leaves parsing to the standard StringRequest
                // behaviour.
                Log.i("response", response.headers.toString());
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                // The token is read when Volley asks for headers while sending, not when the
                // request is built, so it belongs to whichever user is logged in at that moment.
                // loggedInUser must be non-null then.
                String secretToken = LoginUtils.loggedInUser.getAuthToken();

                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Token " + secretToken);
                headers.put("Content-Type", "application/json");

                return headers;
            }
        };

        // Sets an initial timeout of 0 ms, with the retry count and backoff multiplier left at
        // Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Requests are only queued here; the callbacks run later, when Volley delivers the
        // response.
        VolleySingleton.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Unlike fetchOutbreaks, this performs no login check and adds no Authorization header. The
     * stored last sync time is sent as the lastSyncTime query parameter.
     */
    public static void fetchAntibioticsData(final IFetchAntibioticsListener mListener) {

        if (mListener != null) {
            mListener.onPreExecute();
        }

        String url = "https://backend.example/reports/antibiotics/?"+"lastSyncTime="+SettingsUtils.getLastSyncTime();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // onPostExecute follows onSuccess only on success, while the error path
                        // calls onError alone. A caller that clears progress in onPostExecute must
                        // therefore also do so in onError.
                        if (mListener != null) {
                            mListener.onSuccess(response);
                            mListener.onPostExecute();
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mListener != null) {
                            mListener.onError(error);
                        }
                    }
                }
        );

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the same shared VolleySingleton queue as the outbreak request; nothing here
        // waits for the reply.
        VolleySingleton.getInstance().addToRequestQueue(stringRequest);
    }
}
