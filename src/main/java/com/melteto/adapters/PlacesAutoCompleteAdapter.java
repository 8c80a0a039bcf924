/*
 * Supplies place suggestions for an autocomplete text field from the Google Places Autocomplete
 * web service, restricted to one country. The Filter sends the typed text to autocomplete, which
 * performs the HTTP request and turns the "predictions" JSON into Place objects. publishResults
 * then replaces resultList, which getCount and getItem read. The country code comes from shared
 * preferences, and the constructor overrides it for two nations.
 */
package com.melteto.adapters;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.melteto.MyApp;
import com.melteto.utils.GPSUtils;
import com.melteto.utils.LoginUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutoCompleteAdapter
        extends ArrayAdapter<PlacesAutoCompleteAdapter.Place> implements Filterable {
    private static final String LOG_TAG = "Places";
    /**
     * This initializer runs before the constructor body, so the lowercased preference value is the
     * default and the constructor may replace it.
     */
    private String COUNTRY_ISO_CODE = MyApp.getDefaultSharedPreferences().getString(GPSUtils.CURRENT_COUNTRY_ISO_CODE, GPSUtils.DEFAULT_COUNTRY_ISO_CODE).toLowerCase();
    private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";
    private static final String API_KEY = "YOUR_API_KEY";

    private ArrayList<Place> resultList;


    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        String nation = LoginUtils.getNation(context);
        // The match ignores case. Any other nation, or a null nation, keeps the preference value.
        if (nation != null && nation.equalsIgnoreCase("Bangladesh"))
            COUNTRY_ISO_CODE = "BD";
        else if (nation != null && nation.equalsIgnoreCase("Haiti"))
            COUNTRY_ISO_CODE = "HT";
    }

    @Override
    public int getCount() {
        return resultList == null ? 0 : resultList.size();
    }

    /**
     * Throws when no results have been published yet, because resultList is still null; getCount
     * reports 0 in that case.
     */
    @Override
    public Place getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread, so the network call stays off the UI
        // thread, while publishResults runs on the UI thread.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint or a failed request leaves count at 0 and values at null.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<Place> list = autocomplete(constraint.toString());
                    // Assign the data to the FilterResults
                    if (list != null) {
                        filterResults.values = list;
                        filterResults.count = list.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null values object still replaces the list, which empties the suggestions.
                if (constraint != null && results != null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Place> list = (ArrayList<Place>) results.values;
                    resultList = list;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * Builds a query such as "...?key=...&components=country:bd&input=Main+St" (URLEncoder turns
     * the space into "+"), reads the whole response into jsonResults and parses it. It returns
     * null on URL or connection errors, or when parsing fails before the list is created. If a
     * later prediction fails to parse, the entries read before it are returned.
     */
    private ArrayList<Place> autocomplete(String input) {
        ArrayList<Place> resultList = null;

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?key=" + API_KEY);
            sb.append("&components=country:" + COUNTRY_ISO_CODE);
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return resultList;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return resultList;
        } finally {
            // Runs on success and on error, so the connection is released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // A missing "predictions" key throws JSONException, which is logged, and null is
            // returned.
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            // Extract the Place descriptions from the results
            resultList = new ArrayList<>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                Place place = new Place();
                place.setDescription(predsJsonArray.getJSONObject(i).getString("description"));
                place.setPlaceId(predsJsonArray.getJSONObject(i).getString("place_id"));
                resultList.add(place);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return resultList;
    }

    /**
     * A suggestion's text and Places id; toString returns the description, which is what the
     * dropdown shows.
     */
    public class Place {
        private String description;
        private String placeId;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getPlaceId() {
            return placeId;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        @Override
        public String toString() {
            return getDescription();

        }
    }
}
